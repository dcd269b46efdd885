/*
 * Orders TMessage objects by ascending msgdate, so the oldest message comes first.
 */
package com.oblato.zozo.message;

import com.oblato.zozo.db.entity.TMessage;

import java.util.Comparator;

public class TMessageSortByTime implements Comparator<TMessage> {

	@Override
	public int compare(TMessage lhs, TMessage rhs) {
		// Compares the longs instead of subtracting them, so large dates cannot overflow the int
		// result; e.g. dates 5 and 9 give -1.
		return (lhs.getMsgdate() < rhs.getMsgdate()) ? -1 : ((lhs.getMsgdate() == rhs.getMsgdate()) ? 0 : 1);
	}

}
