/*
 * Wraps a TContact with a blastone flag.
 */
package com.oblato.zozo.message;

import com.oblato.zozo.db.entity.TContact;

public class XTContact {
	public TContact t;
	public boolean blastone;
}
