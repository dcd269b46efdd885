/*
 * Holds a hint's display string and which of three hint kinds it is.
 */
package com.oblato.zozo.message;

public class XHintStringModel {
	public enum HINTSTRING_TYPE {
		HST_TIME,
		HST_DESTROY,
		HST_EXIT_DESTROY
	};
	
	public String dtstring;
	public HINTSTRING_TYPE type;
}
