/*
 * Stand-in for ShareSDK (not served by any registry): reports what would be shared; no network,
 * no WeChat. share() logs the share parameters (android.util.Log and System.out) and then answers
 * the listener with onComplete on the main thread, as a share that went through would.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public abstract class Platform {

    public static final int SHARE_WEBPAGE = 4;
    private static final int ACTION_SHARE = 9;

    private static final String TAG = "ShareSDK-standin";

    private PlatformActionListener mListener;

    protected Platform(Context context) {
    }

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /**
     * This stub only logs and always reports onComplete on the main thread. The real ShareSDK
     * platform sends the share and can also end in onError or onCancel.
     */
    public void share(ShareParams params) {
        final HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("platform", getName());
        res.put("title", params.title);
        res.put("text", params.getText());
        res.put("url", params.url);
        res.put("shareType", params.shareType);
        String report = "would share to " + getName() + ": title=" + params.title + " text=" + params.getText()
                + " url=" + params.url + " shareType=" + params.shareType
                + (params.getImageData() != null ? " image=" + params.getImageData().getWidth() + "x"
                        + params.getImageData().getHeight() : "");
        Log.i(TAG, report);
        System.out.println(TAG + ": " + report);

        final PlatformActionListener listener = mListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(Platform.this, ACTION_SHARE, res);
                }
            });
        }
    }

    public static class ShareParams {
        public String title;
        public String url;
        public int shareType;
        private String mText;
        private Bitmap mImageData;

        public void setText(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }

        public void setImageData(Bitmap imageData) {
            mImageData = imageData;
        }

        public Bitmap getImageData() {
            return mImageData;
        }
    }
}
