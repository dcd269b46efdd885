/*
 * Holds one step of a task's service history, read from a server JSON object, and turns its status
 * code into a display sentence. makeContent picks one string resource per Shifu.STATUS_* code. For
 * STATUS_QIANG, STATUS_CHOOSE, STATUS_START_WORK and STATUS_SUBMIT_CHECK it also joins that text
 * with name. getSFName returns sfname, or name when sfname is null or empty.
 */
package com.oblato.zozo.model;

import android.content.Context;

import com.oblato.zozo.R;

import org.json.JSONObject;

/*任务的服务流程信息*/
public class ShifuStatus {

	public int tid;
	public int qid;
	public long globalkey;
	public int status;
	public long time;
	public String name;
	public String sfname;
	public String avatar;
	public String msg;
	
	public ShifuStatus() {
		
	}
	
	/**
	 * A null jobj leaves every field unchanged; absent keys become 0 or an empty string.
	 */
	public void fromJson(JSONObject jobj) {
		if (jobj != null) {
			tid = jobj.optInt("tid");
			qid = jobj.optInt("qid");
			globalkey = jobj.optLong("globalkey");
			status = jobj.optInt("status");
			time = jobj.optLong("time");
			name = jobj.optString("name");
			sfname = jobj.optString("sfname");
			avatar = jobj.optString("avatar");
			msg = jobj.optString("msg");
		}
	}
	
	public String getSFName() {
		return (sfname == null || sfname.length() <= 0) ? name : sfname;
	}
	
	/**
	 * ctx must not be null. The raw name field is used, not getSFName. The name goes before the
	 * resource text except for STATUS_CHOOSE, where it comes after. For example, name A with
	 * STATUS_START_WORK gives A followed by the start-work text. Codes without a case, such as
	 * STATUS_FAILED, return an empty string.
	 */
	public String makeContent(Context ctx) {
		String content = "";
		switch (status) {
		case Shifu.STATUS_QIANG:
			content = String.format("%s%s", name, ctx.getString(R.string.shifu_status_str_qiang));
			break;
		case Shifu.STATUS_QIANG_END:
			content = ctx.getString(R.string.shifu_status_qiang_end);
			break;
		case Shifu.STATUS_CHOOSE:
			content = String.format("%s%s", ctx.getString(R.string.shifu_status_str_choose), name);
			break;
		case Shifu.STATUS_START_WORK:
			content = String.format("%s%s", name, ctx.getString(R.string.shifu_status_str_startwork));
			break;
		case Shifu.STATUS_SUBMIT_CHECK:
			content = String.format("%s%s", name, ctx.getString(R.string.shifu_status_str_submit_check));
			break;
		case Shifu.STATUS_CHECK_FAILED:
			// Formatting with a single %s returns the resource text unchanged.
			content = String.format("%s", ctx.getString(R.string.shifu_status_str_check_failed));
			break;
		case Shifu.STATUS_CHECK_SUCCESS:
			content = String.format("%s", ctx.getString(R.string.shifu_status_str_check_success));
			break;
		case Shifu.STATUS_START_PAY:
			content = String.format("%s", ctx.getString(R.string.shifu_status_str_start_pay));
			break;
		case Shifu.STATUS_START_PAY_END:
			content = String.format("%s", ctx.getString(R.string.shifu_status_str_pay_end));
			break;
		case Shifu.STATUS_A_PRAISE:
			content = String.format("%s", ctx.getString(R.string.shifu_status_str_A_praise));
			break;
		case Shifu.STATUS_B_PRAISE:
			content = String.format("%s", ctx.getString(R.string.shifu_status_str_B_praise));
			break;
		case Shifu.STATUS_PRAISE_END:
			content = String.format("%s", ctx.getString(R.string.shifu_status_str_praise_end));
			break;
		case Shifu.STATUS_COMPLETE:
			content = String.format("%s", ctx.getString(R.string.shifu_status_str_complete));
			break;
		case Shifu.STATUS_A_REMOVE_DIRECT:
			content = String.format("%s", ctx.getString(R.string.shifu_status_str_A_remove));
			break;
		case Shifu.STATUS_B_REMOVE_DIRECT:
			content = String.format("%s", ctx.getString(R.string.shifu_status_str_B_remove));
			break;
		case Shifu.STATUS_A_REMOVE_NEGO:
			content = String.format("%s", ctx.getString(R.string.shifu_status_str_A_remove_nego));
			break;
		case Shifu.STATUS_B_REMOVE_NEGO:
			content = String.format("%s", ctx.getString(R.string.shifu_status_str_B_remove_nego));
			break;
		case Shifu.STATUS_CLOSE:
			content = String.format("%s", ctx.getString(R.string.shifu_status_str_close));
			break;
		}
		return content;
	}
}
