/*
 * Extends the input bar with an emoji panel. When the panel is hidden, the popEmoji button hides
 * the keyboard and shows the panel; when it is showing, the button closes it and brings the
 * keyboard back. The pager adapter is built on the first opening, cutting EMOJIDATA into pages of
 * 20 plus a delete cell, each shown by an EmojiFragment that reports to this layout. popKeyboard
 * and hide both close the panel before the base behaviour runs.
 */
package com.oblato.zozo.view.layout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.oblato.zozo.R;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.fragment.EmojiFragment;
import com.oblato.zozo.view.emoji.Emotion;
import com.oblato.zozo.view.emoji.EmotionsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The input bar with an emoji panel (views popEmoji, emojiKeyboardLayout and emojiPager): the
 * emoji button swaps between the soft keyboard and pages of 3 x 7 emoji, the last cell of each
 * page deleting a character.
 */
public class EnterEmojiLayout extends EnterLayout {

	public enum EmojiType {
		SmallOnly
	}

	private static final int EMOJI_PER_PAGE = 20;

	private View mEmojiButton;
	private View mEmojiPanel;
	private ViewPager mEmojiPager;
	private EmojiType mEmojiType;

	public EnterEmojiLayout(FragmentActivity activity, View.OnClickListener sendTextOnClick) {
		this(activity, sendTextOnClick, Type.TextOnly, EmojiType.SmallOnly);
	}

	public EnterEmojiLayout(FragmentActivity activity, View.OnClickListener sendTextOnClick, Type type,
			EmojiType emojiType) {
		super(activity, sendTextOnClick, type);
		mEmojiType = emojiType;
		mEmojiButton = activity.findViewById(R.id.popEmoji);
		mEmojiPanel = activity.findViewById(R.id.emojiKeyboardLayout);
		mEmojiPager = (ViewPager) activity.findViewById(R.id.emojiPager);
		// The panel starts hidden, so isEnterPanelShowing is false until the button is first
		// tapped.
		mEmojiPanel.setVisibility(View.GONE);
		mEmojiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEnterPanelShowing()) {
					popKeyboard();
				} else {
					hideKeyboard();
					showEnterPanel();
				}
			}
		});
	}

	private void showEnterPanel() {
		// The pages and the adapter are made only once; later openings just show the panel again.
		if (mEmojiPager.getAdapter() == null) {
			final List<List<Emotion>> pages = new ArrayList<List<Emotion>>();
			List<Emotion> all = Arrays.asList(EmotionsUtils.EMOJIDATA);
			for (int i = 0; i < all.size(); i += EMOJI_PER_PAGE) {
				// Lists from Arrays.asList are fixed-size, so each slice is copied before the
				// delete cell is added; with 45 emoji the pages hold 20, 20 and 5, each plus the
				// delete cell.
				List<Emotion> page = new ArrayList<Emotion>(all.subList(i, Math.min(i + EMOJI_PER_PAGE, all.size())));
				page.add(new Emotion(R.drawable.icon_del, null, Emotion.FACE_TYPE_DEL));
				pages.add(page);
			}
			// 56 dip of cell height converted to pixels, passed to every EmojiFragment along with
			// its page.
			final int itemHeight = Helper.dip2px(mActivity, 56);
			mEmojiPager.setAdapter(new FragmentPagerAdapter(((FragmentActivity) mActivity).getSupportFragmentManager()) {
				@Override
				public Fragment getItem(int position) {
					EmojiFragment fragment = new EmojiFragment();
					fragment.init(pages.get(position), EnterEmojiLayout.this, EmojiFragment.Type.Small, itemHeight, 8);
					return fragment;
				}

				@Override
				public int getCount() {
					return pages.size();
				}
			});
		}
		mEmojiPanel.setVisibility(View.VISIBLE);
	}

	public void closeEnterPanel() {
		mEmojiPanel.setVisibility(View.GONE);
	}

	public boolean isEnterPanelShowing() {
		return mEmojiPanel.getVisibility() == View.VISIBLE;
	}

	@Override
	public void popKeyboard() {
		// Closes the panel first, so it does not stay open when the keyboard is asked for.
		closeEnterPanel();
		super.popKeyboard();
	}

	@Override
	public void hide() {
		closeEnterPanel();
		super.hide();
	}
}
