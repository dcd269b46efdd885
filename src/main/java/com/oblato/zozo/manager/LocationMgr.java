/*
 * Wraps the AMap location client to get one high-accuracy fix with address data, and reports it
 * with province and city to a QueryLocationListener. startLocation creates a fresh client each
 * time. While a request is in flight, later callers get the last cached result at once instead of
 * a new request. onLocationChanged caches the result, notifies the stored listener and clears the
 * in-flight flag. stopLocation destroys the client and drops the listener.
 */
package com.oblato.zozo.manager;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.interf.QueryLocationListener;

/**
 * 定位管理器，提供当前的位置的定位
 */
public class LocationMgr extends BaseManager
        implements AMapLocationListener {
    /**
     * Singleton built on first use with the application context from ZozoApp.
     */
    private static LocationMgr inst;

    /**
     * Listener for the request in flight; only the call that actually starts a request stores its
     * listener here.
     */
    private QueryLocationListener completion;
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * True from the call that starts a request until a non-null result arrives.
     */
    private boolean isLocating;
    /**
     * Last fix. It is set on success and reset to null, with "" province and city, on failure.
     */
    private LatLng lastLocation;
    private String lastProv;
    private String lastCity;

    /**
     * The option object is built in onInit here and reused for every client that startLocation
     * creates.
     */
    public LocationMgr(Context context){
        super(context);
        this.completion = null;
        this.onInit();
        Log.d("[ZOZO]", "LocationMgr#creating LocationMgr");
    }

    public static LocationMgr instance(){
        if (inst == null) {
            synchronized (LocationMgr.class) {
                inst = new LocationMgr(ZozoApp.getInstance().getApplicationContext());
            }
        }
        return inst;
    }

    @Override
    public void onInit(){
        //声明mLocationOption对象
        mLocationOption = new AMapLocationClientOption();

        //设置定位模式为Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        //获取一次定位结果，并需要地址信息
        mLocationOption.setNeedAddress(true);
        // Once-location mode asks the client for a single fix per start, with the address fields
        // needed for province and city.
        mLocationOption.setOnceLocation(true);

        //设置强制刷新WIFI
        mLocationOption.setWifiActiveScan(true);

        //设置不允许模拟位置
        mLocationOption.setMockEnable(false);

        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);

        //暂时没有定位
        isLocating = false;
        lastLocation = null;
        // Empty strings mean that a caller arriving during the first request gets "" for province
        // and city along with succ false.
        lastProv = "";
        lastCity = "";
    }

    @Override
    public void onLoginInit(){

    }

    @Override
    public void onLogoutFini() {

    }

    @Override
    public void onFini() {

    }

    public void startLocation(QueryLocationListener completion) {
        // A second call during a pending request is answered at once from the cache, with succ
        // false when no fix exists yet. Its listener is not stored, so it will not hear the
        // pending result.
        if (isLocating) {
            if (completion != null) {
                boolean succ = true;
                if (lastLocation == null) {
                    succ = false;
                }
                completion.QueryCurrentLocationCompletion(lastLocation, lastProv, lastCity, succ);
            }
            Log.d("[ZOZO]", "正在定位，重复调用");
        } else {
            isLocating = true;
            //启动定位
            this.completion = completion;
            // A new client is created on every started request and is configured with this manager
            // as its listener and the shared options.
            mLocationClient = new AMapLocationClient(ctx);
            //设置定位回调监听
            mLocationClient.setLocationListener(this);
            //设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
        }
    }

    /**
     * If no client exists, the client calls are skipped; the listener and client references are
     * cleared either way, while isLocating is left as it is.
     */
    public void stopLocation() {
        if (this.mLocationClient != null) {
            this.mLocationClient.stopLocation();
            this.mLocationClient.onDestroy();
        }
        this.completion = null;
        this.mLocationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A null result leaves isLocating true, so later startLocation calls keep answering from
        // the cache.
        if (amapLocation != null) {
            // Error code 0 is treated as success; any other code is treated as failure.
            if (amapLocation.getErrorCode() == 0) {
                Log.d("[ZOZO]", "定位成功");
                //可在其中解析amapLocation获取相应内容。
                LatLng location = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                lastLocation = location;
                lastProv = amapLocation.getProvince();
                lastCity = amapLocation.getCity();
                // The completion is null when startLocation was passed null; the cache is still
                // updated in that case.
                if (this.completion != null) {
                    this.completion.QueryCurrentLocationCompletion(location, lastProv, lastCity, true);
                }
            } else {
                //定位失败,可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息。
                Log.e("[ZOZO]", "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
                lastLocation = null;
                lastProv = "";
                lastCity = "";
                if (this.completion != null) {
                    // On failure the listener gets null for province and city, while the cache
                    // holds "" for them, which is what a cached answer in startLocation later
                    // passes.
                    this.completion.QueryCurrentLocationCompletion(null, null, null, false);
                }
            }
            // Cleared only after the listener returns, so a startLocation call made from inside
            // the callback is answered from the cache.
            this.isLocating = false;
        }
    }
}
