/*
 * Shows a list of User rows with an avatar, a name and a status text, and reports row taps to a
 * ListWithButtonListener. The constructor and resetData copy the given users into dataSource.
 * getView inflates or reuses a row through UserViewHolder and binds one User to it.
 */
package com.oblato.zozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.interf.ListWithButtonListener;
import com.oblato.zozo.model.User;
import com.oblato.zozo.view.AvatarCacheView;

import java.util.ArrayList;
import java.util.List;

public class D1_AddContactAdapter extends BaseAdapter{

	private LayoutInflater mLayoutInflater=null;
	private ArrayList<User> dataSource=new ArrayList<User>();
	/**
	 * Kept only to look up the status string while binding rows.
	 */
	private Context ctx;
	
	private ListWithButtonListener delegate=null;
	
	public D1_AddContactAdapter(Context context, ListWithButtonListener delegate, List<User> userlist){
		ctx=context;
		mLayoutInflater=LayoutInflater.from(context);
		this.delegate=delegate;
		if (userlist!=null && userlist.size()>0){
			dataSource.clear();
			dataSource.addAll(userlist);
		}
	}
	
	/**
	 * Always clears first, so null or empty input leaves the list empty. The caller then calls
	 * notifyDataSetChanged to redraw.
	 */
	public void resetData(List<User> userlist){
		dataSource.clear();
		if (userlist!=null && userlist.size()>0){
			dataSource.addAll(userlist);
		}
	}
	
	@Override
	public int getCount() {
		return (dataSource==null? 0:dataSource.size());
	}

	@Override
	public Object getItem(int position) {
		return (position<getCount() && position>=0? dataSource.get(position):null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final User u=dataSource.get(position);
		
		UserViewHolder holder;
		
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.d1_adduser_item, parent,false);
			holder=new UserViewHolder();
			holder.avatar=(AvatarCacheView)convertView.findViewById(R.id.avatar);
			holder.name=(TextView)convertView.findViewById(R.id.name);
			holder.status=(TextView)convertView.findViewById(R.id.status);
			convertView.setTag(holder);
		} else {
			holder=(UserViewHolder)convertView.getTag();
		}
		
		// Global key 1 uses the bundled drawable, and any other key loads that user's avatar.
		if (u.globalkey==1)
			holder.avatar.setAvatarResource(R.drawable.gk1);
		else
			holder.avatar.setAvatar(u.globalkey, u.avatar);
		holder.name.setText(u.name);
		
		// A ctype of 2 shows the "added" label. Any other value clears the label so a recycled row
		// doesn't keep it.
		if (u.ctype==2)
			holder.status.setText(ctx.getString(R.string.add_contact_added));
		else
			holder.status.setText("");
		
		final View fconvertView=convertView;
		// The delegate is set only in the constructor, so either every row gets a click listener
		// or none does.
		if (delegate!=null)
		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				delegate.onItemClick(u, fconvertView);
			}
			
		});
			
		return convertView;
	}

	
    static class UserViewHolder {
    	AvatarCacheView avatar;
    	TextView name;
    	TextView status;
    }	
	
}
