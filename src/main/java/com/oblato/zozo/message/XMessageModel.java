/*
 * Extends a TMessage with values decoded from its semicolon-separated message body. The
 * constructor copies each stored column from the source. unpackMsgByType then splits the body
 * according to msgtype and fills url, bigurl, voiceduration, location or the name-card fields.
 * Nothing here sets imgPhoto, name or avatar.
 */
package com.oblato.zozo.message;

import android.graphics.Bitmap;
import android.util.Log;

import com.amap.api.maps.model.LatLng;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.db.entity.TMessage;

public class XMessageModel extends TMessage {
	public XMessageModel(TMessage tmsg) {
		setMid(tmsg.getMid());
		setCid(tmsg.getCid());
		setMessageid(tmsg.getMessageid());
		setFromgk(tmsg.getFromgk());
		setTogk(tmsg.getTogk());
		setChattype(tmsg.getChattype());
		setMsgstate(tmsg.getMsgstate());
		setMsgdir(tmsg.getMsgdir());
		setMessage(tmsg.getMessage());
		setMsgtype(tmsg.getMsgtype());
		setControl(tmsg.getControl());
		setMsgdate(tmsg.getMsgdate());
		setBereadtime(tmsg.getBereadtime());
	}
	public void unpackMsgByType() {
		// The body is left undecoded when chattype exceeds 2, when msgtype is 1 or 3, or when the
		// body is empty. getMessage() must be non-null, since length() is called on it.
		if (getChattype() > 2) return;
		if (getMsgtype() == 1) return;	// no need to unpack
		if (getMsgtype() == 3) return;	// no need to unpack
		if (getMessage().length() == 0) return;

			String[] arrSep = getMessage().split(";");
			// split drops trailing empty strings, so a body made only of separators, such as ";;",
			// yields an empty array.
			if (arrSep.length == 0) return;
			
			int nCount = arrSep.length;
			switch (this.getMsgtype()) {
//			情形1：是语音消息，“消息”内容=音频文件URL;语音长度。。。。
			case 2:// voice
				url = arrSep[0];
				if (nCount > 1) {					
					voiceduration = Helper.string2int(arrSep[1]);
					// A zero or missing duration becomes 1; e.g. "a.amr;0" gives url a.amr and
					// voiceduration 1.
					if (voiceduration == 0) voiceduration = 1;
				} else {
					voiceduration = 1;
				}
				break;
//				情形2：是图片消息，“消息”内容=正常图片URL;缩略图片URL
			case 4:
			case 5:// emotion
				url = arrSep[0];
				if (nCount > 1) {
					bigurl = arrSep[1];
				} else {
					bigurl = "";
				}
				break;
//				情形3：是mp4、avi视频文件消息，“消息”内容=视频文件URL;语音长度;预览图片URL.
			case 6:// video
				url = arrSep[0];
				if (nCount > 1) {					
					voiceduration = Helper.string2int(arrSep[1]);
					if (voiceduration == 0) voiceduration = 1;
				} else {
					voiceduration = 1;
				}
				if (nCount > 2) {
					bigurl = arrSep[2];
				} else {
					bigurl = "";
				}
				break;
//				情形4：是位置信息消息，“消息”内容=地图纬度;地图经度;地图图片URL;标题文字（POI点）。
			case 7:{// map
				double latitude = 0.0;
				double longitude = 0.0;
				// With fewer than four parts, url and bigurl keep their prior values and location
				// becomes 0,0. The third part goes to bigurl and the fourth to url.
				if (nCount >= 4) {
					latitude = Helper.string2double(arrSep[0]);
					longitude = Helper.string2double(arrSep[1]);
					bigurl = arrSep[2];
					url = arrSep[3];
				}
				location = new LatLng(latitude, longitude);
			}
				break;
			case 8:// name card
				// With fewer than four parts, only ncgk is reset, to 0; ncjxid, url and bigurl
				// keep their prior values.
				if (nCount >= 4) {
					ncgk = Helper.string2long(arrSep[0]);
					ncjxid = arrSep[1];
					url = arrSep[2];
					bigurl = arrSep[3];
				} else {
					ncgk = 0;
				}
				break;

			default:
				Log.e("[ZOZO]", "unpackMsgByType unhandled msg type");
				break;
			}
	}
	
	public Bitmap imgPhoto;
	public String url;
	public String bigurl;
	public int voiceduration;
	public long ncgk;
	public String ncjxid;
	public LatLng location;
	public String name;
	public String avatar;
	
}
