/*
 * Keeps the app-wide settings and login state in one shared instance, and loads and saves them as
 * small files under the app's cache config path. commonInit must run first: it builds appSetting
 * and newlyLogin from app.set and savegk.set, restores the cached user when a saved global key
 * checks out, and points XFrameMgr at the saved host. Register and login responses rewrite those
 * files and the user cache. Logout keeps only the phone and avatar key. Location results from
 * LocationMgr drive a throttled position upload and a home-page fetch. Each is gated by distance
 * and elapsed seconds, using the timestamps and last positions held here.
 */
package com.oblato.zozo.manager;

import android.content.Context;
import android.util.Log;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.QueryLocationListener;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.model.Home.HomeBufData;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Register;
import com.oblato.zozo.model.Setting.AppSetting;
import com.oblato.zozo.model.Setting.BaseSetting;
import com.oblato.zozo.model.Setting.HYTJSetting;
import com.oblato.zozo.model.Setting.MsgIDSetting;
import com.oblato.zozo.model.Setting.NewlyLoginSetting;
import com.oblato.zozo.model.Setting.WorkGridSetting;
import com.oblato.zozo.model.User;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingMgr extends BaseManager implements QueryLocationListener  {
    /**
     * Distances are in metres, as returned by AMapUtils.calculateLineDistance.
     */
    public static final int UPDATELOCATIONMETERS = 500;             // 更新位置，要满足 超过500米
    public static final int UPDATEHOMEDATAMETERS = 8000;             // 更新首页数据，要满足 超过8000米

    /**
     * Intervals are in seconds, compared against System.currentTimeMillis()/1000.
     */
    public static final int UPDATELOCATIONTIMEINTERVAL = 60 * 60; // 更新位置，要满足 超过3600s， 也就是1小时
    public static final int UPDATEHOMEDATATIMEINTERVAL = 2 * 60 * 60; // 更新数据，要满足 超过7200s， 也就是2小时
    /**
     * Minimum gap in seconds between two lookups started by checkUploadLocation, unless the call
     * is forced.
     */
    public static final int UPDATELOCATIONCALLTIMEINTERVAL = 120; // 启动计算当前位置的时间间隔

    public int captchaSMSTimes;
    public AppSetting appSetting;
    public NewlyLoginSetting newlyLogin;
    public HYTJSetting hytjSetting;
    /**
     * Global key of the saved or current login. Zero means no login, and the value also names the
     * per-user files userinfo_, hytj_ and workgrid_3_.
     */
    public long loginGK;
    private String uuid;
    /**
     * These hold the seconds of the last successful upload, of the last lookup start and of the
     * last error-free home response. All start at zero, so the first check always passes the time
     * test.
     */
    private long tlastUpdateLocation;
    private long tlastCallUpdateLocation;
    private long tlastHomeFetch;
    /**
     * Set while a home-page request is outstanding, so a second call is answered with
     * DCRT_ISFETCHING instead of sending another request.
     */
    private boolean bIsHomeFetching;
    private WorkGridSetting workgridSetting;

    /**
     * All three start at (0,0) in onInit, so the first real fix lies far from them and passes the
     * distance tests.
     */
    public LatLng lastUploadLocation;
    public LatLng currentLocation;
    public LatLng lastHomeFetchLocation;

    public String curProv;
    public String curCity;

    private HomeBufData homeBufData;

    private static SettingMgr inst;
    /**
     * Creates the instance on first use. A caller's context is used only when the held one is
     * null; otherwise it is ignored.
     */
    public static SettingMgr instance(Context viewcontext) {
        if (inst == null) {
            synchronized(SettingMgr.class ) {
                inst = new SettingMgr(viewcontext);
            }
        }
        if (inst.ctx==null) {
            inst.ctx = viewcontext;
        }
        return inst;
    }

    public SettingMgr(Context viewcontext) {
        super(viewcontext);
        onInit();
        Log.d("[ZOZO]", "SettingMgr#creating SettingMgr");
    }

    @Override
    public  void  onInit() {
        // Resets counters, keys and positions, but not appSetting or newlyLogin, which stay null
        // until commonInit runs.
        captchaSMSTimes = 0;

        loginGK = 0;
        uuid = null;

        tlastUpdateLocation = 0;
        tlastCallUpdateLocation = 0;
        tlastHomeFetch = 0;
        bIsHomeFetching = false;

        lastUploadLocation = new LatLng(0, 0);
        currentLocation = new LatLng(0, 0);
        lastHomeFetchLocation = new LatLng(0, 0);

        curProv = "";
        curCity = "";
    }
    @Override
    public void onLoginInit() {
    }
    @Override
    public void onLogoutFini() {
        // The current loginGK is passed as the avatar key before it is zeroed on the next line.
        // The saved file then keeps the last phone and avatar while everything else goes back to
        // defaults; swapping these two lines would store zero.
        loginDefaults(Login.instance().phone, loginGK);
        loginGK = 0;
        // Dropping these makes the next login reload the hytj_ and workgrid_3_ files for its own
        // key.
        hytjSetting = null;
        workgridSetting = null;
        Login.instance().updateValue(newlyLogin);
    }
    @Override
    public void onFini() {
    }

    /**
     * Must run before any method that reads appSetting or newlyLogin.
     */
    public void commonInit() {
        boolean bAppFirstUse = false;

        appSetting =  new AppSetting();
        newlyLogin = new NewlyLoginSetting();
        appSetting.loadFromFile(ZozoApp.getInstance().getCacheConfigPath() + "app.set");
        newlyLogin.loadFromFile(ZozoApp.getInstance().getCacheConfigPath() + "savegk.set");
        loginGK = newlyLogin.globalkey;

        // A saved key counts only if userinfo_<gk>.set holds JSON that parses. An empty, missing
        // or unparsable file falls through to first use.
        if (loginGK > 0) {
            String bufile = String.format("userinfo_%d.set", loginGK);
            String basicU = BaseSetting.commonSettingRead(ZozoApp.getInstance().getCacheConfigPath() + bufile);
            if (basicU != null && basicU.length() > 0) {
                User u = new User();
                try {
                    JSONObject ujson = new JSONObject(basicU);
                    u.basicFromJson(ujson);
                    Login.instance().curLoginUser = u;
                } catch (JSONException e) {
                    e.printStackTrace();
                    bAppFirstUse = true;
                }
            } else {
                bAppFirstUse = true;
            }
        } else {
            bAppFirstUse = true;
        }

        // First use resets both files while keeping the phone and avatar key already loaded. It
        // also zeroes loginGK, so isAutoLogin returns false.
        if (bAppFirstUse) {
            settingDefaults();
            loginGK = 0;
        }
        Login.instance().updateValue(newlyLogin);
        // the saved XServer address: a start with a saved login connects without waiting for the web login
        XFrameMgr.instance(null).setHostName(appSetting.hostName);
        XFrameMgr.instance(null).setHostPort(appSetting.hostPort);
    }

    public void loginDefaults(String lastphone, long avatargk) {
        newlyLogin.initDefault();
        newlyLogin.phone = lastphone;
        newlyLogin.avatargk = avatargk;
        newlyLogin.saveToFile(ZozoApp.getInstance().getCacheConfigPath() + "savegk.set");
    }
    public void appDefaults(boolean save) {
        appSetting.initDefault();
        if (save) {
            appSetting.saveToFile(ZozoApp.getInstance().getCacheConfigPath() + "app.set");
        }
    }
    public void settingDefaults() {
        appDefaults(true);
        if (newlyLogin != null) {
            loginDefaults(newlyLogin.phone, newlyLogin.avatargk);
        } else {
            loginDefaults("", 0);
        }
    }

    public void onRegisterSuccess(JSONObject json, Register reg) {
        // Sets webState to 2, the same value onLoginSuccess sets and actionLogout resets to 0.
        WebMgr.instance().webState = 2;

        // Missing fields are not rejected; their opt defaults are stored and saved as they are.
        long globalkey = json.optLong("globalkey");
        String jxid = json.optString("jxid");
        String websession = json.optString("session");

        loginGK = globalkey;
        newlyLogin.globalkey = globalkey;
        newlyLogin.avatargk = globalkey;
        newlyLogin.jxid = jxid;
        newlyLogin.websession = websession;
        newlyLogin.phone = reg.phone;
        // Stores the password from the registration form, whereas onLoginSuccess stores Login's
        // md5pwd.
        newlyLogin.password = reg.passwd;
        newlyLogin.saveToFile(ZozoApp.getInstance().getCacheConfigPath() + "savegk.set");
        Login.instance().updateValue(newlyLogin);

        String host = json.optString("host");
        appSetting.hostName = host;
        appSetting.saveToFile(ZozoApp.getInstance().getCacheConfigPath() + "app.set");

        // The response carries no profile here, so the user is built from the form fields with
        // version 1 and cached to userinfo_<gk>.set, as a login would do.
        User u = new User();
        u.name = reg.name;
        u.globalkey = loginGK;
        u.avatar = "";
        u.phone = reg.phone;
        u.jxid = jxid;
        u.ver = 1;
        Login.instance().curLoginUser = u;

        try {
            JSONObject basicUserJosn = u.toJson();

            String bufile = String.format("userinfo_%d.set", loginGK);
            BaseSetting.commonSettingWrite(ZozoApp.getInstance().getCacheConfigPath() + bufile, basicUserJosn.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new account starts its message id at 1, both on disk and in MsgMgr.
        long msgid = 1;
        MsgIDSetting.saveSettingMsgID(msgid, loginGK);
        MsgMgr.instance(ctx)._messageid = msgid;

        // Connects the XServer to the returned host on port 5555.
        XFrameMgr.instance(null).doSetXServerHost(host, 5555, true);
    }

    public void onLoginSuccess(JSONObject json) {
        Log.d("[ZOZO]", "登录成功 SettingMgr onLoginSucess");
        WebMgr.instance().webState = 2;

        long globalkey = json.optLong("globalkey");
        String jxid = json.optString("jxid");
        String websession = json.optString("session");

        loginGK = globalkey;
        newlyLogin.globalkey = globalkey;
        newlyLogin.avatargk = globalkey;
        newlyLogin.jxid = jxid;
        newlyLogin.websession = websession;
        newlyLogin.phone = Login.instance().phone;
        newlyLogin.password = Login.instance().md5pwd;
        newlyLogin.saveToFile(ZozoApp.getInstance().getCacheConfigPath() + "savegk.set");
        Login.instance().updateValue(newlyLogin);

        String host = json.optString("host");
        // The server's hidepos becomes the map hide flag that webUploadLocation later sends back.
        boolean bMapHide = json.optBoolean("hidepos");
        appSetting.hostName = host;
        appSetting.bMapHideMe = bMapHide;
        appSetting.saveToFile(ZozoApp.getInstance().getCacheConfigPath() + "app.set");

        // If mybasic is absent, the current user is an empty User and userinfo_<gk>.set is left
        // untouched.
        User u = new User();
        JSONObject basicUserJosn = json.optJSONObject("mybasic");
        if (basicUserJosn != null) {
            u.basicFromJson(basicUserJosn);
        }
        Login.instance().curLoginUser = u;

        if (basicUserJosn != null) {
            String bufile = String.format("userinfo_%d.set", loginGK);
            BaseSetting.commonSettingWrite(ZozoApp.getInstance().getCacheConfigPath() + bufile, basicUserJosn.toString());
        }

        XFrameMgr.instance(null).doSetXServerHost(host, 5555, true);
        // MsgMgr receives the whole response only after the XServer host has been set.
        MsgMgr.instance(null).onLoginResult(json);
    }

    public void actionLogout(int reson, String hint) {
        // Logs out of XServer and then the web server, and runs the app-wide logout. It then opens
        // the login screen with the reason and hint when MainActivity exists, and finally resets
        // webState to 0.
        Login.instance().doXServerLogout();
        Login.instance().doWebServerLogout();
        ZozoApp.getInstance().logoutFini();
        if (MainActivity.getMainActivity()!=null) {
            MainActivity.getMainActivity().setupLoginActivity(reson, hint);
        }
        WebMgr.instance().webState = 0;
    }

    public boolean isAutoLogin() {
        return (loginGK>0);
    }

    public String uuid() {
        // Reads uuid.set once and caches the value; a stored value of any length other than 16 is
        // replaced.
        if (uuid == null) {
            String path = ZozoApp.getInstance().getCacheConfigPath() + "uuid.set";
            uuid = BaseSetting.commonSettingRead(path);
            if (uuid == null || uuid.length() != 16) {
                Log.d("[ZOZO]","创建UUID");
                long t = System.currentTimeMillis();
                // The millisecond time is written twice with a dot between. A 13-digit time gives
                // 27 characters, and the cut keeps the 13 digits, the dot and the first two digits
                // of the repeat.
                uuid = String.format("%d.%d", t, t);
                if (uuid.length() > 16) {
                    uuid = uuid.substring(0, 16);
                }
                BaseSetting.commonSettingWrite(path, uuid);
            }
        }
        return uuid;
    }
    public void saveAppSetting() {
        appSetting.saveToFile(ZozoApp.getInstance().getCacheConfigPath() + "app.set");
    }
    public void resetPwd(String newpwd) {
        // Saves the new password to savegk.set and passes it on to Login.
        newlyLogin.password = newpwd;
        newlyLogin.saveToFile(ZozoApp.getInstance().getCacheConfigPath() + "savegk.set");
        Login.instance().updateValue(newlyLogin);
    }

    /**
     * Loaded once per login from hytj_<gk>.set; logging out drops it.
     */
    public HYTJSetting getHytjSetting() {
        if (hytjSetting==null) {
            hytjSetting = new HYTJSetting();
            String hytjfile = String.format("hytj_%d.set", loginGK);
            hytjSetting.loadFromFile(ZozoApp.getInstance().getCacheConfigPath() + hytjfile);
        }
        return hytjSetting;
    }

    public void setHytjSetting() {
        // Writes the held setting back to hytj_<loginGK>.set, loading it from that file first if
        // it was never read. Call it after changing the object from getHytjSetting and before
        // loginGK changes.
        String hytjfile = String.format("hytj_%d.set", loginGK);
        if (hytjSetting==null) {
            hytjSetting = new HYTJSetting();
            hytjSetting.loadFromFile(ZozoApp.getInstance().getCacheConfigPath() + hytjfile);
        }
        hytjSetting.saveToFile(ZozoApp.getInstance().getCacheConfigPath() + hytjfile);
    }


    /**************** 定位 *******************/
    public void checkUploadLocation(boolean force){
        long tnow = System.currentTimeMillis()/1000L;
        // The start time is recorded before LocationMgr answers, so a failed lookup still blocks
        // another one for 120 seconds unless force is set. The result arrives in
        // QueryCurrentLocationCompletion.
        if (force || tnow - tlastCallUpdateLocation >= UPDATELOCATIONCALLTIMEINTERVAL) {
            tlastCallUpdateLocation = tnow;
            LocationMgr.instance().startLocation(this);
        }
    }

    @Override
    public void QueryCurrentLocationCompletion(LatLng location, String prov, String city, boolean success){
        if (success) {
            Log.i("[ZOZO]", String.format("location:(%f,%f) %s", location.latitude, location.longitude, city));
            if (prov!=null && prov.length()>0) {
                curProv = prov;
            }
            if (city!=null && city.length()>0) {
                curCity = city;
            }
            // Both distances are measured before currentLocation is replaced, against the last
            // uploaded and last fetched positions.
            float meters = AMapUtils.calculateLineDistance(location, lastUploadLocation);
            float homemeters = AMapUtils.calculateLineDistance(location, lastHomeFetchLocation);

            currentLocation =  new LatLng(location.latitude, location.longitude);
            MsgMgr.instance(ctx).doUpdateLocation(currentLocation.latitude, currentLocation.longitude);

            long t = System.currentTimeMillis() / 1000L;
            // Example: a fix 600 m from the last upload, or at the same spot 3601 s after it,
            // triggers an upload; 400 m after 1800 s does not.
            if (meters > UPDATELOCATIONMETERS || t - tlastUpdateLocation > UPDATELOCATIONTIMEINTERVAL) {
                webUploadLocation(currentLocation);
            }

            // Same test for home data, with 8000 m or 7200 s. tlastHomeFetch is set by
            // webUpdateHomeData whenever the server answers without error, even when the status is
            // a failure.
            if (homemeters > UPDATEHOMEDATAMETERS ||t - tlastHomeFetch > UPDATEHOMEDATATIMEINTERVAL) {
                Log.i("[ZOZO]","位置变化或时间变化 －－》 推送首页数据");
                webUpdateHomeData(new DBMgrCompletion() {
                    @Override
                    public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
                        if (result==DBCompletionResultType.DCRT_YES) {
                            // The fetch position moves only on DCRT_YES. DCRT_ISFETCHING and
                            // DCRT_NO leave it, so the distance test fires again on the next fix.
                            lastHomeFetchLocation = new LatLng(currentLocation.latitude, currentLocation.longitude);
                            MsgMgr.instance(ctx).callUpdateHomeData();
                            if (Login.instance().smartmatchBuf().unread>0) {
                                MsgMgr.instance(ctx).doUpdateSmartMatch();
                            }
                        }
                    }});
            }
        } else {
            // Without a fix only the time test applies, and the fetch sends the previous
            // currentLocation.
            Log.i("[ZOZO]", "location failed");
            long tnow = System.currentTimeMillis() / 1000L;
            if (tnow - tlastHomeFetch > UPDATEHOMEDATATIMEINTERVAL) {
                Log.d("[ZOZO]","时间变化 －－》 推送首页数据");
                webUpdateHomeData(new DBMgrCompletion() {
                    @Override
                    public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
                        if (result==DBCompletionResultType.DCRT_YES) {
                            MsgMgr.instance(ctx).callUpdateHomeData();
                            if (Login.instance().smartmatchBuf().unread>0) {
                                MsgMgr.instance(ctx).doUpdateSmartMatch();
                            }
                        }
                    }});
            }
        }
    }

    private void webUploadLocation(final LatLng location) {
        // Skipped while Login has no global key; note this checks Login's key, not loginGK.
        if (Login.instance().globalkey>0) {
            RequestParams params = new RequestParams();

            params.put("type", "setpos");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("longitude", location.longitude);
            params.put("latitude", location.latitude);
            params.put("sex", Login.instance().curLoginUser.sex);
            int hidepos = 0;
            if (appSetting.bMapHideMe) {
                hidepos =1;
            }
            params.put("hidepos", hidepos);

            WebMgr.instance().request_LBSAction(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    // Only a reply with status 1 moves the upload time and position; any other
                    // result leaves them, so the next fix retries.
                    if (error == 0 && json.optInt("status") == 1) {
                        long tnow = System.currentTimeMillis() / 1000L;
                        tlastUpdateLocation = tnow;
                        lastUploadLocation =  new LatLng(location.latitude, location.longitude);
                        Log.d("[ZOZO]", "上传位置成功！");
                    }
                }
                @Override
                public void done() {
                }
            });
        }
    }

    public void webUpdateHomeData(final DBMgrCompletion completion) {
        // A second call while a fetch is running reports DCRT_ISFETCHING at once and sends
        // nothing.
        if (bIsHomeFetching) {
            if (completion!=null) {
                completion.DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType.DCRT_ISFETCHING,null,0);
            }
            return;
        }
        bIsHomeFetching = true;
        RequestParams params = new RequestParams();

        params.put("type", "firstpage");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("longitude", currentLocation.longitude);
        params.put("latitude", currentLocation.latitude);
        params.put("cityid", 0);
        params.put("lastid", Login.instance().smartmatchBuf().lastid);
        Log.i("[ZOZO]","更新首页 lastid:" + Login.instance().smartmatchBuf().lastid);

        WebMgr.instance().request_ComppActionWithZip(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                // Cleared first, so any reply, good or bad, allows the next fetch.
                bIsHomeFetching = false;
                boolean bShowError = true;
                if (error == 0) {
                    int status = json.optInt("status");
                    tlastHomeFetch = System.currentTimeMillis() / 1000L;
                    if (status==1) {
                        Log.i("[ZOZO]","更新首页数据成功");
                        // The reply is saved to disk, loaded into the home buffer, and appended to
                        // the smart-match buffer whose lastid was sent with the request.
                        homeBufData().saveToDisk(json);
                        homeBufData().fromSaveDict(json);
                        Login.instance().smartmatchBuf().appendData(json);
                        if (completion!=null) {
                            completion.DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType.DCRT_YES,null,0);
                        }
                        return;
                    }
                }
                // Transport errors and statuses other than 1 both report DCRT_NO.
                if (bShowError && completion!=null) {
                    completion.DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType.DCRT_NO,null,0);
                }
            }
            @Override
            public void done() {
            }
        });
    }

    public HomeBufData homeBufData(){
        // Loads from disk on first use and keeps the object for the life of the instance; logout
        // does not clear it.
        if (homeBufData==null) {
            homeBufData = new HomeBufData();
            homeBufData.loadFromDisk();
        }
        return homeBufData;
    }

    /**
     * Loaded once per login from workgrid_3_<gk>.set; logging out drops it.
     */
    public WorkGridSetting workGridSetting() {
        if (workgridSetting==null) {
            workgridSetting = new WorkGridSetting();
            String wgfile = String.format("workgrid_3_%d.set", loginGK);
            workgridSetting.loadFromFile(ZozoApp.getInstance().getCacheConfigPath() + wgfile);
        }
        return workgridSetting;
    }

    public void saveWorkGridSetting() {
        // Like setHytjSetting, this writes the held object to workgrid_3_<loginGK>.set, loading it
        // first if it was never read.
        String wgfile = String.format("workgrid_3_%d.set", loginGK);
        if (workgridSetting==null) {
            workgridSetting = new WorkGridSetting();
            workgridSetting.loadFromFile(ZozoApp.getInstance().getCacheConfigPath() + wgfile);
        }
        workgridSetting.saveToFile(ZozoApp.getInstance().getCacheConfigPath() + wgfile);
    }
}
