/*
 * Lists PoiItem results in the location_list_item layout with a single-choice checkmark driven by
 * the public selidx field. Results accumulate through appendPoiData until clearPoiData empties
 * them and resets the selection to the first row. getSelPoiItem returns the selected item, or null
 * when the index is past the end.
 */
package com.oblato.zozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.oblato.zozo.R;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater = null;

	
	
	private ArrayList<PoiItem> dataSource;
	/**
	 * Index of the checked row. Callers set it directly, and the adapter neither validates it nor
	 * refreshes the list.
	 */
	public int selidx;
	
	public LocationAdapter(Context ctx) {
		dataSource = new ArrayList<PoiItem>();
		mLayoutInflater = LayoutInflater.from(ctx);
		selidx = 0;
	}

	/**
	 * Appends rather than replaces, so later batches add to earlier ones; selidx is left
	 * unchanged.
	 */
	public void appendPoiData(List<PoiItem> data) {
		if (data != null){
			dataSource.addAll(data);
		}
	}
	
	public PoiItem getSelPoiItem(){
		 return selidx < dataSource.size() ? dataSource.get(selidx) : null;
	}
	
	public void clearPoiData() {
		dataSource.clear();
		selidx = 0;
	}
	

	@Override
	public int getCount() {
		return dataSource == null ? 0 : dataSource.size() ;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null here, while getView has no such check.
		return position < getCount() && position >=0 ? dataSource.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PoiItem item = dataSource.get(position);
		POIViewHolder vh;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.location_list_item, parent, false);
			vh = new POIViewHolder();
			vh.primary = (TextView)convertView.findViewById(R.id.primary);
			vh.secondary = (TextView)convertView.findViewById(R.id.secondary);
			vh.checkbox = (ImageView)convertView.findViewById(R.id.checkbox);
			convertView.setTag(vh);
		} else {
			vh = (POIViewHolder) convertView.getTag();
		}
		vh.primary.setText(item.getTitle());
		vh.secondary.setText(item.getSnippet());
		
		
		// Only the row whose position equals selidx shows the mark. INVISIBLE keeps the icon's
		// space, so row layout stays the same whether or not it is selected.
		vh.checkbox.setVisibility(selidx == position ? View.VISIBLE : View.INVISIBLE); 
		
		// Stored under a keyed tag so the PoiItem sits beside the view holder in the default tag
		// without replacing it, and the item can be read back from the row view.
		convertView.setTag(R.id.poiitem_id, item);
		return convertView;
	}

	static class POIViewHolder {
		TextView primary;
		TextView secondary;
		ImageView checkbox;
	}

}
