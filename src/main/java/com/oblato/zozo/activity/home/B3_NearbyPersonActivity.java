/*
 * Lists people near the device's last known location, fetched page by page from the location web
 * service and shown through a shared home-list adapter. initView makes the adapter, loads the
 * first page with default filters (any sex, last 3 days) and asks for a location upload. Three
 * paths call webFetchNearbyData: that first load, a filter result from the filter screen, and
 * scrolling to the bottom, which asks for the next page. Results go into dataSource, which the
 * adapter redraws from. A location-update event refetches when the list is still empty. Taps on a
 * row or avatar open that person's profile.
 */
package com.oblato.zozo.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.adapter.B0_HomeAdapter;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.interf.AvatarListCellListener;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.DBMgrCompletion.DBCompletionResultType;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Home.HomePost;
import com.oblato.zozo.model.Home.NearbyPerson;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.b3_activity_nearby_person)
@OptionsMenu(R.menu.menu_nearbyperson_filter)
public class B3_NearbyPersonActivity extends BackActivity implements AvatarListCellListener,AbsListView.OnScrollListener {


	/**
	 * Bound by AndroidAnnotations, so it is null until the views are injected and initView runs.
	 */
	@ViewById ListView listView;
    private B0_HomeAdapter adapter;
    /**
     * The list the adapter draws from. Page 1 replaces its contents and later pages append to it.
     * Each change is followed by resetData and notifyDataSetChanged.
     */
    private List<HomePost> dataSource = new ArrayList<HomePost>();
    /**
     * True while one request is in flight. webFetchNearbyData rejects any second call until the
     * response callback clears it.
     */
    private boolean bIsWebFetching = false;
    private boolean canLoadMore = false;  //能否加载更多？
    private boolean isLoadingMore = false; //是否正在加载更多？
    /**
     * Page number sent to the server, starting at 1. loadMore raises it, and a failed load-more
     * lowers it again.
     */
    private int loadPage;  //当前加载的分页
    /**
     * Filter choice from the filter screen, default 2. filterFetchNearbyData maps it to the
     * server's sex code.
     */
    private int filter_sex;
    /**
     * Time-window choice 0 to 3, default 3. filterFetchNearbyData turns it into a cutoff
     * timestamp.
     */
    private int filter_time;
    private int lastItem = 0;  //记录最后显示的一个列表项编号
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the greenrobot EventBus priority overload, so this subscriber gets MsgMgrEvent with
		// priority 170. It must be paired with the unregister in onDestroy.
		EventBus.getDefault().register(this, 170);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	public void onEventMainThread(MsgMgrEvent mme) {
		switch (mme.event) {
		// Redraws the rows already held; an empty list (no position was known) is fetched now. The
		// adapter is null until initView has run.
		case MME_DIDUPDATELOCATION:
			Log.d("[ZOZO]","HOME:更新坐标");
			if (adapter != null) {
				adapter.resetData(dataSource);
				adapter.notifyDataSetChanged();
			}
			if (adapter != null && dataSource.size() == 0) {
				filterFetchNearbyData();
			}
			break;
		default:
			break;
		}
	}	
	
	@AfterViews
	void initView() {
		// Resets paging and filter state to the defaults that initFetchNearbyData also sends (sex
		// 2, three days). The adapter is set before any fetch, because fetch callbacks use it.
		bIsWebFetching = false;
		canLoadMore = false;
		isLoadingMore = false;
		loadPage = 1;
		filter_sex = 2;
		filter_time = 3;
        adapter = new B0_HomeAdapter(this,this,dataSource,false);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        initFetchNearbyData();
    	SettingMgr.instance(this).checkUploadLocation(false);
	}

    public static final int REQUEST_FILTERPERSON = 102;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // Only the filter screen's result is handled. A cancel or a missing intent keeps the
        // current filters and list.
        switch (requestCode) { // Check which request we're responding to  
            case REQUEST_FILTERPERSON:  
                if (resultCode == RESULT_OK) {
                	if (data != null) {
                        filter_sex = data.getIntExtra("sex", 2);
                        filter_time = data.getIntExtra("time", 3);
                        // Back to page 1, so the response clears dataSource and the new filter
                        // replaces the old results instead of appending.
                        loadPage = 1;
                        //重新拉取数据
                        filterFetchNearbyData();
                	}

                }  
                break;  
            default:  
                break;  
        }   
    }	
    
    @OptionsItem
    void action_filter() {
    	// Opens the filter screen with the current choices already set. Its answer comes back to
    	// onActivityResult under REQUEST_FILTERPERSON.
    	B3_1_FilterActivity_.intent(this)
    			.filter_sex(filter_sex)
    			.filter_time(filter_time)
    			.startForResult(REQUEST_FILTERPERSON);    	
    }

	@Override
	public void onCellClick(Object item, View v) {
		Log.d("[ZOZO]","onCellClick");
		HomePost hp = (HomePost) item;
		if (hp != null) {
			// Only type 2 is handled, and it is the only type this screen puts into dataSource.
			// Any other type is ignored.
			switch (hp.hptype) {
			case 2:
				NearbyPerson np = (NearbyPerson)(hp.pdata);
				if (np != null) {
	                Helper.gotoUserInfo(np.globalkey, B3_NearbyPersonActivity.this, false);
				}
				break;
			}
		}
	}

	@Override
	public void onCellLongPressed(Object item, View view) {}

	@Override
	public void onAvatarClick(Object user, View v) {
		HomePost hp = (HomePost) user;
		if (hp != null) {
			switch (hp.hptype) {
			case 2:
				NearbyPerson np = (NearbyPerson)(hp.pdata);
				if (np != null) {
	                Helper.gotoUserInfo(np.globalkey, B3_NearbyPersonActivity.this, false);
				}
				break;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.i("[ZOZO]","scrollState="+scrollState);
		// lastItem equals the row count when the last row is on screen. Example: first visible 12
		// plus 8 visible equals count 20. The next page is asked for only once scrolling stops
		// there and the last page was full.
		if (lastItem == adapter.getCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && canLoadMore) {
			Log.d("[ZOZO]","拉到最底部");
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index just past the last visible row. onScrollStateChanged compares it with the adapter
		// count.
		lastItem = firstVisibleItem + visibleItemCount;
	}
	
	/**
	 * webFetchNearbyData : 拉取附近的人
	 */
	private void webFetchNearbyData(final int page,int sex,long delaytime,final DBMgrCompletion completion) {
		// A call made while a request is pending gets DCRT_ISFETCHING. Neither caller shows a
		// toast for it, and it only hides the progress bar.
		if (bIsWebFetching) {
			if (completion != null) {
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_ISFETCHING,null,0);
			}
			return;
		}
		//如果没有位置信息，就不拉取了
		if (SettingMgr.instance(this).currentLocation.longitude == 0 && SettingMgr.instance(this).currentLocation.latitude == 0) {
			if (completion != null) {
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NODATA,null,0);
			}
			return;
		}
		
		bIsWebFetching = true;
		RequestParams params = new RequestParams();
		params.put("type", "findperson");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("latitude", SettingMgr.instance(this).currentLocation.latitude);  
        params.put("longitude",SettingMgr.instance(this).currentLocation.longitude);
        params.put("page", page);
        params.put("sex", sex);
        // Cutoff in Unix seconds. The server is asked only for people seen after it.
        params.put("date", delaytime);
        params.put("radius", 3000);
		WebMgr.instance().request_LBSActionWithZip(params, new WebMgrCompletion() {
			@Override
			public void parseJson(JSONObject json, int error) {
				// Cleared before the result is parsed, so a completion handler may start the next
				// request straight away.
				bIsWebFetching = false;
		    	boolean bShowError = true;
		        if (error == 0 && json.optInt("status") == 1) {
		            // Clearing only for page 1 makes a filter change or first load replace the
		            // list, while later pages append.
		            if (page == 1) {
		                dataSource.clear();    //移除所有数据项
		            }
		            JSONArray personArray = json.optJSONArray("data");
			        if (personArray != null && personArray.length() > 0) {
		                for (int i = 0;i < personArray.length(); i ++) {
		                    JSONObject ujson = personArray.optJSONObject(i);
		                    HomePost hp = new HomePost();
		                    NearbyPerson np = new NearbyPerson();
		                    np.fromJson(ujson);
		                    hp.pdata = np;
		                    hp.hptype = 2;
		                    if (np.globalkey != Login.instance().globalkey) {
		                        dataSource.add(hp);
		                    }
		                }   
		            }
		            //判断是否可以继续加载更多？
		            if (personArray != null && personArray.length() >= 20) {
		                //说明可以继续加载
		                canLoadMore = true;
		            } else {
		                //不可以继续向下不分页加载了
		                canLoadMore = false;
		            } 
		            if (completion != null) {
		            	completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES,null,0);
		            }
		        } else {
		            if (bShowError) {
		            	if (completion != null) {
		            		completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);  
		            	}
		            }
		        }
			}
			
			@Override
			public void done() {}
		});
	}
	
	/**
	 * initFetchNearbyData : 初始化拉取附近的人数据
	 */
	private void initFetchNearbyData() {
		showProgressBar(true);
		// Unix seconds now minus 3 × 86400 = 259200 s, which is three days. This matches
		// filter_time's default of 3.
		long delaytime = (System.currentTimeMillis())/1000 - 3*86400;  //默认拉取3天数据
		loadPage = 1;
		webFetchNearbyData(loadPage,2,delaytime,new DBMgrCompletion() {
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType result,
					Object msgobj, int error) {
		        showProgressBar(false);
				if (result == DBCompletionResultType.DCRT_YES) {
					if (dataSource.size() == 0) {
			        	showButtomToast(R.string.home_webload_nomore_data);
			        }
					adapter.resetData(dataSource);  //重设数据
		            adapter.notifyDataSetChanged();    //通知界面刷新  
		        } else if (result == DBCompletionResultType.DCRT_NO) {
		        	showButtomToast(R.string.web_fetchdata_failed);
		        } else if (result == DBCompletionResultType.DCRT_NODATA) {
		        	showButtomToast(R.string.home_webload_nomore_data);
		        }				
			}
		});
	}
	
	/**
	 * filterFetchNearbyData : 根据过滤条件拉取数据
	 */
	private void filterFetchNearbyData() {
		showProgressBar(true);
		// Swaps the screen's filter values for the server's codes: filter 0 sends 1, filter 1
		// sends 0, and anything else sends 2.
		int sex = 2;
		if (filter_sex == 0) {  //女
			sex = 1;
		} else if (filter_sex == 1) { //男
			sex = 0;
		}
		// Starts from now in Unix seconds and subtracts the chosen window. For example,
		// filter_time 1 gives now − 3600, and any value above 2 gives three days.
		long delaytime = (System.currentTimeMillis())/1000;
		switch (filter_time) {
		case 0:  //15分钟
			delaytime -= 15*60;
			break;
		case 1: //1小时
			delaytime -= 60*60;
			break;
		case 2: //24小时
			delaytime -= 24*60*60;
			break;
		default:  //3天
			delaytime -= 3*86400;
			break;
		}
		Log.d("[ZOZO]",String.format("webFetchNearbyData,sex=%d,time=%d,page=%d",sex,delaytime,loadPage));
		webFetchNearbyData(loadPage,sex,delaytime,new DBMgrCompletion() {
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType result,
					Object msgobj, int error) {
		        // A load-more that did not succeed steps the page back so the same page is retried.
		        if (isLoadingMore && result != DBCompletionResultType.DCRT_YES && loadPage > 1) {
		            loadPage --;
		        }
		        // Always cleared here, whatever the result, so the next scroll to the bottom can
		        // ask again.
		        isLoadingMore = false;
		        showProgressBar(false);
				if (result == DBCompletionResultType.DCRT_YES) {
					if (dataSource.size() == 0) {
			        	showButtomToast(R.string.home_webload_nomore_data);  //提示已经没有任何数据了
			        }
					adapter.resetData(dataSource);  //重设数据
		            adapter.notifyDataSetChanged();    //通知界面刷新  
		        } else if (result == DBCompletionResultType.DCRT_NO) {
		        	showButtomToast(R.string.web_fetchdata_failed);
		        } else if (result == DBCompletionResultType.DCRT_NODATA) {
		        	showButtomToast(R.string.home_webload_nomore_data);
		        }    					
			}
		});
	}	
	
    private void loadMore() {
        // Skipped while a request is pending. Otherwise loadPage would move forward without a
        // fetch.
        if (isLoadingMore == false && bIsWebFetching == false) {
            isLoadingMore = true;
            loadPage ++;
            filterFetchNearbyData();
        }
    }

}
