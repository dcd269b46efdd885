/*
 * Shows a paged list of ratings and comments about the person in friendgk, filtered by a rating
 * category picked from four clickable layouts. Every first load, category switch and next page
 * goes through sendRequest, which posts a "getappraise" request with the category and an aid
 * cursor. Its callback either replaces or appends to dataSource, fills the rating counts once, and
 * notifies the adapter. The adapter binds each ShifuComment to a recycled row, and showing the
 * last row calls loadMore. The flags isLoading, willLoadMore and bCanLoadMore, plus requestSeq,
 * decide whether a request is sent and whether its response is applied.
 */
package com.oblato.zozo.activity.shifu;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.common.ClickSmallImage;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.ShifuComment;
import com.oblato.zozo.support.FootUpdate;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.h3_2_activity_comment)
public class H3_2_CommentActivity extends BackActivity implements FootUpdate.LoadMore {

	@ViewById
	ListView listView;

	@ViewById
	TextView allvalue, goodvalue, midvalue, badvalue;

	@ViewById
	View blankLayout;

	/**
	 * Passed in by the intent that starts this activity, and sent unchanged as "friendgk" in every
	 * request.
	 */
	@Extra
	long friendgk;

	private List<ShifuComment> dataSource = new ArrayList<ShifuComment>();
	private FootUpdate mFootUpdate = new FootUpdate();
	/**
	 * Pixel side of each square comment thumbnail, computed once in initViews.
	 */
	private int mPxImageWidth;
	CommentAdapter adapter;

	/**
	 * True after a page returned at least one item, and false after an empty page. While it is
	 * false, loadMore sends nothing, so paging stops at the first empty page.
	 */
	boolean bCanLoadMore = false;
	boolean isLoading = false;
	/**
	 * Chooses the mode of the request: true appends a page using lastid as the cursor, false
	 * replaces the list using cursor 0. The callback reads it when the response arrives.
	 */
	boolean willLoadMore = false;
	/**
	 * The counts are read only from the first successful non-paged response. Later category
	 * switches keep those first totals.
	 */
	boolean hascountvalue = false;
	/**
	 * Holds the aid of the last comment in dataSource, which is the cursor for the next page.
	 */
	private int lastid = 0;
	/**
	 * Number of the latest request sent. A response from an older request is ignored.
	 */
	private int requestSeq = 0;
	/**
	 * Sent as "appraise": 0 for all, and 1, 2 and 3 as set by the good, mid and bad click
	 * handlers.
	 */
	private int category = 0;
	private int goodcount = 0;
	private int midcount = 0;
	private int badcount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void initViews() {
		// three images per row, minus margins and spacing
		mPxImageWidth = Global.dpToPx(ZozoApp.sWidthDp - 12 - 12 - 6) / 3;
		// Registers this activity as the LoadMore callback for the list footer.
		mFootUpdate.init(listView, mInflater, this);
		adapter = new CommentAdapter(this);
		listView.setAdapter(adapter);
		// The first load uses category 0 and cursor 0.
		onRefresh();
	}

	/**
	 * Shows the placeholder only while dataSource is empty. It is called after each applied
	 * response, whether the response succeeded or failed.
	 */
	private void setBlankLayout() {
		if (blankLayout != null) {
			if (dataSource.size() == 0) {
				blankLayout.setVisibility(View.VISIBLE);
			} else {
				blankLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The "all" count is the sum of the other three, for example 5 + 2 + 1 shows 8.
	 */
	private void refreshCountValue() {
		goodvalue.setText(String.valueOf(goodcount));
		midvalue.setText(String.valueOf(midcount));
		badvalue.setText(String.valueOf(badcount));
		allvalue.setText(String.valueOf(goodcount + midcount + badcount));
	}

	@Click
	void alllayout() {
		// A category switch restarts at cursor 0, and the old rows stay on screen until a
		// successful response clears them.
		category = 0;
		onRefresh();
	}

	@Click
	void goodlayout() {
		category = 1;
		onRefresh();
	}

	@Click
	void midlayout() {
		category = 2;
		onRefresh();
	}

	@Click
	void badlayout() {
		category = 3;
		onRefresh();
	}

	@Override
	public void loadMore() {
		// Blocks a page load while another request runs, or after the last page came back empty.
		if (!isLoading && bCanLoadMore) {
			Log.d("[ZOZO]", "comment loadMore");
			willLoadMore = true;
			sendRequest();
		}
	}

	private void onRefresh() {
		// A refresh replaces any load still in flight; that load's response is then ignored.
		isLoading = false;
		Log.d("[ZOZO]", "comment onRefresh");
		willLoadMore = false;
		sendRequest();
	}

	private void sendRequest() {
		// Only one request runs at a time. isLoading is cleared in the callback, or by a refresh,
		// which supersedes the load in flight.
		if (!isLoading) {
			isLoading = true;
			// Each request gets a new number, and its callback compares it with requestSeq to find
			// out whether a newer request has replaced it.
			final int seq = ++requestSeq;
			showProgressBar(true);
			RequestParams params = new RequestParams();
			params.put("type", "getappraise");
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("friendgk", friendgk);
			params.put("appraise", category);
			// Paging continues after lastid, while a fresh load sends 0 to start from the top.
			if (willLoadMore) {
				params.put("aid", lastid);
			} else {
				params.put("aid", 0);
			}

			Log.d("[ZOZO]", "sendRequest: appraise=" + category);
			WebMgr.instance().request_Shifu_TemplateZip(params,
					new WebMgrCompletion() {
						@Override
						public void parseJson(JSONObject json, int error) {
							// A stale response returns before touching isLoading or the progress
							// bar, because the newer request now owns them.
							if (seq != requestSeq) {
								return;
							}
							isLoading = false;
							showProgressBar(false);
							if (error == 0) {
								int status = json.optInt("status");
							Log.d("[ZOZO]", "sendRequest:" + json.toString());
								if (status == 1) {
									JSONArray dataArray = json
											.optJSONArray("data");
									// The list is cleared only when a fresh load succeeds, so a
									// failed refresh leaves the previous rows in place.
									if (!willLoadMore) {
										if (!hascountvalue) {
											goodcount = json.optInt("haoping");
											midcount = json.optInt("zhongping");
											badcount = json.optInt("chaping");
											refreshCountValue();
											hascountvalue = true;
										}
										dataSource.clear();
									}
									if (dataArray != null
											&& dataArray.length() > 0) {
										for (int i = 0; i < dataArray.length(); i++) {
											JSONObject cJson = dataArray
													.optJSONObject(i);
											if (cJson != null) {
												ShifuComment c = new ShifuComment();
												c.fromJson(cJson);
												dataSource.add(c);
											}
										}
										// The next cursor is the aid of the last item in the whole
										// list, not only in this page.
										lastid = dataSource.get(
												dataSource.size() - 1).aid;
										bCanLoadMore = true;
									} else {
										bCanLoadMore = false;
									}
									adapter.notifyDataSetChanged();
									setBlankLayout();
									return;
								}
							}
							// On a network error or a status other than 1, dataSource is
							// unchanged. Only the placeholder state is recomputed.
							setBlankLayout();
						}

						@Override
						public void done() {
						}
					});
		}

	}

	/**
	 * Caches a row's subviews in its tag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView timeView;
		TextView ratingbar1, ratingbar2;
		TextView content;
		View imageLayout;
		View imagesLayout0, imagesLayout1;
		ImageView image0, image1, image2, image3, image4, image5;
	}

	private class CommentAdapter extends BaseAdapter {

		private Context ctx;
		private LayoutInflater mLayoutInflater = null;

		public CommentAdapter(Context context) {
			ctx = context;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataSource == null ? 0 : dataSource.size();
		}

		@Override
		public Object getItem(int position) {
			return position < getCount() && position >= 0 ? dataSource
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Items have no stable id, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShifuComment comment = dataSource.get(position);

			ViewHolder vh;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.h3_2_comment_item, parent, false);
				vh = new ViewHolder();
				vh.avatarView = (ImageView) convertView
						.findViewById(R.id.avatarView);
				vh.nameView = (TextView) convertView
						.findViewById(R.id.nameView);
				vh.timeView = (TextView) convertView
						.findViewById(R.id.timeView);
				vh.ratingbar1 = (TextView) convertView
						.findViewById(R.id.tv_jishu);
				vh.ratingbar2 = (TextView) convertView
						.findViewById(R.id.tv_taidu);
				vh.content = (TextView) convertView.findViewById(R.id.content);

				vh.imageLayout = convertView.findViewById(R.id.imageLayout);
				vh.imagesLayout0 = convertView.findViewById(R.id.imagesLayout0);
				vh.imagesLayout1 = convertView.findViewById(R.id.imagesLayout1);
				vh.image0 = (ImageView) convertView.findViewById(R.id.image0);
				vh.image1 = (ImageView) convertView.findViewById(R.id.image1);
				vh.image2 = (ImageView) convertView.findViewById(R.id.image2);
				vh.image3 = (ImageView) convertView.findViewById(R.id.image3);
				vh.image4 = (ImageView) convertView.findViewById(R.id.image4);
				vh.image5 = (ImageView) convertView.findViewById(R.id.image5);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// prefer a cached local avatar, fall back to the remote one
			String filepath = MsgMgr.instance(H3_2_CommentActivity.this)
					.getLocalAvatarPath(comment.globalkey);
			File mFile = new File(filepath);
			if (mFile.exists() && mFile.isFile()) {
				String avataruri = "file://" + filepath;
				ImageLoader.getInstance().displayImage(avataruri, vh.avatarView,
						ImageLoadTool.circleAvatar);
			} else {
				String uri = WebMgr.composeAvatarPath(comment.avatar);
				ImageLoader.getInstance().displayImage(uri, vh.avatarView,
						ImageLoadTool.circleAvatar);
			}
			// show only the first character of the commenter's name
			String maskname = comment.name.substring(0, 1) + "***";
			vh.nameView.setText(maskname);
			// The server time is in seconds. Multiplying by the long 1000L gives milliseconds
			// without int overflow.
			vh.timeView.setText(Global.getTimeFull(comment.time * 1000L));
			vh.ratingbar1.setText(comment.star1 + "");
			vh.ratingbar2.setText(comment.star2 + "");
			vh.content.setText(comment.msg);

			// A separate copy of the image list is given to each thumbnail's click parameter,
			// along with that thumbnail's index.
			ArrayList<String> images = null;
			if (comment.imageItems != null && comment.imageItems.size() > 0) {
				images = new ArrayList<String>(comment.imageItems.size());
				images.addAll(comment.imageItems);
			}

			ImageView[] imgViews = { vh.image0, vh.image1, vh.image2,
					vh.image3, vh.image4, vh.image5 };
			int imagecount = 0;
			if (comment.imageItems != null && comment.imageItems.size() > 0) {
				imagecount = comment.imageItems.size();
			}
			// The row has six fixed slots. For 4 images, slots 0 to 3 are filled and 4 and 5 are
			// INVISIBLE, so they keep their space, and both image rows are shown.
			for (int i = 0; i < 6; i++) {
				if (i < imagecount) {
					ImageLoader.getInstance().displayImage(
							comment.imageItems.get(i), imgViews[i],
							ImageLoadTool.optionsImage);
					ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(images, i,
							false);
					imgViews[i].setTag(param);
					ClickSmallImage onClickImage = new ClickSmallImage(ctx);
					imgViews[i].setOnClickListener(onClickImage);
					// Only the existing layout params are mutated, and they take effect when the
					// row is laid out.
					ViewGroup.LayoutParams lp = imgViews[i].getLayoutParams();
					lp.width = mPxImageWidth;
					lp.height = mPxImageWidth;

					imgViews[i].setVisibility(View.VISIBLE);
				} else {
					imgViews[i].setVisibility(View.INVISIBLE);
				}
			}

			// The first image row holds slots 0 to 2 and is shown for one or more images.
			if (comment.imageItems != null && comment.imageItems.size() > 0) {
				vh.imagesLayout0.setVisibility(View.VISIBLE);
			} else {
				vh.imagesLayout0.setVisibility(View.GONE);
			}

			// The second image row holds slots 3 to 5 and is needed only when there are more than
			// three images.
			if (comment.imageItems != null && comment.imageItems.size() > 3) {
				vh.imagesLayout1.setVisibility(View.VISIBLE);
			} else {
				vh.imagesLayout1.setVisibility(View.GONE);
			}

			// reaching the last item triggers loading the next page
			if (dataSource.size() - position <= 1) {
				// Called whenever the last position is bound. The guards in loadMore keep repeated
				// binds from sending duplicate requests.
				loadMore();
			}
			return convertView;
		}

	}
}
