/*
 * Lists BreadItem crumbs, each an id and a title, as rows of a name and an arrow. Tapping a crumb
 * hands its did to OrgBreadListener.breadNav2Depart. resetData swaps in a new list and leaves the
 * view refresh to the caller.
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
import com.oblato.zozo.interf.OrgBreadListener;

import java.util.ArrayList;
import java.util.List;

public class G5_BreadAdapter extends BaseAdapter {

	/**
	 * One crumb. did is the value passed to the listener on a tap, and a did of 0 also hides the
	 * arrow.
	 */
	public static class BreadItem{
		public BreadItem(int did, String title){
			this.did = did;
			this.title = title;
		}
		public int did;
		public String title;
	}
	private LayoutInflater mLayoutInflater = null;
	private Context context;
	private OrgBreadListener delegate;
	
	private List<BreadItem> dataSource = new ArrayList<BreadItem>();
	
	public G5_BreadAdapter(Context context, OrgBreadListener listener, List<BreadItem> unitList) {
		this.context = context;
		mLayoutInflater = LayoutInflater.from(context);		
		delegate = listener;

		// The items are copied into dataSource, so later changes to unitList are not seen; a null
		// unitList makes addAll throw.
		dataSource.addAll(unitList);
	}
	
	public void resetData( List<BreadItem> unitList) {
		dataSource.clear();
		dataSource.addAll(unitList);
	}
	
	@Override
	public int getCount() {
		return dataSource == null ? 0 : dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions out of range return null instead of throwing.
		return position >= getCount() || position < 0 ? null : dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BreadItem item = dataSource.get(position);

		BreadViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.g5_bread_item,parent,false);
			holder = new BreadViewHolder();

			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

			convertView.setTag(holder);
		} else {
			holder = (BreadViewHolder) convertView.getTag();
		}

		holder.name.setText(item.title);

		// the last crumb uses the normal color, earlier ones are highlighted
		if(position == getCount() - 1){
			holder.name.setTextColor(context.getResources().getColor(R.color.menu_normal_color));
		}else{
			holder.name.setTextColor(context.getResources().getColor(R.color.lightblue));
		}
		// A crumb whose did is 0 is drawn without an arrow; every other crumb shows one.
		if (item.did == 0)
			holder.arrow.setVisibility(View.GONE);
		else
			holder.arrow.setVisibility(View.VISIBLE);

		// The id is captured on each bind, because a recycled row view gets a new listener for the
		// crumb it now shows.
		final int fdid = item.did;
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null)
					delegate.breadNav2Depart(fdid);
			}
		});
		return convertView;
	}

	static class BreadViewHolder {
		TextView name;
		ImageView arrow;
	}
}
