/*
 * Shows a list of maps as rows of an icon and a title. The title is read from each map's "title"
 * key, and the entry titled "添加模块" gets a separate add icon.
 */
package com.oblato.zozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.util.MapUtil;

import java.util.List;
import java.util.Map;

public class G0_WorkReportAdapter extends BaseAdapter{
	
	public Context context;
	
	public  LayoutInflater mLayoutInflater = null;
	
	public  List<Map<String, Object>> mapList;  
	/**
	 * Set once from mapList.size() in the constructor; getCount returns it, so maps added or
	 * removed later are not counted until a new adapter is built.
	 */
	public int size;
	
	public G0_WorkReportAdapter(Context context, List<Map<String, Object>> mapList){
		this.context = context;
		this.mapList = mapList;
		size = mapList.size();
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return size;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the map; the map is reached through the row view's tag under
		// work_report_tag.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WorkReportHold workReportHold;
		
		Map<String, Object> map = mapList.get(position);
		
		if (convertView == null) {
			workReportHold = new WorkReportHold();
			convertView = mLayoutInflater.inflate(R.layout.g0_work_report_item,parent,false);
			workReportHold.imageView = (ImageView) convertView.findViewById(R.id.image);
			workReportHold.textView = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(workReportHold);
			
		}else{
			workReportHold = (WorkReportHold) convertView.getTag();
		}
		
		// A map with no title falls back to "默认" and gets the regular icon.
		String title = MapUtil.getString(map, "title", "默认");
		if("添加模块".equals(title)){
			workReportHold.imageView.setImageResource( R.drawable.work_report_item_add);
		}else{
			workReportHold.imageView.setImageResource( R.drawable.work_report);
		}
		
		workReportHold.textView.setText(title);
		
		// Stored under a keyed tag so it does not replace the holder kept in the default tag.
		convertView.setTag(R.id.work_report_tag, map);
		return convertView;
	}
	
	class WorkReportHold{
		ImageView imageView;
		TextView textView;
	}

}
