/*
 * Adapts a list of WorkGridItem to the home grid and to the drag-reorder interface. The adapter
 * keeps its own copy, reorderItems moves entries within it, and getItems hands back that list in
 * its current order. Each cell shows the item's icon and title, and the smart-match tile also
 * shows the unread count from the login state.
 */
package com.oblato.zozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.external.dynamicgrid.DynamicGridAdapterInterface;
import com.oblato.zozo.R;
import com.oblato.zozo.model.Home.WorkGridItem;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Setting.WorkGridSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * The home work grid: one icon and title per WorkGridItem, in the adapter's own (draggable)
 * order. The smart-match tile shows the count of unread matches.
 */
public class B0_WorkGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {

	private LayoutInflater mInflater;
	private int mColumnCount;
	/**
	 * Typed as Object to match getItems; every entry is a WorkGridItem, as getItemId and getView
	 * cast them.
	 */
	private List<Object> mItems = new ArrayList<Object>();

	/**
	 * The items are copied; the grid's order is kept here, read it back with getItems().
	 */
	public B0_WorkGridAdapter(Context context, List<WorkGridItem> items, int columnCount) {
		mInflater = LayoutInflater.from(context);
		mColumnCount = columnCount;
		set(items);
	}

	public void set(List<WorkGridItem> items) {
		mItems.clear();
		if (items != null) {
			mItems.addAll(items);
		}
		notifyDataSetChanged();
	}

	public List<Object> getItems() {
		return mItems;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Each item's type is its id, and ids are declared stable, so types are expected to be
		// unique within the list.
		return ((WorkGridItem) mItems.get(position)).type;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void reorderItems(int originalPosition, int newPosition) {
		if (newPosition < 0 || newPosition >= mItems.size()) {
			return;
		}
		// Remove, then insert: moving from 0 to 2 in [A, B, C, D] gives [B, C, A, D].
		Object item = mItems.remove(originalPosition);
		mItems.add(newPosition, item);
	}

	@Override
	public boolean canReorder(int position) {
		return true;
	}

	@Override
	public int getColumnCount() {
		return mColumnCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.b0_workgrid_item, parent, false);
			vh = new ViewHolder();
			vh.image = (ImageView) convertView.findViewById(R.id.wgi_image);
			vh.title = (TextView) convertView.findViewById(R.id.wgi_title);
			vh.unread = (TextView) convertView.findViewById(R.id.wgi_unread);
			vh.unread.setBackgroundResource(R.drawable.message_notify);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		WorkGridItem wgi = (WorkGridItem) mItems.get(position);
		// An id of 0 clears the icon or the title, so a recycled cell does not keep the previous
		// item's.
		if (wgi.imageid != 0) {
			vh.image.setImageResource(wgi.imageid);
		} else {
			vh.image.setImageDrawable(null);
		}
		vh.title.setText(wgi.titleid != 0 ? vh.title.getContext().getString(wgi.titleid) : "");

		int unread = 0;
		if (wgi.type == WorkGridSetting.WGITYPE_SMARTMATCH) {
			unread = Login.instance().smartmatchBuf().unread;
		}
		if (unread > 0) {
			// Counts above 99 show as "99+".
			vh.unread.setText(unread > 99 ? "99+" : Integer.toString(unread));
			vh.unread.setVisibility(View.VISIBLE);
		} else {
			vh.unread.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		TextView title;
		TextView unread;
	}
}
