/*
 * Robolectric tests that call the Alipay and NativeBackup plugins through the androidBridge
 * interface the web layer posts to, and read each answer from the script the bridge evaluates back
 * into the WebView. send builds a message with a fresh callback id. runMainUntil steps the main
 * looper one task at a time and parses every fromNative script into the answers map. answer waits
 * for one id. Payments go to the PayTask stub, so every order comes back as 6001, and export tests
 * answer the save dialog on the user's behalf.
 */
package xin.beiying.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Calls the plugins as the web layer does: a message to the bridge, an answer back in the WebView. */
@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest {
    /**
     * Prefix of the script that answers a call; the text between it and the closing parenthesis is
     * the answer as JSON.
     */
    private static final String ANSWER = "window.Capacitor.fromNative(";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Answers are kept by callback id, because a later script replaces the last evaluated one
     * before a test may ask for it.
     */
    private final Map<String, JSObject> answers = new HashMap<>();
    private MainActivity activity;
    private WebView webView;
    /**
     * Makes each callback id unique within a test: the first send is call1, the second call2.
     */
    private int calls;

    @Before
    public void startApp() {
        activity = MainActivityTest.start();
        webView = activity.getBridge().getWebView();
    }

    /**
     * Posts straight to the bridge's message handler, so no JavaScript runs; the returned id is
     * the key for finding the answer.
     */
    private String send(String plugin, String method, JSObject options) {
        String callbackId = "call" + ++calls;
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", callbackId);
        message.put("pluginId", plugin);
        message.put("methodName", method);
        message.put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Runs the main looper a task at a time, keeping every answer the bridge evaluates. */
    private void runMainUntil(BooleanSupplier done) throws Exception {
        // A ten-second limit makes a call that never answers fail the test instead of hanging it.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            // An idle looper means the work is still running off the main thread, so it sleeps
            // briefly and polls again.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            // Only the last evaluated script is visible, so it is read after every single task;
            // running several tasks at once could lose answers.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(ANSWER)) {
                // Drops the prefix and the trailing ")", so for example
                // window.Capacitor.fromNative({...}) leaves the JSON object.
                JSObject answer = new JSObject(script.substring(ANSWER.length(), script.length() - 1));
                answers.put(answer.getString("callbackId"), answer);
            }
        }
    }

    private JSObject answer(String callbackId) throws Exception {
        runMainUntil(() -> answers.containsKey(callbackId));
        return answers.get(callbackId);
    }

    private static JSObject options(String key, String value) {
        JSObject options = new JSObject();
        options.put(key, value);
        return options;
    }

    private static String error(JSObject answer) throws Exception {
        // Fails the test if the call succeeded; otherwise returns the message the plugin rejected
        // with.
        assertFalse(answer.getBoolean("success"));
        return answer.getJSObject("error").getString("message");
    }

    @Test
    public void payAnswersWhatTheCashierReturned() throws Exception {
        // 6001 and the memo come from the PayTask stub, which never takes a payment.
        JSObject answer = answer(send("Alipay", "pay", options("orderString", "app_id=1&biz_content=x")));

        assertTrue(answer.getBoolean("success"));
        JSObject data = answer.getJSObject("data");
        assertEquals("6001", data.getString("resultStatus"));
        assertEquals("支付宝 SDK 不在本构建中，未发生付款", data.getString("memo"));
        assertEquals("", data.getString("result"));
    }

    @Test
    public void payRejectsBlankOrdersAndASecondPaymentWhileOneRuns() throws Exception {
        // An order made only of spaces is rejected like a missing one.
        assertEquals("缺少支付宝订单信息", error(answer(send("Alipay", "pay", options("orderString", "  ")))));

        String first = send("Alipay", "pay", options("orderString", "order-1"));
        String second = send("Alipay", "pay", options("orderString", "order-2"));
        // Both calls reach the plugin before the main looper starts the first payment's thread.
        CountDownLatch handled = new CountDownLatch(1);
        // Bridge.execute queues this runnable behind the two plugin messages on the bridge's task
        // thread, so once await returns, both calls have been handled.
        activity.getBridge().execute(handled::countDown);
        handled.await();
        assertEquals("已有支付正在处理，请勿重复付款", error(answer(second)));
        assertTrue(answer(first).getBoolean("success"));
        // The flag cleared, so the next payment runs.
        assertTrue(answer(send("Alipay", "pay", options("orderString", "order-3"))).getBoolean("success"));

        // Once the activity is finishing, a new payment is rejected with the message asking the
        // user to return to the app.
        activity.finish();
        assertEquals("请返回焙盈后重试", error(answer(send("Alipay", "pay", options("orderString", "order-4")))));
    }

    private IntentForResult saveDialog() throws Exception {
        // The save dialog is launched through the main looper, so the looper is stepped until a
        // started-for-result activity appears; peek leaves it queued for get.
        runMainUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void exportWritesTheContentWhereTheUserSaves() throws Exception {
        File target = folder.newFile();
        // The target first holds longer text, so the final check also proves the old bytes were
        // cut off and not left after the new content.
        Files.write(target.toPath(), "an older, longer backup file".getBytes(StandardCharsets.UTF_8));
        JSObject backup = options("content", "{\"面包\":1}");
        backup.put("filename", "backup.json");
        String call = send("NativeBackup", "exportBackup", backup);

        IntentForResult dialog = saveDialog();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
        assertEquals("application/json", dialog.intent.getType());
        assertEquals("backup.json", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Answers as the system picker would, returning the file's URI as the chosen location.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));

        assertTrue(answer(call).getJSObject("data").getBoolean("completed"));
        assertEquals("{\"面包\":1}", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportRejectsEmptyContentASecondDialogAndAMissingLocation() throws Exception {
        assertEquals("备份内容为空，请重试。", error(answer(send("NativeBackup", "exportBackup", options("content", "")))));

        String first = send("NativeBackup", "exportBackup", options("content", "{}"));
        IntentForResult dialog = saveDialog();
        // With no filename given, the dialog proposes this default title.
        assertEquals("焙盈AI数据备份.json", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("请先完成当前备份保存。", error(answer(send("NativeBackup", "exportBackup", options("content", "{}")))));
        // A cancelled dialog ends the first call with completed false, not with an error.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
        assertFalse(answer(first).getJSObject("data").getBoolean("completed"));

        // Cancelling cleared the flag, so the dialog opens again.
        String next = send("NativeBackup", "exportBackup", options("content", "{}"));
        // RESULT_OK with no data URI gives the missing-location error.
        shadowOf(activity).receiveResult(saveDialog().intent, Activity.RESULT_OK, new Intent());
        assertEquals("未取得备份保存位置，请重试。", error(answer(next)));
    }
}
