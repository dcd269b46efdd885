package com.oblato.zozo.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.external.zxing.activity.CaptureActivity;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.F2_FriendViewActivity_;
import com.oblato.zozo.activity.F2_StrangerViewActivity_;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.model.User;
import com.oblato.zozo.support.markdownj.Replacement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers used all over the app: numbers from text, phone numbers, sizes, clipboard and dialer,
 * file paths, the generated first avatar, the tweet markdown, and opening a user's profile.
 */
public class Helper {

    /**
     * A web address with or without its scheme: "http://a.example/x?y=1", "www.a.example",
     * "a.example.com/path"; a full stop or comma after it is not part of it.
     */
    public static final Pattern MSGURL = Pattern.compile(
            "(?:(?:https?|HTTPS?)://)?(?:[a-zA-Z0-9](?:[a-zA-Z0-9\\-]*[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}"
                    + "(?![a-zA-Z0-9\\-])(?::\\d{1,5})?"
                    + "(?:/(?:[a-zA-Z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]*[a-zA-Z0-9\\-_~/#=&%+@$*])?)?");

    /**
     * A mobile number (11 digits from 13x to 19x) or a fixed-line number ("010-12345678",
     * "0571 8888888"), not inside a longer run of digits.
     */
    public static final Pattern TELPHONENUM = Pattern.compile(
            "(?<![0-9])(?:1[3-9][0-9]{9}|0[0-9]{2,3}[- ]?[0-9]{7,8})(?![0-9])");

    private static final Pattern MOBILE = Pattern.compile("^1[3-9][0-9]{9}$");

    public static int string2int(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long string2long(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double string2double(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The digits of s only: "+86 138-0000-0000" gives "8613800000000".
     */
    public static String pureNumFromStr(String s) {
        StringBuilder sb = new StringBuilder();
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c >= '0' && c <= '9') {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    public static boolean isMobileNumber(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }

    public static int dip2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static int getDisplayWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The size unit of small elements such as the page dots of the emoji panel.
     */
    public static int getElementSzie(Context context) {
        return dip2px(context, 10);
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void callPhone(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void copy(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void copyFileUsingFileChannels(File source, File dest) throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
    }

    /**
     * Starts the system crop screen on uri (square, outputX x outputY), writing the result to
     * outUri; the answer comes to context's onActivityResult under requestCode.
     */
    public static void cropImageUri(Context context, Uri uri, Uri outUri, int outputX, int outputY, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * A new file for a voice recording of the user gk.
     */
    public static String getAudioSavePath(long gk) {
        return ZozoApp.getInstance().getCacheVoicePath() + gk + "_" + System.currentTimeMillis() + ".spx";
    }

    /**
     * Where the voice note of a shifu order, named filename on the server, is kept locally.
     */
    public static String getShifuRemoteAudioSavePath(String filename) {
        return ZozoApp.getInstance().getCacheVoicePath() + "shifu_" + filename;
    }

    /**
     * The versionName of the app ("" when unknown).
     */
    public static String getVersionString(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Opens the profile of the user gk: the friend screen for a friend, the stranger screen
     * (which fetches the user's data) for anyone else, oneself included.
     *
     * @param fromMap true when the user was picked on the map of nearby people; the stranger
     *                screen is then used unless the user is a friend, as for any other caller
     */
    public static void gotoUserInfo(long gk, Context context, boolean fromMap) {
        TContact c = MsgMgr.instance(context).queryAContact(gk);
        if (c != null && c.getRealCType() == 2) {
            F2_FriendViewActivity_.intent(context).curUser(new User(c)).start();
        } else {
            User user = new User(c);
            user.globalkey = gk;
            F2_StrangerViewActivity_.intent(context).curUser(user).start();
        }
    }

    public static void showScanActivity(Context context) {
        Intent intent = new Intent(context, CaptureActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static final int[] AVATAR_COLORS = {
            0xFF1ABC9C, 0xFF3498DB, 0xFF9B59B6, 0xFFE67E22, 0xFFE74C3C, 0xFF16A085, 0xFF2980B9, 0xFFF39C12
    };

    /**
     * Writes a first avatar for a new account to path: a coloured square (colour chosen by key)
     * with the first character of name in white, 200 x 200 jpg.
     */
    public static void makeAvatar(String name, String path, int key) {
        final int size = 200;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(AVATAR_COLORS[(key & 0x7fffffff) % AVATAR_COLORS.length]);
        String text = (name == null || name.trim().length() == 0) ? "?" : name.trim();
        int end = Character.charCount(text.codePointAt(0));
        text = text.substring(0, end).toUpperCase(Locale.getDefault());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, size / 2f, size / 2f - bounds.exactCenterY(), paint);
        FileOutputStream out = null;
        try {
            File f = new File(path);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            out = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("[ZOZO]", "makeAvatar", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("[ZOZO]", "makeAvatar", e);
                }
            }
            bmp.recycle();
        }
    }

    // ---------------------------------------------------------------- tweet markdown

    private static final Pattern MD_IMAGE = Pattern.compile("!\\[([^\\]]*)\\]\\(\\s*([^)\\s]+)(?:\\s+\"[^\"]*\")?\\s*\\)");
    private static final Pattern MD_LINK = Pattern.compile("\\[([^\\]]+)\\]\\(\\s*([^)\\s]+)(?:\\s+\"[^\"]*\")?\\s*\\)");
    private static final Pattern MD_AUTOLINK = Pattern.compile("&lt;((?:https?|ftp)://[^\\s]+?)&gt;");

    /**
     * Writes the bare web addresses of a text as markdown links, "see www.a.example" giving
     * "see [www.a.example](http://www.a.example)". Existing markdown links and images are left as
     * they are.
     */
    public static String url2md(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Matcher md = Pattern.compile("!?\\[[^\\]]*\\]\\([^)]*\\)").matcher(text);
        int last = 0;
        while (md.find()) {
            sb.append(linkUrls(text.substring(last, md.start())));
            sb.append(md.group());
            last = md.end();
        }
        sb.append(linkUrls(text.substring(last)));
        return sb.toString();
    }

    private static String linkUrls(String text) {
        return replaceAll(text, MSGURL, new Replacement() {
            @Override
            public String replacement(Matcher m) {
                String url = m.group();
                String href = url;
                if (!url.toLowerCase(Locale.US).startsWith("http://") && !url.toLowerCase(Locale.US).startsWith("https://")) {
                    href = "http://" + url;
                }
                return "[" + url + "](" + href + ")";
            }
        });
    }

    /**
     * The HTML of the markdown of a tweet: paragraphs (blank lines), line breaks, images
     * ![alt](url), links [text](url) and <url>. Other text is escaped.
     */
    public static String md2html(String md) {
        if (md == null) {
            return "";
        }
        String text = md.replace("\r\n", "\n").replace('\r', '\n');
        text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        text = replaceAll(text, MD_IMAGE, new Replacement() {
            @Override
            public String replacement(Matcher m) {
                return "<img src=\"" + m.group(2) + "\" alt=\"" + m.group(1) + "\" />";
            }
        });
        text = replaceAll(text, MD_LINK, new Replacement() {
            @Override
            public String replacement(Matcher m) {
                return "<a href=\"" + m.group(2) + "\">" + m.group(1) + "</a>";
            }
        });
        text = replaceAll(text, MD_AUTOLINK, new Replacement() {
            @Override
            public String replacement(Matcher m) {
                return "<a href=\"" + m.group(1) + "\">" + m.group(1) + "</a>";
            }
        });
        StringBuilder html = new StringBuilder();
        String[] paragraphs = text.trim().split("\n\\s*\n");
        for (String p : paragraphs) {
            if (p.trim().length() == 0) {
                continue;
            }
            html.append("<p>").append(p.trim().replace("\n", "<br />\n")).append("</p>\n");
        }
        return html.toString();
    }

    private static String replaceAll(String text, Pattern pattern, Replacement replacement) {
        Matcher m = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement.replacement(m)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
