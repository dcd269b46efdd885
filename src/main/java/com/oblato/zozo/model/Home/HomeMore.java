package com.oblato.zozo.model.Home;

//更多数据
public class HomeMore {
    public String title;  //标题名称
    /**
     * Its meaning follows the HMA_ constants: a count for HMA_SMART, a page number for the rest.
     */
    public int attach = 0;     //数据附加值
    public static final int HMA_SMART = 1;  //附带次数
    public static final int HMA_PERSON = 2;  //附带页数
    public static final int HMA_ENT = 3; //附带页数
    public static final int HMA_GOODS = 4; //附带页数
}
