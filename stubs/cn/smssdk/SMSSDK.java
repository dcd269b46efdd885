/*
 * Stand-in for SMSSDK (not served by any registry): sends no SMS. getVerificationCode makes a
 * random 4-digit code for the country and phone and logs it (android.util.Log and System.out), so
 * that the person running the app can read it; submitVerificationCode accepts that code for that
 * phone only and refuses any other. Results reach the registered EventHandlers through afterEvent,
 * called at once on the caller's thread.
 */
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSSDK {

    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    /** Status the error JSON carries when a submitted code is wrong. */
    private static final int STATUS_WRONG_CODE = 468;

    private static final String TAG = "SMSSDK-standin";

    private static final List<EventHandler> handlers = new ArrayList<EventHandler>();
    private static final Map<String, String> codes = new HashMap<String, String>();
    private static final SecureRandom random = new SecureRandom();

    public static void initSDK(Context context, String appkey, String appSecret, boolean warnOnReadContact) {
        Log.i(TAG, "initSDK (stand-in: no SMS is sent, codes are logged)");
    }

    public static void registerEventHandler(EventHandler handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    public static void unregisterAllEventHandler() {
        synchronized (handlers) {
            handlers.clear();
        }
    }

    public static void getVerificationCode(String country, String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        synchronized (codes) {
            codes.put(key(country, phone), code);
        }
        String report = "verification code for +" + country + " " + phone + ": " + code;
        Log.i(TAG, report);
        System.out.println(TAG + ": " + report);
        // No smart (SMS-less) verification: the code has to be typed in.
        afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        String expected;
        synchronized (codes) {
            expected = codes.get(key(country, phone));
        }
        if (expected != null && expected.equals(code)) {
            HashMap<String, Object> res = new HashMap<String, Object>();
            res.put("country", country);
            res.put("phone", phone);
            afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, res);
        } else {
            Log.i(TAG, "wrong verification code for +" + country + " " + phone + ": " + code);
            afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, error(STATUS_WRONG_CODE, "验证码错误"));
        }
    }

    private static String key(String country, String phone) {
        return country + " " + phone;
    }

    private static Throwable error(int status, String detail) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("detail", detail);
        } catch (JSONException e) {
        }
        return new Throwable(json.toString());
    }

    private static void afterEvent(int event, int result, Object data) {
        List<EventHandler> copy;
        synchronized (handlers) {
            copy = new ArrayList<EventHandler>(handlers);
        }
        for (EventHandler h : copy) {
            h.afterEvent(event, result, data);
        }
    }
}
