/*
 * Fills one supply-or-demand post from a JSON object: poster details, company and industry codes,
 * coordinates, title, text, publish time and a list of picture URLs. HomeBufData creates one for
 * each entry of the "goods" array and wraps it in a HomePost. Missing keys fall to org.json
 * defaults, so strings become empty and ints and longs become zero.
 */
package com.oblato.zozo.model.Home;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GoodsPost implements Serializable {
    public int gid = 0;     //供求ID
    public long comid = 0;  //公司ID
    public int status = 0;  //状态
    public int hangye = 0;  //行业
    public double longitude = 0; //经度
    public double latitude = 0;     //纬度

    public String title = ""; //标题
    public String content = ""; //文字内容

    //个人信息
    public String name = "";               //姓名
    public String avatar = "";             //头像地址
    public String job = "";                //职业
    public String company = "";            //单位名称

    public long globalkey = 0;             //用户ID
    public long pubDate = 0;               //发布时间

    public List<String> imageItems = null;  //图片列表

    public void fromJson(JSONObject json){
        this.name = json.optString("name");

        String avatarurl = json.optString("avatar");
        // The avatar name is prefixed with the zozo.server system property, or a built-in host
        // when that is unset, plus "resource/avatar/".
        this.avatar = String.format("%s%s%s", System.getProperty("zozo.server", "http://www.resource-host.example/"), "resource/avatar/", avatarurl);

        this.company = json.optString("comname");
        this.job = json.optString("job");

        this.gid = json.optInt("sjid");
        this.comid = json.optLong("comid");
        this.status = json.optInt("status");
        this.hangye = json.optInt("hangye");
        // optDouble gives NaN, not zero, when a coordinate is absent.
        this.longitude = json.optDouble("longitude");
        this.latitude = json.optDouble("latitude");
        this.title = json.optString("title");
        this.content = json.optString("descr");

        String images = json.optString("pic");
        String[] iArray = images.split(",");

        // Without the length check an empty "pic" would split into one empty name and yield a bare
        // folder URL; instead imageItems stays null. For "a.jpg,b.jpg" two URLs under
        // "resource/company/" result.
        if(images.length()>0 && iArray!=null && iArray.length>0){
            this.imageItems = new ArrayList<String>(iArray.length);
            for (String rawUrl : iArray) {
                String path = String.format("%s%s%s", System.getProperty("zozo.server", "http://www.resource-host.example/"), "resource/company/", rawUrl);
                this.imageItems.add(path);
            }
        }

        this.globalkey = json.optLong("globalkey");
        this.pubDate = json.optLong("date");
    }
}
