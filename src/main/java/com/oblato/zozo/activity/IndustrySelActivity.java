/*
 * Shows a two-level industry picker and returns the chosen item's hid to the caller. The left list
 * holds first-level category names and the right list holds the items of the highlighted category,
 * both read from IndustryMgr. The hid passed in by the starter selects the matching category and
 * item when the screen opens. Tapping a category swaps the right list's contents and moves its
 * selection to the first item. Submit puts the selected item's hid in the result with RESULT_OK,
 * while the home button finishes without setting a result.
 */
package com.oblato.zozo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.manager.IndustryMgr;
import com.oblato.zozo.manager.IndustryMgr.HangyeMapIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndustrySelActivity extends BaseActivity {

	public static final String EXTRA_HID = "hid";

	private ListView mainListView;
	private ListView subListView;
	private MainAdapter mainAdapter;
	private SubAdapter subAdapter;
	/**
	 * Hid received from the starting intent; it is only used in initViews to preselect rows.
	 */
	private int curHid = 0;
	private List<String> mainData;
	private Map<String, ArrayList<IndustryMgr.HangyeMapIndex>> subData;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_industry_sel);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Falls back to 0 when the extra is absent.
		curHid = getIntent().getIntExtra(EXTRA_HID, 0);

		initViews();
	}

	private void initViews() {

		mainListView = (ListView) findViewById(R.id.mainlist);
		subListView = (ListView) findViewById(R.id.sublist);

		HangyeMapIndex curHmi = IndustryMgr.instance(ZozoApp.getInstance()
		                .getApplicationContext()).getData(curHid);

		mainData = IndustryMgr.instance(ZozoApp.getInstance().getApplicationContext()).firstLevelArray;
		subData = IndustryMgr.instance(this).secondLevelMap;
		int mainidx = 0;
		int subidx = 0;
		List<HangyeMapIndex> sublist = null;
		// When getData returns null, the else branch shows the first category's items with nothing
		// found to preselect, so both indexes stay 0.
		if (curHmi != null) {
			// Preselect the category and sub-item of the current industry
			for (int i = 0; i < mainData.size(); i++) {
				String s = mainData.get(i);
				if (s.equals(curHmi.big)) {
					mainidx = i;
					break;
				}
			}

			sublist = subData.get(curHmi.big);
			if (sublist != null && sublist.size() > 0) {
				// Matches on hid; if no item matches, subidx stays 0, so the first item is
				// selected.
				for(int j=0; j<sublist.size(); j++) {
					HangyeMapIndex hmi = sublist.get(j);
					if (hmi.hid == curHmi.hid) {
						subidx = j;
						break;
					}
				}
			}
		} else {
			// Needs mainData to hold at least one entry, since get(0) throws on an empty list.
			String first = mainData.get(0);
			sublist = subData.get(first);
		}

		// Both adapters copy the given lists into their own ArrayList with addAll, which throws if
		// the list passed is null.
		mainAdapter = new MainAdapter(this, mainData, mainidx);
		subAdapter = new SubAdapter(this, sublist, subidx);

		mainListView.setAdapter(mainAdapter);
		subListView.setAdapter(subAdapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_common_ok, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}

		// Sends hid 0 when getCurSel finds no item at the stored position.
		if (id == R.id.submit) {
			int hid = 0;
			HangyeMapIndex hmi = subAdapter.getCurSel();
			if (hmi != null) {
				hid = hmi.hid;
			}
			Intent i = new Intent();
			i.putExtra(EXTRA_HID, hid);
			this.setResult(RESULT_OK, i);
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called by MainAdapter after it has stored the tapped position, so the refresh moves the
	 * white highlight; the right list restarts at its first item.
	 */
	private void mainClicked(String title) {
		List<HangyeMapIndex> sublist = subData.get(title);
		subAdapter.resetData(sublist);
		subAdapter.setSelectItem(0);
		mainAdapter.notifyDataSetChanged();
		subAdapter.notifyDataSetChanged();
	}

	/**
	 * SubAdapter has already stored the tapped position; redrawing updates the text colors.
	 */
	private void subClicked(HangyeMapIndex hmi) {
		subAdapter.notifyDataSetChanged();
	}


	/**
	 * Left list adapter that paints the selected row white and the other rows with the section
	 * background.
	 */
	public class MainAdapter extends BaseAdapter {

		private Context mContext;
		private int selectPosition = 0;
		private List<String> dataSource = new ArrayList<String>();

		public MainAdapter(Context context, List<String> list, int idx) {
			mContext = context;
			selectPosition = idx;
			dataSource.addAll(list);
		}

		@Override
		public int getCount() {
			return (dataSource==null) ? 0 : dataSource.size() ;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for positions outside the list instead of throwing.
			return (position<getCount() && position>=0) ? dataSource.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setSelectItem(int position) {
			selectPosition = position;
		}

		public int getSelectItem() {
			return selectPosition;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final String title = dataSource.get(position);

			MainViewHolder vh;
			if (convertView == null) {
				// A new view gets a holder stored as its tag; recycled views reuse that holder,
				// skipping the findViewById calls.
				convertView = View.inflate(mContext, R.layout.industry_main_item, null);

				vh = new MainViewHolder();
				vh.layout = convertView.findViewById(R.id.layout);
				vh.title = (TextView) convertView.findViewById(R.id.title);

				convertView.setTag(vh);
			}
			else {
				vh = (MainViewHolder) convertView.getTag();
			}
			vh.title.setText(title);
			if (position==selectPosition) {
				vh.layout.setBackgroundColor(getResources().getColor(R.color.white));
			} else {
				vh.layout.setBackgroundColor(getResources().getColor(R.color.table_section_bg));
			}

			final int fpos = position;
			// The listener is set again on every bind because recycled views would otherwise keep
			// the position and title of an earlier row.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectPosition = fpos;
					mainClicked(title);
				}
			});
			return convertView;
		}

	}

	/**
	 * Holder type used by both adapters; the sub layout must supply the same layout and title ids.
	 */
	static class MainViewHolder {
		View layout;
		TextView title;
	}

	/**
	 * Right list adapter that marks the selected item by text color rather than background.
	 */
	public class SubAdapter extends BaseAdapter {

		private Context mContext;
		private int selectPosition = 0;
		private List<HangyeMapIndex> dataSource = new ArrayList<HangyeMapIndex>();

		public SubAdapter(Context context, List<HangyeMapIndex> list, int idx) {
			mContext = context;
			selectPosition = idx;
			dataSource.addAll(list);

		}

		/**
		 * Replaces the contents in place and leaves selectPosition unchanged, so callers reset it
		 * themselves, as mainClicked does.
		 */
		public void resetData(List<HangyeMapIndex> list) {
			dataSource.clear();
			dataSource.addAll(list);
		}

		@Override
		public int getCount() {
			return (dataSource==null) ? 0 : dataSource.size() ;
		}

		@Override
		public Object getItem(int position) {
			return (position<getCount() && position>=0) ? dataSource.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setSelectItem(int position) {
			selectPosition = position;
		}

		public int getSelectItem() {
			return selectPosition;
		}

		public HangyeMapIndex getCurSel() {
			// Returns null when the position is past the end, e.g. selection 0 on an empty list,
			// which makes submit send hid 0.
			return (selectPosition<dataSource.size()) ? dataSource.get(selectPosition) : null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HangyeMapIndex hmi = dataSource.get(position);

			MainViewHolder vh;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.industry_sub_item, null);

				vh = new MainViewHolder();
				vh.layout = convertView.findViewById(R.id.layout);
				vh.title = (TextView) convertView.findViewById(R.id.title);

				convertView.setTag(vh);
			}
			else {
				vh = (MainViewHolder) convertView.getTag();
			}
			vh.title.setText(hmi.second);
			// The extra check against negative positions means a selection below 0 leaves every
			// row in the normal sub color.
			if (selectPosition >= 0 && position==selectPosition) {
				vh.title.setTextColor(getResources().getColor(R.color.menu_normal_color));
			} else {
				vh.title.setTextColor(getResources().getColor(R.color.menu_sub_color));
			}

			final int fpos = position;
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectPosition = fpos;
					subClicked(hmi);
				}
			});
			return convertView;
		}

	}

}
