/*
 * Builds a paged menu: a ViewPager of four-column grids, eight entries of ChatMenuMgr.MENUDATA per
 * page, above a row of indicator dots. The constructors create the pager and dot row and size the
 * dots from the menu length; setAdapter then builds one grid per page, but only once a click
 * listener has been set, so setOnChatMenuGridViewItemClick must be called first. Page changes move
 * the highlighted dot, and grid taps are reported as an absolute menu index plus the page.
 */
package com.oblato.zozo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oblato.zozo.R;
import com.oblato.zozo.adapter.ChatMenuGridViewAdapter;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.manager.ChatMenuMgr;
import com.oblato.zozo.model.ChatMenuModel;

import java.util.ArrayList;
import java.util.List;

public class ChatMenuView extends LinearLayout 
{
	private ViewPager _viewPager;
	private List<View> list_Views;
	private LinearLayout _llDot;
	private OnChatMenuGridViewItemClick onChatMenuGridViewItemClick;
	/**
	 * Page size used for the page count; getGridViewData and the click handler hard-code 8, so all
	 * three must change together.
	 */
	private double pageItemCount = 8;
	private Context _context;
	private ImageView[] dots;
	private int viewPager_size;
	/**
	 * Index of the highlighted dot; the highlighted dot is the disabled one, all others are
	 * enabled.
	 */
	private int currentIndex ;
	
	public ChatMenuView(Context cxt) 
	{
		super(cxt);
		_context =cxt;
		initViewPage();
		initFootDots();
	}

	public ChatMenuView(Context cxt, AttributeSet attrs) 
	{
		super(cxt, attrs);
		_context =cxt;
		initViewPage();
		initFootDots();
	}
	//初始化主存放的LinearLayout元素
	private void initViewPage() 
	{
		setOrientation(VERTICAL);
		_viewPager= new ViewPager(_context);
		_llDot = new LinearLayout(_context);
		LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.BOTTOM;
		_viewPager.setLayoutParams(params);
		_llDot.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		_llDot.setGravity(Gravity.CENTER);
		_llDot.setOrientation(HORIZONTAL);
	
		addView(_viewPager);
		addView(_llDot);
	}
	//初始化底下的数字点
	private void initFootDots() 
	{
		//总共的条目除以将要展示的条目数
		viewPager_size = (int) Math.ceil((double) ChatMenuMgr.MENUDATA.length / pageItemCount);
		int mod = ChatMenuMgr.MENUDATA.length % 7;
		if(mod == 1)
			viewPager_size -=1;

		// The page count rounds up, e.g. 20 entries give ceil(20/8) = 3 pages and three dots; a
		// single page hides the dot row and builds no dots.
		if (viewPager_size > 0) 
		{
			//只有1页时就不展示底下的点
			if (viewPager_size == 1) 
			{
				_llDot.setVisibility(View.GONE);
			}
			else 
			{
				_llDot.setVisibility(View.VISIBLE);
				//在存放的linearLayout中添加多页
				for (int i = 0; i < viewPager_size; i++) 
				{
					ImageView image = new ImageView(_context);
					image.setTag(i);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(5,Helper.getElementSzie(_context)/2,
							5,Helper.getElementSzie(_context)/2);
					image.setBackgroundResource(R.drawable.default_emo_dots);
					// Dots start disabled here; the loop below enables them and then disables only
					// the current one.
					image.setEnabled(false);
					_llDot.addView(image, params);
				}
			}
		}

		//1表示就一页，不需要显示底下的点来实现连续滚动效果
		if (1 != viewPager_size) 
		{
			//dots数组用来存放所有底部的数字点
			dots= new ImageView[viewPager_size];
			//初始化所有的数字点
			for (int i = 0; i < viewPager_size; i++) 
			{
				// Relies on the dots being the only children of _llDot, added in page order by the
				// loop above.
				dots[i] = (ImageView) _llDot.getChildAt(i);
				dots[i].setEnabled(true);
				dots[i].setTag(i);
			}

			currentIndex = 0;
			//第一个位置设置为亮点
			dots[currentIndex].setEnabled(false);
			//为主集合添加滚动的监听滚动事件
			_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
			{
				@Override
				public void onPageSelected(int position)
				{
					// Each selected page moves the highlight; scroll progress and state changes
					// are ignored.
					setCurDot(position);
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) 
				{
					
				}

				@Override
				public void onPageScrollStateChanged(int arg0) 
				{
					
				}
			});
		}
	}
	//来判断底下数据点的变化
	private void setCurDot(int positon) 
	{
		// Out-of-range positions and the already current page are ignored.
		if (positon < 0 || positon > viewPager_size- 1 || currentIndex == positon) 
		{
			return;
		}
		dots[positon].setEnabled(false);
		dots[currentIndex].setEnabled(true);
		currentIndex = positon;
	}
	//根据item的需求来实例化adapter
	public void setAdapter() 
	{
		if (onChatMenuGridViewItemClick != null) 
		{
			// The page list is rebuilt on each call and handed to a new pager adapter; each grid
			// sits in a RelativeLayout that centres it vertically.
			list_Views = new ArrayList<View>();
			RelativeLayout.LayoutParams gridParams = new  RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			gridParams.addRule(RelativeLayout.CENTER_VERTICAL);
			for (int i = 0; i < viewPager_size; i++) 
			{
				RelativeLayout rl = new RelativeLayout(_context);
				GridView gridView = getViewPagerItem(i);
				rl.addView(gridView, gridParams);
				list_Views.add(rl);
			}
			_viewPager.setAdapter(new ChatViewPageAdapter(list_Views));
		}
	}
	//获得当前在看item的网格部件的数据
	private ChatMenuModel[] getGridViewData(int index)
	{
		// The page index maps to an inclusive slice of MENUDATA clamped to its end, e.g. with 13
		// entries page 1 covers 8 to 12, five items.
		int startPos = (index + 1 - 1) * 8; //一页显示8个
		int endPos = (index + 1) * 8 - 1;
		if(endPos >= ChatMenuMgr.MENUDATA.length)
		{
			endPos = ChatMenuMgr.MENUDATA.length-1;
		}
		ChatMenuModel[] tmps = new ChatMenuModel[endPos-startPos+1];
		int num = 0;
		for(int i = startPos; i <= endPos; i++)
		{
			tmps[num] = ChatMenuMgr.MENUDATA[i];
			num++;
		}
		return tmps;
	}
	//为平铺的几个图标创建
	private GridView getViewPagerItem(final int index)
	{
		GridView gridView = new GridView(_context);
		gridView.setLayoutParams(new LayoutParams(
			LayoutParams.MATCH_PARENT, 
			LayoutParams.WRAP_CONTENT));
		gridView.setMotionEventSplittingEnabled(false);
		// Four columns with eight items per page gives two rows.
		gridView.setNumColumns(4);	
		gridView.setBackgroundColor(0x00000000);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setCacheColorHint(0);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setHorizontalScrollBarEnabled(false);
		gridView.setPadding(8, 8, 8, 8);
		gridView.setHorizontalSpacing(Helper.dip2px(_context, 20));
		gridView.setVerticalSpacing(Helper.dip2px(_context, 14));
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setGravity(Gravity.CENTER);
		//分页后展现在主集合gridViews中
		ChatMenuGridViewAdapter adapter = new ChatMenuGridViewAdapter(_context,getGridViewData(index));
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// Converts the grid position to a MENUDATA index: page 1, position 2 reports 10.
				int index1 = index * 8;
				onChatMenuGridViewItemClick.onItemClick(position+index1, index);
			}
		});
		return gridView;
	}
	//设置choosemenu
	public void setOnChatMenuGridViewItemClick(OnChatMenuGridViewItemClick onFaceGridViewItemClick) 
	{
		onChatMenuGridViewItemClick = onFaceGridViewItemClick;
	}
	//主集合的adapter
	private class ChatViewPageAdapter extends PagerAdapter 
	{ 
		private List<View> mListViews; 

		public ChatViewPageAdapter(List<View> mListViews) 
		{ 
			this.mListViews = mListViews;
		} 
		//根据主集合中的数据添加对应的条目,让系统自己绘制
		@Override
		public int getCount() 
		{ 
			return mListViews.size(); 
		} 

		@Override
		public int getItemPosition(Object object) 
		{
			return super.getItemPosition(object);
		}
		// 销毁view
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{ 
			try
			{
				// Removes by position from the same list instantiateItem adds from, so pager
				// positions must follow the list order.
				container.removeView(mListViews.get(position));
			}
			catch(Exception e)
			{
				Log.e("[ZOZO]", e.getMessage());
			}
		} 
		//实例化一个对应的条目
		@Override
		public Object instantiateItem(ViewGroup container, int position) 
		{ 
			Object obj = null;
			try
			{
				container.addView(mListViews.get(position), 0);
				obj = mListViews.get(position);
			}
			catch(Exception e)
			{
				Log.e("[ZOZO]", e.getMessage());
			}
			return obj;
		} 
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) 
		{
			// Pages are the views themselves, so identity matches a page object to its view.
			return arg0==arg1; 
		}  
	}
	//接口监听按钮的点击
	public interface OnChatMenuGridViewItemClick
	{
		void onItemClick(int position, int index);
	}
}
