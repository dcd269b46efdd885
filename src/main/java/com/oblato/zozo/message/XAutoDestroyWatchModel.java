/*
 * Tracks one message's countdown by msgid and fromgk, with an isRemoving flag.
 */
package com.oblato.zozo.message;

public class XAutoDestroyWatchModel {
	public boolean isRemoving;
	public long msgid;
	public int countdown;
	public long fromgk;
}
