/*
 * Serializable comment record. An id of 0 counts as empty, and isMy compares owner_id with the
 * globalkey of the current Login.
 */
package com.oblato.zozo.model;

import java.io.Serializable;

public class BaseComment implements Serializable{
	public int id;
	public String content="";
	public int owner_id;
	public long created_at;

	public boolean isEmpty() {
		return id == 0;
	}
	public boolean isMy() {
		return Login.instance().globalkey == owner_id;
	}
}
