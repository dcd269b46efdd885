/*
 * A swipe-to-refresh list fragment that reads a catalog number from its arguments, stays
 * registered with the default EventBus from onCreate to onDestroy, and fetches a list from the
 * server through WebMgr. Only the day catalog fetches on its own when its view is created; the
 * others wait for a pull-down gesture. The request callback first clears the loading flag and both
 * spinners. On a status-1 reply with data it clears the shared ShifuMe data source and posts a
 * data-changed ShifuEvent; on any other outcome it updates the empty placeholder. Rows come from
 * the fragment's own dataSource, which the inner adapter reads directly.
 */
package com.oblato.zozo.activity.work;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.common.UpSlideInEffect;
import com.oblato.zozo.event.ShifuEvent;
import com.oblato.zozo.fragment.BaseFragment;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.ShifuMe;
import com.oblato.zozo.view.AvatarCacheView;
import com.loopj.android.http.RequestParams;
import com.twotoasters.jazzylistview.JazzyListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class G0_1_WorkReportFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument key for the catalog number; CATALOG_DAY, CATALOG_WEEK and CATALOG_MONTH are its
     * values, and a missing key leaves tag at 0.
     */
    public static final String KEY_CATALOG = "KEY_CATALOG";
    public static final int CATALOG_DAY = 1;
    public static final int CATALOG_WEEK = 2;
    public static final int CATALOG_MONTH = 3;

    private View blankLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private JazzyListView listView;
    private WorkReportAdapter adapter;

    private List<Map<String, Object>> dataSource = new ArrayList<>();
    /**
     * Guards against overlapping requests: it is set before sending and cleared in the callback,
     * so a pull-down while a request is pending is ignored.
     */
    boolean isLoading = false;
    /**
     * Catalog read in onCreate; it stays 0 when there are no arguments or no KEY_CATALOG entry.
     */
    private int tag = 0;

    /**
     * This helper and the other refresh helpers except disableRefreshing need initRefreshLayout to
     * have run first, because swipeRefreshLayout is null until then.
     */
    protected final boolean isRefreshing() {
        return swipeRefreshLayout.isRefreshing();
    }

    protected final void setRefreshing(boolean bValue) {
        swipeRefreshLayout.setRefreshing(bValue);
    }

    protected final void initRefreshLayout(final View v) {
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.green);
    }

    /**
     * The null check lets this be called before the view exists.
     */
    protected final void disableRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    protected final void enableSwipeRefresh(boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            tag = bundle.getInt(KEY_CATALOG, 0);
        }
        // Registered with priority 10 here and unregistered in onDestroy, so events keep arriving
        // while the view is destroyed and rebuilt.
        EventBus.getDefault().register(this, 10);
        Log.d("[ZOZO]", "G0_1_WorkReportFragment onCreate mCategory=" + tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.h2_1_fragment_my_shifu, container, false);
        initViews(view);
        initRefreshLayout(view);
        adapter = new WorkReportAdapter(getContext());
        listView.setAdapter(adapter);
        // Only the day tab loads at creation, so a week fragment (tag 2) shows nothing until the
        // user pulls down; initRefreshLayout must already have run because the callback uses
        // swipeRefreshLayout.
        if (tag == CATALOG_DAY) {
            onRefresh();
        }
        Log.e("[ZOZO]", "G0_1_WorkReportFragment onCreateView mCategory:" + tag);
        return view;
    }

    /**
     * Receives ShifuEvents on the main thread, including the SFE_DATACHANGED this fragment posts
     * itself, and only logs them.
     */
    public void onEventMainThread(ShifuEvent sfe) {
        Log.e("[ZOZO]", "G0_1_WorkReportFragment onEventMainThread :" + sfe.getEvent());

    }

    private void initViews(View view) {
        listView = (JazzyListView) view.findViewById(R.id.listView);
        blankLayout = view.findViewById(R.id.layout_no_data);
        listView.setTransitionEffect(new UpSlideInEffect());
    }

    /**
     * Shows the no-data view exactly when dataSource is empty; the null check covers calls made
     * before onCreateView.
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
        // Skipped while a request is pending; sendRequest checks the same flag again.
        if (!isLoading) {
            Log.e("[ZOZO]", "shifu onRefresh");
            sendRequest();
        }
    }

    private void sendRequest() {
        if (!isLoading) {
            // Set before the asynchronous call so that repeated gestures cannot start a second
            // request.
            isLoading = true;
            showProgressBar(true);

            RequestParams params = new RequestParams();
            params.put("type", "getmylist");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            WebMgr.instance().request_Shifu_TemplateZip(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    // Reset first so that every outcome, including a network error, re-enables
                    // refreshing and hides both spinners.
                    isLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    showProgressBar(false);
                    if (error == 0) {
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "json:" + json.toString());
                        // A status-1 reply always returns early, so the placeholder is not updated
                        // on that path; the shared list is cleared and SFE_DATACHANGED posted only
                        // when the data array is non-empty.
                        if (status == 1) {
                            JSONArray jsonarr = json.optJSONArray("data");
                            if (jsonarr != null && jsonarr.length() > 0) {
                                ShifuMe.instance().dataSource.clear();
                                // entries are not parsed into the data source
                                for (int i = 0; i < jsonarr.length(); ++i) {
                                }
                                Log.d("[ZOZO]", "sendRequest:" + ShifuMe.instance().dataSource.size());
                                EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_DATACHANGED));
                            }
                            return;
                        }
                    }

                    // Reached on a non-zero error or on any status other than 1.
                    setBlankLayout();
                }

                @Override
                public void done() {

                }
            });
        }
    }

    /**
     * Replaces the list contents; a null or empty mapList leaves the list empty and shows the
     * placeholder. It needs the adapter created in onCreateView.
     */
    private void loadDataSource(List<Map<String, Object>> mapList) {
        Log.e("[ZOZO]", "loadDataSource mCategory=" + tag);
        dataSource.clear();
        if (mapList != null && mapList.size() > 0) {
            dataSource.addAll(mapList);
        }
        adapter.notifyDataSetChanged();
        setBlankLayout();
    }

    /**
     * An inner class, so getCount and getItem read the fragment's dataSource directly and the row
     * count follows that list.
     */
    class WorkReportAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater = null;
        private Context ctx;

        public WorkReportAdapter(Context context) {
            this.ctx = context;
        }

        @Override
        public int getCount() {
            return dataSource.size();
        }

        @Override
        public Object getItem(int i) {
            return dataSource.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            ViewHolder vh;
            // Recycled rows carry their ViewHolder in the view tag, so the findViewById lookups
            // run only when a row is first inflated; the inflater is created once, on first use.
            if (view == null) {
                vh = new ViewHolder();
                if (mLayoutInflater == null) {
                    mLayoutInflater = LayoutInflater.from(ctx);
                }
                view = mLayoutInflater.inflate(R.layout.g0_1_workreport_item, parent, false);
                vh.avatar = (AvatarCacheView) view.findViewById(R.id.avatar);
                vh.title = (TextView) view.findViewById(R.id.title);
                vh.time = (TextView) view.findViewById(R.id.time);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }
            // Every row gets the same icon and texts, whatever its position.
            vh.avatar.setImageResource(R.drawable.icon_add_friend);
            vh.title.setText("张三(日报)");
            vh.time.setText("2016-04-26 12:24:56");
            return view;
        }

        class ViewHolder {
            AvatarCacheView avatar;
            TextView title;
            TextView time;
        }
    }

}
