/*
 * Orders chats by lastmsgdate descending, newest first; equal dates compare as 0.
 */
package com.oblato.zozo.message;

import java.util.Comparator;

public class XChatSortByTime implements Comparator<XChatModel> {
	@Override
	public int compare(XChatModel lhs, XChatModel rhs) {
		return (lhs.lastmsgdate < rhs.lastmsgdate) ? 1 : ((lhs.lastmsgdate == rhs.lastmsgdate) ? 0 : -1);
	}
}
