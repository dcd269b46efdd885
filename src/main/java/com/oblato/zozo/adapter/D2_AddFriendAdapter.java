/*
 * Shows friend-request entries with an avatar, a name, an optional memo line, and either an action
 * button or a status label chosen by the entry's progress code. The constructor and resetData copy
 * the entries into dataSource, and getView binds each one through AFViewHolder. The direction
 * field decides whose global key supplies the avatar, and the direction plus the message state
 * decide whether an unread badge shows. Avatar and button taps go to the AddFriendCellListener
 * with the entry.
 */
package com.oblato.zozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.db.entity.TAddFriend;
import com.oblato.zozo.interf.AddFriendCellListener;
import com.oblato.zozo.view.AvatarCacheView;
import com.oblato.zozo.view.emoji.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;

public class D2_AddFriendAdapter extends BaseAdapter{

	private LayoutInflater mLayoutInflater=null;
	private ArrayList<TAddFriend> dataSource=new ArrayList<TAddFriend>();
	private Context ctx;
	
	private AddFriendCellListener delegate=null;
	
	public D2_AddFriendAdapter(Context context, AddFriendCellListener delegate, List<TAddFriend> friendlist){
		ctx=context;
		mLayoutInflater=LayoutInflater.from(context);
		this.delegate=delegate;
		if (friendlist!=null && friendlist.size()>0){
			dataSource.clear();
			dataSource.addAll(friendlist);
		}
	}
	
	public void resetData(List<TAddFriend> friendlist){
		dataSource.clear();
		if (friendlist!=null && friendlist.size()>0){
			dataSource.addAll(friendlist);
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
		final TAddFriend af=dataSource.get(position);
		
		AFViewHolder holder;
		
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.d2_addfriend_item, parent,false);
			holder=new AFViewHolder();
			holder.avatar=(AvatarCacheView)convertView.findViewById(R.id.avatar);
			holder.name=(EmojiconTextView)convertView.findViewById(R.id.name);
			holder.memo=(EmojiconTextView)convertView.findViewById(R.id.memo);
			holder.button=(Button)convertView.findViewById(R.id.btnaction);
			holder.status=(TextView)convertView.findViewById(R.id.status);
			holder.badgedot=(ImageView)convertView.findViewById(R.id.badgedot);
			holder.dline=(View)convertView.findViewById(R.id.divide_line);
			convertView.setTag(holder);
		} else {
			holder=(AFViewHolder)convertView.getTag();
		}
		
		long gk=af.getFromgk();
		// Direction 1 takes the avatar key from togk and any other direction uses fromgk. For
		// example, dir 1 with fromgk 5 and togk 9 gives key 9.
		if (af.getDir()==1) gk=af.getTogk();
		if (gk==1)
			holder.avatar.setAvatarResource(R.drawable.gk1);
		else
			holder.avatar.setAvatar(gk, af.getAvatar());
		holder.name.setText(af.getName());
		
		// the message holds parts joined by "}@$"; the second part is shown as memo
		String disp="";
		// Code 1 shows a white add button, code 16 shows a green accept button, and codes 2, 5, 6,
		// 20 and 21 hide the button and show a status label instead.
		switch(af.getProgress()){
		case 1:
			// The contact-book name is preferred, and the phone number is shown only when that
			// name is null or empty.
			if (af.getPbname()!=null && af.getPbname().length()>0)
				disp=ctx.getString(R.string.af_contacts_mobile)+af.getPbname();
			else
				disp=ctx.getString(R.string.af_contacts_mobile)+af.getPhone();
			// The button's background, colour and text are set on every bind, because a reused
			// holder may still carry the other button style.
			holder.button.setBackground(ctx.getResources().getDrawable(R.drawable.button_round_white));
			holder.button.setTextColor(ctx.getResources().getColor(R.color.font_black_6));
			holder.button.setText(R.string.btn_common_add);
			holder.button.setVisibility(View.VISIBLE);
			holder.status.setVisibility(View.GONE);
			break;
			
		case 2:
			// For example, "x}@$hello" splits into ["x", "hello"] and disp becomes "hello". A
			// message without the separator yields one part, so disp stays empty.
			String[] sepArray=af.getMessage().split("\\}@\\$");
			if (sepArray!=null && sepArray.length>=2) disp=sepArray[1];
			holder.status.setText(R.string.af_has_applied);
			holder.button.setVisibility(View.GONE);
			holder.status.setVisibility(View.VISIBLE);
			break;
			
		case 5:
			disp=ctx.getString(R.string.af_accept_request);
			holder.status.setText(R.string.txt_common_added);
			holder.button.setVisibility(View.GONE);
			holder.status.setVisibility(View.VISIBLE);
			break;
		case 6:
		case 21:
			holder.status.setText(R.string.txt_common_refused);
			holder.button.setVisibility(View.GONE);
			holder.status.setVisibility(View.VISIBLE);			
			break;
		case 16:
			sepArray=af.getMessage().split("\\}@\\$");
			if (sepArray!=null && sepArray.length>=2) disp=sepArray[1];
			holder.button.setBackground(ctx.getResources().getDrawable(R.drawable.button_round_green));
			holder.button.setTextColor(ctx.getResources().getColor(R.color.white));
			holder.button.setText(R.string.btn_common_accept);
			holder.button.setVisibility(View.VISIBLE);
			holder.status.setVisibility(View.GONE);
			break;
		case 20:
			sepArray=af.getMessage().split("\\}@\\$");
			if (sepArray!=null && sepArray.length>=2) disp=sepArray[1];
			holder.status.setText(R.string.txt_common_added);
			holder.button.setVisibility(View.GONE);
			holder.status.setVisibility(View.VISIBLE);
			break;
		}
		holder.memo.setText(disp);
		
		
		if (disp.length()>0)
			holder.memo.setVisibility(View.VISIBLE);
		else
			holder.memo.setVisibility(View.GONE);			
		
		// The badge shows only for direction 2 with message state 20. INVISIBLE keeps its layout
		// space either way.
		if (af.getDir()==2 && af.getMsgstate()==20){
			holder.badgedot.setVisibility(View.VISIBLE);
		}
		else{
			holder.badgedot.setVisibility(View.INVISIBLE);
		}
		
		// The last position hides its divider. This depends on the current count, so rows are
		// rebound after the data changes.
		if (position==getCount()-1){
			holder.dline.setVisibility(View.GONE);
		}
		else{
			holder.dline.setVisibility(View.VISIBLE);
		}
		
		// Listeners go on the avatar and button rather than the whole row, and are replaced on
		// each bind so the final af always points at this position's entry.
		if (delegate!=null){
			holder.avatar.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					delegate.onAvatarClicked(af);
				}
				
			});

			holder.button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					delegate.onButtonClicked(af);
				}
				
			});

		}
		
		return convertView;
	}

	
    /**
     * Caches a row's child views once per inflated layout, so rebinding skips findViewById.
     */
    static class AFViewHolder {
    	AvatarCacheView avatar;
    	EmojiconTextView name;
    	EmojiconTextView memo;
    	Button button;
    	TextView status;
    	ImageView badgedot;
    	View dline;
    }	
	
}
