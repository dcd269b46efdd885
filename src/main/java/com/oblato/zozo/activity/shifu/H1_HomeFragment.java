/*
 * Shows a pull-to-refresh, paged list of Shifu items fetched from the server, filtered by an area
 * code and a service string, and reacts to item, chat and qiang taps from the adapter. Refresh and
 * load-more both set willLoadMore and go through sendRequest, whose callback either replaces or
 * appends to dataSource, moves open items to the front and pushes the list to the adapter.
 * EventBus ShifuEvents replace or insert single items in the same list. The isLoading and
 * isQianging flags block overlapping list and qiang requests, and payShifu carries the item being
 * paid between doStartDeposit and onActivityResult.
 */
package com.oblato.zozo.activity.shifu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.C1_ChatActivity;
import com.oblato.zozo.activity.F8_5_PayActivity;
import com.oblato.zozo.activity.util.PreferencesUtil;
import com.oblato.zozo.adapter.H1_ShifuAdapter;
import com.oblato.zozo.common.UpSlideInEffect;
import com.oblato.zozo.dialog.PrePayInfoDlg;
import com.oblato.zozo.event.ShifuEvent;
import com.oblato.zozo.fragment.BaseFragment;
import com.oblato.zozo.interf.OnDlgClickListener;
import com.oblato.zozo.interf.ShifuListListener;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.AddressMgr;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.message.XChatModel;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Shifu;
import com.oblato.zozo.model.ShifuMe;
import com.oblato.zozo.model.ShifuV;
import com.oblato.zozo.support.FootUpdate;
import com.loopj.android.http.RequestParams;
import com.twotoasters.jazzylistview.JazzyListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the refresh, footer load-more and list-item callbacks, so the SwipeRefreshLayout,
 * FootUpdate and adapter all call back into this fragment.
 */
public class H1_HomeFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, FootUpdate.LoadMore, ShifuListListener {
	/**
	 * Request codes that onActivityResult switches on to tell the publish, filter and pay results
	 * apart.
	 */
	private final int RESULT_REQUEST_NEW_PUB = 1000;
    private final int RESULT_REQUEST_FILTER = 1002;
    private final int RESULT_REQUEST_PAY = 1003;

	private View blankLayout;
	private SwipeRefreshLayout swipeRefreshLayout;
	private JazzyListView listView;

	/**
	 * The adapter gets this same list and is also handed it again through resetData, so the server
	 * callback and the event handler mutate it in place. setRetainInstance keeps it alive when the
	 * view is rebuilt.
	 */
	private List<Shifu> dataSource = new ArrayList<Shifu>();
	private H1_ShifuAdapter adapter;


    /**
     * The footer calls loadMore when the user pulls at the end of the list; bCanLoadMore becomes
     * true only after a page of 20 or more items.
     */
    private FootUpdate mFootUpdate = new FootUpdate();
    boolean bCanLoadMore = false;
    /**
     * isLoading blocks a second list request until the callback clears it; willLoadMore picks
     * append (true) or replace (false) and sends lastid instead of 0 as the tid cursor.
     */
    boolean isLoading = false;
    boolean willLoadMore = false;
    private int lastid = 0;
    /**
     * Guards doQiang against a second tap while a qiang request is in flight.
     */
    boolean isQianging = false;
    /**
     * filter_area codes as read by sendRequest: 5 means all orders, 4 means the same region, and 0
     * to 3 mean a distance search with radius 10, 100, 200 or 500.
     */
    private int filter_area = 5;		//默认所有工单
    private String filter_service = "";

    /**
     * Retry handler that reruns the full refresh path, including the isLoading guard.
     */
    View.OnClickListener onClickRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRefresh();
        }
    };

	/**
	 * These helpers need swipeRefreshLayout, which stays null until initRefreshLayout runs; only
	 * disableRefreshing checks for null.
	 */
	protected final boolean isRefreshing() {
		return swipeRefreshLayout.isRefreshing();
	}

	protected final void setRefreshing(boolean refreshing) {
		swipeRefreshLayout.setRefreshing(refreshing);
	}

	protected final void initRefreshLayout(View view) {
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);

		swipeRefreshLayout.setColorSchemeResources(
				R.color.green
		);
	}

	protected final void disableRefreshing() {
		if (swipeRefreshLayout != null)
			swipeRefreshLayout.setEnabled(false);
	}

	protected final void enableSwipeRefresh(boolean enabled) {
		swipeRefreshLayout.setEnabled(enabled);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// With a retained instance onCreate runs once per fragment object, so the EventBus
		// registration below pairs with the single unregister in onDestroy.
		setRetainInstance(true); // 设置成true,保存实例状态
		
		// Registers with priority 10 so onEventMainThread receives ShifuEvent posts, including the
		// ones this fragment posts itself.
		EventBus.getDefault().register(this, 10);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.h1_fragment_home, container, false);
		setHasOptionsMenu(true);
		
		initViews(view);
		initRefreshLayout(view);
        // Must follow initViews, because the footer attaches to listView, which initViews looks
        // up.
        mFootUpdate.init(listView, mInflater, this);

        Log.e("[ZOZO]", "dataSource::::" + dataSource.size());
		// A new adapter is built on every view creation but wraps the retained dataSource, so
		// earlier items show again at once.
		adapter = new H1_ShifuAdapter(getContext(), this, dataSource);
		listView.setAdapter(adapter);

        // onStart also calls onRefresh; while this first request is still running, that second
        // call returns early because isLoading is set.
        onRefresh();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

        //更新报名信息
        onRefresh();
	}	
	
    private void initViews(View view) {
        listView = (JazzyListView) view.findViewById(R.id.listView);
        blankLayout = view.findViewById(R.id.layout_no_data);
        listView.setTransitionEffect(new UpSlideInEffect());
    }

    /**
     * Shows the no-data view only when the list is empty. The null check covers calls from
     * callbacks that arrive before or without a view.
     */
    private void setBlankLayout() {
        if (blankLayout != null) {
            if (dataSource.size() == 0
                    ) {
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the menu first so the host's items and this fragment's items are not stacked on
		// each redraw.
		menu.clear();
		inflater.inflate(R.menu.menu_h1_shifumain, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

        int nId = item.getItemId();
        // The new-publish action is consumed here; the filter action starts the filter screen but
        // still falls through to super for the return value.
        if (nId == R.id.action_new) {
            //新施工单
            H1_1_PublishActivity_.intent(this).brepub(false).startForResult(RESULT_REQUEST_NEW_PUB);
            result = true;
        } else {
            if (nId == R.id.action_filter) {
                H1_3_FilterActivity_.intent(this).filter_area(filter_area).filter_service(filter_service).startForResult(RESULT_REQUEST_FILTER);
            }
            result = super.onOptionsItemSelected(item);
        }

		return result;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_REQUEST_NEW_PUB:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        int action = data.getIntExtra("ACTION", 0);
                        // ACTION 1 marks a completed publish. Posting SFE_ITEMPUBED makes
                        // onEventMainThread insert the item at the top of this list.
                        if (action == 1) {
                            final Shifu addItem = (Shifu) data.getSerializableExtra("DATA");

                            EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_ITEMPUBED, addItem));

                            // Only items whose servicetype is not a service type get the deposit
                            // prompt; confirming it opens the pre-pay dialog for that item.
                            if (!Shifu.stIsSevice(addItem.servicetype)) {
                                showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_deposit_after_publish_hint), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        doPrePay(addItem);
                                    }
                                }, null, getString(R.string.pay_rightnow), getString(R.string.btn_dialog_cancel));
                            }
                        }
                    }
                }
                break;
            case RESULT_REQUEST_FILTER:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // A missing area extra falls back to 5 (all orders). The new filters apply
                        // at once through a fresh, non-appending request.
                        filter_area = data.getIntExtra("area", 5);
                        filter_service = data.getStringExtra("service");

                        onRefresh();
                    }
                }
                break;

            case RESULT_REQUEST_PAY:
                if (resultCode == Activity.RESULT_OK) {
                    // payShifu was stored by doStartDeposit. Setting moneystatus to 20 and posting
                    // SFE_ITEMCHAGED makes the handler below swap this object into the list by
                    // tid.
                    if (payShifu != null) {
                        payShifu.moneystatus = 20;
                        EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_ITEMCHAGED, payShifu));
                    }
                    Log.d("[ZOZO]", "支付完成,刷新");
                }
        }
    }


    /**
     * greenrobot EventBus delivers to onEventMainThread on the UI thread, so the list and adapter
     * can be touched directly. In both cases the first parameter is taken as the Shifu.
     */
    public void onEventMainThread(ShifuEvent sfe) {
        switch (sfe.getEvent()) {
            case SFE_ITEMCHAGED: {
                Shifu sf = (Shifu) sfe.getParams().get(0);
                if (sf != null) {
                    // Replaces only the first entry with a matching tid and stops; if no entry
                    // matches, nothing changes and the adapter is not notified.
                    for (int i = 0; i < dataSource.size(); i++) {
                        Shifu f = dataSource.get(i);
                        if (f.tid == sf.tid) {
                            dataSource.remove(i);
                            dataSource.add(i, sf);

                            adapter.resetData(dataSource);
                            adapter.notifyDataSetChanged();

                            setBlankLayout();

                            break;
                        }
                    }
                }
            }
            break;
            case SFE_ITEMPUBED: {
                Shifu sf = (Shifu) sfe.getParams().get(0);
                if (sf != null) {
                    // Inserts at index 0 without checking for an existing entry with the same tid.
                    dataSource.add(0, sf);

                    adapter.resetData(dataSource);
                    adapter.notifyDataSetChanged();

                    setBlankLayout();
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
	public void onRefresh() {
		if (isLoading)
			return;

        Log.d("[ZOZO]", "shifu onRefresh");

        // Clearing willLoadMore makes sendRequest ask for tid 0 and lets the callback clear the
        // list before adding the new page.
        this.willLoadMore = false;
		sendRequest();
	}
	
    @Override
    public void loadMore() {
        if (isLoading)
            return;
        // Paging stops once a response held fewer than 20 items, or none, until the next refresh.
        if (!bCanLoadMore)
            return;

        Log.d("[ZOZO]", "shifu loadMore");

        this.willLoadMore = true;
        sendRequest();
    }

    @Override
    public void onItemClicked(final Shifu shifu) {
        // Seconds since the epoch, the same unit as applyendtime.
        long tnow = System.currentTimeMillis()/1000;

        // An item is open only if status is 0, qiangdan is below maxqiangdan and applyendtime is
        // still ahead. For example, qiangdan 3 with maxqiangdan 3 fails and shows the toast.
        if (shifu.status == 0 && shifu.qiangdan < shifu.maxqiangdan && shifu.applyendtime > tnow) {

        } else {
            showMiddleToast("已结束订单不能查看详情");
            return;
        }

        // category starts as the item's mode, becomes 1 for the user's own item, and any value
        // outside 0 to 4 becomes 0.
        int category = shifu.mode;
        if (shifu.globalkey == Login.instance().globalkey)
            category = 1;

        if (category < 0 || category > 4)
            category = 0;

        Intent intent = new Intent(getContext(), H1_2_ShifuDetailActivity.class);
        intent.putExtra("show", true);
        intent.putExtra("shifu", shifu);
        intent.putExtra("category", category);
        startActivity(intent);
    }

    @Override
    public void onChatClicked(long globalkey) {
        if (globalkey == Login.instance().globalkey) {
            showMiddleToast(R.string.chat_cannot_chatwith_myself);
        } else {

            // cid stays -1 when no existing chat with this globalkey is found in MsgMgr's array,
            // and the chat screen still gets chatwith.
            long cid = -1;
            if (MsgMgr.instance(getContext())._chatsArray != null && MsgMgr.instance(getContext())._chatsArray.size() > 0) {
                for (XChatModel chat : MsgMgr.instance(getContext())._chatsArray) {
                    if (chat.chatwith == globalkey) {
                        cid = chat.cid;
                        break;
                    }
                }
            }

            Intent intent = new Intent(getActivity(), C1_ChatActivity.class);
            intent.putExtra("cid", cid);
            intent.putExtra("chatwith", globalkey);
            intent.putExtra("chattype", (short) 1);
            startActivity(intent);
        }
    }

    @Override
    public void onQiangClicked(final Shifu shifu) {
        // The user's own item cannot be qianged; otherwise a confirmation dialog runs doQiang.
        if (shifu.globalkey == Login.instance().globalkey) {
            showMiddleToast(R.string.shifu_qiang_cannot_qaing_myself);
            return;
        }

        showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_qiang_hint), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doQiang(shifu);
            }
        });
    }

    @Override
    public void onPullloadMore() {
        loadMore();
    }

    /**
     * The early return repeats the caller's guard, so any new caller is also blocked while a
     * request is in flight.
     */
    private void sendRequest() {
        if (isLoading)
            return;

        this.isLoading = true;
        showProgressBar(true);

        RequestParams params = new RequestParams();
        params.put("type", "getqiangdanlist");
        params.put("globalkey", Login.instance().globalkey);//app用户# session号码,app专用#
        params.put("session", Login.instance().websession);//(登陆服务器后获得)
        params.put("hangye", Login.instance().curLoginUser.industry);
        // lastid is the tid of the last item the previous page added, which acts as the cursor for
        // the next page.
        if (willLoadMore)
            params.put("tid", lastid);//上次列表最后一条抢单
        else
            params.put("tid", 0);//最新抢单

        String service = filter_service;
        params.put("service", service);//工程类型


        int mode = 0; //区域模式 0#同地区,1#按距离,2#所有工单
        int area = 0;//mode=0时为省市地址代号
        int radius = 0;
        double latitude = 0;
        double longitude = 0;

        // Maps filter_area to the server fields. For example, filter_area 2 becomes mode 1 with
        // radius 200 and the current latitude and longitude, while area stays 0.
        if (filter_area == 5) {
            //显示所有工单
            area = 0;
            mode = 2;
        } else if (filter_area == 4) {
            //同地区
            mode = 0;

            String prove = SettingMgr.instance(getContext()).curProv;
            String city = SettingMgr.instance(getContext()).curCity;

            // For these four province values the province name is also used as the city before the
            // lookup.
            if ("北京市".equals(prove) || "天津市".equals(prove)
                    || "上海市".equals(prove) || "重庆市".equals(prove)) {
                prove = SettingMgr.instance(getContext()).curProv;
                city = SettingMgr.instance(getContext()).curProv;
            }

            // If the province or city is missing or empty, area stays 0 while mode is still 0.
            if (prove != null && prove.length() > 0 && city != null && city.length() > 0) {
                area = AddressMgr.instance(getContext()).getLid(prove, city);
            }
        } else {
            // Values outside 0 to 5 also reach this branch and send mode 1 with radius 0.
            mode = 1;
            if (filter_area == 0) {
                radius = 10;
            } else if (filter_area == 1) {
                radius = 100;
            } else if (filter_area == 2) {
                radius = 200;
            } else if (filter_area == 3) {
                radius = 500;
            }

            latitude = SettingMgr.instance(getContext()).currentLocation.latitude;
            longitude = SettingMgr.instance(getContext()).currentLocation.longitude;
        }

        params.put("mode", mode);
        params.put("area", area);
        params.put("radius", radius);
        params.put("latitude", latitude);
        params.put("longitude", longitude);


        WebMgr.instance().request_Shifu_TemplateZip(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                // The guard and the spinners are reset before the result is checked, so error and
                // failed-status replies also allow a new request.
                isLoading = false;

                swipeRefreshLayout.setRefreshing(false);
                showProgressBar(false);

                if (error == 0) {
                    int status = json.optInt("status");
                    Log.d("[ZOZO]", "sendRequest json:" + json.toString());

                    if (status == 1) {
                        JSONArray dataArray = json.optJSONArray("data");

                        //服务客户的认证信息
                        JSONObject renZhenJSONObject = json.optJSONObject("renzhen");
                        // Parses the renzhen object into the shared ShifuV; further down the same
                        // object also parses the whole response.
                        ShifuMe.instance().getShifuV().fromJson(renZhenJSONObject);

                        // Only a refresh drops the old items; load-more keeps them and appends.
                        if (!willLoadMore)
                            dataSource.clear();

                        if (dataArray != null && dataArray.length() > 0) {
                            for (int i=0; i<dataArray.length(); i++) {
                                JSONObject shifuJson = dataArray.optJSONObject(i);
                                if (shifuJson != null) {
                                    Shifu sf = new Shifu();
                                    sf.fromJson(shifuJson);
                                    dataSource.add(sf);
                                }
                            }

                            // Taken from the last appended item before the reordering below. An
                            // empty page leaves lastid unchanged.
                            lastid = dataSource.get(dataSource.size() - 1).tid;

                            // 20 is treated as the page size: a shorter page means no more pages.
                            if (dataArray.length() < 20) {
                                bCanLoadMore = false;
                            } else {
                                bCanLoadMore = true;
                            }
                        } else {
                            bCanLoadMore = false;
                        }

                        //将 报名状态的订单放上面,其它状态放下面.
                        long tnow = System.currentTimeMillis() / 1000;
                        List<Shifu> qiangShiFuList = new ArrayList<>();
                        List<Shifu> finishedShiFuList = new ArrayList<>();
                        for (Shifu shifu : dataSource) {
                            if ( shifu.status == 0 && shifu.qiangdan < shifu.maxqiangdan && shifu.applyendtime > tnow) {
                                qiangShiFuList.add(shifu);
                            } else {
                                finishedShiFuList.add(shifu);
                            }
                        }

                        dataSource.clear();
                        dataSource.addAll(qiangShiFuList);
                        dataSource.addAll(finishedShiFuList);

                        ShifuMe.instance().getShifuV().fromJson(json);
                        ShifuV shifuV = ShifuMe.instance().getShifuV();
                        adapter.setRenZhengType(shifuV);

                        //未认证且未选择暂不认证时,提示去认证
                        if (shifuV.bpersonV != 1 && shifuV.bcomV != 1 && shifuV.bserviceV != 1) {
                            if (shifuV.bpersonV != 2 && shifuV.bcomV != 2 && shifuV.bserviceV != 2 && getContext() != null) {
                                String renzheng = PreferencesUtil.getString(getContext(), "renzheng", "false");
                                Log.e("[ZOZO]", "renzheng----->"+ renzheng);
                                if ("false".equals(renzheng) && !H0_MainActivity.authentication) {
                                    showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_authentication_hint1),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    H3_1_VerifyActivity_.intent(getContext()).start();
                                                }
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    PreferencesUtil.put(getContext(), "renzheng", "true");
                                                }
                                            },
                                            getString(R.string.btn_dialog_authentication),
                                            getString(R.string.btn_dialog_unauthentication));
                                }
                            }
                        }

                        adapter.resetData(dataSource);
                        adapter.notifyDataSetChanged();
                        setBlankLayout();
                        return;
                    }
                }

                // Reached on a network error or a status other than 1. The list is left as it was,
                // and only the blank view is updated.
                setBlankLayout();
            }

            @Override
            public void done() {

            }
        });
    }

    private void doQiang(final Shifu shifu) {
        // A null item or a request already in flight returns before any network call.
        if (isQianging || shifu == null)
            return;

        isQianging = true;
        showProgressBar(true);

        RequestParams params = new RequestParams();
        params.put("type", "qiangdan");
        params.put("globalkey", Login.instance().globalkey);//app用户# session号码,app专用#
        params.put("session", Login.instance().websession);//(登陆服务器后获得)
        params.put("tid", shifu.tid);//抢单的订单号
        params.put("msg", "");

        WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                isQianging = false;
                showProgressBar(false);

                if (error == 0) {
                    int status = json.optInt("status");
                    if (status == 1) {
                        //发送推送消息给对方
                        try {
                            // The payload is a JSON object with keys t, u, d and i, prefixed by
                            // "g". It is sent to the item's owner only when that globalkey is
                            // positive.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("t", shifu.title);
                            jsonObject.put("u", Login.instance().curLoginUser.name);
                            jsonObject.put("d", shifu.tid);
                            jsonObject.put("i", "");
                            String message = "g" + jsonObject.toString();

                            if (shifu.globalkey > 0) {
                                MsgMgr.instance(getContext()).doSendNotiShifu_Message(message, shifu.globalkey, System.currentTimeMillis() / 1000, (short) 120);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Updates the local count instead of reloading, so the row redraws with
                        // one more qiang.
                        shifu.qiangdan++;
                        adapter.notifyDataSetChanged();
                        setBlankLayout();

                        showMiddleToast(R.string.shifu_qiang_success);

                        return;
                    } else if (status == 460) {
                        //报名人数已经达到最大人数
                        shifu.qiangdan = shifu.maxqiangdan;

                        adapter.notifyDataSetChanged();
                        setBlankLayout();
                        showMiddleToast(R.string.shifu_qiang_failed_exceed_max);
                        return;
                    } else if (status == 461) {
                        //已报名
                        showMiddleToast(R.string.shifu_qiang_failed_already_qaing);
                        return;
                    }
                }

                // Every other status and any network error end here with the same failure toast.
                showMiddleToast(R.string.shifu_qiang_failed_session);
            }

            @Override
            public void done() {

            }
        });
    }

    /**
     * Set only in doStartDeposit and read when the pay result comes back.
     */
    private Shifu payShifu;
    /**
     * Service types show only the cost; other types show money plus fapiaov plus costv. For
     * example, 100 + 6 + 2 gives a total of 108. Any exception is logged and no dialog is shown.
     */
    private void doPrePay(final Shifu shifu) {
        try {
            boolean onlyfee = false;
            double ov, fv, cv, tv;
            if (Shifu.stIsSevice(shifu.servicetype)) {
                onlyfee = true;
                ov = 0;
                fv = 0;
                cv = shifu.costv;
                tv = cv;
            } else {
                ov = shifu.money;
                fv = shifu.fapiaov;
                cv = shifu.costv;
                tv = ov + fv + cv;
            }
            PrePayInfoDlg payFragment = PrePayInfoDlg.newInstance(shifu.orderno,
                    ov,
                    fv,
                    cv,
                    tv, onlyfee);

            payFragment.setOkHandler(new OnDlgClickListener() {
                @Override
                public void onClickOK() {
                    doStartDeposit(shifu);
                }

                @Override
                public void onClickOKWithString(String content) {

                }
            });

            // Shows the dialog through the host activity's support fragment manager under the tag
            // "dialog_prepay".
            FragmentTransaction fTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            payFragment.show(fTransaction, "dialog_prepay");
        } catch (Exception ex) {
            Log.e("[ZOZO]", "doPrePay exception", ex);
        }
    }

    /**
     * Computes the same total as doPrePay and sends it as "pay" with the tid. The result comes
     * back under RESULT_REQUEST_PAY.
     */
    private void doStartDeposit(final Shifu shifu) {
        double ov, fv, cv, tv;
        if (Shifu.stIsSevice(shifu.servicetype)) {
            cv = shifu.costv;
            tv = cv;
        } else {
            ov = shifu.money;
            fv = shifu.fapiaov;
            cv = shifu.costv;
            tv = ov + fv + cv;
        }

        payShifu = shifu;

        Intent intent =  new Intent(getContext(), F8_5_PayActivity.class);
        intent.putExtra("pay", tv);
        intent.putExtra("tid", shifu.tid);
        startActivityForResult(intent, RESULT_REQUEST_PAY);
    }
}
