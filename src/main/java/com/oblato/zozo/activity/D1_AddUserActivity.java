/*
 * Lets the user look up other users by a number typed into a search view placed in the action bar,
 * and lists the matches. The text is tracked as it changes. Submitting from the keyboard or
 * tapping the search button sends the string returned by Helper.pureNumFromStr to
 * WebMgr.request_SearchUser, with the login's globalkey and web session. Each reply refills
 * searchedArray, the list the adapter was built with. It then toggles the empty-result view and
 * refreshes the list, and tapping a row opens that user's profile.
 */
package com.oblato.zozo.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.adapter.D1_AddContactAdapter;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.interf.ListWithButtonListener;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.User;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 联系人/添加好友页面
 */



public class D1_AddUserActivity extends BaseActivity implements ListWithButtonListener {
    private TextView searchBtn;
    private SearchView searchView;
    /**
     * Holds the query as last typed and stays null until the first text change, so the search
     * button checks for null and empty before using it.
     */
    private String curSearchString;

    private View noUserView;
    private ListView userListView;
    private D1_AddContactAdapter adapter;
    /**
     * Given to the adapter in onCreate and cleared and refilled in place by every search reply.
     */
    private List<User> searchedArray = new ArrayList<User>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d1_activity_add_user);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.activity_search_actionbar);

        searchView = (SearchView) findViewById(R.id.searchView);
        searchBtn = (TextView) findViewById(R.id.searchbtn);

        // Expanding and de-iconifying opens the text field right away, so typing needs no tap on
        // the search icon first.
        searchView.onActionViewExpanded();
        searchView.setIconified(false);
        // The inner text field is found by its id only to make its text white and set the hint.
        SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        textView.setTextColor(Color.WHITE);
        textView.setHint(getString(R.string.contact_addfriend_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchUserWithStr(s);
                // Returning true marks the submit as handled here.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                curSearchString = s;
                return true;
            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curSearchString != null && curSearchString.length() > 0) {
                    searchUserWithStr(curSearchString);
                }
            }
        });

        noUserView = findViewById(R.id.layout_no_user);
        userListView = (ListView) findViewById(R.id.userListView);

        adapter = new D1_AddContactAdapter(this, this, searchedArray);
        userListView.setAdapter(adapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen with no exit animation; any other item falls through to
        // the base class.
        boolean bHandled = false;
        if (item.getItemId() == android.R.id.home) {
            bHandled = true;
            finish();
            overridePendingTransition(0, 0);
        }
        if (!bHandled) bHandled = super.onOptionsItemSelected(item);
        return bHandled;
    }

    /**
     * Shows the empty-result view only while the latest search left no users; the null check
     * covers a layout without that view.
     */
    private void setNoUserView() {
        if (noUserView != null) {
            if (searchedArray.size() == 0) {
                noUserView.setVisibility(View.VISIBLE);
            } else {
                noUserView.setVisibility(View.GONE);
            }
        }
    }

    private void searchUserWithStr(String searchstring) {
        String strippedStr = Helper.pureNumFromStr(searchstring);
        Log.d("[ZOZO]", "searchUserWithStr:" + strippedStr);

        // An empty stripped string sends no request, leaving the list and the empty view as they
        // were.
        if (strippedStr.length() > 0) {
            showProgressBar(true, getString(R.string.loading));
            RequestParams params = new RequestParams();
            params.put("type", "search");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("number", strippedStr);

            WebMgr.instance().request_SearchUser(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    showProgressBar(false);
                    // Clearing before the error check means a failed or empty reply shows an empty
                    // list rather than the previous results.
                    searchedArray.clear();

                    if (error == 0) {
                        int status = json.optInt("status");
                        if (status == 1) {
                            JSONArray uArray = json.optJSONArray("data");
                            if (uArray != null && uArray.length() > 0) {
                                boolean bFoundMe = false;

                                for (int i = 0; i < uArray.length(); ++i) {
                                    JSONObject d = uArray.optJSONObject(i);
                                    if (d != null) {
                                        User u = new User();
                                        u.basicFromJson(d);
                                        // The logged-in user's own entry is dropped but
                                        // remembered, so a search that matched only oneself can
                                        // show the notice below instead of a silent empty list.
                                        if (u.globalkey == Login.instance().globalkey) {
                                            bFoundMe = true;
                                        } else {
                                            searchedArray.add(u);
                                        }
                                    }
                                }

                                if (bFoundMe && searchedArray.size() == 0) {
                                    //只搜到自己时 提示不能添加自己
                                    showDialog(getString(R.string.dlg_title_hint),
                                            getString(R.string.add_contact_cannot_add_self),
                                            null, null,
                                            getString(R.string.btn_dialog_common),
                                            null);
                                }
                            }
                        }
                    }

                    // Runs for every reply, errors included, so the empty view and the rows are
                    // both rebuilt from searchedArray after each search.
                    setNoUserView();

                    adapter.resetData(searchedArray);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void done() {

                }
            });
        }
    }

    @Override
    public void onItemClick(Object item, View view) {
        // Rows are User objects; the profile screen is opened by the user's globalkey.
        User u = (User) item;
        if (u != null) {
            Log.d("[ZOZO]", "CLICK user: " + u.name);
            Helper.gotoUserInfo(u.globalkey, this, false);
        }
    }

    @Override
    public void onButtonClick(Object item, Object param) {

    }
}
