/*
 * Holds one task record that is filled from a server JSON object and turned into display text.
 * fromJson copies the flat fields, forces mode into the SHIFU_CATEGORY_* range, then calls
 * decodeJsons, which unpacks the nested jsons text into the spec, contact, invoice and image
 * fields. makeJsons does the reverse and writes those same fields back into jsons. setImages,
 * fromJson, decodeJsons and getCover all share imagelist, and its first entry is used as the
 * cover. getStatusString and statusString map status codes to localized strings through the given
 * Context.
 */
package com.oblato.zozo.model;

import android.content.Context;
import android.util.Log;

import com.oblato.zozo.R;
import com.oblato.zozo.common.Global;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Shifu implements java.io.Serializable {
	
	/*mode*/
	public final static int SHIFU_CATEGORY_BROWSE = 0;
	public final static int SHIFU_CATEGORY_MYPUB = 1;
	public final static int SHIFU_CATEGORY_MYWORKING = 2;
	public final static int SHIFU_CATEGORY_JOINING = 3;
	public final static int SHIFU_CATEGORY_JOINED = 4;
	
	/*servicetype*/
	public final static int SERVICE_MONEY_VALUE = 200;
	
	/*status*/
	public final static int STATUS_QIANG = 0;
	public final static int STATUS_QIANG_END = 10;
	public final static int STATUS_CHOOSE = 20;
	public final static int STATUS_START_WORK = 30;
	public final static int STATUS_SUBMIT_CHECK = 40;
	public final static int STATUS_CHECK_FAILED = 50;
	public final static int STATUS_CHECK_SUCCESS = 60;
	public final static int STATUS_START_PAY = 70;
	public final static int STATUS_START_PAY_END = 100;
	public final static int STATUS_A_PRAISE = 210;
	public final static int STATUS_B_PRAISE = 220;
	public final static int STATUS_PRAISE_END = 230;
	public final static int STATUS_COMPLETE = 300;
	public final static int STATUS_A_REMOVE_DIRECT = 310;
	public final static int STATUS_B_REMOVE_DIRECT = 320;
	public final static int STATUS_A_REMOVE_NEGO = 330;
	public final static int STATUS_B_REMOVE_NEGO = 340;
	public final static int STATUS_FAILED = 360;
	public final static int STATUS_CLOSE = 400;
	
	/*status(分享)*/
	public final static int STATUS_SHARE_1 = 1;
	public final static int STATUS_SHARE_201 = 201;
	public final static int STATUS_SHARE_800 = 800;
	public final static int STATUS_SHARE_801 = 801;
	
	/*moneystatus*/
	public final static int MONEYSTATUS_NOTPAY = 0;
	public final static int MONEYSTATUS_PAYED_FROZEN = 20;
	public final static int MONEYSTATUS_PAYED_TOB = 40;
	
	/*cancelstatus*/
	public final static int CANCELSTATUS_NONE = 0;
	public final static int CANCELSTATUS_FROMA = 1;
	public final static int CANCELSTATUS_FROMADENY = 12;
	public final static int CANCELSTATUS_FROMAEND = 11;
	public final static int CANCELSTATUS_FROMB = 5;
	public final static int CANCELSTATUS_FROMBDENY = 16;
	public final static int CANCELSTATUS_FROMBEND = 15;

	public int tid;  //任务id
	public long globalkey; //任务发布人
	public String name; //任务发布人
	public String avatar; //任务发布人头像
	public long globalkeyb; //工作者信息
	public String nameb; //工作者
	public String avatarb; //工作者头像
	public String title; //任务标题
	public int hangye; //行业
	public int servicetype; //服务类型
	/**
	 * Stays null until setImages, a non-empty cover in fromJson or a non-empty imageN entry in
	 * decodeJsons creates it; getCover reads index 0.
	 */
	public List<String> imagelist = null; //图片数组
	public int settlement; //程序结算ID
	public int qiangdan; //被申请次数
	public int maxqiangdan;
	public int area; //区域
	public int area2;
	public String addr; //地址
	public String citystring;
	public double latitude;
	public double longitude;
	public String content; //任务描述
	public int status; //枚举 任务状态
	public long starttime; //任务开始时间
	public long endtime; //任务结束时间
	public long applyendtime; //申请截止时间
	public int moneystatus;
	public int cancelstatus;
	/**
	 * JSON text holding guige, num, high, telephone, comname, fapiaov, costv and image0 onward.
	 * fromJson fills it from the server key doc and makeJsons rebuilds it.
	 */
	public String jsons; //商品信息
	public double money; //价格
	public int mode; //SHIFU_CATEGORY_*
	public String voiceurl;
	public String orderno;
	public String fapiao;//发票
	public ShifuStop sfstop = null;
	
	/**
	 * Replaces the image list with the items of imageItems and reuses the existing list object. A
	 * null argument leaves the current list untouched, while an empty one clears it.
	 */
	public void setImages(List<String> imageItems) {
		if (imageItems != null) {
			if (imagelist == null) {
				imagelist = new ArrayList<String>();
			} else {
				imagelist.clear();
			}
			imagelist.addAll(imageItems);
		}
	}
	
	/**
	 * Returns the first image, or an empty string when the list is null or empty.
	 */
	public String getCover() {
		String cover = "";
		if (imagelist != null && imagelist.size() > 0) {
			cover = imagelist.get(0);
		}
		return cover;
	}
	
	/**
	 * These fields are carried inside jsons rather than as top-level server keys: decodeJsons
	 * fills them and makeJsons packs them.
	 */
	public String guige = ""; //规格
	public String num = ""; //数量
	public int high = 0; //高度
	public String telephone = "";//联系电话
	public String comname = ""; //企业名称
	public double fapiaov = 0;//发票金额
	public double costv = 0;//费用
	
	/**
	 * Gives every String field an empty value instead of null; imagelist and sfstop stay null.
	 */
	public Shifu() {
		title = ""; //任务标题
		content = ""; //任务描述
		name = ""; //任务发布人
		avatar = ""; //任务发布人头像
		nameb = ""; //工作者
		avatarb = ""; //工作者头像
		addr = ""; //地址
		telephone = "";//联系电话
		citystring = "";
		fapiao = "";
		comname = ""; //企业名称
		guige = ""; //规格
		jsons = ""; //商品信息
		num = ""; //数量
		voiceurl = "";
		orderno = "";
	}
	
	/**
	 * Writes the packed fields plus one imageN key per list entry into jsons, so three images give
	 * image0, image1 and image2. decodeJsons reads back only image0 to image5, so entries past the
	 * sixth are not restored. If a put throws, for example because fapiaov or costv is NaN or
	 * infinite, jsons keeps its previous value.
	 */
	public void makeJsons() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("guige", guige);
			jobj.put("num", num);
			jobj.put("high", high);
			jobj.put("telephone", telephone);
			jobj.put("comname", comname);
			jobj.put("fapiaov", fapiaov);
			jobj.put("costv", costv);
			if (imagelist != null && imagelist.size() > 0) {
				for (int i = 0; i < imagelist.size(); i++) {
					jobj.put("image" + i, imagelist.get(i));
				}
			}
			jsons = jobj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An empty or null jsons returns early and leaves imagelist as it was, so a cover set by
	 * fromJson survives. Otherwise the list is cleared and refilled only from non-empty image0 to
	 * image5 entries, so a jsons with no image keys leaves an empty list even after a cover was
	 * set. Text that is not valid JSON throws in the constructor before any field changes.
	 */
	private void decodeJsons() {
		if (jsons == null || jsons.length() == 0) return;
		try {
			JSONObject jobj = new JSONObject(jsons);
			guige = jobj.optString("guige");
			num = jobj.optString("num");
			high = jobj.optInt("high");
			telephone = jobj.optString("telephone");
			comname = jobj.optString("comname");
			// A missing key gives 0 here, not NaN. The same applies to costv.
			fapiaov = jobj.optDouble("fapiaov", 0);
			costv = jobj.optDouble("costv", 0);
			// optString gives an empty string for an absent key, and the length check below skips
			// it. For example, with only image0 and image2 present the list ends up with two
			// items.
			String images [] = {
				jobj.optString("image0"),
				jobj.optString("image1"),
				jobj.optString("image2"),
				jobj.optString("image3"),
				jobj.optString("image4"),
				jobj.optString("image5"),
			};
			if (imagelist != null) {
				imagelist.clear();
			}
			for (int i = 0; i < images.length; i++) {
				if (images[i].length() > 0) {
					if (imagelist == null) {
						imagelist = new ArrayList<String>();
					}
					imagelist.add(images[i]);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies each top-level field, with renamed keys: service to servicetype, applynum to
	 * qiangdan, applylimit to maxqiangdan, doc to jsons, price to money and voice to voiceurl.
	 * Missing keys become 0 or an empty string. For price, latitude and longitude they become NaN,
	 * since optDouble without a default returns NaN. jobj must not be null. decodeJsons runs last
	 * because it needs jsons and may replace the cover list.
	 */
	public void fromJson(JSONObject jobj) {
		tid = jobj.optInt("tid");
		globalkey = jobj.optLong("globalkey");
		name = jobj.optString("name");
		avatar = jobj.optString("avatar");
		globalkeyb = jobj.optLong("globalkeyb");
		nameb = jobj.optString("nameb");
		avatarb = jobj.optString("avatarb");
		title = jobj.optString("title");
		hangye = jobj.optInt("hangye");
		servicetype = jobj.optInt("service");
		// A non-empty cover resets the list to that single entry; an empty one leaves any earlier
		// images in place.
		String cover = jobj.optString("cover");
		if (cover.length() > 0) {
			if (imagelist == null) {
				imagelist = new ArrayList<String>();
			} else {
				imagelist.clear();
			}
			imagelist.add(cover);
		}
		settlement = jobj.optInt("settlement");
		qiangdan = jobj.optInt("applynum");
		maxqiangdan = jobj.optInt("applylimit");
		area = jobj.optInt("area");
		area2 = jobj.optInt("area2");
		addr = jobj.optString("addr");
		citystring = jobj.optString("citystring");
		content = jobj.optString("content");
		status = jobj.optInt("status");
		moneystatus = jobj.optInt("moneystatus");
		cancelstatus = jobj.optInt("cancelstatus");
		jsons = jobj.optString("doc");
		money = jobj.optDouble("price");
		fapiao = jobj.optString("fapiao");
		latitude = jobj.optDouble("latitude");
		longitude = jobj.optDouble("longitude");
		starttime = jobj.optLong("starttime");
		endtime = jobj.optLong("endtime");
		applyendtime = jobj.optLong("applyendtime");
		mode = jobj.optInt("mode");
		voiceurl = jobj.optString("voice");
		orderno = jobj.optString("orderno");
		
		// 超出范围的mode按浏览处理
		if (mode > SHIFU_CATEGORY_JOINED) {
			mode = SHIFU_CATEGORY_BROWSE;
		}
		if (mode < SHIFU_CATEGORY_BROWSE) {
			mode = SHIFU_CATEGORY_BROWSE;
		}
		
		decodeJsons();
	}
	
	/**
	 * Returns an empty string when ctx is null or the code has no case. Only STATUS_QIANG depends
	 * on the clock: applyendtime is held in seconds and is scaled to milliseconds for the
	 * comparison.
	 */
	public String getStatusString(Context ctx) {
		String status_string = "";
		if (ctx != null) {
			Log.d("[ZOZO]", "getStatusString status:" + status);
			switch (status) {
			case Shifu.STATUS_QIANG:
			{
				// 计算剩余时间
				long tnow = System.currentTimeMillis();
				// For example, applyendtime 5000 becomes 5,000,000 ms. While the current time is
				// earlier, the head text is followed by what Global.getDistanceTime returns for
				// that end and now. From that moment on, the ended label is shown instead.
				if (tnow < applyendtime * 1000) {
					String lefttime = Global.getDistanceTime(applyendtime * 1000, tnow);
					status_string = ctx.getString(R.string.shifu_status_qianging_head) + lefttime;
				} else {
					status_string = ctx.getString(R.string.shifu_status_qiang_end);
				}
			}
				break;
			case Shifu.STATUS_QIANG_END:
				status_string = ctx.getString(R.string.shifu_status_qiang_end);
				break;
			case Shifu.STATUS_CHOOSE:
				status_string = ctx.getString(R.string.shifu_status_choose);
				break;
			case Shifu.STATUS_START_WORK:
				status_string = ctx.getString(R.string.shifu_status_startwork);
				break;
			case Shifu.STATUS_SUBMIT_CHECK:
				status_string = ctx.getString(R.string.shifu_status_submit_check);
				break;
			case Shifu.STATUS_CHECK_FAILED:
				status_string = ctx.getString(R.string.shifu_status_check_failed);
				break;
			case Shifu.STATUS_CHECK_SUCCESS:
				status_string = ctx.getString(R.string.shifu_status_check_success);
				break;
			case Shifu.STATUS_START_PAY:
				status_string = ctx.getString(R.string.shifu_status_start_pay);
				break;
			case Shifu.STATUS_START_PAY_END:
				status_string = ctx.getString(R.string.shifu_status_pay_end_1);
				break;
			case Shifu.STATUS_A_PRAISE:
				status_string = ctx.getString(R.string.shifu_status_A_praise);
				break;
			case Shifu.STATUS_B_PRAISE:
				status_string = ctx.getString(R.string.shifu_status_B_praise);
				break;
			case Shifu.STATUS_PRAISE_END:
				status_string = ctx.getString(R.string.shifu_status_praise_end);
				break;
			case Shifu.STATUS_COMPLETE:
				status_string = ctx.getString(R.string.shifu_status_complete);
				break;
			case Shifu.STATUS_A_REMOVE_DIRECT:
				status_string = ctx.getString(R.string.shifu_status_A_remove);
				break;
			case Shifu.STATUS_B_REMOVE_DIRECT:
				status_string = ctx.getString(R.string.shifu_status_B_remove);
				break;
			case Shifu.STATUS_A_REMOVE_NEGO:
				status_string = ctx.getString(R.string.shifu_status_A_remove_nego);
				break;
			case Shifu.STATUS_B_REMOVE_NEGO:
				status_string = ctx.getString(R.string.shifu_status_B_remove_nego);
				break;
			case Shifu.STATUS_CLOSE:
				status_string = ctx.getString(R.string.shifu_status_close);
				break;
			}
		}
		return status_string;
	}
	
	/**
	 * Static form keyed by an explicit code instead of this.status. It has no STATUS_QIANG case,
	 * so 0 yields an empty string, and it never reads applyendtime.
	 */
	public static String statusString(Context ctx, int status) {
		String status_string = "";
		if (ctx != null) {
			Log.d("[ZOZO]", "getStatusString status:" + status);
			switch (status) {
			case Shifu.STATUS_QIANG_END:
				status_string = ctx.getString(R.string.shifu_status_qiang_end);
				break;
			case Shifu.STATUS_CHOOSE:
				status_string = ctx.getString(R.string.shifu_status_choose);
				break;
			case Shifu.STATUS_START_WORK:
				status_string = ctx.getString(R.string.shifu_status_startwork);
				break;
			case Shifu.STATUS_SUBMIT_CHECK:
				status_string = ctx.getString(R.string.shifu_status_submit_check);
				break;
			case Shifu.STATUS_CHECK_FAILED:
				status_string = ctx.getString(R.string.shifu_status_check_failed);
				break;
			case Shifu.STATUS_CHECK_SUCCESS:
				status_string = ctx.getString(R.string.shifu_status_check_success);
				break;
			case Shifu.STATUS_START_PAY:
				status_string = ctx.getString(R.string.shifu_status_start_pay);
				break;
			case Shifu.STATUS_START_PAY_END:
				status_string = ctx.getString(R.string.shifu_status_pay_end_1);
				break;
			case Shifu.STATUS_A_PRAISE:
				status_string = ctx.getString(R.string.shifu_status_A_praise);
				break;
			case Shifu.STATUS_B_PRAISE:
				status_string = ctx.getString(R.string.shifu_status_B_praise);
				break;
			case Shifu.STATUS_PRAISE_END:
				status_string = ctx.getString(R.string.shifu_status_praise_end);
				break;
			case Shifu.STATUS_COMPLETE:
				status_string = ctx.getString(R.string.shifu_status_complete);
				break;
			case Shifu.STATUS_A_REMOVE_DIRECT:
				status_string = ctx.getString(R.string.shifu_status_A_remove);
				break;
			case Shifu.STATUS_B_REMOVE_DIRECT:
				status_string = ctx.getString(R.string.shifu_status_B_remove);
				break;
			case Shifu.STATUS_A_REMOVE_NEGO:
				status_string = ctx.getString(R.string.shifu_status_A_remove_nego);
				break;
			case Shifu.STATUS_B_REMOVE_NEGO:
				status_string = ctx.getString(R.string.shifu_status_B_remove_nego);
				break;
			case Shifu.STATUS_CLOSE:
				status_string = ctx.getString(R.string.shifu_status_close);
				break;
			}
		}
		return status_string;
	}
	
	/**
	 * Returns true only when st equals 102; every other value gives false.
	 */
	public static boolean stIsSevice(int st) {
		boolean isst = false;
		if (st == 102) {
			isst = true;
		}
		return isst;
	}
}
