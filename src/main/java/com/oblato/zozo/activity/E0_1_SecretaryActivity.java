/*
 * Shows a list of entries read from the secretary_list string array and opens a different screen
 * when one of the first three rows is tapped. onCreate wraps each string in a single-key map in
 * mapList, then attaches the inner adapter. The adapter reads mapList on demand for the row count
 * and each row's text, and reuses row views through a ViewHolder stored as the view tag. The
 * action bar's up button finishes the activity.
 */
package com.oblato.zozo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.util.MapUtil;
import com.oblato.zozo.view.ListItem1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  秘书功能
 */
public class E0_1_SecretaryActivity extends BaseActivity {


	private ListView listView;
	private ListAdapter listAdapter;
	/**
	 * Map key under which each row's display text is stored in mapList.
	 */
	private static final String CONTENT = "content";
	private List<Map<String, Object>> mapList = new ArrayList<Map<String,Object>>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.e0_1_activity_secretary);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	// The adapter holds no copy of the data and reads mapList directly, so filling the list before
	// setAdapter below means the first layout already sees every row.
	listAdapter = new ListAdapter(this);
	String[] strings = getResources().getStringArray(R.array.secretary_list);
	for (String string : strings) {
		Map<String, Object> content = new HashMap<String, Object>();
		content.put(CONTENT, string);
		mapList.add(content);
	}
	listView = (ListView) findViewById(R.id.listView);
	listView.setAdapter(listAdapter);
	}


class ListAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public ListAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mapList.size();
		}

		@Override
		public Object getItem(int position) {
			return mapList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			Map<String, Object> info = mapList.get(position);

			// A null convertView means a new row must be inflated and its holder stored as the
			// tag; otherwise the recycled row's holder is read back from the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.e0_1_secretary_list_item, parent, false);
				viewHolder.content = (ListItem1) convertView.findViewById(R.id.secretary_item);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.content.setText(MapUtil.getString(info, CONTENT));
			// A new listener is set on each bind and captures the current position, so a recycled
			// row acts on the row it now shows rather than the one it was first made for.
			viewHolder.content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Row index picks the target: 0 opens NewerActivity with the boolean extra
					// "secrerary" set to true, 1 opens E0_1_1_ProtectContactsActivity, 2 opens
					// E0_1_1_CancelProtectActivity, and any later row does nothing.
					switch (position) {
					case 0:
						Intent aIntent = new Intent(E0_1_SecretaryActivity.this, NewerActivity.class);
						aIntent.putExtra("secrerary",true);
						startActivity(aIntent);
						break;
					case 1:
						Intent intent = new Intent(E0_1_SecretaryActivity.this, E0_1_1_ProtectContactsActivity.class);
						startActivity(intent);
						break;
					case 2:
						Intent cancel = new Intent(E0_1_SecretaryActivity.this, E0_1_1_CancelProtectActivity.class);
						startActivity(cancel);
						break;
					default:
						break;
					}
				}
			});


			return convertView;
		}

		class ViewHolder {
			ListItem1 content;
		}

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	boolean result;
	int itemId = item.getItemId();
	// The up arrow closes this screen and returns true to mark the item as handled; other items go
	// to the superclass.
	if (itemId == android.R.id.home) {
		finish();
		result = true;
	} else {
		result = super.onOptionsItemSelected(item);
	}

	return result;
    }


}
