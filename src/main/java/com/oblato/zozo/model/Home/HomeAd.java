/*
 * Parses one ad banner: the picture name gets the server base plus "resource/ad/", while the click
 * link and type are copied as given.
 */
package com.oblato.zozo.model.Home;

import org.json.JSONObject;

//广告数据
public class HomeAd {
   public String imageurl = "";      //广告图片地址
   public String clickurl = "";      //点击跳转地址
   public int type = 0;

   public void fromJson(JSONObject json){
       String rawurl = json.optString("pic");
       this.imageurl = String.format("%s%s%s", System.getProperty("zozo.server", "http://www.resource-host.example/"), "resource/ad/", rawurl);
       this.clickurl = json.optString("url");
       this.type = json.optInt("type");
   }
}
