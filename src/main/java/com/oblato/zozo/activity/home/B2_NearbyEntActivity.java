/*
 * Shows a paged list of companies near the device's current position and opens a company's detail
 * screen when a row is tapped. initView resets the paging state, binds the adapter to the shared
 * dataSource list and starts the first fetch. webUpdateData sends the stored coordinates and page
 * number, turns each returned entry into a type-3 HomePost, and reports through a DBMgrCompletion
 * callback that refreshes the adapter or shows a toast. Stopping a scroll at the bottom requests
 * the next page, and a location-update event starts the first fetch if the list is still empty.
 */
package com.oblato.zozo.activity.home;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.activity.work.G3_CompanyBasicInfoActivity_;
import com.oblato.zozo.adapter.B0_HomeAdapter;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.interf.AvatarListCellListener;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Home.HomePost;
import com.oblato.zozo.model.Home.NearbyEnt;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 附近企业页面
 */
@EActivity(R.layout.b2_activity_nearby_ent)
public class B2_NearbyEntActivity extends BackActivity implements AvatarListCellListener, AbsListView.OnScrollListener {

	@ViewById
	ListView listView;

	private B0_HomeAdapter adapter;
	/**
	 * Shared with the adapter: webUpdateData fills this list, and the completion callbacks hand it
	 * back through resetData before redrawing.
	 */
	private List<HomePost> dataSource = new ArrayList<HomePost>();

	/**
	 * Set while a request is in flight, so a second request is refused until the reply has been
	 * parsed.
	 */
	private boolean bIsWebFetching;
	private boolean isLoadingMore;
	private int loadPage;
	/**
	 * True only when the last page returned at least 20 entries, so a shorter page stops
	 * scroll-triggered loading.
	 */
	private boolean canLoadMore;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers for MsgMgrEvent delivery with priority 170; onDestroy unregisters so the
		// finished activity no longer receives events.
		EventBus.getDefault().register(this, 170);
	}

	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	// /////////////////////////////
	// ////////事件接收//////////////
	// ////////////////////////////

	public void onEventMainThread(MsgMgrEvent mme) {
		switch (mme.event) {
		case MME_DIDUPDATELOCATION: {
			Log.d("[ZOZO]", "HOME:更新坐标");
			if (adapter != null) {
				// Redraws the rows already shown after the position changes.
				adapter.resetData(dataSource);
				adapter.notifyDataSetChanged();
			}
			// Nothing was fetched while no position was known: fetch now that one is.
			if (adapter != null && dataSource.size() == 0) {
				initFetchData();
			}
		}
		default:
			break;
		}
	}

	@AfterViews
	void initView() {
		bIsWebFetching = false;
		canLoadMore = false;
		isLoadingMore = false;
		loadPage = 1;

		adapter = new B0_HomeAdapter(this, this, dataSource, false);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);

		initFetchData();

		SettingMgr setting = SettingMgr.instance(this);
		setting.checkUploadLocation(false);
	}

	@Override
	public void onAvatarClick(Object user, View v) {

	}

	@Override
	public void onCellClick(Object item, View v) {
		HomePost hp = (HomePost) item;
		if (hp != null) {
			switch (hp.hptype) {
			// Only type-3 rows, which are built from the company list, carry a NearbyEnt whose
			// company id opens the detail screen.
			case 3: {
				NearbyEnt ne = (NearbyEnt) hp.pdata;
				if (ne != null) {
					G3_CompanyBasicInfoActivity_.intent(this).comid(ne.comid).start();
				}
			}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCellLongPressed(Object item, View v) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.i("[ZOZO]", "scrollState=" + scrollState);
		// lastItem comes from onScroll, and state 0 is idle, so loading starts only once scrolling
		// stops with the last row visible. For example, first visible row 10 with 10 rows showing
		// gives 20, which equals a count of 20.
		if (lastItem == adapter.getCount() && scrollState == 0 && canLoadMore) {
			Log.d("[ZOZO]", "拉到最底部");
			loadMore();
		}
	}

	private int lastItem = 0;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount;
	}

	private void webUpdateData(final int page, final DBMgrCompletion completion) {
		// A request already running is reported back as DCRT_ISFETCHING and is not queued.
		if (bIsWebFetching) {
			if (completion != null) {
				completion.DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType.DCRT_ISFETCHING, null, 0);
			}
		} else {
			// A position of (0,0) counts as not yet known, so nothing is sent and the callback
			// gets DCRT_NODATA.
			if (SettingMgr.instance(this).currentLocation.longitude == 0
					&& SettingMgr.instance(this).currentLocation.latitude == 0) {
				Log.d("[ZOZO]", "坐标为空");
				if (completion != null) {
					completion.DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType.DCRT_NODATA, null, 0);
				}
				return;
			}
			Log.d("[ZOZO]", String.format("坐标为(%f,%f)", SettingMgr.instance(this).currentLocation.longitude,
					SettingMgr.instance(this).currentLocation.latitude));
			bIsWebFetching = true;
			RequestParams params = new RequestParams();
			params.put("type", "findcom");
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("latitude", SettingMgr.instance(this).currentLocation.latitude);
			params.put("longitude", SettingMgr.instance(this).currentLocation.longitude);
			params.put("page", page);

			WebMgr.instance().request_LBSActionWithZip(params, new WebMgrCompletion() {
				@Override
				public void parseJson(JSONObject json, int error) {
					// Cleared first, on success and on failure alike, so later fetches are not
					// blocked.
					bIsWebFetching = false;
					boolean bShowError = true;
					if (error == 0) {
						int status = json.optInt("status");
						if (status == 1) {
							// The first page replaces the list, and later pages append to it.
							if (page == 1) {
								dataSource.clear();
							}
							JSONArray comArray = json.optJSONArray("data");
							if (comArray != null && comArray.length() > 0) {
								for (int i = 0; i < comArray.length(); i++) {
									JSONObject cjson = comArray.optJSONObject(i);
									HomePost hp = new HomePost();
									NearbyEnt ne = new NearbyEnt();
									ne.fromJson(cjson);
									hp.pdata = ne;
									hp.hptype = 3;
									dataSource.add(hp);
								}
							}
							// A full page suggests more may follow: 20 entries enables loadMore,
							// while 7 disables it.
							if (comArray != null && comArray.length() >= 20) {
								canLoadMore = true;
							} else {
								canLoadMore = false;
							}
							if (completion != null) {
								completion.DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType.DCRT_YES, null, 0);
							}
							return;
						}
					}
					// Reached on a transport error or on any status other than 1.
					if (bShowError && completion != null) {
						completion.DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType.DCRT_NO, null, 0);
					}
				}

				@Override
				public void done() {

				}
			});
		}
	}

	private void initFetchData() {
		showProgressBar(true);
		loadPage = 1;
		webUpdateData(loadPage, new DBMgrCompletion() {

			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
				showProgressBar(false);
				if (result == DBCompletionResultType.DCRT_YES) {
					// A successful first page with no entries has still cleared the list, so the
					// user is told nothing was found.
					if (dataSource.size() == 0) {
						showButtomToast(R.string.home_webload_nomore_data);
					}
					adapter.resetData(dataSource);
					adapter.notifyDataSetChanged();
				} else if (result == DBCompletionResultType.DCRT_NO) {
					showButtomToast(R.string.web_fetchdata_failed);
				} else if (result == DBCompletionResultType.DCRT_NODATA) {
					showButtomToast(R.string.home_webload_nomore_data);
				}
			}
		});
	}

	private void loadMore() {
		// Guards against overlapping page requests from repeated idle scroll events.
		if (isLoadingMore || bIsWebFetching) {
			return;
		}
		isLoadingMore = true;
		showProgressBar(true);
		// The page number advances before the request and is restored if the request fails.
		loadPage++;
		webUpdateData(loadPage, new DBMgrCompletion() {

			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
				isLoadingMore = false;
				showProgressBar(false);
				if (result == DBCompletionResultType.DCRT_YES) {
					if (dataSource.size() == 0) {
						showButtomToast(R.string.home_webload_nomore_data);
					}
					adapter.resetData(dataSource);
					adapter.notifyDataSetChanged();
				} else if (result == DBCompletionResultType.DCRT_NO) {
					// Rolls back the page number so the next scroll to the bottom retries the same
					// page.
					loadPage--;
					showButtomToast(R.string.web_fetchdata_failed);
				} else if (result == DBCompletionResultType.DCRT_NODATA) {
					showButtomToast(R.string.home_webload_nomore_data);
				}
			}
		});

	}
}
