/*
 * Lists the current user's own shifu entries for a single category, chosen by the KEY_CATALOG
 * argument. The category-1 instance fetches the full list from the server in sendRequest and
 * stores it in the shared ShifuMe.instance().dataSource, then posts SFE_DATACHANGED. Every
 * registered instance handles that event in loadDataSource, copying the entries whose mode equals
 * its category into its own list and adapter. Only the category-1 instance fetches from the server
 * or edits the shared list on item events, so each change happens once and then reaches every
 * instance through the event. isLoading keeps a second request from starting while one is in
 * flight.
 */
package com.oblato.zozo.activity.shifu;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblato.zozo.R;
import com.oblato.zozo.adapter.H2_MyShifuAdapter;
import com.oblato.zozo.common.UpSlideInEffect;
import com.oblato.zozo.event.ShifuEvent;
import com.oblato.zozo.fragment.BaseFragment;
import com.oblato.zozo.interf.ShifuListListener;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Shifu;
import com.oblato.zozo.model.ShifuMe;
import com.loopj.android.http.RequestParams;
import com.twotoasters.jazzylistview.JazzyListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class H2_1_MyShifuFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ShifuListListener {

    /**
     * Argument key read in onCreate; the constants below are its expected values, and a missing
     * key leaves mCategory at 0.
     */
    public static final String KEY_CATALOG = "KEY_CATALOG";
    public static final int CATALOG_END = 4;
    public static final int CATALOG_QIANGING = 3;
    public static final int CATALOG_MYWORKING = 2;
    public static final int CATALOG_MYPUB = 1;

    private H2_MyShifuAdapter adapter;
    private JazzyListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * This instance's filtered copy of the shared list; the adapter is built on it and handed it
     * again through resetData.
     */
    private List<Shifu> dataSource = new ArrayList<Shifu>();
    /**
     * Set true in sendRequest before the request goes out and cleared first thing in the callback;
     * onRefresh and sendRequest do nothing while it is true.
     */
    boolean isLoading = false;
    /**
     * With the value 0, onItemClicked opens nothing and loadDataSource keeps only entries whose
     * mode is 0.
     */
    private int mCategory = 0;
    private View blankLayout;

    protected final boolean isRefreshing() {
        return swipeRefreshLayout.isRefreshing();
    }

    protected final void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * isRefreshing, setRefreshing, enableSwipeRefresh and the sendRequest callback use
     * swipeRefreshLayout without a null check, so this must run first; onCreateView calls it right
     * after initViews.
     */
    protected final void initRefreshLayout(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.green);
    }

    /**
     * Unlike the neighbouring helpers it checks for null, so it may be called before the view is
     * created.
     */
    protected final void disableRefreshing() {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setEnabled(false);
    }

    protected final void enableSwipeRefresh(final boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mCategory = args.getInt(KEY_CATALOG, 0);
        }

        // Priority 10 has EventBus deliver ShifuEvent to this subscriber ahead of lower-priority
        // ones; onDestroy unregisters it.
        EventBus.getDefault().register(this, 10);//设置优先级 10
        Log.d("[ZOZO]", "H2_1_MyShifuFragment onCreate mCategory="+mCategory);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.h2_1_fragment_my_shifu, container, false);
        initViews(view);
        initRefreshLayout(view);

        // The adapter must exist before loadDataSource runs, because loadDataSource calls
        // adapter.resetData.
        adapter = new H2_MyShifuAdapter(getContext(), this, dataSource);
        listView.setAdapter(adapter);
        // Only category 1 loads from the server; the other categories filter whatever the shared
        // list holds now and are updated again when the fetch posts SFE_DATACHANGED.
        if (mCategory == 1)
        {
            onRefresh();
        }
        else
        {
            loadDataSource();
        }
        Log.e("[ZOZO]", "H2_1_MyShifuFragment onCreateView mCategory:"+mCategory);
        return view;
    }

    /**
     * EventBus calls methods with this name on the main thread, so updating views here is allowed.
     */
    public void onEventMainThread(ShifuEvent sfe) {
        Log.e("[ZOZO]", "H2_1_MyShifuFragment onEventMainThread :"+sfe.getEvent());
        switch (sfe.getEvent()) {
            case SFE_DATACHANGED:
                loadDataSource();
                break;
            case SFE_NEEDWEBUPDATE:{
                Log.e("[ZOZO]", "SFE_NEEDWEBUPDATE");

                // Checking the category keeps it to one network request per event instead of one
                // per open fragment.
                if (mCategory == 1){
                    Log.e("[ZOZO]", "SFE_NEEDWEBUPDATE");
                    onRefresh();
                }

            }
            break;
            case SFE_ITEMCHAGED:{
                Log.e("[ZOZO]", "SFE_ITEMCHAGED");
                // One instance applies the change to the shared list; the SFE_DATACHANGED it posts
                // then makes every instance, itself included, filter the list again.
                if(mCategory == 1){
                    Log.e("[ZOZO]", "SFE_ITEMCHAGED");
                    Shifu newsf = (Shifu)sfe.getParams().get(0);
                    if(newsf != null && ShifuMe.instance().dataSource.size() > 0)
                    {
                        for(int i=0;i<ShifuMe.instance().dataSource.size();i++)
                        {
                            Shifu sf = ShifuMe.instance().dataSource.get(i);
                            // Entries are matched by tid and the first match is replaced at the
                            // same index. For example, in [tid 5, tid 9] a new tid 9 replaces
                            // index 1. With no match, nothing changes and no event is posted.
                            if(sf.tid == newsf.tid)
                            {
                                ShifuMe.instance().dataSource.remove(i);
                                ShifuMe.instance().dataSource.add(i, newsf);
                                Log.d("[ZOZO]", "ShifuEvent SFE_ITEMCHAGED replace shifu");
                                EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_DATACHANGED));
                                break;
                            }
                        }
                    }
                }
            }
            break;
            case SFE_ITEMPUBED:{
                Log.e("[ZOZO]", "SFE_ITEMPUBED");
                if(mCategory == 1){
                    Log.e("[ZOZO]", "SFE_ITEMPUBED");
                    Shifu sf = (Shifu)sfe.getParams().get(0);
                    if(sf != null)
                    {
                        // The new entry goes at index 0, so it lists first in the category its
                        // mode matches.
                        ShifuMe.instance().dataSource.add(0,sf);
                        EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_DATACHANGED));
                    }
                }
            }
            break;
        }
    }

    private void initViews(View view) {
        listView = (JazzyListView) view.findViewById(R.id.listView);
        blankLayout = view.findViewById(R.id.layout_no_data);
        listView.setTransitionEffect(new UpSlideInEffect());
    }

    /**
     * Based on the local filtered list, so a category can show as empty while the shared list
     * holds entries for other categories.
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh() {
        // sendRequest checks the same flag again, since it reads isLoading on its own.
        if (!isLoading)
        {
            Log.e("[ZOZO]", "shifu onRefresh");
            sendRequest();
        }
    }

    @Override
    public void onPullloadMore() {

    }

    @Override
    public void onItemClicked(Shifu shifu) {
        // The category passed on is mCategory itself; any value outside 1–4 returns without
        // opening the detail screen.
        int category = 0;
        if (mCategory == CATALOG_MYPUB) {
            category = CATALOG_MYPUB;
        } else if (mCategory == CATALOG_MYWORKING) {
            category = CATALOG_MYWORKING;
        } else if (mCategory == CATALOG_QIANGING) {
            category = CATALOG_QIANGING;
        } else if (mCategory == CATALOG_END) {
            category = CATALOG_END;
        } else {
            return;
        }

        Intent intent = new Intent(getContext(), H1_2_ShifuDetailActivity.class);
        intent.putExtra("show", true);
        intent.putExtra("shifu", shifu);
        intent.putExtra("category", category);
        startActivity(intent);
    }

    @Override
    public void onQiangClicked(Shifu shifu) {

    }

    @Override
    public void onChatClicked(long globalkey) {

    }

    private void sendRequest() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        showProgressBar(true);

        RequestParams params = new RequestParams();
        params.put("type","getmylist");
        // The request identifies the user by the globalkey and websession held in the Login
        // singleton.
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);

        // The session token is not written to the log
        Log.e("[ZOZO]", "123123params: type=getmylist");

        WebMgr.instance().request_Shifu_TemplateZip(params, new WebMgrCompletion() {

            @Override
            public void parseJson(JSONObject json, int error) {
                // Runs before any result check, so failed responses also clear the flag and the
                // refresh indicators and let the next pull send a request.
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                showProgressBar(false);
                // A nonzero error or a status other than 1 both skip the update and reach
                // setBlankLayout, leaving the shared and local lists as they were.
                if (error == 0) {
                    int status = json.optInt("status");
                    Log.d("[ZOZO]","json:"+json.toString());
                    if (status == 1) {
                        JSONArray dataArray = json.optJSONArray("data");


                        // With status 1 and a missing data array, the shared list keeps
                        // its old contents and no event is posted.
                        if (dataArray != null) {
                            // The shared list is replaced as a whole, and elements that are not
                            // JSON objects are skipped. For example, data [obj, null, obj] leaves
                            // 2 entries.
                            ShifuMe.instance().dataSource.clear();
                            for (int i = 0; i < dataArray.length(); ++i) {
                                JSONObject shifuJson = dataArray.optJSONObject(i);
                                if (shifuJson != null) {
                                    Shifu sf = new Shifu();
                                    sf.fromJson(shifuJson);
                                    Log.d("[ZOZO]","shifuJson tid:"+sf.tid);
                                    ShifuMe.instance().dataSource.add(sf);
                                }

                            }
                            Log.d("[ZOZO]","sendRequest:"+ShifuMe.instance().dataSource.size());
                            // The success path returns without calling setBlankLayout; the empty
                            // view is updated through loadDataSource when this event arrives.
                            EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_DATACHANGED));
                        }

                        return;
                    }
                }
                setBlankLayout();
            }

            @Override
            public void done() {

            }
        });
    }



    /**
     * Rebuilds the local list from the shared one, keeping its order. For example, shared modes
     * [1, 2, 1] with mCategory 1 give the first and third entries.
     */
    private void loadDataSource() {
        Log.e("[ZOZO]", "loadDataSource mCategory="+mCategory);
        dataSource.clear();


        if (ShifuMe.instance().dataSource.size()>0) {
            for (Shifu sf: ShifuMe.instance().dataSource )
            {
                if (sf.mode == mCategory )
                {
                    dataSource.add(sf);
                }
            }
        }

        // The adapter receives the rebuilt list before it is told to redraw, and then the empty
        // view is updated to match.
        adapter.resetData(dataSource);
        adapter.notifyDataSetChanged();
        setBlankLayout();
    }
}
