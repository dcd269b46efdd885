/*
 * Binds a list of Shifu orders to rows of the h1_shifu_item layout, showing cover, address,
 * status, amount, frozen-money label and taken/max counts. On each bind it checks the deadline
 * against the current time in epoch seconds and decides whether the grab button is enabled. Chat,
 * grab and row taps go to the ShifuListListener. A static ShifuV shared by every instance gates
 * the grab tap, so setRenZhengType has to be called before grabs reach the listener. Binding the
 * last row asks the listener to load more.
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
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.interf.ShifuListListener;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Shifu;
import com.oblato.zozo.model.ShifuV;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class H1_ShifuAdapter extends BaseAdapter {
	private ShifuListListener delegate;
	
	private Context ctx;
	private LayoutInflater mLayoutInflater = null;

	private ArrayList<Shifu> dataSource;
	/**
	 * Static, so one value is shared by all instances of this adapter. It stays null until
	 * setRenZhengType is called, and while it is null grab taps are dropped.
	 */
	private static ShifuV shifuV;
	
	/**
	 * Copies the given elements into a private list, so later changes to the caller's list appear
	 * only after resetData. A null or empty list gives an empty adapter.
	 */
	public H1_ShifuAdapter(Context ctx, ShifuListListener delegate,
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

	public static void setRenZhengType(ShifuV shifu){
		shifuV =shifu;
	}
	
	public static ShifuV getRenZhengType(){
		return shifuV;
	}
	
	/**
	 * Replaces the contents but does not call notifyDataSetChanged, so the caller has to refresh
	 * the list.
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
		// Ids are positions, so they do not stay stable across resetData.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.h1_shifu_item, parent, false);
			vh.cover = (ImageView) convertView.findViewById(R.id.cover);
			vh.title = (TextView) convertView.findViewById(R.id.title);
			vh.location = (TextView) convertView.findViewById(R.id.location);
			vh.time = (TextView) convertView.findViewById(R.id.time);
			vh.money = (TextView) convertView.findViewById(R.id.money);
			vh.moneystatus = (TextView) convertView.findViewById(R.id.moneystatus);
			vh.info = (TextView) convertView.findViewById(R.id.info);
			vh.qaing = (Button) convertView.findViewById(R.id.qiang);
			vh.chat = (ImageView) convertView.findViewById(R.id.chat);
			vh.finished = (ImageView) convertView.findViewById(R.id.iv_finished);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		final Shifu shifu = dataSource.get(position);
		// getCover() is used without a null check. An empty value hides the cover with GONE, so
		// the row collapses instead of leaving a blank image.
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
		// applyendtime is compared in epoch seconds. An open order (status 0) whose deadline has
		// passed is rewritten to status 10 on the Shifu object itself. That change persists in
		// dataSource and drives the status string, color and button below.
		long tnow = System.currentTimeMillis()/1000;
		if (shifu.applyendtime <= tnow && shifu.status == 0){
			shifu.status = 10;
		}
		vh.time.setText(shifu.getStatusString(ctx));
		if(shifu.status > 0){
			vh.time.setTextColor(ctx.getResources().getColor(R.color.menu_sub_color));
		}else{
			vh.time.setTextColor(ctx.getResources().getColor(R.color.red));
		}
		
		// Two decimals; for example, money 12.5 is shown as 12.50.
		vh.money.setText("￥ " + String.format("%.2f 元", shifu.money));
		
		if (shifu.moneystatus > 0){
			vh.moneystatus.setText(ctx.getString(R.string.shifu_money_frozen));
		}else {
			vh.moneystatus.setText(ctx.getString(R.string.shifu_money_not_frozen));
		}
		
		String infotext = shifu.qiangdan + "人 / " + shifu.maxqiangdan + "人" ;
		vh.info.setText(infotext);
		
		// Grabbing is open only when status is 0, fewer than the maximum have taken the order, and
		// the deadline is still ahead. For example, 3 of 5 with status 0 enables the button, while
		// 5 of 5 shows the ended label and the finished mark.
		if (shifu.status==0 && shifu.qiangdan < shifu.maxqiangdan && shifu.applyendtime > tnow){
			vh.qaing.setVisibility(View.VISIBLE);
			vh.qaing.setText("马上抢");
			vh.qaing.setEnabled(true);
			vh.finished.setVisibility(View.INVISIBLE);
		}else{
			vh.qaing.setText("已结束");
			vh.qaing.setEnabled(false);
			vh.finished.setVisibility(View.VISIBLE);
		}
		
		// Listeners are reassigned on every bind because a recycled view would otherwise keep a
		// closure over an earlier row's Shifu.
		vh.chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null){
					delegate.onChatClicked(shifu.globalkey);
				}
			}
		});
		vh.qaing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null && getRenZhengType()!=null){
					delegate.onQiangClicked(shifu);
				}
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null){
					delegate.onItemClicked(shifu);
				}
			}
		});
		// Fires when the last row is bound. With size 20, position 19 gives 1 and triggers;
		// position 18 gives 2 and does not. It fires again each time that row is rebound.
		if(dataSource.size() - position <=1){
			if (delegate != null){
				delegate.onPullloadMore();
			}
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView cover;
		TextView title;
		TextView location;
		TextView time;
		TextView money;
		TextView moneystatus;
		TextView info;
		Button qaing;
		ImageView chat;
		ImageView finished;
	}

}
