package com.oblato.zozo.home;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.oblato.zozo.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeAmapTest {
    @Test
    public void probe() throws Exception {
        AppHost host = new AppHost();
        host.gps(31.2304, 121.4737);
        if (Boolean.getBoolean("probe.advance")) host.run(3000);
        final AMapLocation[] got = new AMapLocation[1];
        AMapLocationClientOption opt = new AMapLocationClientOption();
        opt.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        opt.setNeedAddress(true);
        opt.setOnceLocation(true);
        opt.setWifiActiveScan(true);
        opt.setMockEnable(false);
        opt.setInterval(2000);
        AMapLocationClient c = new AMapLocationClient(host.app);
        c.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation l) {
                System.out.println("PROBE got err=" + l.getErrorCode() + " " + l.getLatitude() + " t=" + android.os.SystemClock.elapsedRealtime() + " real=" + System.currentTimeMillis());
                got[0] = l;
            }
        });
        c.setLocationOption(opt);
        System.out.println("PROBE start t=" + android.os.SystemClock.elapsedRealtime() + " real=" + System.currentTimeMillis());
        c.startLocation();
        long sl = Long.getLong("probe.sleep", 0);
        for (int i = 0; i < 400 && got[0] == null; i++) { host.run(0); Thread.sleep(sl); }
    }
}
