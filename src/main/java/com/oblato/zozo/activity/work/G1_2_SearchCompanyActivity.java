/*
 * Searches companies by name and lets the user ask to join one. The SearchView records each text
 * change in curSearchString. Both the keyboard submit action and the action-bar search button call
 * searchUserWithStr, which sends a "search" request. When the reply arrives it refills
 * searchedArray, toggles the no-result view and pushes the list into the adapter. Each row's
 * button opens G1_3_AuthCompanyActivity with that company's comid and globalkey.
 */
package com.oblato.zozo.activity.work;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BaseActivity;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Company;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class G1_2_SearchCompanyActivity extends BaseActivity {

    /**
     * Row view cache kept in each row's tag, so recycled rows skip findViewById.
     */
    static class ComViewHolder {
        ImageView logo;
        TextView name;
        Button rbutton;
    }

    /**
     * Holds its own copy of the results; after resetData the caller must call notifyDataSetChanged
     * for the list to redraw.
     */
    public class G1_AddCompanyAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater = null;
        private ArrayList<Company.CompanySearchResult> dataSource = new ArrayList<Company.CompanySearchResult>();
        private Context ctx;

        public G1_AddCompanyAdapter(Context context, List<Company.CompanySearchResult> comlist) {
            ctx = context;
            this.mLayoutInflater = LayoutInflater.from(context);
            // A null or empty list leaves the adapter empty.
            if (comlist != null && comlist.size() > 0) {
                dataSource.clear();
                dataSource.addAll(comlist);
            }
        }

        /**
         * Clears first, so a null or empty list empties the adapter. dataSource is a separate
         * list, so clearing it never clears the caller's list, even when that list is
         * searchedArray.
         */
        public void resetData(List<Company.CompanySearchResult> comlist) {
            dataSource.clear();
            if (comlist != null && comlist.size() > 0) {
                dataSource.addAll(comlist);
            }
        }

        @Override
        public int getCount() {
            return dataSource == null ? 0 : dataSource.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the range return null instead of throwing.
            return position < this.getCount() && position >= 0 ? dataSource.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they do not follow a company across resetData.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ComViewHolder vh;
            final Company.CompanySearchResult c = dataSource.get(position);

            // A view is inflated only when no recycled row is offered; otherwise its cached holder
            // is reused.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.g1_2_search_com_item, parent, false);
                vh = new ComViewHolder();
                vh.logo = (ImageView) convertView.findViewById(R.id.logo);
                vh.name = (TextView) convertView.findViewById(R.id.name);
                vh.rbutton = (Button) convertView.findViewById(R.id.rbutton);
                convertView.setTag(vh);
            } else {
                vh = (ComViewHolder) convertView.getTag();
            }

            String logourl;
            if (c.logo != null && c.logo.length() > 0) {
                logourl = WebMgr.composeComLogoPath(c.logo);
            } else {
                logourl = "drawable://2130837631";
            }
            ImageLoader.getInstance().displayImage(logourl, vh.logo, ImageLoadTool.comlogooptions);

            vh.name.setText(c.comname);
            // The listener is set again on every bind, so a recycled row always applies for the
            // company now at its position.
            vh.rbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyCompany(c);
                }
            });

            return convertView;
        }
    }

    private SearchView searchView;
    private TextView searchBtn;
    private ListView userListView;
    private View noResultView;
    private G1_AddCompanyAdapter adapter;
    /**
     * Latest query text from onQueryTextChange; null until the user types, which the search button
     * checks for.
     */
    private String curSearchString;
    private List<Company.CompanySearchResult> searchedArray = new ArrayList<Company.CompanySearchResult>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g1_2_activity_search_company);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.activity_search_actionbar);

        searchView = (SearchView) findViewById(R.id.searchView);
        searchBtn = (TextView) findViewById(R.id.searchbtn);
        // Expands the SearchView and keeps it open, so the text field is ready as soon as the
        // screen appears.
        searchView.onActionViewExpanded();
        searchView.setIconified(false);
        final SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
        textView.setTextColor(Color.WHITE);
        textView.setHint(getString(R.string.company_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning true marks the submit as handled here.
                searchUserWithStr(s);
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
                // The button ignores null or empty text; searchUserWithStr also trims the text and
                // ignores input that is only whitespace.
                if (curSearchString != null && curSearchString.length() > 0) {
                    searchUserWithStr(curSearchString);
                }
            }
        });

        noResultView = (View) findViewById(R.id.layout_no_result);

        userListView = (ListView) findViewById(R.id.userListView);
        adapter = new G1_AddCompanyAdapter(this, searchedArray);
        userListView.setAdapter(adapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes the screen with no transition animation; any other item goes to
        // the superclass.
        boolean isback = false;
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            this.overridePendingTransition(0, 0);
            isback = true;
        }

        if (!isback) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The no-result view is shown only while searchedArray is empty.
     */
    private void setNoUserView() {
        if (noResultView != null) {
            if (searchedArray.size() == 0) {
                noResultView.setVisibility(View.VISIBLE);
            } else {
                noResultView.setVisibility(View.GONE);
            }
        }
    }

    private void searchUserWithStr(String searchstring) {
        final String strippedStr = searchstring.trim();
        Log.d("[ZOZO]", "searchCOMWithStr:" + strippedStr);

        if (strippedStr.length() > 0) {

            // There is no in-flight guard, so a new search can start while an earlier one is still
            // pending.
            showProgressBar(true, getString(R.string.loading));

            RequestParams params = new RequestParams();
            params.put("type", "search");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("com", strippedStr);
            params.put("mode", 2);
            WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {
                @Override
                public void done() {

                }

                @Override
                public void parseJson(JSONObject json, int error) {
                    // The progress bar is hidden on every outcome, including failures.
                    showProgressBar(false);

                    // Cleared before parsing, so a failed request or a non-1 status shows an empty
                    // list and the no-result view instead of stale results.
                    searchedArray.clear();
                    if (error == 0) {
                        int status = json.optInt("status");
                        if (status == 1) {
                            JSONArray cArray = json.optJSONArray("data");
                            if (cArray != null && cArray.length() > 0) {
                                for (int i = 0; i < cArray.length(); ++i) {
                                    JSONObject d = cArray.optJSONObject(i);
                                    // Array entries that are not JSON objects are skipped.
                                    if (d != null) {
                                        Company.CompanySearchResult c = new Company.CompanySearchResult();
                                        c.fromBasicJson(d);
                                        searchedArray.add(c);
                                    }
                                }
                            }
                        }
                    }

                    setNoUserView();
                    adapter.resetData(searchedArray);
                    adapter.notifyDataSetChanged();

                }
            });

        }
    }

    private void applyCompany(Company.CompanySearchResult c) {
        // Opens the join request screen. It passes the company id, and the globalkey that receives
        // the notification once the request succeeds.
        if (c != null) {
            G1_3_AuthCompanyActivity_.intent(G1_2_SearchCompanyActivity.this)
                    .comid(c.comid)
                    .globalkey(c.globalkey)
                    .start();

        }
    }
}
