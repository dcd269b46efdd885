/*
 * Shows a scrolling list of goods posts. In nearby mode the posts are fetched from the server
 * around the stored location; otherwise the list starts from the posts passed in as an extra, and
 * the user can search and load further pages. The search listener and the scroll listener both end
 * in doSearchStringWithPage, which picks the nearby or the global web fetch by bNearbyMode. Each
 * fetch parses the response into dataSource and reports through a DBMgrCompletion callback, which
 * hides the progress bar and refreshes the adapter. bIsWebFetching lets only one request run at a
 * time, loadPage holds the last page asked for, and canLoadMore is set from the size of the last
 * page; a location-update event starts the first nearby fetch while the list is still empty.
 */
package com.oblato.zozo.activity.home;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.adapter.B0_HomeAdapter;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.interf.AvatarListCellListener;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Home.GoodsPost;
import com.oblato.zozo.model.Home.HomePost;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.b4_activity_goods)
public class B4_GoodsActivity extends BackActivity implements AvatarListCellListener,AbsListView.OnScrollListener {

    /**
     * Chooses the data source: true fetches by location through webUpdateNearbyData, false starts
     * from firstDataArray and searches through webUpdateGlobalData.
     */
    @Extra
    boolean bNearbyMode;

    @ViewById
    ListView listView;

    /**
     * Built in initView over dataSource and null before that, which the location event handler
     * checks so that it does not fetch before the views exist.
     */
    private B0_HomeAdapter adapter;

    //data
    private List<HomePost> dataSource = new ArrayList<HomePost>();
    /**
     * Set when a request is sent and cleared first thing in its response callback; while it is
     * true, new fetches report DCRT_ISFETCHING, and searchItem and loadMore return at once.
     */
    private boolean bIsWebFetching;
    /**
     * Keyword sent with every page of a search; null at first, and an empty string after the
     * search box is cleared, and in both cases the fetch sends no "keyword" field.
     */
    private String searchstring;
    /**
     * Keeps a second loadMore from starting before the first page's callback runs; every
     * completion handler clears it.
     */
    private boolean isLoadingMore;
    /**
     * True only when the last successful page held at least 20 items; a shorter page is taken as
     * the end of the list.
     */
    private boolean canLoadMore;
    /**
     * Set by a non-empty submitted query so that clearing the box afterwards reloads the
     * unfiltered list once.
     */
    private boolean bHasSearched;
    /**
     * Page number of the last request: loadMore increments it, and a failed later page steps it
     * back by one so the next scroll asks for the same page again. For example, page 3 fails,
     * loadPage becomes 2, and the next loadMore requests 3 again.
     */
    private int loadPage;
    //滚动加载监听
    private int lastItem = 0;

    //首页数据

    @Extra
    ArrayList<HomePost> firstDataArray = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribes to the event bus so that onEventMainThread receives location updates;
        // onDestroy undoes this.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    // Nothing was fetched while no position was known: fetch now that one is, as B2/B3 do.
    public void onEventMainThread(com.oblato.zozo.event.MsgMgrEvent mme) {
        // adapter != null means the views are ready, and size() == 0 keeps a later location update
        // from replacing a list that is already loaded.
        if (mme.event == com.oblato.zozo.event.MsgMgrEvent.MMEvent.MME_DIDUPDATELOCATION && bNearbyMode && adapter != null && dataSource.size() == 0) {
            initFetchData();
        }
    }

    /**
     * Runs after the layout's views are injected, since listView is null before that. It resets
     * the paging state, attaches the adapter and scroll listener, then either fetches or copies in
     * the passed-in posts.
     */
    @AfterViews
    void initView() {
        bIsWebFetching = false;
        canLoadMore = false;
        isLoadingMore = false;
        loadPage = 1;
        bHasSearched = false;
        adapter = new B0_HomeAdapter(this, this, dataSource, false);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        if (bNearbyMode) {
            initFetchData();
        } else {
            // A null or empty extra leaves the list empty; in this mode nothing is fetched until
            // the user searches.
            if (firstDataArray != null && firstDataArray.size() > 0) {
                for (HomePost obj : firstDataArray) {
                    dataSource.add(obj);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_common_search, menu);

        // A submitted non-empty query starts a page-1 search, and clearing the box after a search
        // starts a page-1 fetch with no keyword.
        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Reaches the inner text field of the support SearchView by its id in order to set its
        // text colour and hint.
        SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        textView.setTextColor(Color.WHITE);
        textView.setHint(getString(R.string.search_hint_shangji));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Queries that are only whitespace are ignored; returning true marks the submit as
                // handled.
                String s1 = s.trim();
                if (s1.length() > 0)
                {
                    bHasSearched = true;
                    searchItem(s1);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Acts only when the box becomes empty after a submitted search, so typing and
                // deleting without submitting sends no request.
                if (s.length() == 0 && bHasSearched)
                {
                    bHasSearched = false;
                    // Passes the empty string, so the fetch leaves out "keyword" and reloads the
                    // unfiltered page 1.
                    searchItem(s);
                }
                return true;
            }
        });
        return true;
    }
    /**
     * Only posts of type 4, the type both fetch methods assign, open the goods detail screen with
     * their GoodsPost.
     */
    @Override
    public void onCellClick(Object item, View v) {
        Log.d("[ZOZO]", "onCellClick");
        HomePost hp = (HomePost) item;
        if (hp != null) {
            switch (hp.hptype) {
                case 4:
                    GoodsPost gp = (GoodsPost)hp.pdata;
                    if (gp != null)
                    {
                        B4_2_GoodsDetailActivity_.intent(this).goodspost(gp).start();
                    }

                    break;
            }
        }
    }

    @Override
    public void onCellLongPressed(Object item, View v) {

    }

    /**
     * For type-4 posts, opens the poster's profile by the GoodsPost's globalkey.
     */
    @Override
    public void onAvatarClick(Object user, View v) {
        HomePost hp = (HomePost) user;
        if (hp != null) {
            switch (hp.hptype) {
                case 4:
                    GoodsPost gp = (GoodsPost)hp.pdata;
                    if (gp != null)
                    {
                        Helper.gotoUserInfo(gp.globalkey, this, false);
                    }
                    break;

            }
        }
    }



    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.i("[ZOZO]", "scrollState=" + scrollState);
        // lastItem, set in onScroll, equals the adapter count when the last row is visible, and
        // loading starts only when scrolling stops there. For example, with 20 items, first
        // visible 14 and 6 visible, lastItem is 20 and loadMore runs.
        if (lastItem == adapter.getCount()
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (!canLoadMore)
                return;
            Log.d("[ZOZO]", "拉到最底部");
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Index one past the last visible row, read by onScrollStateChanged.
        lastItem = firstVisibleItem + visibleItemCount;

    }

    //searchstring要进行trim

    private void searchItem(String s)
    {
        // A search submitted while a request is running is not sent and not retried later.
        if (bIsWebFetching) {
            return;
        }
        searchstring = s;
        // Each new search starts from page 1, so the callback clears dataSource before adding the
        // results.
        loadPage = 1;
        doSearchStringWithPage(loadPage);
    }


    /**
     * Fetches one page of goods near the stored current location. A call made while another
     * request is pending gets DCRT_ISFETCHING at once and sends nothing, and so does one with no
     * position yet (DCRT_NODATA). Otherwise exactly one of DCRT_YES or DCRT_NO follows, after
     * dataSource has been updated.
     */
    private void webUpdateNearbyData(final int page, String keyword, final DBMgrCompletion completion) {
        if (bIsWebFetching) {
            if (completion != null) {
                completion.DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType.DCRT_ISFETCHING, null, 0);
            }
            return;
        }
        // (0,0) is no position yet, as in B2/B3: nothing is sent.
        if (SettingMgr.instance(this).currentLocation.longitude == 0 && SettingMgr.instance(this).currentLocation.latitude == 0) {
            if (completion != null) {
                completion.DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType.DCRT_NODATA, null, 0);
            }
            return;
        }

        // Set before the request so that an overlapping call is refused; the response callback
        // clears it whatever the outcome.
        bIsWebFetching = true;
        RequestParams params = new RequestParams();
        params.put("type", "findshangji");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        // The coordinates are what set this request apart from webUpdateGlobalData, which sends
        // the same other fields to a different WebMgr method.
        params.put("latitude", SettingMgr.instance(this).currentLocation.latitude);
        params.put("longitude", SettingMgr.instance(this).currentLocation.longitude);
        params.put("page", page);
        if (keyword != null && keyword.length() > 0)
        {
            params.put("keyword", keyword);
        }

        WebMgr.instance().request_LBSActionWithZip(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                boolean bShowError = true;
                // Cleared before any parsing, so a later call can run even when this response is
                // an error.
                bIsWebFetching = false;
                if (error == 0) {
                    // A response counts as success only with no transport error and a "status" of
                    // 1; anything else reports DCRT_NO.
                    int status = json.optInt("status");
                    if (status == 1) {
                        //无错误
                        bShowError = false;
                        // Page 1 replaces the list, and later pages append to it.
                        if (page == 1) {
                            dataSource.clear();
                        }
                        JSONArray goodsArray = json.optJSONArray("data");
                        if (goodsArray != null) {
                            if (goodsArray.length() > 0) {
                                for (int i = 0; i < goodsArray.length(); i++) {
                                    JSONObject gjson = goodsArray.optJSONObject(i);
                                    HomePost hp = new HomePost();
                                    GoodsPost post = new GoodsPost();
                                    post.fromJson(gjson);
                                    hp.pdata = post;
                                    // Type 4 is what onCellClick and onAvatarClick look for before
                                    // treating pdata as a GoodsPost.
                                    hp.hptype = 4;
                                    dataSource.add(hp);
                                }
                            }
                        }

                        // A page of 20 or more items means another page may exist. For example, 20
                        // items sets canLoadMore to true, while 7 items sets it to false, and
                        // scrolling to the end then does nothing.
                        if (goodsArray != null && goodsArray.length() >= 20) {
                            canLoadMore = true;
                        } else {
                            canLoadMore = false;
                        }
                        if (completion != null) {
                            completion.DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType.DCRT_YES, null, 0);
                        }
                        // Returns so that the failure branch below is not reached.
                        return;
                    }
                }
                // Reached on a transport error or a status other than 1.
                if (bShowError) {
                    if (completion != null) {
                        completion.DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType.DCRT_NO, null, 0);
                    }
                }
            }

            @Override
            public void done() {

            }
        });

    }
    /**
     * Same flow as webUpdateNearbyData, but with no location check and no coordinates, sent
     * through request_ComppActionWithZip; results are parsed into type-4 posts in the same way.
     */
    private void webUpdateGlobalData(final int page, String keyword, final DBMgrCompletion completion) {
        if (bIsWebFetching) {
            if (completion != null) {
                completion.DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType.DCRT_ISFETCHING, null, 0);
            }
            return;
        }

        bIsWebFetching = true;
        RequestParams params = new RequestParams();
        params.put("type", "findshangji");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("page", page);
        if (keyword != null && keyword.length() > 0)
        {
            params.put("keyword", keyword);
        }

        WebMgr.instance().request_ComppActionWithZip(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                boolean bShowError = true;
                bIsWebFetching = false;
                if (error == 0) {
                    int status = json.optInt("status");
                    if (status == 1) {
                        //无错误
                        bShowError = false;
                        if (page == 1) {
                            dataSource.clear();
                        }
                        JSONArray goodsArray = json.optJSONArray("data");
                        if (goodsArray != null) {
                            if (goodsArray.length() > 0) {
                                for (int i = 0; i < goodsArray.length(); i++) {
                                    JSONObject gjson = goodsArray.optJSONObject(i);
                                    HomePost hp = new HomePost();
                                    GoodsPost post = new GoodsPost();
                                    post.fromJson(gjson);
                                    hp.pdata = post;
                                    hp.hptype = 4;
                                    dataSource.add(hp);
                                }
                            }
                        }
                        if (goodsArray != null && goodsArray.length() >= 20) {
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
                if (bShowError) {
                    if (completion != null) {
                        completion.DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType.DCRT_NO, null, 0);
                    }
                }
            }

            @Override
            public void done() {

            }
        });
    }
    /**
     * First nearby load, always page 1 with no keyword. Its handler shows a toast for an empty
     * list, a failure or a missing position; DCRT_ISFETCHING does nothing.
     */
    private void initFetchData() {
        showProgressBar(true);
        loadPage = 1;
        webUpdateNearbyData(loadPage, null, new DBMgrCompletion() {
            @Override
            public void DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType result, Object msgobj, int error) {
                showProgressBar(false);
                isLoadingMore = false;
                if (result == DBMgrCompletion.DBCompletionResultType.DCRT_YES) {
                    if (dataSource.size() == 0) {
                        showButtomToast(R.string.home_webload_nomore_data);
                    }
                    // Hands the updated list to the adapter and redraws it; this happens only on
                    // success, so a failure leaves the shown rows as they were.
                    adapter.resetData(dataSource);
                    adapter.notifyDataSetChanged();
                } else if (result == DBMgrCompletion.DBCompletionResultType.DCRT_NO) {
                    showButtomToast(R.string.web_fetchdata_failed);
                } else if (result == DBMgrCompletion.DBCompletionResultType.DCRT_NODATA) {
                    showButtomToast(R.string.home_webload_nomore_data);
                }
            }
        });
    }

    /**
     * Runs the given page of the current search through the fetch that matches bNearbyMode; the
     * two branches differ only in which fetch they call.
     */
    private void doSearchStringWithPage(final int page)
    {
        if (bNearbyMode)
        {
            showProgressBar(true);
            webUpdateNearbyData(page, searchstring, new DBMgrCompletion() {
                @Override
                public void DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType result, Object msgobj, int error) {
                    showProgressBar(false);
                    isLoadingMore = false;
                    // On any result other than success, including DCRT_ISFETCHING, a later page
                    // rolls loadPage back so that the next scroll retries it; page 1 needs no
                    // rollback.
                    if (result != DBMgrCompletion.DBCompletionResultType.DCRT_YES && page > 1) {
                        loadPage = page - 1;
                    }
                    if (result == DBMgrCompletion.DBCompletionResultType.DCRT_YES) {
                        if (dataSource.size() == 0) {
                            showButtomToast(R.string.home_webload_nomore_data);
                        }
                        adapter.resetData(dataSource);
                        adapter.notifyDataSetChanged();
                    } else if (result == DBMgrCompletion.DBCompletionResultType.DCRT_NO) {
                        showButtomToast(R.string.web_fetchdata_failed);
                    } else if (result == DBMgrCompletion.DBCompletionResultType.DCRT_NODATA) {
                        showButtomToast(R.string.home_webload_nomore_data);
                    }
                }
            });
        }
        else
        {
            showProgressBar(true);
            webUpdateGlobalData(page, searchstring, new DBMgrCompletion() {
                @Override
                public void DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType result, Object msgobj, int error) {
                    showProgressBar(false);
                    isLoadingMore = false;
                    if (result != DBMgrCompletion.DBCompletionResultType.DCRT_YES && page > 1) {
                        loadPage = page - 1;
                    }
                    if (result == DBMgrCompletion.DBCompletionResultType.DCRT_YES) {
                        if (dataSource.size() == 0) {
                            showButtomToast(R.string.home_webload_nomore_data);
                        }
                        adapter.resetData(dataSource);
                        adapter.notifyDataSetChanged();
                    } else if (result == DBMgrCompletion.DBCompletionResultType.DCRT_NO) {
                        showButtomToast(R.string.web_fetchdata_failed);
                    } else if (result == DBMgrCompletion.DBCompletionResultType.DCRT_NODATA) {
                        showButtomToast(R.string.home_webload_nomore_data);
                    }
                }
            });
        }
    }
    /**
     * Called from onScrollStateChanged at the end of the list when canLoadMore is true; both
     * guards keep one scroll from asking for two pages. For example, loadPage goes from 1 to 2 and
     * page 2 is requested with the current searchstring.
     */
    private void loadMore() {
        if (isLoadingMore) {
            return;
        }
        if (bIsWebFetching) {
            return;
        }

        isLoadingMore = true;
        loadPage++;
        doSearchStringWithPage(loadPage);
    }
}
