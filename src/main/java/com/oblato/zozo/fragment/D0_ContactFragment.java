/*
 * Shows the contact list tab. It builds an alphabetically sectioned list from the contacts held by
 * MsgMgr, filtered by the group chosen in MainActivity's spinner, and hands it to
 * D0_ContactAdapter. doLoadContactsByGroup fills dataSource with single-letter String headers,
 * each followed by its XTContact rows, and getCurGroupBySel turns a spinner position into the
 * group value it filters on. refreshUI and onGroupChanged reload that list and push it to the
 * adapter. Typing in the action bar SearchView builds a separate dispSource from MsgMgr's whole
 * contact map and shows it instead, and searchString remembers the query so a refresh reapplies
 * it. MsgMgrEvent posts on EventBus drive the refreshes, and a memo edit comes back through
 * onActivityResult and is sent to the server before the cached contact changes.
 */
package com.oblato.zozo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.D1_AddUserActivity;
import com.oblato.zozo.activity.D2_1_NewFriendActivity_;
import com.oblato.zozo.activity.D4_GroupManageActivity_;
import com.oblato.zozo.activity.D6_MemoActivity_;
import com.oblato.zozo.activity.F2_FriendViewActivity_;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.activity.work.G1_ApplyCompanyActivity_;
import com.oblato.zozo.activity.work.G5_OrgViewActivity;
import com.oblato.zozo.adapter.D0_ContactAdapter;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.db.entity.TContactsGroup;
import com.oblato.zozo.dialog.CustomDialog;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.interf.ContactCellDelegate;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.message.TContactSortByPinyin;
import com.oblato.zozo.message.XTContact;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.User;
import com.oblato.zozo.view.BadgeView;
import com.oblato.zozo.view.SortSideBar;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the adapter's cell delegate (taps and long-press menus), the side bar's letter listener
 * and the click listener for the list header entries.
 */
public class D0_ContactFragment extends BaseFragment implements
        ContactCellDelegate, SortSideBar.OnTouchingLetterChangedListener, View.OnClickListener {

    private ListView contactListView;
    private SortSideBar sortSideBar;
    private TextView toast;
    private TextView footerTextView;
    private View listHeaderView;
    private View listFooterView;
    private D0_ContactAdapter contactAdapter;
    private TextView companyname;

    public MenuItem searchMenuItem;

    /**
     * Number of contacts kept by the last doLoadContactsByGroup run, shown in the footer; search
     * results never change it.
     */
    private int totalFriends;

    /**
     * Request code for the memo screen; onActivityResult only acts on results carrying this code.
     */
    private final int RESULT_REQUEST_MEMO = 1001;

    /**
     * Mixed list of String section headers and XTContact rows; doLoadContactsByGroup clears and
     * refills this same object, which initAdapter passed to the adapter.
     */
    private ArrayList<Object> dataSource = new ArrayList<Object>();
    /**
     * Search results in the same header-and-row layout as dataSource, rebuilt by searchItem on
     * each query change.
     */
    private ArrayList<Object> dispSource = new ArrayList<Object>();

    /**
     * Trimmed, upper-cased current query, or null when no search is active; refreshUI reapplies it
     * after reloading.
     */
    public String searchString = null;
    /**
     * Created lazily by setAddFriendUnreadBadge and reset in initOtherView, so each newly inflated
     * header gets its own badge.
     */
    private BadgeView afBadge = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("[ZOZO]", "D0_ContactFragment onCreate");

        // Retaining the instance keeps dataSource and totalFriends across configuration changes,
        // so this load runs once while onCreateView runs for every new view.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Group 0 means doLoadContactsByGroup applies no group filter.
        int group = 0;
        if (((MainActivity) getActivity()).mSpinnerAdapter != null) {
            group = getCurGroupBySel(((MainActivity) getActivity()).mSpinnerAdapter.getCheckPos());
        }
        // This returns false and leaves dataSource empty if MsgMgr has not finished init; the
        // MME_DIDMSGMGRFINISHEDINIT event later reloads through refreshUI.
        doLoadContactsByGroup(group);
        EventBus.getDefault().register(this, 180);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.d0_contact, container, false);
        Log.v("[ZOZO]", "D0_ContactFragment onCreateView");

        // initRes must come first because initOtherView uses contactListView, and the header and
        // footer are added before initAdapter sets the adapter.
        initRes(view);
        initOtherView();
        initAdapter();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("[ZOZO]", "D0_ContactFragment onDestroy");
        EventBus.getDefault().unregister(this);
    }

    protected void initRes(View view) {
        sortSideBar = (SortSideBar) view.findViewById(R.id.sidrbar);
        toast = (TextView) view.findViewById(R.id.toast);
        contactListView = (ListView) view.findViewById(R.id.contact_list);
        sortSideBar.setTextView(toast);
        sortSideBar.setOnTouchingLetterChangedListener(this);
        // Pauses Universal Image Loader work while the list scrolls and while it flings, so
        // avatars load once it settles.
        contactListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true));
    }

    private void initAdapter() {
        // The adapter starts on dataSource itself; searchItem and refreshUI later swap lists
        // through resetContactsArray.
        contactAdapter = new D0_ContactAdapter(getContext(), this, dataSource);
        contactListView.setAdapter(contactAdapter);
    }

    private void initOtherView() {
        listHeaderView = mInflater.inflate(R.layout.d0_menu_head, null, false);
        listFooterView = mInflater.inflate(R.layout.d0_menu_footer, null, false);
        contactListView.addHeaderView(listHeaderView);
        contactListView.addFooterView(listFooterView);

        footerTextView = (TextView) listFooterView.findViewById(R.id.footer);
        companyname = (TextView) listHeaderView.findViewById(R.id.companyname);

        // Header entries route their clicks to onClick, which switches on the view id.
        View v = (View) listHeaderView.findViewById(R.id.menu_org);
        v.setOnClickListener(this);
        listHeaderView.findViewById(R.id.menu_newfriends).setOnClickListener(this);
        listHeaderView.findViewById(R.id.menu_groupchat).setOnClickListener(this);
        listHeaderView.findViewById(R.id.menu_company).setOnClickListener(this);

        // A comid above 0 shows the company name; otherwise a hint string is shown instead.
        if (Login.instance().getCompany().comid > 0) {
            companyname.setText(Login.instance().getCompany().comname);
        } else {
            companyname.setText(getString(R.string.company_no_account_hint));
        }

        // On the first view this shows the count from the load in onCreate, or 0 if that load
        // returned false.
        footerTextView.setText(totalFriends + getString(R.string.contacts_totalnum));
        afBadge = null;
        // Needs listHeaderView, which was inflated just above, because the badge anchors to a view
        // inside it.
        setAddFriendUnreadBadge(MsgMgr.instance(getContext()).getUnreadAddFriend());
    }

    // CreateMenu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items already in the menu from being duplicated when this tab
        // inflates its own.
        menu.clear();
        inflater.inflate(R.menu.frag_contact, menu);

        MenuItem searchMi = menu.findItem(R.id.action_search);
        // Kept so onTabChanged can collapse the search view when the user leaves the tab.
        searchMenuItem = searchMi;
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMi);

        // search_src_text is the SearchView's inner text field; it is recolored white and given
        // the contact search hint.
        SearchView.SearchAutoComplete sav = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        sav.setTextColor(Color.WHITE);
        sav.setHint(getString(R.string.search_hint_user));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // 搜索框输入完成后，按搜索
                return true;
            }

            // 搜索框文字变化
            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d("[ZOZO]", "Contacts search stirng :" + newText);
                // Filtering happens on every text change, so submitting the query does nothing
                // more.
                searchItem(newText);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; action_search only logs, because the SearchView expands on
        // its own.
        boolean retBL = true;
        int id = item.getItemId();

        if (id == R.id.action_search) {
            Log.v("[ZOZO]", "menu --> action_search");
        } else if (id == R.id.action_addfriend) {
            Intent admin = new Intent(getActivity(), D1_AddUserActivity.class);
            startActivity(admin);
            getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        } else if (id == R.id.action_groupmanager) {
            Log.v("[ZOZO]", "menu --> action_groupmanager");
            D4_GroupManageActivity_.intent(this).start();
            getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        } else {
            retBL = super.onOptionsItemSelected(item);
        }
        return retBL;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The memo screen must return extras named memo, memophone and globalkey; a missing or
        // non-positive globalkey drops the result.
        if (requestCode == RESULT_REQUEST_MEMO && resultCode == Activity.RESULT_OK && data != null) {
            String memovalue = data.getStringExtra("memo");
            String memophone = data.getStringExtra("memophone");
            long globalkey = data.getLongExtra("globalkey", 0);
            if (globalkey > 0) {
                changeMemo(globalkey, memovalue, memophone);
            }
        }
    }

    // Left Bar
    @Override
    public void onTouchingLetterChanged(String s) {

        // Does nothing before the first successful load or when the list is empty.
        if (contactAdapter != null && dataSource.size() != 0) {

            // The adapter counts positions without the list header, so the header count is added
            // back; with one header, a section at adapter position 5 selects list position 6, and
            // a negative position means the letter has no section.
            int pos = contactAdapter.getPositionForSection(s);
            if (pos >= 0)
                contactListView.setSelection(pos + contactListView.getHeaderViewsCount());

            Log.d("[ZOZO]", "onTouchingLetterChanged pos=" + pos);
        }
    }

    /**
     * Collapses the search view and forgets the query; onCreateOptionsMenu sets searchMenuItem
     * again when the menu is next built.
     */
    public void onTabChanged() {
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            searchMenuItem = null;
        }
        searchString = null;
    }

    /**
     * Maps a spinner position to a group value. Positions 0 to 3 are returned unchanged; after
     * them comes an optional secret slot, then the custom groups, then one last slot that returns
     * 4. With 2 custom groups and no secret slot, cancelidx is 7: position 5 becomes index 1 and
     * returns that group's gtype, and position 6 becomes index 2, beyond the groups, and returns
     * 4.
     */
    public int getCurGroupBySel(int sel) {
        int cancelidx = 0;

        MsgMgr mgr = MsgMgr.instance(getContext());

        ArrayList<TContactsGroup> groupsArray = new ArrayList<TContactsGroup>();
        // Only groups with a gtype of 19 or less become spinner entries, kept in MsgMgr's order.
        if (mgr._groupsArray.size() > 0) {
            for (int i = 0; i < mgr._groupsArray.size(); ++i) {
                TContactsGroup cg = mgr._groupsArray.get(i);
                if (cg != null && cg.getGtype() <= 19) {
                    groupsArray.add(cg);
                }
            }
        }

        // protect group here
        boolean bShowSecret = false;
        // A non-empty _deProtectGroupDict adds the secret slot at position 4, which maps to group
        // 5 and shifts the custom groups one place later.
        if (mgr._deProtectGroupDict.size() > 0) {
            bShowSecret = true;
        }

        cancelidx = groupsArray.size() + 4 + 1;

        if (bShowSecret) {
            cancelidx++;
        }

        // Positions at or above cancelidx wrap around; with cancelidx 8, position 9 behaves like
        // position 1.
        int idx = sel % cancelidx;
        // positions after the fixed entries map to custom groups, else to group type 4
        if (idx > 3) {
            if (bShowSecret) {
                if (idx == 4) { // secret
                    return 5;
                }
                // With the secret slot, 5 is subtracted; with 2 custom groups and cancelidx 8,
                // position 6 becomes index 1 and position 7 becomes index 2, past the groups, so
                // it returns 4.
                idx = idx - 4 - 1;
            } else {
                idx = idx - 3 - 1;
            }
            if (groupsArray.size() > 0) {
                if (idx < groupsArray.size()) {
                    TContactsGroup cg = groupsArray.get(idx);
                    if (cg != null) {
                        idx = cg.getGtype();
                    } else {
                        idx = 0;
                    }
                } else {
                    idx = 4;
                }
            } else {
                idx = 4;
            }
        }
        return idx;
    }

    /**
     * Rebuilds dataSource from MsgMgr's contacts whose getRealCType() is 2, filtered by group and
     * by the protected-range rule, sorted and split into letter sections. It returns false and
     * leaves dataSource and totalFriends untouched when MsgMgr has not finished init.
     */
    public boolean doLoadContactsByGroup(int group)
    {
        MsgMgr mgr = MsgMgr.instance(getContext());
        if (mgr._bHasInited) {
            Log.d("[ZOZO]", "doLoadContactsByGroup group=" + group);

            ArrayList<Object> indexList = new ArrayList<Object>();

            totalFriends = 0;

            ArrayList<TContact> sortArray = new ArrayList<TContact>();
            {
                for (TContact c : mgr._contactsDict.values())
                {
                    if (c != null && c.getRealCType() == 2)
                    {
                        // For a positive group, contacts with gtype 40 to 240 count as group 5, so
                        // choosing 5 shows all of them that pass the check below.
                        if (group > 0)
                        {
                            short dispGT = c.getGtype();
                            if (c.getGtype() >= 40 && c.getGtype() <= 240) {
                                dispGT = 5; // protect group
                            }
                            if (group != dispGT) {
                                continue;
                            }
                        }

                        // Contacts in the 40 to 240 range are dropped whatever the group, unless
                        // their gtype is a key in _deProtectGroupDict.
                        if (c.getGtype() >= 40 && c.getGtype() <= 240
                                && !mgr._deProtectGroupDict.containsKey(c.getGtype())) {
                            continue; // protected group
                        }
                        sortArray.add(c);
                    }
                }
            }

            totalFriends = sortArray.size();

            if (totalFriends > 0) {
                if (sortArray.size() > 1) {
                    // Sectioning only checks whether each contact's letter differs from the
                    // previous one, so it depends on this sort putting contacts with the same
                    // first letter next to each other.
                    Collections.sort(sortArray, new TContactSortByPinyin());
                }

                // alpha starts at 0, and compare can never end up 0 after the mapping below, so
                // the first contact always opens a section.
                char alpha = 0;
                ArrayList<TContact> data = null;
                for (int i = 0; i < sortArray.size(); i++) {
                    TContact t = sortArray.get(i);
                    char compare = 0;
                    if (t.getPinyin() != null && t.getPinyin().length() > 0)
                        compare = t.getPinyin().charAt(0);

                    // Anything outside A to Z goes under '#': pinyin "zhang" gives 'z', above 'Z',
                    // and empty or missing pinyin gives 0, below 'A'.
                    if (compare < 'A' || compare > 'Z') {
                        compare = '#';
                    }

                    if (alpha != compare) {
                        alpha = compare;
                        Map<String, Object> dict = new HashMap<String, Object>();
                        data = new ArrayList<TContact>();
                        String ak = String.format("%c", alpha);
                        dict.put("index", ak);
                        dict.put("data", data);
                        // Each section is a map holding the header letter under "index" and its
                        // growing contact list under "data".
                        indexList.add(dict);
                    }
                    if (data != null)
                        data.add(t);
                }
            }

            // move the "#" section to the end
            for (int i = 0; i < indexList.size(); i++) {
                Map<String, Object> dict = (Map) indexList.get(i);
                if (dict != null) {
                    String s = (String) dict.get("index");
                    // Moving the section while the loop is iterating is sound only because the
                    // loop breaks straight after.
                    if (s != null && s.equals("#")) {
                        indexList.remove(dict);
                        indexList.add(dict);
                        break;
                    }
                }
            }

            // Final layout: a header String, then its XTContact rows, with the last row of each
            // section flagged blastone. Contacts Amy, Anna and Bo give "A", Amy, Anna, "B", Bo,
            // with Anna and Bo flagged.
            dataSource.clear();
            if (indexList.size() > 0)
            {
                for (Object obj : indexList) {
                    Map<String, Object> dict = (Map<String, Object>) obj;
                    String index = (String) dict.get("index");
                    ArrayList<TContact> contacts = (ArrayList<TContact>) dict.get("data");
                    if (contacts != null)
                    {
                        dataSource.add(index);
                        for (int k = 0; k < contacts.size(); ++k) {
                            TContact t = contacts.get(k);
                            XTContact xt = new XTContact();
                            xt.t = t;
                            if (k == contacts.size() - 1) {
                                xt.blastone = true;
                            } else {
                                xt.blastone = false;
                            }
                            dataSource.add(xt);
                        }
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reloads using the spinner's current position. An active query is rerun through searchItem,
     * which notifies the adapter; otherwise the adapter and footer get the fresh dataSource. The
     * unread badge is updated in both cases.
     */
    public void refreshUI() {

        int group = 0;
        if (((MainActivity) getActivity()).mSpinnerAdapter != null) {
            group = getCurGroupBySel(((MainActivity) getActivity()).mSpinnerAdapter.getCheckPos());
        }
        doLoadContactsByGroup(group);

        if (searchString != null && searchString.length() > 0) {
            searchItem(searchString);
        } else {
            if (contactAdapter != null) {
                contactAdapter.resetContactsArray(dataSource);
                contactAdapter.notifyDataSetChanged();
            }
            if (footerTextView != null)
                footerTextView.setText(totalFriends + getString(R.string.contacts_totalnum));
        }

        setAddFriendUnreadBadge(MsgMgr.instance(getContext()).getUnreadAddFriend());

    }

    /**
     * EventBus calls this on the main thread for each posted MsgMgrEvent. Contact, init and
     * add-friend events reload the whole list, while a company update only rewrites the header's
     * company text.
     */
    public void onEventMainThread(MsgMgrEvent mme) {
        switch (mme.event) {
            case MME_DIDMSGMGRFINISHEDINIT:
            case MME_DIDWEBUPDATECONTACTS:
            case MME_NEEDREFRESHADDFRIEND:
                refreshUI();
                break;

            case MME_DIDUPDATECOMPANY:
                if (Login.instance().getCompany().comid > 0) {
                    companyname.setText(Login.instance().getCompany().comname);
                } else {
                    companyname.setText(getString(R.string.company_no_account_hint));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Unlike refreshUI, this always shows the group list, even while searchString still holds a
     * query.
     */
    public void onGroupChanged(int sel) {

        int group = getCurGroupBySel(sel);
        doLoadContactsByGroup(group);

        if (contactAdapter != null) {
            contactAdapter.resetContactsArray(dataSource);
            contactAdapter.notifyDataSetChanged();
        }
        if (footerTextView != null) {
            footerTextView.setText(totalFriends + getString(R.string.contacts_totalnum));
        }
    }

    @Override
    public void needPopMenu(final TContact c, View cellView) {
        Log.d("[ZOZO]", "needPopMenu " + c.getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(R.array.contact_pop_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    String memo = c.getMemo();
                    String memophone = c.getMemophone();
                    if (memo == null) {
                        memo = "";
                    }
                    if (memophone == null) {
                        memophone = "";
                    }
                    Intent intent = new Intent(getActivity(), D6_MemoActivity_.class);
                    intent.putExtra("memovalue", memo);
                    intent.putExtra("memophonevalue", memophone);
                    intent.putExtra("gk", c.getGlobalkey());
                    startActivityForResult(intent, RESULT_REQUEST_MEMO);
                }
            }
        });
        AlertDialog dialog = builder.show();
        CustomDialog.dialogTitleLineColor(getContext(),dialog);
    }

    @Override
    public void didClicked(TContact c, View cellView) {
        Log.d("[ZOZO]", "didClicked " + c.getName());
        // The friend screen takes a User, so the tapped contact is wrapped in one.
        User u = new User(c);
        F2_FriendViewActivity_.intent(this).curUser(u).start();
    }

    /**
     * An empty query, after trimming, restores dataSource and the total footer. Any other query
     * scans MsgMgr's whole contact map rather than just the current group and shows matches in
     * dispSource.
     */
    private void searchItem(String newText) {
        Log.d("[ZOZO]", "search string = " + newText);
        String searchString = newText.trim().toUpperCase();
        if (searchString.length() == 0) {
            this.searchString = null;
            contactAdapter.resetContactsArray(dataSource);
            if (footerTextView != null) {
                footerTextView.setText(totalFriends + getString(R.string.contacts_totalnum));
            }
        } else {
            this.searchString = searchString;

            dispSource.clear();
            char lastindex = 0;

            // Works on a copy of the map's values, and removes nulls before sorting so the
            // comparator never receives one.
            ArrayList<TContact> searchArray = new ArrayList<TContact>(MsgMgr.instance(getContext())._contactsDict.values());
            searchArray.removeAll(Collections.singleton(null));
            // Sorted as the loaded list is.
            Collections.sort(searchArray, new TContactSortByPinyin());
            for (Object obj : searchArray) {
                if (obj instanceof TContact) {
                    TContact t = (TContact) obj;
                    if (t != null && t.getRealCType() == 2) {
                        // The same protected-range rule as doLoadContactsByGroup: gtype 40 to 240
                        // is hidden unless it is a key in _deProtectGroupDict.
                        if (t.getGtype() >= 40 && t.getGtype() <= 240) {
                            if (!MsgMgr.instance(getContext())._deProtectGroupDict.containsKey(t.getGtype())) {
                                continue;
                            }
                        }

                        // The logged-in user's own entry is left out of the results.
                        if (t.getGlobalkey() == Login.instance().globalkey) {
                            continue;
                        }

                        // Name and memo match case-insensitively against the upper-cased query,
                        // and phone matches as a plain substring; query "an" becomes "AN" and
                        // matches the name "Jordan".
                        if (t.getName().toUpperCase().contains(searchString) || t.getPhone().contains(searchString)
                                || (t.getMemo() != null && t.getMemo().toUpperCase().contains(searchString))) {

                            char compare = '#';
                            if (t.getPinyin() != null && t.getPinyin().length() > 0) {
                                compare = t.getPinyin().charAt(0);
                            }
                            if (compare < 'A' || compare > 'Z') {
                                compare = '#';
                            }
                            // lastindex starts at 0, so the first match always gets a header;
                            // later matches with the same letter are appended under the current
                            // one.
                            if (compare == lastindex) {
                                XTContact newxt = new XTContact();
                                newxt.t = t;
                                newxt.blastone = false;
                                dispSource.add(newxt);
                                continue;
                            }

                            String sidx = String.format("%c", compare);
                            lastindex = compare;
                            dispSource.add(sidx);
                            XTContact newxt = new XTContact();
                            newxt.t = t;
                            newxt.blastone = false;
                            dispSource.add(newxt);
                        }
                    }
                }
            }

            // mark the last contact before each index header
            if (dispSource.size() > 0) {
                // Second pass: a row is flagged blastone when it is the final item or is followed
                // by a header. "A", Amy, Anna, "B", Bo flags Anna and Bo.
                for (int i = 0; i < dispSource.size(); ++i) {
                    Object obj = dispSource.get(i);
                    if (obj instanceof XTContact) {
                        XTContact xt = (XTContact) obj;
                        if (i == dispSource.size() - 1) {
                            xt.blastone = true;
                        } else {
                            Object x = dispSource.get(i + 1);
                            if (x instanceof String) {
                                xt.blastone = true;
                            }
                        }
                    }
                }
            }

            contactAdapter.resetContactsArray(dispSource);
            if (footerTextView != null) {
                // The footer is blanked while search results are shown, because totalFriends
                // counts the group list only.
                footerTextView.setText("");
            }
        }

        // Both branches swap the adapter's list above, so the notify covers either case.
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Sends a modifriend request with the session, the friend's global key, the new memo values
     * and moditype 10. Only after the server replies is the cached contact changed and the list
     * refreshed.
     */
    private void changeMemo(final long gk, final String memo, final String memophone) {
        showProgressBar(R.string.contact_updating_memo);
        RequestParams params = new RequestParams();
        params.put("type", "modifriend");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("memo", memo);
        params.put("memophone", memophone);
        params.put("friendgk", gk);
        params.put("moditype", 10);

        WebMgr.instance().request_updateFriend(params,
                new WebMgrCompletion() {
                    @Override
                    public void parseJson(JSONObject json, int error) {
                        boolean bShowError = true;
                        // Success needs both no transport error and a status of 1 in the reply;
                        // the contact is then updated in MsgMgr before refreshUI rebuilds the list
                        // from it.
                        if (error == 0 && json.optInt("status") == 1) {
                            TContact t = MsgMgr.instance(getContext()).queryAContact(gk);
                            if (t != null) {
                                t.setMemo(memo);
                                t.setMemophone(memophone);
                                MsgMgr.instance(getContext()).updateAContact(t);
                                Log.d("[ZOZO]", "changememo c=" + t.getName());
                                showProgressBar(false);
                                showMiddleToast(R.string.contact_modi_memo_ok);
                                refreshUI();
                                return;
                            }
                        }
                        // bShowError is always true, so any path that misses the early return ends
                        // here, including a successful reply whose contact is no longer in MsgMgr.
                        if (bShowError) {
                            showProgressBar(false);
                            showMiddleToast(R.string.contact_modi_memo_failed);
                        }
                    }

                    @Override
                    public void done() {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.menu_org:
                // company
                if (Login.instance().getCompany().comid > 0) {
                    Intent intent = new Intent(getContext(), G5_OrgViewActivity.class);
                    intent.putExtra("fid", 0);
                    intent.putExtra("editable", false);
                    startActivity(intent);
                } else {
                    G1_ApplyCompanyActivity_.intent(this).start();
                }
                break;
            case R.id.menu_newfriends:
                D2_1_NewFriendActivity_.intent(getContext()).start();
                break;

            default:
                break;
        }
    }
    /**
     * The badge is built on first use on the header's unread_notify view, so listHeaderView must
     * already be inflated. Zero hides it, and other counts are shown, capped as text: 7 shows "7"
     * and 150 shows "99+".
     */
    public void setAddFriendUnreadBadge(int unreadNum) {
        if (afBadge == null) {
            View cn = listHeaderView.findViewById(R.id.unread_notify);
            afBadge = new BadgeView(getContext(), cn);
            afBadge.setBadgePosition(2);
            afBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            afBadge.setBackgroundResource(R.drawable.message_notify);
            afBadge.setGravity(Gravity.CENTER);
        }

        if (unreadNum == 0) {
            afBadge.hide();
        } else {
            String notify = null;
            if (unreadNum > 99) {
                notify = "99+";
            } else {
                notify = Integer.toString(unreadNum);
            }
            afBadge.setText(notify);
            afBadge.show();
        }
    }
}
