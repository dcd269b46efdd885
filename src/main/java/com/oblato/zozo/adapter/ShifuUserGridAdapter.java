/*
 * Feeds a grid with one cell per ShifuJoin entry, showing that entry's avatar and name. The
 * adapter keeps its own list. resetData refills it, so later changes to the caller's list do not
 * reach the grid until resetData runs again. The ShifuJoin objects themselves are shared, not
 * copied. getView inflates a cell only when the grid offers no recycled view. It caches the two
 * child views in a ViewHolder kept as the view's tag, then binds the entry at the given position.
 */
package com.oblato.zozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.model.ShifuJoin;
import com.oblato.zozo.view.AvatarCacheView;

import java.util.ArrayList;

/**
 * Avatars and names of the workers who joined a shifu order.
 */
public class ShifuUserGridAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Never null: when resetData gets null it leaves this list empty, so getCount returns 0.
	 */
	private ArrayList<ShifuJoin> mData = new ArrayList<ShifuJoin>();

	public ShifuUserGridAdapter(Context context, ArrayList<ShifuJoin> data) {
		mInflater = LayoutInflater.from(context);
		resetData(data);
	}

	/**
	 * The entries are copied; call notifyDataSetChanged after.
	 */
	public void resetData(ArrayList<ShifuJoin> data) {
		mData.clear();
		if (data != null) {
			mData.addAll(data);
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id names a different entry once resetData reorders
		// or replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.shifu_user_grid_item, parent, false);
			vh = new ViewHolder();
			vh.avatar = (AvatarCacheView) convertView.findViewById(R.id.avatar);
			vh.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		ShifuJoin sj = mData.get(position);
		vh.avatar.setAvatar(sj.globalkey, sj.avatar);
		vh.name.setText(sj.getSFName());
		return convertView;
	}

	static class ViewHolder {
		AvatarCacheView avatar;
		TextView name;
	}
}
