package com.oblato.zozo.support;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts emoji between Unicode characters (on screen) and the text codes stored on the server,
 * "[e]1f604[/e]" for U+1F604. Emoji are the code points from U+1F000 up and the symbols
 * U+2600..U+27BF.
 */
public class EmojiMapUtil {

	private static final String CODE_START = "[e]";
	private static final String CODE_END = "[/e]";
	private static final Pattern CODE_PATTERN = Pattern.compile("\\[e\\]([0-9a-fA-F]{4,6})\\[/e\\]");

	private static boolean isEmoji(int codePoint) {
		return codePoint >= 0x1f000 && codePoint <= 0x10ffff
				|| codePoint >= 0x2600 && codePoint <= 0x27bf;
	}

	/**
	 * Unicode emoji to text codes: "hi\uD83D\uDE04" becomes "hi[e]1f604[/e]".
	 */
	public static String unicode2emoji(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int cp = text.codePointAt(i);
			if (isEmoji(cp)) {
				sb.append(CODE_START).append(Integer.toHexString(cp)).append(CODE_END);
			} else {
				sb.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	/**
	 * Text codes to Unicode emoji, the reverse of unicode2emoji. Codes of other code points stay
	 * as they are.
	 */
	public static String emoji2unicode(String text) {
		if (text == null || text.indexOf(CODE_START) < 0) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		Matcher m = CODE_PATTERN.matcher(text);
		while (m.find()) {
			int cp = Integer.parseInt(m.group(1), 16);
			String replacement = isEmoji(cp) ? new String(Character.toChars(cp)) : m.group(0);
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
