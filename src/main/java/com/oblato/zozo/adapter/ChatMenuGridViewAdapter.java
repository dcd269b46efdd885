/*
 * Shows a fixed array of ChatMenuModel entries as grid cells, each with the model's image resource
 * and title. Each cell's child views are cached in a GridViewHolder stored as the view's tag and
 * reused when the grid recycles the cell.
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
import com.oblato.zozo.model.ChatMenuModel;

public class ChatMenuGridViewAdapter extends BaseAdapter {
	static class GridViewHolder {
		public ImageView image;
		public TextView  title;
	}
	
	private Context context = null;
	private ChatMenuModel[] chatMenus = null;
	private LayoutInflater mLayoutInflater = null;
	
	public ChatMenuGridViewAdapter(Context cxt, ChatMenuModel[] menus) {
		context = cxt;
		chatMenus = menus;
		mLayoutInflater = LayoutInflater.from(cxt);
	}
	
	@Override
	public int getCount() {
		// The count is the array length, so the adapter expects a non-null array.
		return chatMenus.length;
	}

	@Override
	public Object getItem(int position) {
		return chatMenus[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridViewHolder vh = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.chatmenu_griditem, parent, false);
			vh = new GridViewHolder();
			vh.image = (ImageView) convertView.findViewById(R.id.menu_img);
			vh.title = (TextView)  convertView.findViewById(R.id.menu_title);
			convertView.setTag(vh);
		} else {
			vh = (GridViewHolder) convertView.getTag();
		}
		ChatMenuModel model = chatMenus[position];
		// A null entry skips binding, so the cell keeps whatever image and title its view already
		// held.
		if (model != null) {
			vh.image.setImageResource(model.imgID);
			vh.title.setText(model.title);
		}
		return convertView;
	}

}
