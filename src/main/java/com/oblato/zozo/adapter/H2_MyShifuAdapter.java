/*
 * Binds the user's own Shifu orders to the h2_myshifu_item layout, showing cover, address, status,
 * full content text and taken/max counts. Row taps are forwarded to the ShifuListListener's
 * onItemClicked. There are no grab or chat buttons, and it never asks the listener for more data.
 * During binding, an open order past its deadline is switched to status 10 in place, the same as
 * in the grab list.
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
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.dialog.DialogCopy;
import com.oblato.zozo.interf.ShifuListListener;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Shifu;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class H2_MyShifuAdapter extends BaseAdapter {
	private ShifuListListener delegate;
	
	private Context ctx;
	private LayoutInflater mLayoutInflater = null;

	private ArrayList<Shifu> dataSource;
		
	/**
	 * Copies the elements into its own list; null or empty input leaves it empty.
	 */
	public H2_MyShifuAdapter(Context ctx, ShifuListListener delegate,
			     List<Shifu> data) {
		dataSource = new ArrayList<Shifu>();
		this.ctx = ctx;
		mLayoutInflater = LayoutInflater.from(ctx);
		this.delegate = delegate; 
		if (data != null && data.size()>0){
			dataSource.clear();
			dataSource.addAll(data);
		}
	}

	/**
	 * Clears before adding, so a null argument empties the list. Refreshing the view is left to
	 * the caller.
	 */
	public void resetData(List<Shifu> data) {
		dataSource.clear();
		if (data != null && data.size()>0){
			dataSource.addAll(data);
		}
	}

	@Override
	public int getCount() {
		return dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.h2_myshifu_item, parent, false);
			vh.cover = (ImageView) convertView.findViewById(R.id.cover);
			vh.title = (TextView) convertView.findViewById(R.id.title);
			vh.location = (TextView) convertView.findViewById(R.id.location);
			vh.time = (TextView) convertView.findViewById(R.id.time);
			vh.content = (TextView) convertView.findViewById(R.id.content);
			vh.info = (TextView) convertView.findViewById(R.id.info);
			// The copy-on-long-click listener is one shared instance that does not depend on the
			// row, so it is attached once at inflation rather than on every bind.
			vh.content.setOnLongClickListener(DialogCopy.getInstance());
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		final Shifu shifu = dataSource.get(position);
		// getCover() must be non-null here; an empty value hides the image entirely.
		if (shifu.getCover().length() > 0) {
			String url = WebMgr.instance().composeShifuPath(shifu.getCover());
			ImageLoader.getInstance().displayImage(url, vh.cover, ImageLoadTool.options);
			vh.cover.setVisibility(View.VISIBLE);
		} else {
			vh.cover.setVisibility(View.GONE);
		}
		vh.title.setText(shifu.title);
		if (shifu.citystring != null && shifu.citystring.length()>0){
			vh.location.setText(shifu.citystring + " " +shifu.addr);
		}else{
			vh.location.setText(shifu.addr);
		}
		// Times are in epoch seconds. Writing status 10 into the Shifu object means later binds,
		// and any other holder of that object, see the expired state.
		long tnow = System.currentTimeMillis()/1000;
		if (shifu.applyendtime <= tnow && shifu.status == 0){
			shifu.status = 10;
		}
		vh.time.setText(shifu.getStatusString(ctx));
		// Any positive status, including the expired value 10, uses the muted color; only status 0
		// or below is shown in red.
		if(shifu.status > 0){
			vh.time.setTextColor(ctx.getResources().getColor(R.color.menu_sub_color));
		}else{
			vh.time.setTextColor(ctx.getResources().getColor(R.color.red));
		}
		vh.content.setText(shifu.content);
		
		String infotext = shifu.qiangdan + "人 / " + shifu.maxqiangdan + "人" ;
		vh.info.setText(infotext);
		// Reset on each bind so that a recycled row reports its current Shifu.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null){
					delegate.onItemClicked(shifu);
				}
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView cover;
		TextView title;
		TextView location;
		TextView time;
		TextView content;
		TextView info;
	}

}
