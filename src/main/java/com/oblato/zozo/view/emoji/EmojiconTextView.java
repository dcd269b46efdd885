/*
 * Replaces each emoji of EmotionsUtils.EMOJIDATA found in the text with an ImageSpan of its
 * drawable, sized as a square at the text size. The map from emoji to drawable is built once, on
 * first use, and shared by all instances.
 */
package com.oblato.zozo.view.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView that shows the emoji of the emoji panel (EmotionsUtils.EMOJIDATA) in its text as
 * their pictures, sized to the text.
 */
public class EmojiconTextView extends TextView {

	private static Map<String, Integer> sEmojiIcons;

	public EmojiconTextView(Context context) {
		super(context);
	}

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private static synchronized Map<String, Integer> emojiIcons() {
		if (sEmojiIcons == null) {
			sEmojiIcons = new HashMap<String, Integer>();
			for (Emotion e : EmotionsUtils.EMOJIDATA) {
				// When two entries share an emoji string, the first one's icon is kept.
				if (e.emoji != null && !sEmojiIcons.containsKey(e.emoji)) {
					sEmojiIcons.put(e.emoji, e.icon);
				}
			}
		}
		return sEmojiIcons;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (text == null || text.length() == 0) {
			super.setText(text, type);
			return;
		}
		Map<String, Integer> icons = emojiIcons();
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int size = (int) getTextSize();
		boolean found = false;
		String s = text.toString();
		int i = 0;
		while (i < s.length()) {
			// Steps one code point at a time, so a surrogate pair such as U+1F604 is looked up as
			// one two-char key; only keys of a single code point can match.
			int len = Character.charCount(s.codePointAt(i));
			Integer icon = icons.get(s.substring(i, i + len));
			if (icon != null) {
				Drawable d = ContextCompat.getDrawable(getContext(), icon);
				if (d != null) {
					d.setBounds(0, 0, size, size);
					builder.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), i, i + len,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					found = true;
				}
			}
			i += len;
		}
		// If no emoji got a picture, the original text and buffer type pass through unchanged.
		super.setText(found ? builder : text, found ? BufferType.SPANNABLE : type);
	}
}
