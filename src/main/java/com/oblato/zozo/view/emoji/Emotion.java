/*
 * Holds one picker entry, an emoji string or an icon resource, tagged with an eventType that marks
 * it as a normal face, the delete key or a user-defined face. The static factories build it from a
 * code point, a single char or a ready string.
 */
package com.oblato.zozo.view.emoji;

/**
 * 表情，可以显示图片和emoji表情
 */
public class Emotion extends Emojicon {

	public static final int FACE_TYPE_NOMAL = 0;
	public static final int FACE_TYPE_DEL = 1;
	public static final int FACE_TYPE_USERDEF = 2;

	/**
	 * 表情类型
	 */
	private int eventType;

	public Emotion(int icon, String emoji, int eventType) {
		super();
		this.icon = icon;
		this.emoji = emoji;
		this.eventType = eventType;
	}

	/**
	 * Leaves eventType at 0, which equals FACE_TYPE_NOMAL.
	 */
	public Emotion(String emoji) {
		super();
		this.emoji = emoji;
	}

	private Emotion() {
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public static Emotion fromCodePoint(int codePoint, int icon, int eventType) {
		Emotion emoji = new Emotion();
		emoji.emoji = newString(codePoint);
		emoji.icon = icon;
		emoji.eventType = eventType;
		return emoji;
	}

	public static Emotion fromChar(char ch, int icon, int eventType) {
		Emotion emoji = new Emotion();
		emoji.emoji = Character.toString(ch);
		emoji.icon = icon;
		emoji.eventType = eventType;
		return emoji;
	}

	public static Emotion fromChars(String chars, int icon, int eventType) {
		Emotion emoji = new Emotion();
		emoji.emoji = chars;
		emoji.icon = icon;
		emoji.eventType = eventType;
		return emoji;
	}
}
