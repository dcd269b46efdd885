/*
 * Binds QiangPeople entries to the h2_shifu_qiangpeople_itme layout, showing avatar, haoping
 * value, completed count, years of experience and a text label chosen from the level. Avatar taps
 * go to QiangPeopleListener.onItemClick, while taps elsewhere on the row go to onItemViewClick
 * together with the row position. Data is copied into a private list at construction and replaced
 * by resetData.
 */
package com.oblato.zozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.interf.QiangPeopleListener;
import com.oblato.zozo.model.QiangPeople;
import com.oblato.zozo.view.AvatarCacheView;

import java.util.ArrayList;
import java.util.List;

public class H2_MyShifuQiangListAdapter extends BaseAdapter {
	private QiangPeopleListener delegate;
	
	private Context ctx;
	private LayoutInflater mLayoutInflater = null;

	private ArrayList<QiangPeople> dataSource;
		
	public H2_MyShifuQiangListAdapter(Context ctx, QiangPeopleListener delegate,
			     List<QiangPeople> data) {
		dataSource = new ArrayList<QiangPeople>();
		this.ctx = ctx;
		mLayoutInflater = LayoutInflater.from(ctx);
		this.delegate = delegate; 
		if (data != null && data.size()>0){
			dataSource.clear();
			dataSource.addAll(data);
		}
	}

	public void resetData(List<QiangPeople> data) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The item is read before the view is prepared, so position must be inside dataSource or
		// get throws.
		final QiangPeople qiangPeople = dataSource.get(position);
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.h2_shifu_qiangpeople_itme, parent, false);
			vh.avatar = (AvatarCacheView) convertView.findViewById(R.id.avatar);
			vh.appraise = (TextView) convertView.findViewById(R.id.tv_haoping);
			vh.finishedNumber = (TextView) convertView.findViewById(R.id.tv_finishednumber);
			vh.experience = (TextView) convertView.findViewById(R.id.tv_experience);
			vh.grade = (TextView) convertView.findViewById(R.id.tv_grade);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// getGlobalkey() is unboxed with intValue(), so a null key throws here.
		vh.avatar.setAvatar(qiangPeople.getGlobalkey().intValue(), qiangPeople.getAvatar());
		vh.appraise.setText(qiangPeople.getHaoping() + "");
		// Zero experience is shown the same as one year, so 0 and 1 both display 1 with the year
		// suffix.
		if (qiangPeople.getExperience() == 0) {
			vh.experience.setText("1年");
		} else {
			vh.experience.setText(qiangPeople.getExperience() + "年");
		}
		vh.finishedNumber.setText(qiangPeople.getCompletenum() + "");
		// Levels 1 to 4 each get their own label. Level 5 and every other value, including 0 or
		// negatives, fall to the same last label.
		if (qiangPeople.getLevel() == 1) {
			vh.grade.setText("初级");
		} else if (qiangPeople.getLevel() == 2) {
			vh.grade.setText("铜牌");
		} else if (qiangPeople.getLevel() == 3) {
			vh.grade.setText("银牌");
		} else if (qiangPeople.getLevel() == 4) {
			vh.grade.setText("金牌");
		} else if (qiangPeople.getLevel() == 5) {
			vh.grade.setText("钻石");
		}else{
			vh.grade.setText("钻石");
		}
		vh.avatar.setClickable(true);
		// The avatar has its own listener, so a tap on it reports onItemClick instead of the row's
		// onItemViewClick.
		vh.avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.onItemClick(qiangPeople);
				}
			}
		});
		// position is declared final so this closure can pass the index of the current bind.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (delegate!=null) {
					delegate.onItemViewClick(qiangPeople,position);
				}
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView appraise;
		TextView finishedNumber;
		TextView experience;
		TextView grade;
		AvatarCacheView avatar;
	}

}
