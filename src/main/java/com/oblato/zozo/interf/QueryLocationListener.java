package com.oblato.zozo.interf;

import com.amap.api.maps.model.LatLng;

/**
 * From LocationMgr: when succ is false ll is null, and prov and city may be null too.
 */
public interface QueryLocationListener {
    /**
     * 完成当前的位置定位
     * @param ll 地理坐标
     * @param prov 省, 例如 四川省
     * @param city 城市, 例如 成都市
     * @param succ 成功标识 true 成功/ false 失败
     */
    public void QueryCurrentLocationCompletion(LatLng ll, String prov, String city, boolean succ);
}
