/*
 * Records why an order was stopped, read from a server JSON object, and maps a reason number to
 * its localized text.
 */
package com.oblato.zozo.model;

import android.content.Context;

import com.oblato.zozo.R;

import org.json.JSONObject;

public class ShifuStop implements java.io.Serializable{

	public long globalkey;
	public int reason;
	public int money;
	public String msg;
	
	public ShifuStop() {
		msg = "";
	}
	
	
	/**
	 * reasonid fills reason and reasonmsg fills msg. A null jobj keeps the previous values, so msg
	 * stays the empty string from the constructor.
	 */
	public void fromJson(JSONObject jobj) {
		if (jobj != null) {
			globalkey = jobj.optLong("globalkey");
			reason = jobj.optInt("reasonid");
			msg = jobj.optString("reasonmsg");
			money = jobj.optInt("money");
		}
	}
	
	//reason
	public static String getReasonString(int reason, Context ctx) {
		// Reasons 0 to 3 map to the a1 to a4 texts and 10 to 12 map to b1 to b3. Any other number,
		// such as 4 or -1, falls to the othera text. ctx must not be null.
		String reasonString = "";
		switch (reason) {
		case 0:
			reasonString = ctx.getString(R.string.shifu_cancel_order_reason_a1);
			break;
		case 1:
			reasonString = ctx.getString(R.string.shifu_cancel_order_reason_a2);
			break;
		case 2:
			reasonString = ctx.getString(R.string.shifu_cancel_order_reason_a3);
			break;
		case 3:
			reasonString = ctx.getString(R.string.shifu_cancel_order_reason_a4);
			break;
		case 10:
			reasonString = ctx.getString(R.string.shifu_cancel_order_reason_b1);
			break;
		case 11:
			reasonString = ctx.getString(R.string.shifu_cancel_order_reason_b2);
			break;
		case 12:
			reasonString = ctx.getString(R.string.shifu_cancel_order_reason_b3);
			break;
		default:
			reasonString = ctx.getString(R.string.shifu_cancel_order_reason_othera);
			break;
		}
		return reasonString;
	}
}
