/*
 * Holds one Fapiao record: an int fid and ten string fields, all starting at 0 or "". The record
 * can be copied from another instance, read from a JSONObject or written to a JSON string. Reading
 * and writing use the same key names, each equal to its field name.
 */
package com.oblato.zozo.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Fapiao implements Serializable {
	public int fid=0;
	public String comname="";
	public String swdjhao="";
	public String bankcardno="";
	public String bankname="";
	public String office="";
	public String addr="";
	public String contact="";
	public String telphone="";
	public String phone="";
	public String memo="";
	
	/**
	 * Copies all eleven fields from fp, which must be non-null.
	 */
	public void fromFapiao(Fapiao fp){
		fid = fp.fid;
		comname = fp.comname;
		swdjhao = fp.swdjhao;
		bankcardno = fp.bankcardno;
		bankname = fp.bankname;
		office = fp.office;
		addr = fp.addr;
		contact = fp.contact;
		telphone = fp.telphone;
		phone = fp.phone;
		memo = fp.memo;
	}
	
	public void fromJson(JSONObject json) {
		// A null json leaves every field unchanged. A missing key becomes 0 for fid and an empty
		// string for the others, as optInt and optString default.
		if(json!=null){		
			Log.d("[ZOZO]","Fapiao fromJson:"+json.toString());
			fid = json.optInt("fid");
			comname = json.optString("comname");
			swdjhao = json.optString("swdjhao");
			bankcardno = json.optString("bankcardno");
			bankname = json.optString("bankname");
			office = json.optString("office");
			addr = json.optString("addr");
			contact = json.optString("contact");
			telphone = json.optString("telphone");
			phone = json.optString("phone");
			memo = json.optString("memo");
		}
	}
	
	public String toJsonString() {
		// Returns an empty string if any put throws JSONException, after printing the stack trace.
		String jsonstring = "";
		JSONObject localItemObject = new JSONObject();
		try 
		{	
			localItemObject.put("fid", fid);
			localItemObject.put("comname", comname);
			localItemObject.put("swdjhao", swdjhao);
			localItemObject.put("bankcardno", bankcardno);
			localItemObject.put("bankname",bankname);
			localItemObject.put("office",office);
			localItemObject.put("addr",addr);
			localItemObject.put("contact",contact);
			localItemObject.put("telphone",telphone);
			localItemObject.put("phone",phone);
			localItemObject.put("memo",memo);
			
			jsonstring = localItemObject.toString(); 
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return jsonstring;
	}
}
