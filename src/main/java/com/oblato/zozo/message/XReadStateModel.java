/*
 * Pairs an XMessageModel with a bHandled flag.
 */
package com.oblato.zozo.message;

public class XReadStateModel {
	public boolean bHandled;
	public XMessageModel msg;
}
