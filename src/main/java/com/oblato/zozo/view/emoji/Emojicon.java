package com.oblato.zozo.view.emoji;

/**
 * An emoji: its picture (a drawable id) and its text.
 */
public class Emojicon implements java.io.Serializable {

	public int icon;
	public String emoji;

	public Emojicon() {
	}

	public static String newString(int codePoint) {
		return new String(Character.toChars(codePoint));
	}
}
