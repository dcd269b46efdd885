package com.oblato.zozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.util.AppUpdateUtil;
import com.oblato.zozo.activity.util.PreferencesUtil;
import com.oblato.zozo.db.entity.TContactsGroup;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.event.ZZAppEvent;
import com.oblato.zozo.fragment.B0_HomeFragment;
import com.oblato.zozo.fragment.BaseFragment;
import com.oblato.zozo.fragment.C0_MessageFragment;
import com.oblato.zozo.fragment.D0_ContactFragment;
import com.oblato.zozo.fragment.E0_FuncFragment;
import com.oblato.zozo.fragment.F0_MeFragment;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.XFrameMgr;
import com.oblato.zozo.view.NaviTabButton;
import com.oblato.zozo.xframe.XFMgrStateEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {
    public static final int TAB_TOTAL = 5;
    public static final int TABIDX_MESSAGE = 0;
    public static final int TABIDX_HOME = 1;
    public static final int TABIDX_CONTACT = 2;
    public static final int TABIDX_FUNC = 3;
    public static final int TABIDX_ME = 4;

    private static MainActivity curMainActivity = null;
    public static MainActivity getMainActivity()
    {
        return curMainActivity;
    }

    C0_MessageFragment 	messageFragment;
    B0_HomeFragment 	homeFragment;
    D0_ContactFragment 	contactFragment;
    E0_FuncFragment 	funcFragment;
    F0_MeFragment 		meFragment;
	NaviTabButton navMessage;
	NaviTabButton navHome;
	NaviTabButton navContact;
	NaviTabButton navFunc;
	NaviTabButton navMe;
	
	private int cur_Tab;;

    // 标题数组
    private String[] mTitle = new String[TAB_TOTAL];

    private boolean bMainVisible = false;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        curMainActivity = this;
		setContentView(R.layout.activity_main);

        ShareSDK.initSDK(this);

		// 标题栏
        Toolbar mToolbar = (Toolbar)findViewById(R.id.toolbar);
	      
        setSupportActionBar(mToolbar);
        initToolbar();

        cur_Tab = -1;
        if (savedInstanceState != null) {
            messageFragment = (C0_MessageFragment) getSupportFragmentManager().findFragmentByTag("tab_message");
            homeFragment = (B0_HomeFragment) getSupportFragmentManager().findFragmentByTag("tab_home");
            contactFragment = (D0_ContactFragment) getSupportFragmentManager().findFragmentByTag("tab_contact");
            funcFragment = (E0_FuncFragment) getSupportFragmentManager().findFragmentByTag("tab_func");
            meFragment = (F0_MeFragment) getSupportFragmentManager().findFragmentByTag("tab_me");
        }
        initTab();

        // 注册事件监听器
        EventBus.getDefault().register(this, 200);

        // 刷新未读
        refreshUnreadMsg();

        // 刷新未处理的好友申请数提示
        refreshContactTip();

        // 检查升级
        long currentTime = System.currentTimeMillis();
        long lastTime = PreferencesUtil.getLong(this, "updatetime", 0);
        if( currentTime - lastTime > 24 * 60 * 60 * 1000 ) {
            AppUpdateUtil.checkVersion(this, mHandler, 1, true);
            // checked today, whether or not a newer version is offered
            PreferencesUtil.put(this, "updatetime", currentTime);
        }
        // 显示新人引导
        String newer = PreferencesUtil.getString(this, "newer", "true");
        if( "true".equals(newer) ){
            Intent intent = new Intent(MainActivity.this, NewerActivity.class);
            startActivity(intent);
        }
    }

	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// 升级
					if (!AppUpdateUtil.isLastVersion(MainActivity.this))
						AppUpdateUtil.newInstance(MainActivity.this).downloadFile(MainActivity.this);
					break;
				default:
					break;
			}
			PreferencesUtil.put(MainActivity.this, "updatetime", System.currentTimeMillis());
		};
	};

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	EventBus.getDefault().unregister(this);

        curMainActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        bMainVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        bMainVisible = false;
    }

	@Override
	public void onBackPressed() {
		BaseFragment frag = getCurFragment();
		if( frag != null ) {
			if( frag.handleBackPress() )
				return;
		}

        // 返回键回到桌面，不退出
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
	}

    // 群组数据
    private String[] cgMenuTitles;
    private int[] cgMenuIcons;
    public void reloadContactsGroup()
    {
        // 常量组
        String[] contacts_group_default = getResources().getStringArray(R.array.contacts_group_default);
        // 常量ID
        int[] groupids = new int[]{
                R.drawable.nav_group_all,
                R.drawable.nav_group_commercial,
                R.drawable.nav_group_staff,
                R.drawable.nav_group_friend,
                R.drawable.nav_group_others};

        // 公开组的名称
        ArrayList<String> gnamelist = new ArrayList<String>();
        if (MsgMgr.instance(MainActivity.this)._bHasInited) {
            int gcount = MsgMgr.instance(MainActivity.this)._groupsArray.size();
            if (gcount > 0) {
                for( TContactsGroup cg : MsgMgr.instance(MainActivity.this)._groupsArray ) {
                    if( cg != null && cg.getGtype() <= 19 ) {
                        gnamelist.add(cg.getName());
                    }
                }
            }
        }

        // 是否有保密组
        boolean bprotected = false;
        if( MsgMgr.instance(MainActivity.this)._deProtectGroupDict.size() > 0 ) {
            bprotected = true;
        }

        // 计算Count
        int nCount = groupids.length + gnamelist.size();
        if( bprotected )
            ++nCount;

        // 设置数据
        cgMenuTitles = new String[nCount];
        cgMenuIcons = new int[nCount];
        int i = 0;
        for(i = 0; i < groupids.length -1; ++i)
        {
            cgMenuTitles[i] = contacts_group_default[i];
            cgMenuIcons[i] = groupids[i];
        }
        i = groupids.length - 1;
        if( bprotected ) {
            cgMenuTitles[i] = getResources().getString(R.string.contactgroup_secret);
            cgMenuIcons[i] = R.drawable.nav_group_secret;
            ++i;
            Log.d("[ZOZO]", "reloadContactsGroup _deProtectGroupDict > 0 ");
        }
        if( gnamelist.size() > 0 ){
            for( String n : gnamelist ){
                cgMenuTitles[i] = n;
                cgMenuIcons[i] = R.drawable.nav_group_customize;
                ++i;
            }
        }
        cgMenuTitles[i] = getResources().getString(R.string.contactgroup_nonegroup);
        cgMenuIcons[i] = R.drawable.nav_group_others;

        Log.d("[ZOZO]", "reloadContactsGroup i = " + i);
    }
    public void refreshContactsGroup()
    {
        int oldpos = 0;
        Spinner spinner = null;
        if( actionbarCustom != null ) {
            spinner = (Spinner) actionbarCustom.findViewById(R.id.spinner);
            oldpos = spinner.getSelectedItemPosition();
        }
        reloadContactsGroup();
        if( mSpinnerAdapter != null )
        {
            mSpinnerAdapter.setData(cgMenuTitles, cgMenuIcons);
            mSpinnerAdapter.notifyDataSetChanged();
        }

        if( spinner != null )
        {
            if( oldpos >= cgMenuTitles.length )
                oldpos = 0;
            spinner.getOnItemSelectedListener().onItemSelected(null, null, oldpos, oldpos);
        }
    }

    public MySpinnerAdapter mSpinnerAdapter;
    private void initToolbar() {
    	// 加载联系人分组信息
        reloadContactsGroup();
        mSpinnerAdapter = new MySpinnerAdapter(getLayoutInflater(), cgMenuTitles, cgMenuIcons);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        // 获取到ActionBar
        ActionBar ab = getSupportActionBar();
        // 自定义一个布局
        ab.setCustomView(R.layout.actionbar_custom_spinner);
        actionbarCustom = ab.getCustomView();
        Spinner spinner = (Spinner) ab.getCustomView().findViewById(R.id.spinner);
        spinner.setAdapter(mSpinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSpinnerAdapter.setCheckPos(position);
                Log.d("[ZOZO]", "用户分组选中 " + position);
                if (contactFragment != null) {
                    contactFragment.onGroupChanged(position);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // 自定义标题栏
    private View actionbarCustom;

    public class MySpinnerAdapter extends BaseAdapter {

        int checkPos = 0;
        private LayoutInflater inflater;
        private String[] group_names;
        private int[] spinnerIcons;

        public MySpinnerAdapter(LayoutInflater inflater,  String[] titles,int[] icons) {
            this.inflater = inflater;
            this.group_names = titles;
            this.spinnerIcons = icons;
        }

        public void setData(String[] titles,int[] icons){
            this.group_names = titles;
            this.spinnerIcons = icons;
        }

        public void setCheckPos(int pos)
        {
            checkPos = pos;
        }

        public int getCheckPos()
        {
            return checkPos;
        }

        @Override
        public int getCount() {
            return spinnerIcons == null ? 0 : spinnerIcons.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Selected item view
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contacts_spinner_layout_head, parent, false);
            }
            ((TextView) convertView).setText(group_names[position]);

            return convertView;
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            // Drop down list item
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contacts_spinner_layout_item, parent, false);
            }

            // Title
            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(group_names[position]);

            // Icon
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            icon.setImageResource(spinnerIcons[position]);

            if (checkPos == position) {
                convertView
                        .setBackgroundColor(getResources().getColor(R.color.divide));
            } else {
                convertView
                        .setBackgroundColor(getResources().getColor(
                                R.color.transparent));
            }

            return convertView;
        }
    }

	private void initTab()
	{
		// 重置文字
		mTitle[TABIDX_MESSAGE] = getString(R.string.app_name);
		mTitle[TABIDX_HOME] = getString(R.string.main_tab_name_home);
		mTitle[TABIDX_CONTACT] = "";
		mTitle[TABIDX_FUNC] = getString(R.string.main_tab_name_app);
		mTitle[TABIDX_ME] = getString(R.string.main_tab_name_me);

        navMessage = (NaviTabButton)findViewById(R.id.tab_message);
        navHome = (NaviTabButton)findViewById(R.id.tab_home);
        navContact = (NaviTabButton)findViewById(R.id.tab_contact);
        navFunc = (NaviTabButton)findViewById(R.id.tab_func);
        navMe = (NaviTabButton)findViewById(R.id.tab_me);
		navMessage.setTitle(getString(R.string.main_tab_name_message));
		navMessage.setIndex(TABIDX_MESSAGE);
		navMessage.setSelectedImage(getResources().getDrawable(R.drawable.tab_ms_s));
		navMessage.setUnselectedImage(getResources().getDrawable(R.drawable.tab_ms_n));
		navHome.setTitle(getString(R.string.main_tab_name_home));
		navHome.setIndex(TABIDX_HOME);
		navHome.setSelectedImage(getResources().getDrawable(R.drawable.tab_zx_s));
		navHome.setUnselectedImage(getResources().getDrawable(R.drawable.tab_zx_n));
		navContact.setTitle(getString(R.string.main_tab_name_contact));
		navContact.setIndex(TABIDX_CONTACT);
		navContact.setSelectedImage(getResources().getDrawable(R.drawable.tab_tx_s));
		navContact.setUnselectedImage(getResources().getDrawable(R.drawable.tab_tx_n));
		navFunc.setTitle(getString(R.string.main_tab_name_app));
		navFunc.setIndex(TABIDX_FUNC);
		navFunc.setSelectedImage(getResources().getDrawable(R.drawable.tab_yy_s));
		navFunc.setUnselectedImage(getResources().getDrawable(R.drawable.tab_yy_n));
		navMe.setTitle(getString(R.string.main_tab_name_me));
		navMe.setIndex(TABIDX_ME);
		navMe.setSelectedImage(getResources().getDrawable(R.drawable.tab_mine_s));
		navMe.setUnselectedImage(getResources().getDrawable(R.drawable.tab_mine_n));

        navMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnTabSelected(TABIDX_MESSAGE);
            }
        });
        navHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnTabSelected(TABIDX_HOME);
            }
        });
        navContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnTabSelected(TABIDX_CONTACT);
            }
        });
        navFunc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnTabSelected(TABIDX_FUNC);
            }
        });
        navMe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnTabSelected(TABIDX_ME);
            }
        });

        // 默认选中第一个
        OnTabSelected(0);
    }

    public BaseFragment getCurFragment()
    {
        BaseFragment curFrag = null;
        switch (cur_Tab) {
            case TABIDX_MESSAGE:
                curFrag = messageFragment;
                break;
            case TABIDX_HOME:
                curFrag = homeFragment;
                break;
            case TABIDX_CONTACT:
                curFrag = contactFragment;
                break;
            case TABIDX_FUNC:
                curFrag = funcFragment;
                break;
            case TABIDX_ME:
                curFrag = meFragment;
                break;
        }

        return curFrag;
    }

	void OnTabSelected(int tab)
	{
		if( cur_Tab == tab) return;

		if( cur_Tab == TABIDX_CONTACT && contactFragment != null ) {
			contactFragment.onTabChanged();
		}

		cur_Tab = tab;

		// 重置顶部TitleView
		restoreActionBar();

		if (tab == TABIDX_MESSAGE) {
			FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
			if (homeFragment != null)
				localFragmentTransaction.hide(homeFragment);
			if (contactFragment != null)
				localFragmentTransaction.hide(contactFragment);
            if (funcFragment != null)
                localFragmentTransaction.hide(funcFragment);
			if (meFragment != null)
				localFragmentTransaction.hide(meFragment);

			if (this.messageFragment == null) {
				messageFragment = new C0_MessageFragment();
				localFragmentTransaction.add(R.id.fragment_container, messageFragment, "tab_message");
				Log.i("[ZOZO]", "Fragment add tab_message");
			} else {
				localFragmentTransaction.show(messageFragment);
				Log.i("[ZOZO]", "Fragment show tab_message");
			}
			localFragmentTransaction.commit();

            navMessage.setSelectedButton(true);
            navHome.setSelectedButton(false);
            navContact.setSelectedButton(false);
            navFunc.setSelectedButton(false);
            navMe.setSelectedButton(false);
		} else if (tab == TABIDX_HOME) {
			FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
			if (messageFragment != null)
				localFragmentTransaction.hide(messageFragment);
            if (contactFragment != null)
                localFragmentTransaction.hide(contactFragment);
            if (funcFragment != null)
                localFragmentTransaction.hide(funcFragment);
			if (meFragment != null)
				localFragmentTransaction.hide(meFragment);

			if (this.homeFragment == null) {
				homeFragment = new B0_HomeFragment();
				localFragmentTransaction.add(R.id.fragment_container, homeFragment, "tab_home");
				Log.i("[ZOZO]", "Fragment add tab_home");
			} else {
				localFragmentTransaction.show(homeFragment);
				Log.i("[ZOZO]", "Fragment show tab_home");
			}
			localFragmentTransaction.commit();

            navMessage.setSelectedButton(false);
            navHome.setSelectedButton(true);
            navContact.setSelectedButton(false);
            navFunc.setSelectedButton(false);
            navMe.setSelectedButton(false);
		} else if (tab == TABIDX_CONTACT) {
			FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
			if (messageFragment != null)
				localFragmentTransaction.hide(messageFragment);
            if (homeFragment != null)
                localFragmentTransaction.hide(homeFragment);
            if (funcFragment != null)
                localFragmentTransaction.hide(funcFragment);
			if (meFragment != null)
				localFragmentTransaction.hide(meFragment);

			if (this.contactFragment == null) {
				contactFragment = new D0_ContactFragment();
				localFragmentTransaction.add(R.id.fragment_container, contactFragment, "tab_contact");
				Log.i("[ZOZO]", "Fragment add tab_contact");
			} else {
				localFragmentTransaction.show(contactFragment);
				Log.i("[ZOZO]", "Fragment show tab_contact");
			}
			localFragmentTransaction.commit();

            navMessage.setSelectedButton(false);
            navHome.setSelectedButton(false);
            navContact.setSelectedButton(true);
            navFunc.setSelectedButton(false);
            navMe.setSelectedButton(false);
		} else if (tab == TABIDX_FUNC) {
			FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
			if (messageFragment != null)
				localFragmentTransaction.hide(messageFragment);
			if (homeFragment != null)
				localFragmentTransaction.hide(homeFragment);
			if (contactFragment != null)
				localFragmentTransaction.hide(contactFragment);
			if (meFragment != null)
				localFragmentTransaction.hide(meFragment);

			if (this.funcFragment == null) {
				funcFragment = new E0_FuncFragment();
				localFragmentTransaction.add(R.id.fragment_container, funcFragment, "tab_func");
				Log.i("[ZOZO]", "Fragment add tab_func");
			} else {
				localFragmentTransaction.show(funcFragment);
				Log.i("[ZOZO]", "Fragment show tab_func");
			}
			localFragmentTransaction.commit();

            navMessage.setSelectedButton(false);
            navHome.setSelectedButton(false);
            navContact.setSelectedButton(false);
            navFunc.setSelectedButton(true);
            navMe.setSelectedButton(false);
		} else if (tab == TABIDX_ME) {
			FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
			if (messageFragment != null)
				localFragmentTransaction.hide(messageFragment);
			if (homeFragment != null)
				localFragmentTransaction.hide(homeFragment);
			if (contactFragment != null)
				localFragmentTransaction.hide(contactFragment);
            if (funcFragment != null)
                localFragmentTransaction.hide(funcFragment);
			
			if (this.meFragment == null)
			{
				meFragment = new F0_MeFragment();
				localFragmentTransaction.add(R.id.fragment_container, meFragment, "tab_me");
				Log.i("[ZOZO]", "Fragment add tab_me");
			}
			else
			{
				localFragmentTransaction.show(meFragment);
				Log.i("[ZOZO]", "Fragment show tab_me");
			}
			localFragmentTransaction.commit();

            navMessage.setSelectedButton(false);
            navHome.setSelectedButton(false);
            navContact.setSelectedButton(false);
            navFunc.setSelectedButton(false);
            navMe.setSelectedButton(true);
		}
	}

    public void setToolbarTitle(int idx, String title)
    {
        if( idx >= TAB_TOTAL || idx < 0 )
            return;
        mTitle[idx] = title;
        if( cur_Tab == idx )
            getSupportActionBar().setTitle(title);
    }

    private void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if( cur_Tab != TABIDX_CONTACT )
        {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mTitle[cur_Tab]);
        }
        else
        {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(actionbarCustom);
            actionBar.setTitle("");
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		
		return super.onOptionsItemSelected(item);
	}

    public void setupLoginActivity(int reason, String hint)
    {
        Intent intent = new Intent(MainActivity.this, A1_LoginActivity_.class);
        intent.putExtra("reason", reason);
        intent.putExtra("hintText", hint);
        startActivity(intent);

        // EventBus发事件: Logout
        EventBus.getDefault().post(ZZAppEvent.ZZE_LOGOUT);

        // 触发Logout
        ZozoApp.getInstance().doLogoutAllListener();
    }

    // 针对MsgMgr的通知
    public void onEventMainThread(MsgMgrEvent mme) {

        switch(mme.event) {
            case MME_DIDMSGMGRFINISHEDINIT:
                refreshContactsGroup();
                break;
            case MME_UNREADNUMCHANGED:
                refreshUnreadMsg();
                break;
            case MME_NEEDREFRESHADDFRIEND:
                refreshContactTip();
                break;
            case MME_DIDUNLOCKCONTACTS:
                refreshUnreadMsg();
                refreshContactsGroup();
                break;
            case MME_DIDCHANGECONTACTSGROUP:
                refreshContactsGroup();
                break;
            default:
                break;
        }
    }

    // 刷新未读
    private void refreshUnreadMsg()
    {
        int unread = MsgMgr.instance(MainActivity.this).getUnreadNum();

        navMessage.setUnreadNotify(unread);

        XFMgrStateEvent state = XFrameMgr.instance(this).getSocketStatus();
        if( unread > 0 ) {
            if( state == XFMgrStateEvent.STATE_XFMGR_CONNECTED ) {
                String title = getString(R.string.chat_title_state_normal) + "(" + unread + ")";
                setToolbarTitle(TABIDX_MESSAGE, title);
            }
        }
        else {
            if( state == XFMgrStateEvent.STATE_XFMGR_CONNECTED ) {
                String title = getString(R.string.chat_title_state_normal);

                setToolbarTitle(TABIDX_MESSAGE, title);
            }
        }
    }

    // 刷新联系人角标
    private void refreshContactTip()
    {
        int unread = MsgMgr.instance(MainActivity.this).getUnreadAddFriend();

        navContact.setUnreadNotify(unread);
    }
}
