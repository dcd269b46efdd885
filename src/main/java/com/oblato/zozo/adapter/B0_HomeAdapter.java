/*
 * Binds a mixed home feed of HomePost rows to a list, choosing one of five row layouts from each
 * post's hptype: 0 a plain title, 1 a clickable "more" row, 2 a nearby person, 3 a nearby ent and
 * 4 a goods post. getView dispatches on hptype to a render method. That method inflates its layout
 * only when no recycled view is given, keeps the child views in a holder stored as the view's tag,
 * and rebinds them from pdata cast to the class that hptype implies. Row clicks, avatar taps and
 * optional long presses go to the AvatarListCellListener with the bound post. The list redraws
 * only after notifyDataSetChanged, which resetData does not call.
 */
package com.oblato.zozo.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.common.LongClickLinkMovementMethod;
import com.oblato.zozo.interf.AvatarListCellListener;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.model.Home.GoodsPost;
import com.oblato.zozo.model.Home.HomeMore;
import com.oblato.zozo.model.Home.HomePost;
import com.oblato.zozo.model.Home.NearbyEnt;
import com.oblato.zozo.model.Home.NearbyPerson;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.view.emoji.EmojiconTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class B0_HomeAdapter extends BaseAdapter{

	private Context ctx = null;
	public List<HomePost> dataSource = new ArrayList<HomePost>();
	private LayoutInflater mLayoutInflater = null;
	private AvatarListCellListener delegate;
	/**
	 * Side length in pixels of each square goods thumbnail, fixed once at construction.
	 */
	private int mPxImageWidth;
	/**
	 * When false, no long-click listeners are attached to any row.
	 */
	private boolean enableLongPress;

	public B0_HomeAdapter(Context context, AvatarListCellListener delegate, List<HomePost> hplist, boolean enableLongPress) {
		this.ctx = context;
		this.delegate = delegate;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.enableLongPress = enableLongPress;
		if (hplist != null)
		{
			dataSource.addAll(hplist);
		}
		// three images per row, minus list padding and gaps
		mPxImageWidth = (Global.dpToPx(ZozoApp.sWidthDp - 20 - 6)) / 3;

	}

    /**
     * A null list keeps the current rows, and an empty list clears them all. Items are copied into
     * dataSource, so later changes to the caller's list do not reach the adapter.
     */
    public void resetData(List<HomePost> hplist)
    {
        if (hplist != null)
        {
            dataSource.clear();
            dataSource.addAll(hplist);
        }
    }
	@Override
	public int getCount() {
		// dataSource is public and could be set to null from outside, so a null list counts as
		// empty here.
		return dataSource == null ? 0:dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for any position outside 0..count-1 instead of throwing.
		return (position < getCount() && position >= 0)? dataSource.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not follow a post after resetData reorders rows.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must cover every hptype the data uses: getItemViewType returns hptype directly, so
		// values must stay in 0..4.
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		 HomePost hp = dataSource.get(position);
		 // A null post reports type 0, the title layout.
		 return hp != null ? hp.hptype: 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		HomePost hp = dataSource.get(position);
		
		// Because the view type equals hptype, the list only hands a render method views it
		// inflated itself, so the holder casts below hold. Any other hptype matches no case, and
		// the recycled view, possibly null, is returned as is.
		switch(hp.hptype)
		{
		case 0:
			convertView = renderTitle(position, convertView, parent);
			break;
		case 1:
			convertView = renderMore(position, convertView, parent);
			break;
		case 2:
			convertView = renderPerson(position, convertView, parent);
			break;
		case 3:
			convertView = renderEnt(position, convertView, parent);
			break;
		case 4:
			convertView = renderGoods(position, convertView, parent);
			break;
		}
		
		return convertView;
	}
	

	private View renderTitle(int position, View convertView, ViewGroup parent) {
		
		TitleHolder vh;
		final HomePost hp = dataSource.get(position);

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.b0_1textleft, parent, false);
			vh = new TitleHolder();
			vh.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(vh);
		} else {
			vh = (TitleHolder) convertView.getTag();
		}

		// For type 0 pdata must be a String, or this cast throws.
		String title = (String)hp.pdata;
		vh.title.setText(title);
        
		return convertView;
	}
	
	private View renderMore(int position, View convertView, ViewGroup parent) {
		
		TitleHolder vh;
		final HomePost hp = dataSource.get(position);

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.b0_1textmore, parent, false);
			vh = new TitleHolder();
			vh.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(vh);
		} else {
			vh = (TitleHolder) convertView.getTag();
		}

		HomeMore hm = (HomeMore)hp.pdata;
		if (hm != null)
		{
			vh.title.setText(hm.title);
		}

		// A new listener is set on every bind so a recycled row reports its current post, not the
		// one it was first inflated for.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (delegate != null)
				{
					delegate.onCellClick(hp, null);
				}
			}
		});
		
		return convertView;
	}

	private View renderPerson(int position, View convertView, ViewGroup parent) {
		
		NearbyPersonHolder vh;
		final HomePost hp = dataSource.get(position);

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.b0_nearbyperson, parent, false);
			vh = new NearbyPersonHolder();
			vh.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			vh.name = (EmojiconTextView) convertView.findViewById(R.id.name);
			vh.content = (EmojiconTextView) convertView.findViewById(R.id.content);
			vh.age = (TextView)convertView.findViewById(R.id.age);
			vh.time = (TextView) convertView.findViewById(R.id.time);
			vh.sepline = convertView.findViewById(R.id.sepline);
            convertView.setTag(vh);
        } else {
        	vh = (NearbyPersonHolder) convertView.getTag();
        }

        NearbyPerson np = (NearbyPerson)hp.pdata;
        if (np != null)
        {
        	Log.d("[ZOZO]", "avatar: "+np.avatar);
			ImageLoader.getInstance().displayImage(np.avatar, vh.avatar, ImageLoadTool.optionsAvatar);
			vh.name.setText(np.name);
			vh.content.setText(np.tag);
			long tnow = System.currentTimeMillis() / 1000;
			// birth is in Unix seconds, and age is whole 365-day years: a gap of 946,080,000 s is
			// 10,950 days, which gives 30. A birth below 1 shows 20.
			int age = np.birth < 1 ? 20 : (int) ((tnow - np.birth) / 86400 / 365);
			// Only sex 1 gets the female sign and colour; every other value, 0 included, gets the
			// male one.
			if (np.sex == 1)
			{
				vh.age.setText("♀ " + age);
				vh.age.setBackgroundResource(R.color.sex_girl_bg);
			}
			else
			{
				vh.age.setText("♂ " + age);
				vh.age.setBackgroundResource(R.color.sex_boy_bg);
			}

			// Stays empty when either location is unknown, which also clears text left on a
			// recycled row.
			String locstr = "";
			// The viewer's own entry always shows zero metres and "just now", without measuring
			// distance.
			if (np.globalkey == Login.instance().globalkey)
			{
				locstr = "0米 | 刚刚";
			}
			else if (np.appeartime > 0 && (np.latitude != 0.0 || np.longitude != 0.0) &&
					(SettingMgr.instance(ctx).currentLocation.latitude != 0.0 || SettingMgr.instance(ctx).currentLocation.longitude != 0.0))
			{
				LatLng other = new LatLng(np.latitude, np.longitude);
				float meters = AMapUtils.calculateLineDistance(other, SettingMgr.instance(ctx).currentLocation);
				String distencestr;
				// Below 1 km the metres are truncated, so 856.7 gives "856米"; otherwise one
				// decimal of km, so 1234 gives "1.2公里".
				if (meters < 1000.0f)
				{
					distencestr = (int)meters + "米";
				}
				else
				{
					distencestr = String.format("%.1f公里", meters / 1000.0f);
				}
				long tgap = tnow - np.appeartime;
				String appeartimestr;
				// Buckets use integer division on the gap: 150 s gives 2 minutes, 7200 s gives 2
				// hours, and 90000 s gives 1 day. A gap of 60 s or less, including a negative one,
				// counts as just now.
				if (tgap <= 60)
					appeartimestr = "刚刚";
				else if (tgap < 3600)
					appeartimestr = (int)tgap / 60 + "分钟前";
				else if (tgap < 86400)
					appeartimestr = (int)tgap / 3600 +"小时前";
				else
					appeartimestr = (int)tgap / 86400 + "天前";
				locstr = distencestr + " | " + appeartimestr;
			}
			vh.time.setText(locstr);

            // Only the last row hides its separator. Both branches set visibility because a
            // recycled view keeps whatever the previous row left.
            if ( position == dataSource.size() - 1)
            {
                vh.sepline.setVisibility(View.GONE);
            }
            else {
                vh.sepline.setVisibility(View.VISIBLE);
            }
        }
        
        convertView.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {

        		if (delegate != null)
        		{
        			delegate.onCellClick(hp, null);
        		}
        	}
        });
        // Avatar taps use their own callback, separate from the whole-row click.
        vh.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null)
				{
					delegate.onAvatarClick(hp, null);
				}

			}
		});

        if (enableLongPress) {
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (delegate != null) {
                        delegate.onCellLongPressed(hp, null);
                    }
                    // Returning true consumes the long press, so a plain click is not also
                    // delivered.
                    return true;
                }
            });
        }

		return convertView;
	}

	/**
	 * Child views of a person row, looked up once at inflate time and reused through the view tag.
	 */
	static class NearbyPersonHolder {

		ImageView avatar;
        EmojiconTextView name;
		EmojiconTextView content;
		TextView age;
		TextView time;
        View sepline;
	}

	/**
	 * Same recycling and listener pattern as renderPerson, but without an avatar or a location
	 * line.
	 */
	private View renderEnt(int position, View convertView, ViewGroup parent) {
		
		NearbyEntHolder vh;
		final HomePost hp = dataSource.get(position);

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.b0_nearbyent, parent, false);
			vh = new NearbyEntHolder();
			vh.name = (TextView) convertView.findViewById(R.id.name);
			vh.supply = (TextView) convertView.findViewById(R.id.supply);
			vh.needs = (TextView) convertView.findViewById(R.id.needs);
			vh.sepline = convertView.findViewById(R.id.sepline);
			convertView.setTag(vh);
		} else {
			vh = (NearbyEntHolder) convertView.getTag();
		}

		NearbyEnt ne = (NearbyEnt)hp.pdata;
		if (ne != null)
		{
			vh.name.setText(ne.company);
			vh.supply.setText(ne.supplys);
			vh.needs.setText(ne.needs);
            if (position == dataSource.size() - 1)
            {
                vh.sepline.setVisibility(View.GONE);
            }
            else {
                vh.sepline.setVisibility(View.VISIBLE);
            }
		}
        
        convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (delegate != null)
				{
					delegate.onCellClick(hp, null);
				}
			}
		});

        if (enableLongPress) {
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (delegate != null) {
                        delegate.onCellLongPressed(hp, null);
                    }
                    return true;
                }
            });
        }
		
		return convertView;
	}

	/**
	 * Child views of an ent row, kept as the row's tag.
	 */
	static class NearbyEntHolder {


		TextView name;
		TextView supply;
		TextView needs;
        View sepline;
	}

	private View renderGoods(int position, View convertView, ViewGroup parent) {
		
		GoodsHolder vh;
		final HomePost hp = dataSource.get(position);

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.b0_homegoods, parent, false);
			vh = new GoodsHolder();
			vh.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			vh.name = (EmojiconTextView)convertView.findViewById(R.id.name);
			vh.time = (TextView) convertView.findViewById(R.id.time);
			vh.company = (TextView) convertView.findViewById(R.id.company);
			vh.content = (EmojiconTextView) convertView.findViewById(R.id.content);
			vh.imagesLayout = convertView.findViewById(R.id.imagesLayout);
			vh.image0 = (ImageView) convertView.findViewById(R.id.image0);
			vh.image1 = (ImageView) convertView.findViewById(R.id.image1);
			vh.image2 = (ImageView) convertView.findViewById(R.id.image2);
            vh.sepline = convertView.findViewById(R.id.sepline);
            convertView.setTag(vh);
        } else {
        	vh = (GoodsHolder) convertView.getTag();
        }

		GoodsPost gp = (GoodsPost)hp.pdata;
		if (gp != null)
		{
			ImageLoader.getInstance().displayImage(gp.avatar, vh.avatar, ImageLoadTool.optionsAvatar);
			vh.name.setText(gp.name);
			// pubDate is in seconds and is converted to milliseconds for dayToNow.
			vh.time.setText(Global.dayToNow(gp.pubDate * 1000L));
			vh.company.setText(gp.company);
			vh.content.setText(gp.title);
			vh.content.setMovementMethod(LongClickLinkMovementMethod.getInstance(ctx));
			// At most the first three image URLs are shown, and any extra ones are ignored.
			if (gp.imageItems != null && gp.imageItems.size() > 0)
			{
				int count = gp.imageItems.size();
				
				if (count >= 1)
				{
					ImageLoader.getInstance().displayImage(gp.imageItems.get(0), vh.image0, ImageLoadTool.optionsImage);
					vh.image0.setVisibility(View.VISIBLE);
				}
				else
				{
					// Empty slots become INVISIBLE rather than GONE so the shown thumbnails keep
					// their places; with two images, image2 stays hidden but still takes up its
					// space.
					vh.image0.setVisibility(View.INVISIBLE);
				}
				
				if (count >= 2)
				{
					ImageLoader.getInstance().displayImage(gp.imageItems.get(1), vh.image1, ImageLoadTool.optionsImage);
					vh.image1.setVisibility(View.VISIBLE);
				}
				else
				{
					vh.image1.setVisibility(View.INVISIBLE);
				}
				
				if (count >= 3)
				{
					ImageLoader.getInstance().displayImage(gp.imageItems.get(2), vh.image2, ImageLoadTool.optionsImage);
					vh.image2.setVisibility(View.VISIBLE);
				}
				else
				{
					vh.image2.setVisibility(View.INVISIBLE);
				}
				
				// All three thumbnails are forced to the same square size on every bind, whether
				// visible or not.
				ViewGroup.LayoutParams lp = vh.image0.getLayoutParams();
				lp.width = mPxImageWidth;
				lp.height = mPxImageWidth;
				
				lp = vh.image1.getLayoutParams();
				lp.width = mPxImageWidth;
				lp.height = mPxImageWidth;
				
				lp = vh.image2.getLayoutParams();
				lp.width = mPxImageWidth;
				lp.height = mPxImageWidth;
				
				vh.imagesLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				// With no images the whole strip is removed from the layout.
				vh.imagesLayout.setVisibility(View.GONE);
			}

            // Same last-row separator rule as the other item rows.
            if ( position == dataSource.size() - 1)
            {
                vh.sepline.setVisibility(View.GONE);
            }
            else {
                vh.sepline.setVisibility(View.VISIBLE);
            }
		}
        
        convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (delegate != null)
				{
					delegate.onCellClick(hp, null);
				}
			}
		});
        vh.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null)
				{
					delegate.onAvatarClick(hp, null);
				}

			}
		});

        // Long press follows the same rule as person and ent rows.
        if (enableLongPress) {
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (delegate != null) {
                        delegate.onCellLongPressed(hp, null);
                    }
                    return true;
                }
            });
        }

		return convertView;
	}

	/**
	 * Child views of a goods row, including the three fixed thumbnail slots.
	 */
	static class GoodsHolder {

		ImageView avatar;
        EmojiconTextView name;
		TextView time;
		TextView company;
		EmojiconTextView content;
		View imagesLayout;
		ImageView image0;
		ImageView image1;
		ImageView image2;
        View sepline;
	}

	/**
	 * Shared by title and "more" rows, since both only fill R.id.title.
	 */
	static class TitleHolder {
		TextView title;
	}
}
