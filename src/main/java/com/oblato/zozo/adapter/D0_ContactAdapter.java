/*
 * Feeds a list with a mixed sequence where each XTContact entry becomes a contact row and every
 * other entry is treated as a String index header. The constructor and resetContactsArray copy the
 * caller's list into dataSource, and after a reset the caller must call notifyDataSetChanged for
 * the list to redraw. getItemViewType tells the list which of two recycled layouts a position
 * needs, and getView fills the matching holder. Taps and long presses on contact rows go to the
 * ContactCellDelegate with the contact and its row view. getPositionForSection lets an index bar
 * jump to the header that matches a letter.
 */
package com.oblato.zozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.interf.ContactCellDelegate;
import com.oblato.zozo.message.XTContact;
import com.oblato.zozo.view.AvatarCacheView;
import com.oblato.zozo.view.emoji.EmojiconTextView;

import java.util.ArrayList;

public class D0_ContactAdapter extends BaseAdapter{

	private LayoutInflater mLayoutInflater=null;
	/**
	 * The view type values must stay within 0 to getViewTypeCount()-1, which is why they are 0 and
	 * 1.
	 */
	private static final int ITEMTYPE_TCONTACT=0;
	private static final int ITEMTYPE_INDEX=1;
	/**
	 * Holds contact rows and String headers in display order, as a separate list from the
	 * caller's.
	 */
	private ArrayList<Object> dataSource=new ArrayList<Object>();
	
	private ContactCellDelegate delegate=null;
	
	public D0_ContactAdapter(Context context, ContactCellDelegate dl, ArrayList<Object> clist){
		mLayoutInflater=LayoutInflater.from(context);
		this.delegate=dl;
		dataSource.clear();
		dataSource.addAll(clist);
	}
	
	/**
	 * A null list leaves the current rows unchanged, while an empty list clears them.
	 */
	public void resetContactsArray(ArrayList<Object> clist){
		if (clist!=null){
			dataSource.clear();
			dataSource.addAll(clist);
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
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		Object o=dataSource.get(position);
		// Anything that is not an XTContact falls into the index type, so getView later casts it
		// to String.
		return (o instanceof XTContact? ITEMTYPE_TCONTACT:ITEMTYPE_INDEX);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object o=dataSource.get(position);
		
		if (o instanceof XTContact){
			TCViewHolder holder;
			
			// The list only passes back a recycled view of the same view type, so the tag always
			// holds the matching holder class.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.d0_contact_item, parent,false);
				holder=new TCViewHolder();
				holder.avatar=(AvatarCacheView)convertView.findViewById(R.id.avatar);
				holder.name=(EmojiconTextView)convertView.findViewById(R.id.name);
				holder.memo=(EmojiconTextView)convertView.findViewById(R.id.memo);
				holder.dline=(View)convertView.findViewById(R.id.divide_line);
				convertView.setTag(holder);
			} else {
				holder=(TCViewHolder)convertView.getTag();
			}
			
			TContact t=((XTContact)o).t;
			// Global key 1 uses a bundled drawable instead of an avatar loaded by key.
			if (t.getGlobalkey()==1)
				holder.avatar.setAvatarResource(R.drawable.gk1);
			else
				holder.avatar.setAvatar(t.getGlobalkey(), t.getAvatar());
			
			// A non-empty memo becomes the main line and the real name moves below it. Otherwise
			// the second line is cleared and hidden, so a recycled row shows no stale text.
			if (t.getMemo()!=null && t.getMemo().length()>0){
				holder.name.setText(t.getMemo());
				holder.memo.setText(t.getName());
				holder.memo.setVisibility(View.VISIBLE);
			}
			else{
				holder.name.setText(t.getName());
				holder.memo.setText("");
				holder.memo.setVisibility(View.GONE);
			}
			
			// INVISIBLE hides the divider but keeps its space, so the last row keeps the same
			// height.
			if (((XTContact)o).blastone) holder.dline.setVisibility(View.INVISIBLE);
			else holder.dline.setVisibility(View.VISIBLE);
			
			
			// Listeners are replaced on every bind because the view may come from another
			// position. The final copies tie them to this row's contact.
			final TContact ft=t;
			final View fv=convertView;
			convertView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					delegate.didClicked(ft, fv);
				}
				
			});
			
			convertView.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					delegate.needPopMenu(ft, fv);
					// Returning true consumes the long press, so no ordinary click fires after the
					// menu request.
					return true;
				}
				
			});
			
		}
		else{
			IDXViewHolder holder;
			
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.d0_contact_idxitem, parent,false);
				holder=new IDXViewHolder();
				holder.name=(TextView)convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder=(IDXViewHolder)convertView.getTag();
			}
			
			holder.name.setText((String)o);
		}
		return convertView;
	}

	/**
	 * Returns the index of the header equal to section, or -1 if there is none or section is null
	 * or empty. "A" returns 0 without scanning. For example, with ["A", c1, "B", c2], "B" gives 2.
	 */
	public int getPositionForSection(String section){
		int pos=-1;
		if ("A".equals(section))
			pos=0;
		else if (dataSource.size()>0 && section!=null && section.length()>0){
			for (int i=0; i<dataSource.size(); i++){
				Object o=dataSource.get(i);
				if (o instanceof String){
					String s=(String)o;
					if (s.equals(section)){
						pos=i;
						break;						
					}
				}
			}
		}
		return pos;
	}

	
    /**
     * Caches a row's child views once per inflated layout, so rebinding skips findViewById.
     */
    static class TCViewHolder {
    	AvatarCacheView avatar;
    	EmojiconTextView name;
    	EmojiconTextView memo;
    	View dline;
    }	
	
    static class IDXViewHolder {
    	TextView name;
    }	
    
}
