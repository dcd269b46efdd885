package com.oblato.zozo.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.oblato.zozo.ZozoApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * App-wide helpers: sizes, times as text, links in text, the soft keyboard, file paths of uris.
 */
public class Global {

    /**
     * Plain text of a tweet and the pictures it holds (see HtmlContent.parseMessage).
     */
    public static class MessageParse {
        public String text = "";
        public List<String> uris = new ArrayList<String>();
    }

    public static int dpToPx(int dp) {
        float scale = ZozoApp.sScale;
        if (scale == 0) {
            scale = android.content.res.Resources.getSystem().getDisplayMetrics().density;
        }
        return (int) (dp * scale + 0.5f);
    }

    public static void errorLog(Exception e) {
        Log.e("[ZOZO]", "error", e);
    }

    /**
     * "2016-05-04" of a time in milliseconds.
     */
    public static String dayFromTime(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(timeMillis);
    }

    /**
     * "2016-05-04 09:30:05" of a time in milliseconds.
     */
    public static String getTimeFull(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(timeMillis);
    }

    /**
     * How long ago a time in milliseconds was: "刚刚", "5分钟前", "3小时前", "昨天 09:30",
     * "05-04 09:30" this year, "2015-05-04" before.
     */
    public static CharSequence dayToNow(long timeMillis) {
        long now = System.currentTimeMillis();
        long gap = (now - timeMillis) / 1000;
        if (gap < 60) {
            return "刚刚";
        }
        if (gap < 3600) {
            return gap / 60 + "分钟前";
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        if (timeMillis >= today.getTimeInMillis()) {
            return gap / 3600 + "小时前";
        }
        if (timeMillis >= today.getTimeInMillis() - 24L * 3600 * 1000) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(timeMillis);
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(timeMillis);
        }
        return dayFromTime(timeMillis);
    }

    /**
     * The time between two moments in milliseconds, e.g. "2天3小时15分", "3小时15分", "15分";
     * under a minute "30秒".
     */
    public static String getDistanceTime(long time1, long time2) {
        long diff = Math.abs(time1 - time2) / 1000;
        long day = diff / 86400;
        long hour = diff % 86400 / 3600;
        long min = diff % 3600 / 60;
        if (day > 0) {
            return day + "天" + hour + "小时" + min + "分";
        }
        if (hour > 0) {
            return hour + "小时" + min + "分";
        }
        if (min > 0) {
            return min + "分";
        }
        return diff + "秒";
    }

    /**
     * The web links in str as coloured, tappable links (with LongClickLinkMovementMethod).
     */
    public static CharSequence changeHyperlinkColor(String str) {
        SpannableString sp = new SpannableString(str);
        Matcher m = Helper.MSGURL.matcher(str);
        while (m.find()) {
            String url = m.group();
            if (!url.toLowerCase(Locale.US).startsWith("http://") && !url.toLowerCase(Locale.US).startsWith("https://")) {
                url = "http://" + url;
            }
            sp.setSpan(new ColorURLSpan(url), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sp;
    }

    private static class ColorURLSpan extends URLSpan {
        ColorURLSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.argb(255, 47, 149, 255));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Shows (show true: focus and keyboard) or hides the soft keyboard of edit.
     */
    public static void popSoftkeyboard(Context ctx, EditText edit, boolean show) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            edit.requestFocus();
            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }

    /**
     * True when the field holds nothing but white space (full-width spaces included).
     */
    public static boolean isEmptyContainSpace(EditText edit) {
        return edit.getText().toString().replace('\u3000', ' ').trim().length() == 0;
    }

    /**
     * The file path of a file:// or content:// uri ("" for a content uri that names no file).
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String path = "";
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
            return path;
        }
        return uri.getPath();
    }

    public static void initWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Links open in the same view instead of an outside browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * The whole stream as UTF-8 text; the stream is closed.
     */
    public static String readTextFile(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            inputStream.close();
        }
        return out.toString("UTF-8");
    }
}
