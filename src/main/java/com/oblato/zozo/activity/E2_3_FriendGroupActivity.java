/*
 * Shows nearby people in a grid. The list arrives as an activity extra, and AndroidAnnotations
 * injects the layout, views and extra. Each cell shows an avatar (a local cached file if present,
 * else the person's URL), a sex icon and the straight-line distance from the current location.
 * Tapping a cell opens that user's info screen.
 */
package com.oblato.zozo.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.MapNearbyPerson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.e2_3_activity_friend_group)
public class E2_3_FriendGroupActivity extends BackActivity {

	@ViewById
	GridView gridView;
	/**
	 * If this is null, no adapter is set and the grid stays empty.
	 */
	@Extra
	ArrayList<MapNearbyPerson> personlist;

	private GridFriendAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Runs after views and extras are injected, so gridView and personlist are ready here.
	 */
	@AfterViews
	void initViews() {
		if (personlist != null) {
			adapter = new GridFriendAdapter(this, personlist);
			gridView.setAdapter(adapter);
		}
	}

	private void personClick(MapNearbyPerson person) {
		// A null person is ignored.
		if (person != null) {
			Helper.gotoUserInfo(person.globalkey, this, true);
		}
	}

	/**
	 * Copies the given list into its own dataSource, so later changes to that list are not shown.
	 */
	public class GridFriendAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater inflater;
		private List<MapNearbyPerson> dataSource = new ArrayList<MapNearbyPerson>();
		private int itemWidth = 0;

		public GridFriendAdapter(Context context, List<MapNearbyPerson> list) {
			super();
			this.mContext = context;
			this.inflater = LayoutInflater.from(context);
			this.dataSource.addAll(list);
			int spacePix = context.getResources().getDimensionPixelSize(R.dimen.mapfriend_gridlist_item_space);
			// Four columns with five gaps: for a 1080 px width and 12 px spacing, (1080 - 60) / 4
			// = 255 px.
			itemWidth = (ZozoApp.sWidthPix - 5 * spacePix) / 4;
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
			// The position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MapNearbyPerson person = dataSource.get(position);
			ViewHolder vh;
			// The avatar is sized only when a new cell is inflated; recycled cells keep the size.
			if (null == convertView) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.e2_3_griditem, null);
				vh.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				vh.distence = (TextView) convertView.findViewById(R.id.distence);
				vh.sex = (ImageView) convertView.findViewById(R.id.sex);
				// 直接设置imageview的大小
				ViewGroup.LayoutParams layoutParams = vh.avatar.getLayoutParams();
				layoutParams.height = itemWidth;
				layoutParams.width = itemWidth;
				vh.avatar.setLayoutParams(layoutParams);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			if (person != null) {
				String filepath = MsgMgr.instance(mContext).getLocalAvatarPath(person.globalkey);
				File mFile = new File(filepath);
				String uri;
				if (mFile.exists() && mFile.isFile()) {
					uri = "file://" + filepath;
				} else
					uri = person.avatar;
				ImageLoader.getInstance().displayImage(uri, vh.avatar, ImageLoadTool.optionsAvatar);
				// A sex of 0 shows the boy icon; any other value shows the girl icon.
				if (person.sex == 0) {
					vh.sex.setImageResource(R.drawable.ic_sex_boy);
				} else {
					vh.sex.setImageResource(R.drawable.ic_sex_girl);
				}
				if (person.globalkey == Login.instance().globalkey) {
					vh.distence.setText("0米");
				} else {
					// Zero latitude and longitude, for either side, count as unknown, so the
					// distance is left blank.
					if ((person.latitude == 0 && person.longitude == 0) || (SettingMgr.instance(mContext).currentLocation.latitude == 0 && SettingMgr.instance(mContext).currentLocation.longitude == 0)) {
						vh.distence.setText("");
					} else {
						LatLng pp = new LatLng(person.latitude, person.longitude);
						float meters = AMapUtils.calculateLineDistance(pp, SettingMgr.instance(mContext).currentLocation);
						// Under 1000 m the meters are truncated to a whole number; otherwise one
						// decimal of km is shown, so 1534 m shows as "1.5公里".
						if (meters < 1000) {
							vh.distence.setText((int) (meters) + "米");
						} else {
							vh.distence.setText(String.format("%.1f公里", meters / 1000));
						}
					}
				}
			}
			// Set again on every bind, so a recycled cell opens its current person.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					personClick(person);
				}
			});
			return convertView;
		}

		class ViewHolder {
			public ImageView avatar;
			public TextView distence;
			public ImageView sex;
		}

	}

}
