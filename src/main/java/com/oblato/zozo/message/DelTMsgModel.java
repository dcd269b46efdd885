/*
 * Plain holder of a message id, its fromgk value and its msgtype.
 */
package com.oblato.zozo.message;

public class DelTMsgModel {
	public long msgid;
	public long fromgk;
	public short msgtype;
}
