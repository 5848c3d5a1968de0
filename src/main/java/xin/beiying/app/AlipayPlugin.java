/*
 * Lets the web layer start an Alipay payment: pay checks the order string and the activity, claims
 * a one-at-a-time flag, then runs PayTask.payV2 on its own thread and resolves with resultStatus,
 * memo and result. The flag is released in finally, whether the payment returns or throws.
 */
package xin.beiying.app;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "Alipay")
public class AlipayPlugin extends Plugin {

    private final AtomicBoolean paymentInProgress = new AtomicBoolean(false);

    @PluginMethod
    public void pay(final PluginCall call) {
        final String orderString = call.getString("orderString", "").trim();
        if (orderString.isEmpty()) {
            call.reject("缺少支付宝订单信息");
            return;
        }
        if (getActivity() == null || getActivity().isFinishing()) {
            call.reject("请返回焙盈后重试");
            return;
        }
        // compareAndSet lets only one caller past while the flag is true; from here on, the only
        // release is the finally below.
        if (!paymentInProgress.compareAndSet(false, true)) {
            call.reject("已有支付正在处理，请勿重复付款");
            return;
        }

        // payV2 returns its result synchronously, so it runs on a separate named thread instead of
        // holding the main thread.
        getBridge().executeOnMainThread(() -> new Thread(() -> {
            try {
                PayTask task = new PayTask(getActivity());
                Map<String, String> result = task.payV2(orderString, true);
                JSObject payload = new JSObject();
                // Missing keys become empty strings, so the resolved object always carries all
                // three fields.
                payload.put("resultStatus", result.getOrDefault("resultStatus", ""));
                payload.put("memo", result.getOrDefault("memo", ""));
                payload.put("result", result.getOrDefault("result", ""));
                call.resolve(payload);
            } catch (Exception exception) {
                call.reject("支付宝收银台调起失败", exception);
            } finally {
                paymentInProgress.set(false);
            }
        }, "beiying-alipay").start());
    }
}
