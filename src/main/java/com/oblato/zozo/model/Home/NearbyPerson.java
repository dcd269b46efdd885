/*
 * Parses one nearby person from JSON: profile fields, signature, sex, birth, last-seen time and
 * coordinates. The avatar name is turned into a full URL under the zozo.server base and
 * "resource/avatar/". HomeBufData builds one for each "data" entry.
 */
package com.oblato.zozo.model.Home;

import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.model.Login;

import org.json.JSONObject;

//附近的人数据
public class NearbyPerson {
   public String avatar = "";         //头像地址
   public String name = "";           //姓名
   public String job = "";            //职业
   public String company = "";        //公司
   public String area = "";           //地区
   public String tag = "";            //签名
   public long globalkey = 0;         //用户ID
   public double longitude = 0;       //经纬度
   public double latitude = 0;
   public long appeartime = 0;
   public int sex = 0;                //性别
   public long birth = 0;             //生日

   public void fromJson(JSONObject json){
       this.name = json.optString("name");
       this.tag = json.optString("sign");
       this.globalkey = json.optLong("globalkey");

       String avatarurl = json.optString("avatar");
       this.avatar = String.format("%s%s%s", System.getProperty("zozo.server", "http://www.resource-host.example/"), "resource/avatar/", avatarurl);

       this.job = json.optString("job");
       this.company = json.optString("comname");
       this.longitude = json.optDouble("longitude");
       this.latitude = json.optDouble("latitude");
       this.sex = json.optInt("sex");
       this.appeartime = json.optLong("date");
       this.birth = json.optLong("birth");
       //本人的经纬度使用本地当前位置
       if (this.globalkey == Login.instance().globalkey){
           this.longitude = SettingMgr.instance(null).currentLocation.longitude;
           this.latitude = SettingMgr.instance(null).currentLocation.latitude;
       }
   }
}
