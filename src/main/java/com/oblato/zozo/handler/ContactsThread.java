package com.oblato.zozo.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import com.oblato.zozo.message.TPBModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone book through the contacts provider. Each run refills pbDict (phone -> name and
 * phone) and phoneList (every phone once, in the order read), then sends message 1000 to the
 * handler. Phones are kept as digits only, without a leading 86 country code.
 */
public class ContactsThread implements Runnable {

	public static final int MSG_FETCH_FINISHED = 1000;

	public Map<String, TPBModel> pbDict = new HashMap<String, TPBModel>();
	public List<String> phoneList = new ArrayList<String>();

	private Context context;
	private Handler handler;

	public ContactsThread(Context context, Handler handler) {
		this.context = context.getApplicationContext();
		this.handler = handler;
	}

	@Override
	public void run() {
		Map<String, TPBModel> dict = new HashMap<String, TPBModel>();
		List<String> phones = new ArrayList<String>();
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String name = cursor.getString(0);
					String phone = purePhone(cursor.getString(1));
					if (phone.length() == 0 || dict.containsKey(phone)) {
						continue;
					}
					TPBModel pbm = new TPBModel();
					pbm.pbname = name != null ? name : "";
					pbm.phone = phone;
					dict.put(phone, pbm);
					phones.add(phone);
				}
			}
		} catch (Exception e) {
			// no permission or no provider: an empty phone book
			Log.e("[ZOZO]", "ContactsThread read failed", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		final Map<String, TPBModel> fdict = dict;
		final List<String> fphones = phones;
		// the results are swapped in on the handler's thread, which then reads them
		handler.post(new Runnable() {
			@Override
			public void run() {
				pbDict.clear();
				pbDict.putAll(fdict);
				phoneList.clear();
				phoneList.addAll(fphones);
				handler.sendEmptyMessage(MSG_FETCH_FINISHED);
			}
		});
	}

	private static String purePhone(String number) {
		if (number == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		String phone = sb.toString();
		if (phone.length() == 13 && phone.startsWith("86")) {
			phone = phone.substring(2);
		}
		return phone;
	}
}
