/*
 * Renders one flat list that mixes TDepart entries, TStaff entries and objects of any other class,
 * each drawn with its own layout. Departments show a name and a staff count, staff show an avatar
 * and a name, and other objects are separators that show their toString text. getItemViewType and
 * getViewTypeCount tell the list which layout a recycled row has, and that keeps the holder casts
 * in getView valid. Taps and long presses on departments and staff go to the OrgViewListener.
 * lastdepartidx comes in with each data set and marks the department whose line is hidden.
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
import com.oblato.zozo.comdb.entity.TDepart;
import com.oblato.zozo.comdb.entity.TStaff;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.interf.OrgViewListener;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class G5_OrgAdapter extends BaseAdapter {

	/**
	 * View type ids returned by getItemViewType; they must stay within 0 to 2 because
	 * getViewTypeCount returns 3.
	 */
	private static final int ITEMTYPE_DEPART = 0;
	private static final int ITEMTYPE_STAFF = 1;
	private static final int ITEMTYPE_SEPRATOR = 2;

	private LayoutInflater mLayoutInflater = null;
	private Context contex;
	private OrgViewListener delegate;
	private boolean multisel;
	/**
	 * Position of the department row whose bottom line is hidden; a negative value hides none.
	 */
	private int lastdepartidx;

	/**
	 * Holds TDepart, TStaff and separator objects in display order.
	 */
	private ArrayList<Object> dataSource = new ArrayList<Object>();

	public G5_OrgAdapter(Context context, OrgViewListener listener, List<Object> unitList, int lastidx, boolean bmulti) {
		contex = context;
		mLayoutInflater = LayoutInflater.from(context);		
		delegate = listener;
		lastdepartidx = lastidx;
		multisel = bmulti;

		dataSource.addAll(unitList);
	}

	/**
	 * The index is replaced together with the list, so it refers to positions in the new contents.
	 */
	public void resetData(List<Object> unitList, int lastidx) {
		lastdepartidx = lastidx;

		dataSource.clear();
		dataSource.addAll(unitList);
	}

	@Override
	public int getCount() {
		return dataSource == null ? 0 : dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return position >= getCount() || position < 0 ? null : dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}	

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return, or a recycled view
		// of one layout could be handed to another type.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Anything that is neither a TDepart nor a TStaff, such as a String, counts as a
		// separator.
		Object item = dataSource.get(position);
		if (item instanceof TDepart)
			return ITEMTYPE_DEPART;
		else if(item instanceof TStaff){
			return ITEMTYPE_STAFF;
		}else{
			return ITEMTYPE_SEPRATOR;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Object item = dataSource.get(position);

		/* DEPART ITEM */if (item instanceof TDepart) {

			DepartViewHolder holder;
			// A non-null convertView comes from a row of the same view type, so its tag is a
			// DepartViewHolder.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.g5_depart_item,parent,false);
				holder = new DepartViewHolder();

				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.num = (TextView) convertView.findViewById(R.id.number);
				holder.sepline = convertView.findViewById(R.id.sepline);
				convertView.setTag(holder);
			} else {
				holder = (DepartViewHolder) convertView.getTag();
			}

			final TDepart tDepart = (TDepart) item;
			int num = tDepart.totalStaffs;
			holder.name.setText(tDepart.getName());
			// A count of zero or less leaves the number blank instead of showing 0.
			if (num > 0) {
				holder.num.setText(String.valueOf(num));
			} else {
				holder.num.setText("");
			}
			// With departments at positions 0 to 2 and lastidx 2, only row 2 hides its line;
			// lastidx -1 shows every line.
			if (lastdepartidx >= 0 && lastdepartidx == position)
				holder.sepline.setVisibility(View.INVISIBLE);
			else
				holder.sepline.setVisibility(View.VISIBLE);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (delegate != null)
						delegate.onDepartPressed(tDepart);
				}
			});
			// Returning true consumes the long press, so the click listener does not also fire.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (delegate != null)
						delegate.onDepartLongPressed(tDepart);
					return true;
				}
			});
		} else if(item instanceof TStaff){

			StaffViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.g5_staff_item,parent,false);
				holder = new StaffViewHolder();

				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.sepline = convertView.findViewById(R.id.sepline);
				convertView.setTag(holder);
			} else {
				holder = (StaffViewHolder) convertView.getTag();
			}

			final TStaff tStaff = (TStaff) item;

			// A cached avatar file for the staff member's globalkey is used first; otherwise
			// WebMgr.composeAvatarPath turns the stored avatar value into the path to load.
			String filepath = MsgMgr.instance(contex).getLocalAvatarPath(tStaff.getGlobalkey());
			
			File f = new File(filepath);
			String uri = null;
			
			if(f.exists() && f.isFile()){
				uri = "file://" + filepath;
			}else{
				uri = WebMgr.composeAvatarPath(tStaff.getAvatar());
			}
			
			ImageLoader.getInstance().displayImage(uri, holder.avatar, ImageLoadTool.optionsAvatar);

			holder.name.setText(tStaff.getName());
			// Staff rows hide the line only when they are the last item of the whole list, unlike
			// departments, which go by lastdepartidx.
			if (getCount() - 1 == position)
				holder.sepline.setVisibility(View.INVISIBLE);
			else
				holder.sepline.setVisibility(View.VISIBLE);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (delegate != null) {
						delegate.onStaffPressed(tStaff);
					}
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (delegate != null)
						delegate.onStaffLongPressed(tStaff);
					return true;
				}
			});
		}else{
			SepViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.g5_sep_item,parent,false);
				holder = new SepViewHolder();

				holder.name = (TextView) convertView.findViewById(R.id.name);			
				
				convertView.setTag(holder);
			} else {
				holder = (SepViewHolder) convertView.getTag();
			}

			// The label is the object's toString; an empty string hides the label, leaving only
			// the separator layout.
			String value = item.toString();
			
			if(value.length() > 0){
				holder.name.setText(value);
				holder.name.setVisibility(View.VISIBLE);
			}else{
				holder.name.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Holder for the department layout. The three holder kinds never mix, because each view type
	 * is recycled only into rows of the same type.
	 */
	static class DepartViewHolder {
		TextView name;
		TextView num;
		View sepline;
	}

	static class StaffViewHolder {
		ImageView avatar;
		TextView name;
		View sepline;
	}
	
	static class SepViewHolder {
		TextView name;
	}
}
