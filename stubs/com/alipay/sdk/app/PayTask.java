/*
 * Stand-in for the Alipay SDK's PayTask (not served by any registry): a billing stand-in with no
 * network and no Alipay. pay() logs the order it was given and answers unpaid, in Alipay's result
 * string form "resultStatus={..};memo={..};result={..}" (resultStatus 6001, not 9000), so that the
 * app's payment check stays in force. Only tests may switch it to answer paid (resultStatus 9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {

    private static final String TAG = "Alipay-standin";

    private static volatile boolean answerPaidForTests = false;

    public PayTask(Activity activity) {
    }

    /** For tests only: true makes pay() answer paid (resultStatus 9000). */
    public static void setAnswerPaidForTests(boolean paid) {
        answerPaidForTests = paid;
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        String report = "pay requested (stand-in, nothing is paid): " + orderInfo;
        Log.i(TAG, report);
        System.out.println(TAG + ": " + report);
        if (answerPaidForTests) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={no payment made: Alipay stand-in};result={}";
    }
}
