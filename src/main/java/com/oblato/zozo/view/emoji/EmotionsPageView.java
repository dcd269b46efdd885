/*
 * Lays out every emotion set as one run of consecutive ViewPager pages, each a fixed-size GridView
 * padded with null cells and, when the set asks for it, a delete key in the last cell.
 * setEmotionData must supply the sets before a size change, because only onSizeChanged triggers
 * updateView. updateView rebuilds all page views, sizing cells from the display width and the
 * measured height. Page changes are mapped from a global page index to a set and a page within it,
 * then reported to the indicator listener and the IEMView listeners. Those listeners also receive
 * each emotion tap forwarded from the grids.
 */
package com.oblato.zozo.view.emoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.oblato.zozo.R;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.view.emoji.interf.IEMView;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情分页组件
 */
public class EmotionsPageView extends ViewPager implements IEMView {

	private Context mContext;
	/**
	 * Height from the last onSizeChanged, used to fit the grid lines vertically.
	 */
	private int mHeight = 0;
	/**
	 * Largest page count of any set seen, kept across rebuilds and reported through
	 * emotionsPageViewInitFinish.
	 */
	private int mMaxEmotionSetPageCount = 0;
	/**
	 * Global index of the previously selected page; -1 until the first selection, which treats it
	 * as page 0.
	 */
	public int mOldPagePosition = -1;
	private List<EmotionSet> mEmotionSetList;
	/**
	 * Prebuilt pages in global order; the pager adapter hands these out instead of creating pages
	 * on demand.
	 */
	private ArrayList<View> mEmotionPageViews = new ArrayList<View>();
	private EmotionsViewPagerAdapter mEmotionsViewPagerAdapter;
	private List<IEMView> mIViewListeners;
	private OnEmotionsPageViewListener mOnEmotionsPageViewListener;


	
	public interface OnEmotionsPageViewListener {
		public void emotionsPageViewInitFinish(int maxEmotionSetPageCount);

		public void emotionsPageViewCountChanged(int emtionSetPageCount);

		public void playBy(int oldPosition, int newPosition);

		public void playTo(int position);
	}

	public EmotionsPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public EmotionsPageView(Context context) {
		this(context, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mHeight = h;
		// 动态确定GridView控件的大小
		this.post(new Runnable() {
			@Override
			public void run() {
				updateView();
			}
		});

	}

	private void updateView() {
		if (mEmotionSetList != null) {

			// Adapter and page listener are created once; later calls only rebuild the page views.
			if (mEmotionsViewPagerAdapter == null) {
				// 1)初始化各组表情到每一页的各个表情GridView
				mEmotionsViewPagerAdapter = new EmotionsViewPagerAdapter();

				// 2)设置适配器
				this.setAdapter(mEmotionsViewPagerAdapter);

				// 3)设置事件监听
				this.setOnPageChangeListener(new OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {

						if (mOldPagePosition < 0) {
							mOldPagePosition = 0;
						}
						int currentSum = 0;
						int currentSetIndex = 0;

						// Finds the set holding position by subtracting page counts: with sets of
						// 3, 2 and 4 pages, position 4 passes set 0 (sum 3) and stops in set 1 at
						// local page 1.
						for (EmotionSet emotionSetBean : mEmotionSetList) {
							int count = getPageCount(emotionSetBean);
							if (currentSum + count <= position) {
								currentSetIndex++;
								currentSum += count;
								continue;
							} else {
								if (mOnEmotionsPageViewListener != null) {
									mOnEmotionsPageViewListener
											.emotionsPageViewCountChanged(count);
								}
								// The old page lies past this set, so the indicator jumps to the
								// new local page and listeners learn the new set index.
								if (mOldPagePosition - currentSum >= count) {
									// 从后面的表情组切换过来
									if (position - currentSum >= 0
											&& mOnEmotionsPageViewListener != null) {
										mOnEmotionsPageViewListener
												.playTo(position - currentSum);
									}
									if (mIViewListeners != null
											&& !mIViewListeners.isEmpty()) {
										for (IEMView iViewListener : mIViewListeners) {
											iViewListener
													.onPageChangeTo(currentSetIndex);
										}
									}
								} else if (mOldPagePosition - currentSum < 0) {
									// 从前面的表情组切换过来
									if (mOnEmotionsPageViewListener != null) {
										// Coming from an earlier set (e.g. old 2, sum 3 gives -1),
										// the indicator is reset to its first position.
										mOnEmotionsPageViewListener.playTo(0);
									}
									if (mIViewListeners != null
											&& !mIViewListeners.isEmpty()) {
										for (IEMView iViewListener : mIViewListeners) {
											iViewListener
													.onPageChangeTo(currentSetIndex);
										}
									}
								} else {
									// 同一组内切换到第N页
									if (mOnEmotionsPageViewListener != null) {
										// Same set: old and new local pages are passed, e.g.
										// global 3 to 4 in a set starting at 3 gives playBy(0, 1).
										mOnEmotionsPageViewListener.playBy(
												mOldPagePosition - currentSum,
												position - currentSum);
									}
								}
								break;
							}
						}
						mOldPagePosition = position;

					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});

			}

			final int width = Helper.getDisplayWidthPixels(mContext);
			final int height = mHeight;

			// The pager is told the list is empty before refilling, and told again once every page
			// exists.
			mEmotionPageViews.clear();
			mEmotionsViewPagerAdapter.notifyDataSetChanged();
			for (EmotionSet bean : mEmotionSetList) {
				// 准备要显示的表情列表
				Emotion[] gifList = bean.getEmotionList();
				if (gifList != null) {
					int pageSum = gifList.length;
					// 获得每页的表情数量

					final int everyPageMaxSum = bean.getRow()
							* bean.getLine()
							- (bean.isShowDelBtn() ? 1 : 0);
					// 获得当前表情包的总页数
					int count = getPageCount(bean);

					mMaxEmotionSetPageCount = Math.max(mMaxEmotionSetPageCount,
							count);
					// Emotions per page are row × line, minus one cell for the delete key: 7 × 3
					// with the key holds 20. So 45 emotions give 3 pages sliced [0,20), [20,40)
					// and [40,45), and fromC and toC advance by 20 at the end of each page.
					int fromC = 0;
					int toC = everyPageMaxSum > pageSum ? pageSum
							: everyPageMaxSum;
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);

					// 按宽度和高度分别计算表情大小，取较小者
					final int itemHeight = Math.min((width - (bean.getRow() - 1)
							* Helper.dip2px(mContext,
									bean.getHorizontalSpacing()))
							/ bean.getRow(),
							(height - (bean.getLine() - 1)
							* Helper.dip2px(mContext, bean.getVerticalSpacing()))
							/ bean.getLine());

					// itemHeight is the smaller of the per-cell width and height after spacing,
					// with integer division. Width 1080, 7 columns and 10 px spacing give 145;
					// height 500, 3 lines and 10 px give 160; cells are 145.
					for (int i = 0; i < count; i++) {// 根据当前表情包的总页数遍历，生成表情页面
						RelativeLayout rl = new RelativeLayout(mContext);						
						GridView gridView = new GridView(mContext);
						
						gridView.setMotionEventSplittingEnabled(false);
						// getRow() is the column count and getLine() the number of grid lines,
						// matching the slicing and padding below.
						gridView.setNumColumns(bean.getRow());
						gridView.setBackgroundColor(Color.TRANSPARENT);
						gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
						gridView.setCacheColorHint(0);
						gridView.setHorizontalSpacing(Helper.dip2px(mContext,
								bean.getHorizontalSpacing()));
						gridView.setVerticalSpacing(Helper.dip2px(mContext,
								bean.getVerticalSpacing()));

						gridView.setSelector(new ColorDrawable(
								Color.TRANSPARENT));
						gridView.setGravity(Gravity.CENTER);						
						gridView.setVerticalScrollBarEnabled(false);
						List<Emotion> gifLists = new ArrayList<Emotion>();
						
						for (int j = fromC; j < toC; j++) {
							gifLists.add(gifList[j]);
						}
						
						// 添加删除按钮

						if (bean.isShowDelBtn()) {
							// Null padding keeps the delete key in the last cell even on a short
							// page; the third page of 45 emotions gets 5 emotions, 15 nulls, then
							// the key.
							int addC = (bean.getLine() * bean.getRow()) - 1;
							while (gifLists.size() < addC) {// 如果内容不够剩余空位置，加空表情占位
								gifLists.add(null);
							}

							// 最后一个位置，加删除按钮
							Emotion del = new Emotion(R.drawable.icon_del, null, Emotion.FACE_TYPE_DEL);
							gifLists.add(del);
						} else {
							int addC = (bean.getLine() * bean.getRow());
							while (gifLists.size() < addC) {// 如果内容不够剩余空位置，加空表情占位
								gifLists.add(null);
							}
						}
 
						EmotionsAdapter mAdapter = new EmotionsAdapter(mContext, gifLists);						
						mAdapter.setHeight(itemHeight, Helper.dip2px(mContext, bean.getItemPadding()));
						
						gridView.setAdapter(mAdapter);
						rl.addView(gridView, params);
						
						mEmotionPageViews.add(rl);
						// Taps from every page grid come back to onItemClick here and are passed
						// on to the IEMView listeners.
						mAdapter.setOnItemListener(this);
						fromC = everyPageMaxSum + (i * everyPageMaxSum);
						toC = everyPageMaxSum + ((i + 1) * everyPageMaxSum);
						toC = toC < pageSum ? toC : pageSum;
					}
				}
			}
			mEmotionsViewPagerAdapter.notifyDataSetChanged();
			if (mOnEmotionsPageViewListener != null) {
				mOnEmotionsPageViewListener
						.emotionsPageViewInitFinish(mMaxEmotionSetPageCount);
			}
		}
	}

	/**
	 * Takes a set index, not a page index, and opens that set's first page by summing the page
	 * counts of earlier sets; with counts 3, 2, 4, set 2 opens page 5. Checking the adapter first
	 * also avoids reading a null list, since the adapter is only created when the list was
	 * non-null.
	 */
	public void setPageSelect(int position) {
		if (this.getAdapter() == null || position < 0
				|| position >= mEmotionSetList.size()) {
			return;
		}
		int fill = 0;
		for (int i = 0; i < position; i++) {
			EmotionSet cutBean = mEmotionSetList.get(i);
			fill += getPageCount(cutBean);
		}
		this.setCurrentItem(fill);
	}

	/**
	 * Returns ceil(emotions / per-page capacity), using the same capacity as updateView; returns 0
	 * for a null set, a null list or an empty list.
	 */
	public int getPageCount(EmotionSet emotionSetBean) {
		int count = 0;
		if (emotionSetBean != null && emotionSetBean.getEmotionList() != null) {
			Emotion[] list = emotionSetBean.getEmotionList();
			int pageSum = list.length;
			// 获得每页的表情数量

			final int everyPageMaxSum = emotionSetBean.getRow()
					* emotionSetBean.getLine()
					- (emotionSetBean.isShowDelBtn() ? 1 : 0);
			// 获得当前表情包的总页数
			count = (int) Math.ceil((double) pageSum
					/ everyPageMaxSum);
		}
		return count;
	}

	/**
	 * Only stores the list; nothing is rebuilt until the next size change runs updateView.
	 */
	public void setEmotionData() {
		mEmotionSetList = EmotionsUtils.instance(mContext).mEmotionSetList;
	}

	private class EmotionsViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mEmotionPageViews.size();
		}

		/**
		 * Returns the prebuilt view itself as the page key, which isViewFromObject matches by
		 * identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mEmotionPageViews.get(position));
			return mEmotionPageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

	@Override
	public void onItemClick(Emotion gif) {
		if (mIViewListeners != null && !mIViewListeners.isEmpty()) {
			for (IEMView iViewListener : mIViewListeners) {
				iViewListener.onItemClick(gif);
			}
		}
	}

	@Override
	public void onItemDisplay(Emotion gif) {
	}

	@Override
	public void onPageChangeTo(int position) {
	}

	/**
	 * Keeps listeners in registration order without filtering duplicates; setIViewListener adds
	 * too rather than replacing.
	 */
	public void addIViewListener(IEMView listener) {
		if (mIViewListeners == null) {
			mIViewListeners = new ArrayList<IEMView>();
		}
		mIViewListeners.add(listener);
	}

	public void setIViewListener(IEMView iViewListener) {
		addIViewListener(iViewListener);
	}

	/**
	 * Holds a single indicator listener; a new one replaces the old.
	 */
	public void setOnIndicatorListener(OnEmotionsPageViewListener listener) {
		mOnEmotionsPageViewListener = listener;
	}

}
