/*
 * Shows a grid of report modules whose last tile is the shared addMap entry, plus two rows that
 * open G0_1_WorkReportDetailActivity with a received or sent title. Tapping the add tile or
 * choosing the action_add menu item removes addMap, builds a new numbered tile and posts it to the
 * handler. The handler appends the tile and then addMap again and sets a new adapter, so the add
 * tile stays last. gridSize counts the tiles and supplies each new tile's number.
 */
package com.oblato.zozo.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.external.dynamicgrid.DynamicGridView;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.BaseActivity;
import com.oblato.zozo.activity.util.MapUtil;
import com.oblato.zozo.adapter.G0_WorkReportAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class G0_WorkReportActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private DynamicGridView gridView;
	private View rl_mereceive, rl_mesend;
	private G0_WorkReportAdapter gridAdapter;
	private List<Map<String, Object>> mapList;
	private int gridSize;
	/**
	 * The single add tile; it is removed before each new tile is added and appended again after
	 * it, so it stays at the end of mapList.
	 */
	private Map addMap=new HashMap();
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj holds the new tile map; a null obj leaves the grid unchanged.
			case UPDATE_GRIDVIEW:
				Map tempMap = (Map) msg.obj;
				if (tempMap != null) {
					mapList.add(tempMap);
					mapList.add(addMap);
					// A new adapter over the same list is set each time the grid changes.
					gridAdapter = new G0_WorkReportAdapter(
							G0_WorkReportActivity.this, mapList);
					gridAdapter.notifyDataSetChanged();
					gridView.setAdapter(gridAdapter);
				}
				break;
			}
		}
	};

	private static final int UPDATE_GRIDVIEW = 0x11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g0_work_report_activity_view);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.workgrid_report);
		addMap.put("image", "");
		// onItemClick matches this title to detect taps on the add tile.
		addMap.put("title", "添加模块");
		initView();
		initEvent();
	}

	private void initView() {
		rl_mereceive = findViewById(R.id.rl_mereceive);
		rl_mesend = findViewById(R.id.rl_mesend);
		gridView = (DynamicGridView) this.findViewById(R.id.workreport_grid);
		int[] resId = { R.drawable.work_report, R.drawable.work_report,
				R.drawable.work_report };
		String[] titles = { "日报", "周报", "月报" };
		mapList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < resId.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", resId[i]);
			map.put("title", titles[i]);
			mapList.add(map);
		}
		mapList.add(addMap);
		gridAdapter = new G0_WorkReportAdapter(this, mapList);
		gridView.setAdapter(gridAdapter);
		// Starts at 4, the three report tiles plus the add tile, so the first added tile is
		// numbered 5 and titled 新加5.
		gridSize = mapList.size();
	}

	private void initEvent() {
		rl_mereceive.setOnClickListener(this);
		rl_mesend.setOnClickListener(this);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.rl_mereceive:
			Intent intent = new Intent(this, G0_1_WorkReportDetailActivity.class);
			intent.putExtra("title", getString(R.string.workreport_me_receive));
			startActivity(intent);
			break;
		case R.id.rl_mesend:
			Intent intent1 = new Intent(this, G0_1_WorkReportDetailActivity.class);
			intent1.putExtra("title", getString(R.string.workreport_me_send));
			startActivity(intent1);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.action_add) {
			// Performs the same steps as tapping the add tile in onItemClick.
			mapList.remove(addMap);
			gridSize++;
			Map newMap=new HashMap();
			newMap.put("image", "");
			newMap.put("title", "新加"+gridSize);
			Message msg = handler.obtainMessage();
			msg.what = UPDATE_GRIDVIEW;
			msg.obj = newMap;
			handler.sendMessage(msg);
		} else {
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tile's map is read from the row view's tag under work_report_tag; only the tile
		// whose title equals the add tile's title adds a tile, and untagged views do nothing.
		Map map = (Map) view.getTag(R.id.work_report_tag);
		if (map != null) {
			String title = MapUtil.getString(map, "title");
			if ("添加模块".equals(title)) {
				mapList.remove(addMap);
				gridSize++;
				Map newMap=new HashMap();
				newMap.put("image", "");
				newMap.put("title", "新加"+gridSize);
				Message msg = handler.obtainMessage();
				msg.what = UPDATE_GRIDVIEW;
				msg.obj = newMap;
				handler.sendMessage(msg);
			}
		}
	}

}
