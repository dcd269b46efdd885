/*
 * Manages the user's list of Fapiao records. It loads them from the server, marks one as the
 * default, removes records after a confirmation dialog, and opens the editor and a detail screen.
 * All three server calls go through WebMgr.request_Fapiao with a type parameter plus the login's
 * globalkey and websession. Their callbacks update dataSource and defaultfid, then call
 * updateViews. isLoading guards the list fetch, while submitting is shared by remove and
 * set-default, so only one of those two can be pending at a time.
 */
package com.oblato.zozo.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.f7_activity_fapiao)
public class F7_FapiaoActivity extends BackActivity {

    /**
     * Request codes matched in onActivityResult. They have the same values as in F7_2_SelActivity,
     * but each activity receives only the results of the activities it started.
     */
    public static final int RESULT_REQUEST_ADD = 1000;
    public static final int RESULT_REQUEST_EDIT = 1001;

    private FapiaoAdapter adapter;

    /* views */
    @ViewById
    ListView listView;
    @ViewById
    View blankLayout;

    /**
     * Read directly by the adapter, so every mutation must be followed by updateViews.
     */
    private List<Fapiao> dataSource = new ArrayList<Fapiao>();
    private boolean isLoading = false;
    /**
     * Shared by doWebRemove and doWebSetDefault: while either request is pending, a second remove
     * or set-default is silently dropped.
     */
    private boolean submitting = false;
    /**
     * fid of the server's default record; the adapter compares each row with it to draw the
     * checked circle. It starts at 0 and is replaced by the list fetch, by a removal reply or by a
     * successful set-default.
     */
    private int defaultfid = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initViews() {
        adapter = new FapiaoAdapter(this);
        listView.setAdapter(adapter);

        // Shows the empty state until the server's reply fills the list.
        updateViews();
        webUpdate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_REQUEST_ADD) {
            if (resultCode == RESULT_OK && data != null) {
                Fapiao fp = (Fapiao)data.getSerializableExtra("fapiao");
                if (fp != null) {
                    // The new record goes to the top of the list without a refetch.
                    dataSource.add(0, fp);
                    updateViews();
                }
            }
        } else if (requestCode == RESULT_REQUEST_EDIT) {
            if (resultCode == RESULT_OK && data != null) {
                Fapiao fp = (Fapiao)data.getSerializableExtra("fapiao");
                if (fp != null) {
                    // Copies the edited fields into the existing entry with the same fid; if no
                    // entry matches, the result is ignored.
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
     * Call after any change to dataSource or defaultfid: it rebinds the rows and toggles the
     * empty-state view.
     */
    void updateViews() {
        adapter.notifyDataSetChanged();
        setBlankLayout();
    }

    private void setBlankLayout() {
        // @ViewById leaves the field null when the layout has no such view, so this check keeps
        // the method from crashing.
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
        // Opens the editor in add mode; the created record comes back through onActivityResult
        // with RESULT_REQUEST_ADD.
        F7_1_AddActivity_.intent(this)
                .editmode(false)
                .startForResult(RESULT_REQUEST_ADD);
    }

    private void doDefault(Fapiao fp) {
        // A tap on the row that is already the default sends no request.
        if (defaultfid != fp.fid) {
            doWebSetDefault(fp);
        }
    }

    private void doRemove(final Fapiao fp) {
        // Asks for confirmation first. Only the listener given here calls doWebRemove; the other
        // listener passed is null.
        showDialog(getString(R.string.dlg_title_hint), getString(R.string.fapiao_remove_hint),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doWebRemove(fp);
                    }
                }, null,
                getString(R.string.btn_fapiao_remove), getString(R.string.btn_dialog_cancel));
    }

    private void doEdit(Fapiao fp) {
        F7_1_AddActivity_.intent(this)
                .editmode(true)
                .editFapiao(fp)
                .startForResult(RESULT_REQUEST_EDIT);
    }

    /**
     * Opens the read-only detail screen with fp as the curFapiao extra; no result is expected
     * back.
     */
    private void doViewDetail(Fapiao fp) {
        F7_3_ViewActivity_.intent(this)
                .curFapiao(fp)
                .start();
    }

    /////////////////////////////////////////////////////////////////////
    // web communication
    private void webUpdate() {
        // A fetch requested while one is still pending is dropped.
        if (isLoading == false) {
            isLoading = true;
            showProgressBar(true, R.string.loading);

            RequestParams params = new RequestParams();
            params.put("type", "getfapiaolist");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);

            WebMgr.instance().request_Fapiao(params, new WebMgrCompletion() {
                @Override
                public void done() {

                }

                @Override
                public void parseJson(JSONObject json, int error) {
                    // Reset before the reply is checked, so the guard and the progress bar are
                    // released on failure too.
                    isLoading = false;
                    showProgressBar(false);

                    if (error == 0) {
                        int status = json.optInt("status");

                        Log.d("[ZOZO]", "webUpdate:" + json.toString());
                        if (status == 1) {

                            JSONArray dataArray = json.optJSONArray("data");
                            // Cleared only after a successful reply, so a failed refresh keeps the
                            // current rows. Array entries that are not JSON objects are skipped.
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

                            // The default id comes from a top-level "fid" key next to "data".
                            // optInt yields 0 when the key is missing, and then no row shows as
                            // default unless one has fid 0.
                            defaultfid = json.optInt("fid");

                            updateViews();

                            return;
                        }

                    }

                    // Reached for a nonzero error or for any status other than 1; a missing status
                    // reads as 0.
                    showMiddleToast(R.string.fapiao_query_failed);
                }
            });
        }
    }

    private void doWebRemove(final Fapiao fp) {
        if (submitting == false) {
            submitting = true;
            showProgressBar(true);

            RequestParams params = new RequestParams();
            params.put("type", "delfapiao");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            // The fid tells the server which record to delete.
            params.put("fid", fp.fid);

            WebMgr.instance().request_Fapiao(params, new WebMgrCompletion() {
                @Override
                public void done() {

                }

                @Override
                public void parseJson(JSONObject json, int error) {
                    // Reset first so that a failed removal also releases the shared guard and
                    // hides the progress bar.
                    submitting = false;
                    showProgressBar(false);

                    if (error == 0) {
                        int status = json.optInt("status");

                        Log.d("[ZOZO]", "doWebRemove:" + json.toString());
                        if (status == 1) {
                            // On success, the reply's "data" value becomes the new default fid, so
                            // the checked circle can move to another record when the removed one
                            // was the default.
                            defaultfid = json.optInt("data");
                            // Removes fp from the local list instead of fetching the list again.
                            dataSource.remove(fp);
                            updateViews();
                            showMiddleToast(R.string.fapiao_remove_success);
                            return;
                        }

                    }

                    // Any failure shows the generic network error toast, and the list and default
                    // are left unchanged.
                    showMiddleToast(R.string.error_network_error);
                }
            });
        }
    }

    private void doWebSetDefault(final Fapiao fp) {
        // defaultfid changes only after the server reports status 1, so the checked circle never
        // moves for a failed request.
        if (submitting == false) {
            submitting = true;
            showProgressBar(true);

            RequestParams params = new RequestParams();
            params.put("type", "setdefault");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("fid", fp.fid);

            WebMgr.instance().request_Fapiao(params, new WebMgrCompletion() {
                @Override
                public void done() {

                }

                @Override
                public void parseJson(JSONObject json, int error) {
                    submitting = false;
                    showProgressBar(false);

                    if (error == 0) {
                        int status = json.optInt("status");

                        Log.d("[ZOZO]", "doWebRemove:" + json.toString());
                        if (status == 1) {
                            // Redrawing after this assignment moves the checked circle to fp's row
                            // and restores the set-default label on the previous default row.
                            defaultfid = fp.fid;
                            updateViews();
                            showMiddleToast(R.string.fapiao_setdefault_success);
                            return;
                        }

                    }

                    showMiddleToast(R.string.error_network_error);
                }
            });
        }
    }

    /////////////////////////////////////////////////////////////////////
    // define
    /////////////////////////////////////////////////////////////////////
    static class ViewHolder {
        /**
         * infolayout is the tappable area that opens the detail screen, separate from the three
         * action buttons below it.
         */
        View infolayout;
        TextView comname;
        TextView addr;
        TextView defaultbtn;
        TextView removebtn;
        TextView editbtn;
    }

    /**
     * Adapter over the activity's dataSource and defaultfid. getItemId returns the position, so
     * ids shift on insertion or removal.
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

                convertView = mLayoutInflater.inflate(R.layout.f7_fapiao_item, parent, false);
                mHolder.infolayout = convertView.findViewById(R.id.infolayout);
                mHolder.comname = (TextView) convertView.findViewById(R.id.comname);
                mHolder.addr = (TextView) convertView.findViewById(R.id.addr);
                mHolder.defaultbtn = (TextView) convertView.findViewById(R.id.defaultbtn);
                mHolder.removebtn = (TextView) convertView.findViewById(R.id.removebtn);
                mHolder.editbtn = (TextView) convertView.findViewById(R.id.editbtn);

                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            final Fapiao fp = dataSource.get(position);
            if (fp != null) {
                mHolder.comname.setText(fp.comname);
                mHolder.addr.setText(fp.addr);

                {
                    Drawable drawable;
                    // Both branches set the label and the icon, because a recycled row may carry
                    // the other state. Example: with defaultfid 5, the row with fid 5 gets the
                    // checked circle and fapiao_default_fapiao, and every other row gets the
                    // unchecked circle and fapiao_set_default.
                    if (defaultfid == fp.fid) {
                        drawable= getResources().getDrawable(R.drawable.checkbox_circle_checked);
                        mHolder.defaultbtn.setText(R.string.fapiao_default_fapiao);
                    } else {
                        drawable= getResources().getDrawable(R.drawable.checkbox_circle_unchecked);
                        mHolder.defaultbtn.setText(R.string.fapiao_set_default);
                    }
                    // setCompoundDrawables draws nothing unless the bounds are set, so they are
                    // set to the drawable's minimum size; the icon goes on the left.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    mHolder.defaultbtn.setCompoundDrawables(drawable, null, null, null);
                }

                // Listeners are set again on every bind so that a recycled row's buttons act on
                // its current record.
                mHolder.defaultbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doDefault(fp);
                    }
                });
                mHolder.removebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doRemove(fp);
                    }
                });
                mHolder.editbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doEdit(fp);
                    }
                });
                mHolder.infolayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doViewDetail(fp);
                    }
                });
            }
            return convertView;
        }
    }

}
