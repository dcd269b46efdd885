package com.oblato.zozo.message;

import com.oblato.zozo.db.entity.TContact;

import java.util.Comparator;

public class TContactSortByPinyin implements Comparator<TContact> {

	@Override
	public int compare(TContact lhs, TContact rhs) {
		// Ascending and case-insensitive; a null pinyin on either side throws.
		return lhs.getPinyin().compareToIgnoreCase(rhs.getPinyin());
	}

}
