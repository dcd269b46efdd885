/*
 * Stand-in for ShareSDK (not served by any registry): reports what would be shared; no network,
 * no WeChat. Hands out the platform stand-ins by name.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    private static final String TAG = "ShareSDK-standin";

    public static void initSDK(Context context) {
        Log.i(TAG, "initSDK (stand-in: nothing is shared for real)");
    }

    public static Platform getPlatform(Context context, String name) {
        if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments(context);
        }
        if (Wechat.NAME.equals(name)) {
            return new Wechat(context);
        }
        return null;
    }

    public static void logDemoEvent(int event, Platform platform) {
        Log.i(TAG, "event " + event + " on " + (platform != null ? platform.getName() : null));
    }
}
