/*
 * Unlike Alipay's SDK, payV2 ignores the order and always answers 6001.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's payment SDK, which is a payment service and is not part of this
 * repository. It never takes a payment: every order answers as not paid (resultStatus 6001).
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "支付宝 SDK 不在本构建中，未发生付款");
        result.put("result", "");
        return result;
    }
}
