/*
 * Application subclass that, at process start, stores screen metrics in static fields, creates the
 * app's manager singletons, starts IMService and, when auto-login is set, runs the login-only
 * setup. An activity-lifecycle counter turns activity starts and stops into app-level foreground
 * and background events that toggle MsgMgr's background flag and, for a logged-in user, trigger
 * reconnect and refresh work. loginInit and logoutFini bracket a user session: they schedule or
 * cancel a message-check alarm and open or close the per-user managers. loginInit requires a
 * nonzero Login globalkey. Logout listeners are held here and fired once by doLogoutAllListener.
 */
package com.oblato.zozo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.oblato.zozo.interf.OnLogoutListener;
import com.oblato.zozo.manager.DBMgr;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.NotificationMgr;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.StateMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.manager.XFrameMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.receiver.MsgCheckReceiver;
import com.oblato.zozo.service.IMService;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class ZozoApp extends Application {
    /**
     * Counts activities that have started but not yet stopped, so it can tell when the whole app
     * enters or leaves the foreground while ignoring the stop/start pair caused by a configuration
     * change.
     */
    private class MyActivityLifecycleCallbacks implements
            Application.ActivityLifecycleCallbacks {
        /**
         * Activities between onStart and onStop; it reaches 0 only when none is started.
         */
        private int foregroundActivities;
        /**
         * Set at each stop from isChangingConfigurations and cleared at the next start, so only
         * the restart right after a rotation is exempt.
         */
        private boolean isChangingConfiguration;
        /**
         * Stays false until the first start, so the initial launch does not count as returning to
         * the foreground.
         */
        private boolean hasSeenFirstActivity;

        @Override
        public void onActivityCreated(Activity activity,
                Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            foregroundActivities++;
            // Example: the app is in the background with a count of 0 and the user returns. The
            // count becomes 1, an activity has been seen before and no rotation is pending, so the
            // foreground event fires. At first launch hasSeenFirstActivity is false, so nothing
            // fires.
            if (hasSeenFirstActivity && foregroundActivities == 1
                    && !isChangingConfiguration) {
                applicationDidEnterForeground();
            }
            hasSeenFirstActivity = true;
            isChangingConfiguration = false;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            foregroundActivities--;
            // Recorded at the stop so neither this stop nor the restart during a rotation is reported
            // as leaving or entering the foreground.
            isChangingConfiguration = activity.isChangingConfigurations();
            // Example: the only visible activity stops normally and the count goes from 1 to 0, so
            // the background event fires. During a rotation the stop is skipped here.
            if (foregroundActivities == 0 && !isChangingConfiguration) {
                applicationDidEnterBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Listeners keep registration order in a LinkedList. Adding the same listener twice makes it
     * fire twice, and remove drops only its first occurrence.
     */
    public void addLogoutListener(OnLogoutListener listener) {
        logoutLL.add(listener);
        Log.i("[ZOZO]", "ZozoApp add --> OnLogoutListener size = "
                + logoutLL.size());
    }

    public void removeLogoutListener(OnLogoutListener listener) {
        logoutLL.remove(listener);
        Log.i("[ZOZO]", "ZozoApp remove --> OnLogoutListener size = "
                + logoutLL.size());
    }

    /**
     * Calls onLogout on each listener in registration order, then empties the list, so each
     * registration fires at most once and callers must register again after the next login.
     */
    public void doLogoutAllListener() {
        for (OnLogoutListener listener : logoutLL) {
            listener.onLogout();
        }
        logoutLL.clear();
        Log.i("[ZOZO]", "ZozoApp clear --> OnLogoutListener size = "
                + logoutLL.size());
    }

    /**
     * Returns the object stored by onCreate. It constructs a ZozoApp itself only when onCreate has
     * not yet run.
     */
    public static ZozoApp getInstance() {
        if (instance == null) {
            instance = new ZozoApp();
        }
        return instance;
    }

    /**
     * Sets up the global ImageLoader once. Loader threads run two below normal priority, memory
     * holds one size per image, and newest requests are processed first. Disk cache files get MD5
     * names, capped at 100*1024*1024 = 104,857,600 bytes and 500 files. The disk-cache size
     * options read sWidthPix and sHeightPix, so onCreate must set them before this runs, which it
     * does before commonInit.
     */
    public static void initImageLoader(Context context) {

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(100 * 1024 * 1024) // maximum size for cache directory in bytes
                .diskCacheFileCount(500).tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheExtraOptions(sWidthPix, sHeightPix, null).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Returns the name of the running-process entry whose pid equals this process's pid, or an
     * empty name when no entry matches.
     */
    private static String getProcessName(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == android.os.Process.myPid()) {
                return appProcess.processName;
            }
        }
        return "";
    }

    /**
     * Runs the getprop shell command for one property and returns only the first line it prints.
     * The result is null on an IOException, and also null when readLine finds no output.
     */
    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {

            Process p = Runtime.getRuntime().exec("getprop " + propName);

            input = new BufferedReader(new InputStreamReader(
                    p.getInputStream()), 1024);

            line = input.readLine();

            input.close();

        } catch (IOException ex) {
            Log.e("", "Unable to read sysprop " + propName, ex);
            return null;

        } finally {
            if (input != null) {
                try {
                    input.close();

                } catch (IOException e) {
                    Log.e("", "Exception while closing InputStream", e);

                }

            }

        }

        return line;

    }

    @Override
    public void onCreate() {
        // Assigned before anything else in startup, so any getInstance call made during the rest
        // of startup receives this object.
        instance = this;
        super.onCreate();

        Log.i("[ZOZO]", "ZozoApp onCreate");

        sScale = getResources().getDisplayMetrics().density;
        sWidthPix = getResources().getDisplayMetrics().widthPixels;
        sHeightPix = getResources().getDisplayMetrics().heightPixels;
        // Example: 1080 px width at density 3.0 gives 360 dp. The int cast drops any fraction.
        sWidthDp = (int) (sWidthPix / sScale);
        registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());

        // Runs before the service starts and before the auto-login branch, so the cache
        // directories, image loader and manager singletons already exist when they are used.
        commonInit();

        startService(new Intent(this, IMService.class));
        // loginInit throws a RuntimeException when Login.instance().globalkey is 0, so this branch
        // depends on that key already being nonzero at start-up.
        boolean bAutoLogin = SettingMgr.instance(ZozoApp.this).isAutoLogin();
        if (bAutoLogin) {
            // do login init
            loginInit();

            // 这里连接网络而已, 状态是自动的
            MsgMgr.instance(ZozoApp.this).doAutoLogin();
        }
        Log.i("[ZOZO]",
                String.format(
                        "ZozoApp onCreate ok width=%d,height=%d,wdp= %d,scale=%f",
                        sWidthPix, sHeightPix, sWidthDp, sScale));
    }

    /**
     * Setup that needs no logged-in user. checkCreatePath comes first so the cache directories
     * exist before the image loader and managers start.
     */
    public void commonInit() {
        checkCreatePath();

        initImageLoader(this);

        // 先启动通知
        NotificationMgr.instance(ZozoApp.this);

        // 先启动XFrame
        XFrameMgr.instance(ZozoApp.this);
        // reconnects the XServer when the network comes back
        StateMgr.instance(ZozoApp.this);

        // 获取用户私有信息
        SettingMgr.instance(ZozoApp.this).commonInit();
        // 加载
        WebMgr.instance();

        MsgMgr.instance(ZozoApp.this);
    }

    /**
     * Session setup with the order: message-check alarm, notifications, the user's database,
     * messaging, and finally the XFrame connection.
     */
    public void loginInit() {

        // 必须登录成功后才会走此代码
        if (Login.instance().globalkey == 0) {
            throw new RuntimeException("#logininit#globalkey is invalid");
        }

        // install alarm for msg check
        startMsgCheck(60);

        /***** 以上是common *****/

        // 先启动通知
        NotificationMgr.instance(ZozoApp.this).onLoginInit();

        // 开启数据库
        // 这里因为是登陆之后才走的, 因此, 会直接打开相应用户的数据库
        DBMgr.instance(ZozoApp.this).onLoginInit();
        MsgMgr.instance(ZozoApp.this).onLoginInit();
        // 只是时机一样实现就根本不同因此在两个地方
        XFrameMgr.instance(ZozoApp.this).doStartupConnect();

    }

    /**
     * Shuts down in roughly the reverse order of loginInit: alarm, XFrame, messaging, database,
     * settings, notifications. It does not call the logout listeners; doLogoutAllListener does
     * that separately.
     */
    public void logoutFini() {
        stopMsgCheck();
        XFrameMgr.instance(ZozoApp.this).onLogoutFini();

        MsgMgr.instance(ZozoApp.this).onLogoutFini();
        DBMgr.instance(ZozoApp.this).onLogoutFini();
        SettingMgr.instance(ZozoApp.this).onLogoutFini();

        // 停止提醒
        NotificationMgr.instance(ZozoApp.this).onLogoutFini();
    }

    public static boolean getNightModeSwitch() {
        // Always false; no night-mode state is read.
        return false;
    }

    // 定时检测网络消息
    // define in App is mean even the page is not alive, it will be fetched.
    public void startMsgCheck(int seconds) {
        // A negative delay becomes 1 second and 0 stays 0 (fire at once). Example: seconds=60 at
        // an elapsed time of 1,000,000 ms gives a wake time of 1,060,000 ms.
        int secCount = seconds;
        if (secCount < 0) {
            secCount = 1;
        }
        /* 获取闹钟管理的实例 */
        long timeToWake = SystemClock.elapsedRealtime() + secCount * 1000;
        Log.i("[ZOZO]",
                "startMsgCheck:" + timeToWake);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ZozoApp.this, MsgCheckReceiver.class);
        intent.setAction("oblato.intent.action.MSG_ALARM_CHECK");
        // Same component, action and request code 0 give a matching PendingIntent on every call,
        // so cancel followed by set leaves at most one pending check. ELAPSED_REALTIME_WAKEUP
        // counts time spent asleep and wakes the device when the alarm fires.
        PendingIntent pi = PendingIntent.getBroadcast(ZozoApp.this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToWake, pi);
    }

    public void stopMsgCheck() {
        Log.i("[ZOZO]", "stopMsgCheck");
        /* 获取闹钟管理的实例 */
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Built to match startMsgCheck's intent (same receiver, action and request code), so the
        // PendingIntent matches and cancel removes the scheduled alarm.
        Intent intent = new Intent(ZozoApp.this, MsgCheckReceiver.class);
        intent.setAction("oblato.intent.action.MSG_ALARM_CHECK");
        PendingIntent pi = PendingIntent.getBroadcast(ZozoApp.this, 0, intent,
                0);
        am.cancel(pi);
    }

    /**
     * Creates each cache directory only if it is missing. mkdirs also creates missing parents, and
     * its result is not checked.
     */
    protected void checkCreatePath() {
        // 创建 config 路径
        File config = new File(getCacheConfigPath());
        if (!config.exists()) {
            config.mkdirs();
        }

        // 创建 zzdata 路径
        File zzdata = new File(getCacheZozoPath());
        if (!zzdata.exists()) {
            zzdata.mkdirs();
        }

        // 创建头像路径
        File avatar = new File(getCacheAvatarPath());
        if (!avatar.exists()) {
            avatar.mkdirs();
        }

        // 创建picture路径
        File picture = new File(getCachePicturePath());
        if (!picture.exists()) {
            picture.mkdirs();
        }
        // 创建voice录制路径
        File voice = new File(getCacheVoicePath());
        if (!voice.exists()) {
            voice.mkdirs();
        }
        // 创建video路径
        File video = new File(getCacheVideoPath());
        if (!video.exists()) {
            video.mkdirs();
        }
        // 创建file路径
        File file = new File(getCacheFilePath());
        if (!file.exists()) {
            file.mkdirs();
        }
        // 创建 ChatBG 路径
        File chatbg = new File(getCacheChatBGPath());
        if (!chatbg.exists()) {
            chatbg.mkdirs();
        }
        // 创建 data 路径
        File data = new File(getCacheDataPath());
        if (!data.exists()) {
            data.mkdirs();
        }
    }

    /**
     * Every cache path sits under the parent of getFilesDir(), the app's private data directory,
     * and ends with a separator so callers can append a file name directly. Example: <base>/files
     * gives <base>/data/.
     */
    public final String getCacheDataPath() {
        String basepath = getFilesDir().getParent();
        String path = basepath + File.separator + "data" + File.separator;
        return path;
    }

    public final String getCacheConfigPath() {
        String basepath = getFilesDir().getParent();
        String path = basepath + File.separator + "config" + File.separator;
        return path;
    }

    public final String getCacheZozoPath() {
        String basepath = getFilesDir().getParent();
        String path = basepath + File.separator + "zzdata" + File.separator;
        return path;
    }

    /**
     * The avatar, picture, voice, video, file and chatbg paths are all subdirectories of the
     * zzdata path.
     */
    public final String getCacheAvatarPath() {
        String basepath = getFilesDir().getParent();
        String path = basepath + File.separator + "zzdata" + File.separator
                + "avatar" + File.separator;
        return path;
    }

    public final String getCachePicturePath() {
        String basepath = getFilesDir().getParent();
        String path = basepath + File.separator + "zzdata" + File.separator
                + "picture" + File.separator;
        return path;
    }

    public final String getCacheVoicePath() {
        String basepath = getFilesDir().getParent();
        String path = basepath + File.separator + "zzdata" + File.separator
                + "voice" + File.separator;
        return path;
    }

    public final String getCacheVideoPath() {
        String basepath = getFilesDir().getParent();
        String path = basepath + File.separator + "zzdata" + File.separator
                + "video" + File.separator;
        return path;
    }

    public final String getCacheFilePath() {
        String basepath = getFilesDir().getParent();
        String path = basepath + File.separator + "zzdata" + File.separator
                + "file" + File.separator;
        return path;
    }

    public final String getCacheChatBGPath() {
        String basepath = getFilesDir().getParent();
        String path = basepath + File.separator + "zzdata" + File.separator
                + "chatbg" + File.separator;
        return path;
    }

    /**
     * Clears MsgMgr's background flag. When a user is logged in (globalkey > 0), it checks the
     * XFrame login at once, then runs MsgMgr's foreground work after 500 ms and the location
     * upload check after 1000 ms, both on this object's handler.
     */
    private void applicationDidEnterForeground() {
        Log.i("[ZOZO]", "applicationDidEnterForeground");
        MsgMgr.instance(ZozoApp.this)._bIsBackgroundRun = false;
        if (Login.instance().globalkey > 0) {
            // 登录成功, 检测是否需要启动connection
            XFrameMgr.instance(this).doCheckCreateLogin();

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    MsgMgr.instance(ZozoApp.this).onEnterForeground();
                }
            }, 500);

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    SettingMgr.instance(ZozoApp.this).checkUploadLocation(false);
                }
            }, 1000);
        }
    }

    /**
     * Only sets the background flag. No work is scheduled and nothing is disconnected.
     */
    private void applicationDidEnterBackground() {
        Log.i("[ZOZO]", "applicationDidEnterBackground");
        MsgMgr.instance(ZozoApp.this)._bIsBackgroundRun = true;
    }

    private List<OnLogoutListener> logoutLL = new LinkedList<OnLogoutListener>();
    /**
     * Created when this Application object is constructed on the main thread, so the delayed
     * foreground tasks run on the main looper.
     */
    private Handler handler = new Handler();

    private static ZozoApp instance;
    /**
     * Screen metrics shared statically; they stay 0 until onCreate fills them in.
     */
    public static float sScale;
    public static int sWidthPix;
    public static int sHeightPix;
    public static int sWidthDp;
    static int alarmscount = 1;
}
