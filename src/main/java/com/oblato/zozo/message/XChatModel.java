/*
 * Builds a chat-list row from one of two sources. A stored TChat fills only cid, chatwith and
 * chattype. A TMessage fills those and also the last-message id, mid and date.
 */
package com.oblato.zozo.message;

import com.oblato.zozo.db.entity.TChat;
import com.oblato.zozo.db.entity.TMessage;

public class XChatModel {
	public XChatModel(TChat tchat) {
		cid = tchat.getCid();
		chatwith = tchat.getChatwith();
		chattype = tchat.getChattype();
	}
	public XChatModel(TMessage tmsg) {
		cid = tmsg.getCid();
		// A msgdir of 2 takes the other party from fromgk; any other value takes it from togk.
		if (tmsg.getMsgdir() == 2) {
			chatwith = tmsg.getFromgk();
		} else {
			chatwith = tmsg.getTogk();
		}
		lastmsgdate = tmsg.getMsgdate();
		lastmsgid = tmsg.getMessageid();
		lastmid = tmsg.getMid();
		chattype = tmsg.getChattype();
	}
	public short chattype;
	public long lastmid;
	
	public long cid;
	public long chatwith;
	public long lastmsgdate;
	/**
	 * Neither constructor sets unread, isMute, name, tmsg or avatar, so they start at false, 0 or
	 * null.
	 */
	public int unread;
	public boolean isMute;
	public String name;
	public long lastmsgid;
	public TMessage tmsg;
	public String avatar;
}
