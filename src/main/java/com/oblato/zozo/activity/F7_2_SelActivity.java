/*
 * Shows the user's Fapiao records fetched from the server as a list and lets the user pick one,
 * which is returned to the caller as the activity result under EXTRA_SELFAPIAO. initViews binds
 * the adapter and starts webUpdate, whose callback refills dataSource. The adapter reads
 * dataSource and selfid directly, so every change to the list must be followed by updateViews. The
 * toolbar opens F7_1_AddActivity_ to add a record, and each row's edit icon opens it to edit one.
 * onActivityResult merges the returned record into dataSource without another server round trip.
 */
package com.oblato.zozo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Fapiao;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.f7_2_activity_sel)
public class F7_2_SelActivity extends BackActivity {
    /**
     * Request codes passed to startForResult and matched in onActivityResult to tell an add result
     * from an edit result.
     */
    public static final int RESULT_REQUEST_ADD = 1000;
    public static final int RESULT_REQUEST_EDIT = 1001;

    /**
     * Key under which doSelect puts the chosen record in the result intent; callers read the
     * record back with this constant.
     */
    public static final String EXTRA_SELFAPIAO = "fapaio";

    private FapiaoAdapter adapter;

    /* views */
    @ViewById
    ListView listView;
    @ViewById
    View blankLayout;

    /**
     * fid of the record the caller currently has chosen, injected from the launching intent; that
     * record's row shows selicon. With the default 0, no row is marked unless some record has fid
     * 0.
     */
    @Extra
    int selfid = 0;

    /**
     * Shared by the adapter and the web callback; the adapter keeps no copy, so every mutation
     * must be followed by updateViews to redraw.
     */
    private List<Fapiao> dataSource = new ArrayList<Fapiao>();
    /**
     * Guards webUpdate so that a call made while a request is pending sends nothing; the callback
     * clears it before anything else.
     */
    private boolean isLoading = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initViews(){
        // The adapter must exist before updateViews runs, because updateViews calls
        // notifyDataSetChanged on it.
        adapter = new FapiaoAdapter(this);
        listView.setAdapter(adapter);

        // Shows the blank layout at once, since dataSource stays empty until the server replies.
        updateViews();
        webUpdate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_REQUEST_ADD) {
            if (resultCode == RESULT_OK && data != null) {
                // Both the add and the edit flow return the record under the key "fapiao", not
                // EXTRA_SELFAPIAO.
                Fapiao fp = (Fapiao)data.getSerializableExtra("fapiao");
                if (fp != null) {
                    // Inserted at index 0 so the new record appears at the top; the list is not
                    // reloaded from the server.
                    dataSource.add(0, fp);
                    updateViews();
                }
            }
        } else if (requestCode == RESULT_REQUEST_EDIT) {
            if (resultCode == RESULT_OK && data != null) {
                Fapiao fp = (Fapiao)data.getSerializableExtra("fapiao");
                if (fp != null) {
                    // Finds the entry with the same fid and updates it in place, so row positions
                    // do not change. If no entry has that fid, the result is dropped and nothing
                    // is redrawn.
                    for (Fapiao fapiao : dataSource) {
                        if (fapiao.fid == fp.fid) {
                            fapiao.fromFapiao(fp);
                            updateViews();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Call after any change to dataSource: it refreshes the rows and toggles the empty-state view.
     */
    void updateViews() {
        adapter.notifyDataSetChanged();
        setBlankLayout();
    }

    private void setBlankLayout() {
        // @ViewById leaves the field null when the layout has no view with that id, so this check
        // keeps the method from crashing.
        if (blankLayout != null) {
            if (dataSource.size() == 0) {
                blankLayout.setVisibility(View.VISIBLE);
            } else {
                blankLayout.setVisibility(View.GONE);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    // Click Methods
    @Click
    void toolbar_add() {
        // Opens the generated intent builder with editmode false; the new record arrives in
        // onActivityResult under RESULT_REQUEST_ADD.
        F7_1_AddActivity_.intent(this)
                .editmode(false)
                .startForResult(RESULT_REQUEST_ADD);
    }

    private void doEdit(Fapiao fp) {
        F7_1_AddActivity_.intent(this)
                .editmode(true)
                .editFapiao(fp)
                .startForResult(RESULT_REQUEST_EDIT);
    }

    /**
     * Hands fp back to the caller and closes the screen; the selection is not sent to the server.
     */
    private void doSelect(Fapiao fp) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELFAPIAO, fp);
        setResult(RESULT_OK, intent);
        finish();
    }


    /////////////////////////////////////////////////////////////////////
    // web communication
    private void webUpdate() {
        if (isLoading == false) {
            isLoading = true;
            showProgressBar(true, R.string.loading);

            RequestParams params = new RequestParams();
            // Marks the call as a list fetch; the login's globalkey and websession are sent with
            // it.
            params.put("type", "getfapiaolist");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);

            WebMgr.instance().request_Fapiao(params, new WebMgrCompletion() {
                @Override
                public void done() {

                }

                @Override
                public void parseJson(JSONObject json, int error) {
                    // Reset first so that both the success path and the failure path release the
                    // guard and hide the progress bar.
                    isLoading = false;
                    showProgressBar(false);

                    // Only error 0 together with status 1 counts as success. optInt returns 0 for
                    // a missing status, so a reply without one falls through to the failure toast.
                    if (error == 0) {
                        int status = json.optInt("status");

                        Log.d("[ZOZO]", "webUpdate:" + json.toString());
                        if (status == 1) {

                            JSONArray dataArray = json.optJSONArray("data");
                            // The list is cleared only on success, so a failed reload keeps
                            // whatever was shown. Array entries that are not JSON objects are
                            // skipped. An empty or missing data array leaves the list empty, and
                            // the blank layout is shown.
                            dataSource.clear();
                            if (dataArray != null && dataArray.length() > 0) {
                                for (int i = 0; i < dataArray.length(); ++i) {
                                    JSONObject fpJson = dataArray.optJSONObject(i);
                                    if (fpJson != null) {
                                        Fapiao fp = new Fapiao();
                                        fp.fromJson(fpJson);
                                        dataSource.add(fp);
                                    }
                                }
                            }

                            updateViews();

                            // Returns so that the failure toast below runs only when error is
                            // nonzero or status is not 1.
                            return;
                        }

                    }

                    showMiddleToast(R.string.fapiao_query_failed);
                }
            });
        }
    }

    /////////////////////////////////////////////////////////////////////
    // define
    /////////////////////////////////////////////////////////////////////
    static class ViewHolder {
        /**
         * Row views are cached in each inflated row's tag, so findViewById runs once per row
         * rather than on every bind.
         */
        ImageView selicon;
        TextView comname;
        TextView addr;
        ImageView editicon;
    }

    /**
     * Adapter over the activity's dataSource. getItemId returns the position, so ids shift when a
     * record is inserted at the top.
     */
    private class FapiaoAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater = null;
        private Context ctx;

        public FapiaoAdapter(Context context) {
            ctx = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataSource.size();
        }

        @Override
        public Object getItem(int position) {
            return dataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder = null;

            // Views are inflated and looked up only for a new row; a recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {
                mHolder = new ViewHolder();

                convertView = mLayoutInflater.inflate(R.layout.f7_2_fapiaoitem, parent, false);
                mHolder.selicon = (ImageView) convertView.findViewById(R.id.selicon);
                mHolder.comname = (TextView) convertView.findViewById(R.id.comname);
                mHolder.addr = (TextView) convertView.findViewById(R.id.addr);
                mHolder.editicon = (ImageView) convertView.findViewById(R.id.editicon);

                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            final Fapiao fp = dataSource.get(position);
            if (fp != null) {
                // Only the row whose fid equals selfid gets the mark. The else branch is needed
                // because a recycled row may still show the mark from an earlier record.
                if (selfid == fp.fid) {
                    mHolder.selicon.setVisibility(View.VISIBLE);
                } else {
                    mHolder.selicon.setVisibility(View.GONE);
                }
                mHolder.comname.setText(fp.comname);
                mHolder.addr.setText(fp.addr);

                // Listeners are set again on every bind so that a recycled row acts on its current
                // record. The edit icon opens the editor, while a tap anywhere else on the row
                // selects the record.
                mHolder.editicon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doEdit(fp);
                    }
                });

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doSelect(fp);
                    }
                });
            }
            return convertView;
        }
    }

}
