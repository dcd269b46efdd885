package com.oblato.zozo.message;

import com.oblato.zozo.db.entity.TContact;

import java.util.Comparator;

public class TContactSortByPinyin implements Comparator<TContact> {

	@Override
	public int compare(TContact lhs, TContact rhs) {
		// Ascending and case-insensitive; a pinyin not yet known (null) sorts first.
		String l = lhs.getPinyin() == null ? "" : lhs.getPinyin();
		String r = rhs.getPinyin() == null ? "" : rhs.getPinyin();
		return l.compareToIgnoreCase(r);
	}

}
