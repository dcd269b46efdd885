/*
 * Holds one row of the home list. hptype names its kind and pdata carries the parsed object, which
 * HomeBufData sets as a NearbyEnt, NearbyPerson or GoodsPost.
 */
package com.oblato.zozo.model.Home;

//帖子
public class HomePost {
    //数据类型
    public static final int HDT_COM = 1;
    public static final int HDT_PERSON = 2;
    public static final int HDT_GOODS = 3;

    //帖子类型
    public static final int HPT_TITLE = 0;  //标题行
    public static final int HPT_MORE = 1;   //"更多"条
    public static final int HPT_PERSON = 2; //附近的人
    public static final int HPT_ENT = 3;    //附近的企业
    public static final int HPT_GOODS = 4;  //附近的商机
    public static final int HPT_MAX = 5;

    public int hptype = HPT_TITLE;                     //帖子类型

    /**
     * It is untyped, so readers must cast it according to hptype.
     */
    public Object pdata=null;    //数据地址

    //广告点击类型
    public static final int HADT_NONE = 0;  //无点击事件
    public static final int HADT_URL = 1;   //web页面广告事件
}
