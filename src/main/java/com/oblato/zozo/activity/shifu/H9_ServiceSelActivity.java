/*
 * Lets the user pick service types from a two-level catalogue: the left list shows first-level
 * category names from ShifuServiceTypeMgr, and the right list shows the second-level entries of
 * whichever category is current. The intent chooses single mode, which keeps one id in singleSel,
 * or multi mode, which keeps a set of ids in selMap that can be seeded from a comma-separated
 * string. Left taps go to mainClicked, which swaps the right list; right taps go to subClicked,
 * which updates the selection, and both adapters read that activity state when redrawing. The
 * submit item returns the selection and the current category title as the activity result.
 */
package com.oblato.zozo.activity.shifu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.BaseActivity;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.manager.ShifuServiceTypeMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class H9_ServiceSelActivity extends BaseActivity {
	/**
	 * Upper bound on the multi-mode selection, checked in subClicked before a tap adds an id;
	 * seeding in onCreate does not check it.
	 */
	private final int MAXSEL = 10;

	private ListView mainListView;
	private ListView subListView;

	public static final String EXTRA_MULTISEL = "multisel";
	private boolean multisel = false;
	public static final String EXTRA_SINGLEVALUE = "singlesel";
	public static final String EXTRA_SERVICESEL = "servicesel";
	/**
	 * Keyed by service id, so a repeated id collapses to one entry; the value is the id as text
	 * and is what gets joined on submit, in HashMap order rather than tap order.
	 */
	private Map<Integer, String> selMap = new HashMap<Integer, String>(); //服务ID列表
	/**
	 * Selected id in single mode; 0 counts as nothing chosen, so submit rejects it.
	 */
	private int singleSel = 0; //单选
	private String servicesSel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.h9_activity_service_sel);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.singleSel = getIntent().getIntExtra(EXTRA_SINGLEVALUE, 0);
		this.multisel = getIntent().getBooleanExtra(EXTRA_MULTISEL, false);
		this.servicesSel = getIntent().getStringExtra(EXTRA_SERVICESEL);
		Log.d("[ZOZO]", "servicesSel:" + servicesSel);

		// Only multi mode seeds selMap; for example "3,5,3" yields keys 3 and 5, each parsed with
		// Helper.string2int.
		if (multisel && servicesSel != null && servicesSel.length() > 0) {
			String[] idStrings = servicesSel.split(",");
			if (idStrings != null && idStrings.length > 0) {
				for (int i = 0; i < idStrings.length; i++) {
					int sid = Helper.string2int(idStrings[i]);
					if (!selMap.containsKey(sid)) {
						selMap.put(sid, String.valueOf(sid));
					}
				}
			}
		}
		initViews();
	}

	private void initViews() {
		mainListView = (ListView)findViewById(R.id.mainlist);
		subListView = (ListView)findViewById(R.id.sublist);

		// Finds the entry for the preselected single id so the picker opens on its category; with
		// no entry it falls back to the first category.
		ShifuServiceTypeMgr.ServiceTypeMapIndex curHmi = ShifuServiceTypeMgr.instance(ZozoApp.getInstance().getApplicationContext()).getData(singleSel);
		mainData = ShifuServiceTypeMgr.instance(ZozoApp.getInstance().getApplicationContext()).firstLevelArray;
		subData = ShifuServiceTypeMgr.instance(this).secondLevelMap;

		List<ShifuServiceTypeMgr.ServiceTypeMapIndex> sublist = null;
		// If no category name equals curHmi.big, mainidx stays 0 and mainTitle stays unset, while
		// the right list still comes from curHmi.big.
		int mainidx = 0;
		if (curHmi != null) {
			for (int i = 0; i < mainData.size(); i++) {
				String s = mainData.get(i);
				if (s.equals(curHmi.big)) {
					mainTitle = s;
					mainidx = i;
					break;
				}
			}
			sublist = subData.get(curHmi.big);
		} else {
			// Requires at least one first-level category.
			String first = mainData.get(0);
			mainTitle = first;	
			sublist = subData.get(first);
		}

		mainAdapter = new MainAdapter(this, mainData, mainidx);
		// SubAdapter copies sublist, so subData must hold an entry for the chosen category.
		subAdapter = new SubAdapter(this, sublist); 
		mainListView.setAdapter(mainAdapter);
		subListView.setAdapter(subAdapter);
	}

	private MainAdapter mainAdapter;
	private List<String> mainData;
	private SubAdapter subAdapter;
	private Map<String, ArrayList<ShifuServiceTypeMgr.ServiceTypeMapIndex>> subData;
	private String mainTitle;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (multisel) {
			getMenuInflater().inflate(R.menu.menu_h9_servicesel, menu);
		} else {
			getMenuInflater().inflate(R.menu.menu_common_ok, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}

		if (id == R.id.submit) {
			// An empty selection shows a toast and keeps the activity open without a result.
			boolean bempty = true;
			if (multisel) {
				if (selMap.size() > 0) {
					bempty = false;
				}
			} else {
				if (singleSel > 0) {
					bempty = false;
				}
			}
			if (bempty) {
				showMiddleToast(R.string.shifu_servicetype_sel_empty);
				return false;
			}
			Intent intent = new Intent();
			if (multisel) {
				// Joins ids with commas, e.g. keys 3 and 5 give "3,5"; the string is returned
				// under EXTRA_MULTISEL, not EXTRA_SERVICESEL.
				String ids = "";
				for (String s : selMap.values()) {
					if (ids.length() > 0) {
						ids += ",";
					}
					ids += s;
				}
				intent.putExtra(EXTRA_MULTISEL, ids);
				Log.d("[ZOZO]", "IDS:" + ids);
			} else {
				intent.putExtra(EXTRA_SINGLEVALUE, singleSel);
			}
			// mainTitle is the category on screen at submit time, which need not be the category
			// of the selected items.
			intent.putExtra("main_title", mainTitle);
			setResult(RESULT_OK, intent);
			this.finish();
		} else if (id == R.id.clear) {
			// Empties only the multi-mode set; singleSel is left unchanged.
			selMap.clear();
			subAdapter.notifyDataSetChanged();
		}

		// Submit and clear also fall through to the base handler after their own work.
		return super.onOptionsItemSelected(item);
	}

	private void mainClicked(String title) {
		// The click listener sets the main adapter's selectPosition before calling here, so the
		// refresh moves the white highlight; the right list is refilled for this title and redrawn
		// with the current marks.
		mainTitle = title;
		List<ShifuServiceTypeMgr.ServiceTypeMapIndex> sublist = subData.get(title);
		subAdapter.resetData(sublist);

		mainAdapter.notifyDataSetChanged();	
		subAdapter.notifyDataSetChanged();
	}

	private void subClicked(ShifuServiceTypeMgr.ServiceTypeMapIndex smi) {
		// In multi mode a tap toggles the id; adding beyond MAXSEL shows a formatted toast and
		// changes nothing.
		if (multisel) {
			//多选
			if (selMap.containsKey(smi.sid)) {
				selMap.remove(smi.sid);
			} else {
				//最多选几个
				if (selMap.size() >= MAXSEL) {
					String hintformat = getString(R.string.shifu_servicetype_maxcount); 
					String hint = String.format(hintformat, MAXSEL);
					showMiddleToast(hint); 
					return;
				}
				selMap.put(smi.sid, String.valueOf(smi.sid));
			}
			subAdapter.notifyDataSetChanged();
		} else {
			//单选
			if (singleSel != smi.sid) {
				singleSel = smi.sid;
				subAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Row holder shared by both adapters; checkimg is only looked up for right-hand rows.
	 */
	static class	MainViewHolder {
		public View layout;
		public TextView title;
		public ImageView checkimg;
	}

	public class MainAdapter extends BaseAdapter {
		private Context mContext;
		private int selectPosition = 0;
		private List<String> dataSource = new ArrayList<String>();

		public MainAdapter(Context context, List<String> list, int idx) {
			this.mContext = context;
			selectPosition = idx;
			dataSource.addAll(list);
		}

		@Override
		public int getCount() {
			return dataSource == null ? 0 : dataSource.size();
		}

		@Override
		public Object getItem(int position) {
			return position < getCount()
					&& position >= 0 ? dataSource.get(position) : null;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final String title = dataSource.get(position);

			MainViewHolder vh;
			if (convertView == null) {
				convertView = View.inflate(mContext,  R.layout.h9_servicesel_main_item, null);
				vh = new MainViewHolder();
				vh.layout = convertView.findViewById(R.id.layout);
				vh.title = (TextView)convertView.findViewById(R.id.title);
				convertView.setTag(vh);
			} else {
				vh = (MainViewHolder)convertView.getTag();
			}

			vh.title.setText(title);

			// Both branches set a colour because recycled rows would otherwise keep the highlight
			// of the position they showed before.
			if (position == selectPosition) {
				vh.layout.setBackgroundColor(getResources().getColor(R.color.white));
			}
			else {
				vh.layout.setBackgroundColor(getResources().getColor(R.color.table_section_bg));
			}

			final int fpos = position;
			// Rebound on every call since a recycled view may now show a different position and
			// title.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainAdapter.this.selectPosition = fpos;
					mainClicked(title);
				}
			});
			return convertView;
		}
	}

	/**
	 * Right-list adapter; each row's check image reflects multisel, selMap and singleSel as they
	 * stand when the row is drawn.
	 */
	public class SubAdapter extends BaseAdapter {
		private Context mContext;
		private List<ShifuServiceTypeMgr.ServiceTypeMapIndex> dataSource = new ArrayList<ShifuServiceTypeMgr.ServiceTypeMapIndex>();

		public SubAdapter(Context context, List<ShifuServiceTypeMgr.ServiceTypeMapIndex> list) {
			this.mContext = context;	
			dataSource.addAll(list);
		}

		/**
		 * Does not refresh the list itself; callers follow it with notifyDataSetChanged.
		 */
		public void resetData(List<ShifuServiceTypeMgr.ServiceTypeMapIndex> list) {
			dataSource.clear();
			dataSource.addAll(list);
		}

		@Override
		public int getCount() {
			return dataSource == null ? 0 : dataSource.size();
		}

		@Override
		public Object getItem(int position) {
			return position < getCount()
					&& position >= 0 ? dataSource.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ShifuServiceTypeMgr.ServiceTypeMapIndex smi = dataSource.get(position);

			MainViewHolder vh;
			if (convertView == null) {
				convertView = View.inflate(mContext,  R.layout.h9_servicesel_sub_item, null);
				vh = new MainViewHolder();
				vh.layout = convertView.findViewById(R.id.layout);
				vh.title = (TextView)convertView.findViewById(R.id.title);
				vh.checkimg = (ImageView)convertView.findViewById(R.id.checkimg);
				convertView.setTag(vh);
			} else {
				vh = (MainViewHolder)convertView.getTag();
			}

			vh.title.setText(smi.second);
			// Multi mode always shows the box, checked or unchecked; single mode shows it only on
			// the chosen row and uses INVISIBLE so the row keeps its layout.
			if (multisel) {
				if (selMap.containsKey(smi.sid)) {
					vh.checkimg.setImageResource(R.drawable.checkbox_checked);		
				} else {
					vh.checkimg.setImageResource(R.drawable.checkbox_unchecked);		
				}
			} else {
				//单选
				if (singleSel == smi.sid) {
					vh.checkimg.setImageResource(R.drawable.checkbox_checked);
					vh.checkimg.setVisibility(View.VISIBLE);
				} else {
					vh.checkimg.setVisibility(View.INVISIBLE);
				}
			}

			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View v) {
					subClicked(smi);
				}
			};
			// The image gets the same listener so taps landing on it also reach subClicked.
			vh.checkimg.setOnClickListener(listener);
			convertView.setOnClickListener(listener);
			return convertView;
		}
	}
}
