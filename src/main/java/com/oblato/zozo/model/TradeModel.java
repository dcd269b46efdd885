/*
 * Plain record for one payment trade, filled field by field from a JSON object under the same key
 * names; fromJson does nothing on null.
 */
package com.oblato.zozo.model;

import org.json.JSONObject;

public class TradeModel {
    public int tdid;            // tdid 主键
    public String tradeid;      // 订单id
    public String subject;      // 摘要
    public String body;         // 描述
    public double money;          // 金额
    public int channel;         // 支付方式
    public int tdtype;          //交易种类
    public long time;       //时间戳
    public int status;          // 支付结果状态

    public void fromJson(JSONObject json) {
        if (null != json) {
            tdid = json.optInt("tdid");
            tradeid = json.optString("tradeid");
            subject = json.optString("subject");
            body = json.optString("body");
            // optDouble yields NaN, not 0, when money is missing; other missing numbers become 0
            // and missing strings become empty.
            money = json.optDouble("money");
            channel = json.optInt("channel");
            tdtype = json.optInt("tdtype");
            time = json.optLong("time");
            status = json.optInt("status");
         }
    }
}
