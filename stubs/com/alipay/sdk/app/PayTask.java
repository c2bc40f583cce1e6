// Stand-in for the Alipay SDK's PayTask (billing). The served com.alipay.sdk:alipaysdk-android:15.8.12 returns under
// Robolectric but then calls Alipay's own servers, which no run here may reach. This stand-in answers unpaid:
// resultStatus 6001 (the user left the payment), as the cashier would when nobody pays.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
