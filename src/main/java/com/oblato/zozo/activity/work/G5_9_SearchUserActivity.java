/*
 * Searches for users by a number typed into the action-bar search view and returns the chosen user
 * to the calling screen. A submit or a click on the search button sends the stripped query to
 * WebMgr. The response callback refills searchedArray and merges per-user join states into
 * joinStatusDict. It then copies the list into the adapter, whose rows read joinStatusDict to
 * choose between an add button and a status label. Tapping a row's add button finishes the
 * activity with that user as the result.
 */
package com.oblato.zozo.activity.work;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BaseActivity;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.User;
import com.oblato.zozo.view.AvatarCacheView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class G5_9_SearchUserActivity extends BaseActivity {
    public static final String EXTRA_USER = "user";
    /**
     * Holds the latest search results. The adapter keeps its own copy, so edits here show only
     * after resetData and notifyDataSetChanged.
     */
    private List<User> searchedArray = new ArrayList<User>();
    /**
     * Maps a user's globalkey to the join state from the last response that listed that user. It
     * is only added to, never cleared, so entries can remain from earlier searches.
     */
    private Map<Long, Integer> joinStatusDict = new HashMap<Long, Integer>();
    private SearchView searchView;
    private TextView searchBtn;
    private View noUserView;
    private ListView userListView;
    private G5_9_SearchUserAdapter adapter;
    /**
     * Updated on every keystroke so the separate search button can search the current text without
     * a submit.
     */
    private String curSearchString;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g5_9_activity_search_user);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.activity_search_actionbar);

        searchView = (SearchView) findViewById(R.id.searchView);
        searchBtn = (TextView) findViewById(R.id.searchbtn);
        // Expands the search view and opens it non-iconified so the text field is ready for input
        // as soon as the screen opens.
        searchView.onActionViewExpanded();
        searchView.setIconified(false);
        // Reaches into the SearchView's inner text field to set its colour and hint, which
        // SearchView does not expose directly.
        final SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
        textView.setTextColor(0xffffffff);
        textView.setHint(getString(R.string.contact_addfriend_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // ここで検索
                searchUserWithStr(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Only records the text; no request is sent until submit or the button is pressed.
                curSearchString = s;
                return true;
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks while the field is null (before any typing) or empty.
                if(curSearchString != null && curSearchString.length() > 0 ) {
                    searchUserWithStr(curSearchString);
                }
            }
        });

        noUserView = findViewById(R.id.layout_no_user);

        userListView = (ListView) findViewById(R.id.userListView);
        // searchedArray is still empty here, so the adapter starts with no rows.
        adapter = new G5_9_SearchUserAdapter(G5_9_SearchUserActivity.this, searchedArray);
        userListView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if ( item.getItemId() ==  android.R.id.home ) {
            // Respond to the action bar's Up/Home button
            finish();
            // Passing 0 and 0 closes the screen with no transition animation.
            overridePendingTransition(0, 0);
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Shows the empty-results view when searchedArray has no users and hides it otherwise. The
     * null check guards calls made before onCreate has looked the view up.
     */
    private void setNoUserView() {
        if( noUserView != null ) {
            if (searchedArray.size() == 0) {
                noUserView.setVisibility(View.VISIBLE);
            } else {
                noUserView.setVisibility(View.GONE);
            }
        }
    }

    private void searchUserWithStr(String searchstring) {
        showProgressBar(true,getString(R.string.loading));
        // The request is built from the text returned by Helper.pureNumFromStr, not from the raw
        // query.
        String strippedStr = Helper.pureNumFromStr(searchstring);
        Log.d("[ZOZO]", "searchUserWithStr:" + strippedStr);

        // If nothing is left after stripping, no request is sent: the progress bar is hidden and
        // the current results stay as they were.
        if( strippedStr.length() > 0 ) {
            RequestParams params = new RequestParams();
            params.put("type","search");
            params.put("globalkey",Login.instance().globalkey);
            params.put("session",Login.instance().websession);
            params.put("number",strippedStr);
            // getjoindata asks the server to return the joindata array that the callback reads
            // into joinStatusDict.
            params.put("getjoindata",1);
            params.put("onlyphone",1);

            WebMgr.instance().request_SearchUser(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    showProgressBar(false);
                    // The list is cleared before the error and status checks. A failed request or
                    // a status other than 1 therefore leaves no results and shows the empty view.
                    searchedArray.clear();
                    if (error == 0) {
                        if (json.optInt("status") == 1) {
                            JSONArray uArray = json.optJSONArray("data");
                            if (uArray != null && uArray.length() > 0) {
                                for (int i = 0; i < uArray.length(); i++) {
                                    JSONObject d = uArray.optJSONObject(i);
                                    if (d != null) {
                                        User u = new User();
                                        u.basicFromJson(d);
                                        // Leaves the logged-in user out of their own search
                                        // results.
                                        if (u.globalkey != Login.instance().globalkey) {
                                            searchedArray.add(u);
                                        }
                                    }
                                }
                            }

                            JSONArray jArray = json.optJSONArray("joindata");
                            if (jArray != null && jArray.length() > 0) {
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject j = jArray.optJSONObject(i);
                                    if (j != null) {
                                        // optLong and optInt fall back to 0, so an entry without
                                        // joinstatus is stored as state 0, the same as a user with
                                        // no entry.
                                        long gk = j.optLong("globalkey");
                                        int jstate = j.optInt("joinstatus");
                                        joinStatusDict.put(gk, jstate);
                                    }
                                }
                            }
                        }
                    }
                    setNoUserView();
                    // resetData must come before notifyDataSetChanged, because the adapter draws
                    // from its own copy rather than from searchedArray.
                    adapter.resetData(searchedArray);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void done() {

                }
            });
        } else {
            showProgressBar(false);
        }
    }

    /**
     * Returns the selected user to the caller under EXTRA_USER with RESULT_OK and closes this
     * screen.
     */
    private void addBtnClick(User u) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_USER,u);
        setResult(RESULT_OK,intent);
        finish();
    }

    private void handleClick(final User u) {
    }

    /**
     * Caches the row's subviews in the row's tag so a recycled row skips the findViewById lookups.
     */
    static class UserViewHolder {
        AvatarCacheView avatar;
        TextView name;
        TextView status;
        Button statusBtn;
    }

    /**
     * Adapter over a private copy of the search results. Each row's controls depend on the user's
     * comid and on the activity's joinStatusDict.
     */
    private class G5_9_SearchUserAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater = null;
        private ArrayList<User> dataSource = new ArrayList<User>();
        private Context ctx;

        public G5_9_SearchUserAdapter(Context context,List<User> userlist){
            ctx = context;
            mLayoutInflater = LayoutInflater.from(context);
            // An empty or null list leaves dataSource empty.
            if( userlist != null && userlist.size() > 0 ) {
                dataSource.clear();
                dataSource.addAll(userlist);
            }
        }

        public void resetData(List<User> userlist) {
            // Clearing first means a null or empty list empties the adapter rather than keeping
            // old rows.
            dataSource.clear();
            if( userlist != null && userlist.size() > 0 ) {
                dataSource.addAll(userlist);
            }
        }

        // BaseAdapterに必須のOverride
        //表示データ数確認のメソッド(必須)
        public int getCount() {
            return (dataSource == null) ? 0 : dataSource.size();
        }

        //引数のposition番目使っているのリスト要素(必須)
        public Object getItem(int position) {
            // Returns null for positions outside the list instead of throwing.
            return position < getCount() && position >= 0 ? dataSource.get(position) : null;
        }

        //引数のposition番目のIDを返却する(必須)
        public long getItemId(int position) {
            // The row position doubles as the item id, so ids are not stable across resetData
            // calls.
            return position;
        }

        //リスト1行分のビュー作成して返却する（必須）
        //positionは0はじまり
        //convertViewは使い回しできるview(1度作ったら再利用する）
        public View getView(final int position, View convertView, ViewGroup parent) {
            final User u = (User) dataSource.get(position);
            UserViewHolder vh;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.g5_9_searchuser_item, parent, false);
                vh = new UserViewHolder();
                vh.avatar = (AvatarCacheView)convertView.findViewById(R.id.avatar);
                vh.name = (TextView) convertView.findViewById(R.id.name);
                vh.status = (TextView) convertView.findViewById(R.id.status);
                vh.statusBtn = (Button)convertView.findViewById(R.id.statusBtn);
                convertView.setTag(vh);
            } else {
                vh = (UserViewHolder) convertView.getTag();
            }

            // A user whose globalkey is 1 gets a fixed drawable instead of the cached avatar.
            if(u.globalkey == 1) {
                vh.avatar.setAvatarResource(R.drawable.gk1);
            } else {
                vh.avatar.setAvatar(u.globalkey,u.avatar);
            }
            vh.name.setText(u.name);
            // A user with no join state on record is treated as state 0.
            int staffState = 0;
            Integer jstate =  joinStatusDict.get(u.globalkey);
            if(jstate != null ) {
                staffState = jstate.intValue();
            }
            // For example, comid 0 with state 4 hides the button and shows a status text, while
            // state 2 shows the button. Any comid other than 0 hides the button and shows a text.
            // Both views have their visibility set in every branch because a recycled row may
            // still hold the previous user's settings.
            if (u.comid == 0) {
                switch (staffState) {
                    case 0:
                        vh.statusBtn.setVisibility(View.VISIBLE);
                        vh.status.setVisibility(View.GONE);
                        break;
                    case 1:
                        vh.status.setText("已加入");
                        vh.statusBtn.setVisibility(View.GONE);
                        vh.status.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        vh.statusBtn.setVisibility(View.VISIBLE);
                        vh.status.setVisibility(View.GONE);
                        break;
                    case 3:
                        vh.statusBtn.setVisibility(View.VISIBLE);
                        vh.status.setVisibility(View.GONE);
                        break;
                    case 4:
                        vh.status.setText("已邀请");
                        vh.statusBtn.setVisibility(View.GONE);
                        vh.status.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        vh.statusBtn.setVisibility(View.VISIBLE);
                        vh.status.setVisibility(View.GONE);
                        break;
                    default:
                        vh.statusBtn.setVisibility(View.VISIBLE);
                        vh.status.setVisibility(View.GONE);
                        break;
                }
            } else {
                vh.status.setText("其他公司员工");
                vh.statusBtn.setVisibility(View.GONE);
                vh.status.setVisibility(View.VISIBLE);
            }


            // Listeners are set again on every bind so that a recycled row acts on the user it now
            // shows, not the one it was created for.
            vh.statusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addBtnClick(u);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick(u);
                }
            });

            return convertView;
        }
    }
}
