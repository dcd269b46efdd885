/*
 * Shows one department of the logged-in user's company: its sub-departments and staff in a list,
 * and the chain of its parent departments as a breadcrumb bar. buildData resolves curFid to a
 * department and fills orgList, then buildBread walks parent links from that department to fill
 * breadSource, and both adapters are reset from these lists. The lists are rebuilt after
 * breadcrumb or department taps, after OK results from the add and edit screens, and after company
 * or contact update events from EventBus. Long presses offer edit or remove; a removal is sent to
 * the server through WebMgr, and on success the shared company model is updated before the lists
 * are rebuilt.
 */
package com.oblato.zozo.activity.work;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.external.horizontallistview.HorizontalListView;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.BaseActivity;
import com.oblato.zozo.adapter.G5_BreadAdapter;
import com.oblato.zozo.adapter.G5_OrgAdapter;
import com.oblato.zozo.comdb.entity.TDepart;
import com.oblato.zozo.comdb.entity.TStaff;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.dialog.CustomDialog;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.interf.OrgBreadListener;
import com.oblato.zozo.interf.OrgViewListener;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class G5_OrgViewActivity extends BaseActivity implements View.OnClickListener, OrgViewListener, OrgBreadListener {

    /**
     * Request codes for the child screens; onActivityResult rebuilds the lists on RESULT_OK for
     * any of these four and ignores every other code.
     */
    private final int RESULT_REQUEST_ADD_STAFF = 1000;
    private final int RESULT_REQUEST_EDIT_STAFF = 1001;
    private final int RESULT_REQUEST_ADD_DEPART = 1002;
    private final int RESULT_REQUEST_EDIT_DEPART = 1003;

    /**
     * Department id to open; when absent it reads as 0, and if no department has that did,
     * buildData falls back to the first department in the company's list.
     */
    public static final String EXTRA_FID = "fid";
    /**
     * When true, the add and sort actions bar is shown and the list header uses the edit hint
     * string instead of an empty string.
     */
    public static final String EXTRA_EDITABLE = "editable";

    private HorizontalListView hlvList;
    private View emptyView;
    private ListView listView;
    private TextView sortbtn;

    /**
     * Mixed rows for G5_OrgAdapter: String entries serve as header and separator rows, followed by
     * TDepart and then TStaff objects.
     */
    private List<Object> orgList = new ArrayList<>();
    private List<G5_BreadAdapter.BreadItem> breadSource = new ArrayList<>();

    /**
     * Index in orgList of the last department row, or 0 when the current department has no
     * sub-departments; handed to the adapter with orgList.
     */
    private int lastdepartidx = 0;

    private G5_OrgAdapter adapter;
    private G5_BreadAdapter breadAdapter;

    /**
     * Id requested for display; tCurDepart is the department actually resolved from it by
     * buildData, which can differ when the id is not found.
     */
    private int curFid;
    private TDepart tCurDepart;

    private boolean editable = false;
    /**
     * Shared by both delete requests so only one server call runs at a time; it is cleared in the
     * response callback whatever the outcome.
     */
    private boolean issubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g5_activity_org_view);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        curFid = intent.getIntExtra(EXTRA_FID, 0);
        editable = intent.getBooleanExtra(EXTRA_EDITABLE, false);

        initView();
        // initData runs before registering so the adapters that rebuildLoadData uses already exist
        // when an update event is delivered; 10 is the subscriber priority.
        initData();
        EventBus.getDefault().register(this, 10);
    }

    private void initView() {
        hlvList = (HorizontalListView) findViewById(R.id.hlvList);
        emptyView = findViewById(R.id.layout_org_empty);
        listView = (ListView) findViewById(R.id.listView);
        sortbtn = (TextView) findViewById(R.id.sort_depart_text);
        View actions_layout = findViewById(R.id.actions_layout);
        View add_staff = findViewById(R.id.add_staff);
        View add_depart = findViewById(R.id.add_depart);
        View sort_depart = findViewById(R.id.sort_depart);

        add_staff.setOnClickListener(this);
        add_depart.setOnClickListener(this);
        sort_depart.setOnClickListener(this);

        if(editable){
            actions_layout.setVisibility(View.VISIBLE);
        }else{
            actions_layout.setVisibility(View.GONE);
        }
    }

    private void initData() {
        // buildData must run first because it sets tCurDepart, which buildBread starts from.
        buildData();
        buildBread(tCurDepart);
        adapter = new G5_OrgAdapter(this, this, orgList, lastdepartidx, false);
        listView.setAdapter(adapter);
        breadAdapter = new G5_BreadAdapter(this, this, breadSource);
        hlvList.setAdapter(breadAdapter);
    }

    private void rebuildLoadData() {
        // Same rebuild as breadNav2Depart but without checking whether the department changed, so
        // it also picks up edits to the department already shown.
        Log.d("[ZOZO]", "rebuildLoadData");
        buildData();
        buildBread(tCurDepart);
        breadAdapter.resetData(breadSource);
        breadAdapter.notifyDataSetChanged();

        adapter.resetData(orgList, lastdepartidx);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate so the finished activity no longer receives
        // update events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_REQUEST_ADD_STAFF) {
            if (resultCode == RESULT_OK) {
                rebuildLoadData();
            }
        } else if (requestCode == RESULT_REQUEST_EDIT_STAFF) {
            if (resultCode == RESULT_OK) {
                rebuildLoadData();
            }
        } else if (requestCode == RESULT_REQUEST_ADD_DEPART) {
            if (resultCode == RESULT_OK) {
                rebuildLoadData();
            }
        } else if (requestCode == RESULT_REQUEST_EDIT_DEPART) {
            if (resultCode == RESULT_OK) {
                rebuildLoadData();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.add_staff:
                doAddStaff();
                break;
            case R.id.add_depart:
                doAddDepart();
                break;
            case R.id.sort_depart:
                doSortDepart();
                break;
            default:
                break;
        }
    }

    /**
     * Delivered on the main thread, so rebuildLoadData can touch the adapters and views directly;
     * only the two company and contact update events trigger a rebuild.
     */
    public void onEventMainThread(MsgMgrEvent mme) {
        switch (mme.event) {
            case MME_DIDWEBUPDATECONTACTS://更新我的联系人
            case MME_DIDUPDATECOMPANY://更新公司组织结构
                rebuildLoadData();
                break;
            default:
                break;
        }
    }

    /**
     * Example: a department with sub-departments D1 and D2 and staff S1 to S3 yields [hint, D1,
     * D2, "", S1, S2, S3] with lastdepartidx 2; with only the staff it yields [hint, S1, S2, S3]
     * and lastdepartidx 0; with neither, orgList stays empty and the empty view is shown.
     */
    private void buildData() {
        tCurDepart = null;
        orgList.clear();
        lastdepartidx = 0;

        List<TDepart> departList = Login.instance().getCompany().departsList();
        for (TDepart d : departList) {
            if (d.getDid() == curFid) {
                tCurDepart = d;
                break;
            }
        }

        // Relies on departsList having at least one entry, since get(0) is called on it.
        if (tCurDepart == null) {
            tCurDepart = departList.get(0);
        }

        int num = 0;
        int departnum = 0;
        if (tCurDepart.departs != null && tCurDepart.departs.size() > 0) {
            departnum = tCurDepart.departs.size();
            num += tCurDepart.departs.size();
        }
        if (tCurDepart.staffs != null && tCurDepart.staffs.size() > 0) {
            num += tCurDepart.staffs.size();
        }

        if (num > 0) {
            if (editable) {
                orgList.add(getString(R.string.company_org_edit_hint));
            } else {
                orgList.add("");
            }

            lastdepartidx = 0;
            if (tCurDepart.departs != null && tCurDepart.departs.size() > 0) {
                orgList.addAll(tCurDepart.departs);
                // The header row is already present, so after adding departments this holds and
                // lastdepartidx points at the last department added.
                if (orgList.size() > 1) {
                    lastdepartidx = orgList.size() - 1;
                }
            }

            if (tCurDepart.staffs != null && tCurDepart.staffs.size() > 0) {
                // An empty separator row is inserted only when departments precede the staff;
                // staff alone follow the header directly.
                if (orgList.size() > 1) {
                    orgList.add("");
                }
                orgList.addAll(tCurDepart.staffs);
            }
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        // The sort label is drawn white only when there are two or more sub-departments and gray
        // otherwise.
        if (departnum > 1) {
            sortbtn.setTextColor(getResources().getColor(R.color.white));
        } else {
            sortbtn.setTextColor(getResources().getColor(R.color.gray));
        }

    }

    /**
     * Walks up the parent chain by matching each department's fid against the dids in departsList,
     * stopping once no department matches. Example: did 7 with fid 3, did 3 with fid 0, and the
     * did 0 department whose fid matches no did give the breadcrumb [root label, name of 3, name
     * of 7].
     */
    private void buildBread(TDepart tDepart) {
        TDepart loop = tDepart;
        breadSource.clear();
        do {
            String name = null;
            // The department with did 0 is labeled with the root string instead of its own name.
            if (loop.getDid() == 0) {
                name = getString(R.string.company_org_root);
            } else {
                name = loop.getName();
            }
            Log.d("[ZOZO]", "buildBread:" + loop.getName() + " did:" + loop.getDid());

            G5_BreadAdapter.BreadItem bi = new G5_BreadAdapter.BreadItem(loop.getDid(), name);
            // Each item is inserted at the front, so the finished list runs from the topmost
            // ancestor down to the current department.
            breadSource.add(0, bi);

            int fid = loop.getFid();
            loop = null;
            List<TDepart> departList = Login.instance().getCompany().departsList();
            for (TDepart d : departList) {
                if (d.getDid() == fid) {
                    loop = d;
                    break;
                }
            }
        } while (loop != null);
    }

    @Override
    public void breadNav2Depart(int did) {
        // Tapping the breadcrumb item already shown does nothing, which avoids a needless rebuild
        // of both lists.
        if (curFid != did) {
            curFid = did;
            buildData();
            buildBread(tCurDepart);
            breadAdapter.resetData(breadSource);
            breadAdapter.notifyDataSetChanged();

            adapter.resetData(orgList, lastdepartidx);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDepartPressed(TDepart tDepart) {
        // Drilling into a department reuses breadcrumb navigation, so curFid becomes that
        // department's did and the breadcrumb grows by one level.
        breadNav2Depart(tDepart.getDid());
    }

    @Override
    public void onStaffPressed(TStaff tStaff) {
        // Opens the user info screen for the tapped staff member, identified by its global key.
        Helper.gotoUserInfo(tStaff.getGlobalkey(), this, false);
    }

    @Override
    public void onDepartLongPressed(final TDepart tDepart) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Item 0 of the menu array edits and item 1 removes, so the order of entries in
        // org_edit_pop_menu must match these indexes.
        builder.setItems(R.array.org_edit_pop_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    doEditDepart(tDepart);
                } else if (which == 1) {
                    doRemoveDepart(tDepart);
                }
            }
        });
        AlertDialog dialog = builder.show();
        // The styling is applied after show because it works on the dialog that show returns.
        CustomDialog.dialogTitleLineColor(this, dialog);
    }

    @Override
    public void onStaffLongPressed(final TStaff tStaff) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.org_edit_pop_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    doEditStaff(tStaff);
                } else if (which == 1) {
                    doRemoveStaff(tStaff);
                }
            }
        });
        AlertDialog dialog = builder.show();
        CustomDialog.dialogTitleLineColor(this, dialog);
    }

    private void doEditDepart(TDepart tDepart) {
        // The edit screen reports back with RESULT_REQUEST_EDIT_DEPART, and an OK result rebuilds
        // the lists.
        G5_2_AddOrgActivity_.intent(this)
                .editMode(true).editDepart(tDepart)
                .startForResult(RESULT_REQUEST_EDIT_DEPART);
    }

    private void doRemoveDepart(final TDepart tDepart) {
        // Removal is refused locally when the department still has sub-departments or staff; only
        // an empty department reaches the confirmation dialog and the server call.
        if (tDepart.departs != null && tDepart.departs.size() > 0) {
            showMiddleToast(R.string.company_error_del_depart_has_depart);
        } else if (tDepart.staffs != null && tDepart.staffs.size() > 0) {
            showMiddleToast(R.string.company_error_del_depart_has_staff);
        } else {

            // The server request starts only from the positive button; the null listener means the
            // other button just closes the dialog.
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.company_del_depart_hint), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doWebDelDepart(tDepart);
                }
            }, null);

        }
    }

    private void doEditStaff(TStaff tStaff) {
        G5_5_EditStaffActivity_.intent(this)
                .editMode(true).editStaff(tStaff)
                .startForResult(RESULT_REQUEST_EDIT_STAFF);
    }

    private void doRemoveStaff(final TStaff tStaff) {
        showDialog(getString(R.string.dlg_title_hint), getString(R.string.company_del_staff_hint), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doWebDelStaff(tStaff);
            }
        }, null);
    }


    private void doAddStaff() {
        // initfids takes the current department id as a String so the new staff member starts in
        // the department being viewed.
        G5_5_EditStaffActivity_.intent(this)
                .editMode(false).initfids(String.valueOf(curFid))
                .startForResult(RESULT_REQUEST_ADD_STAFF);
    }

    private void doAddDepart() {
        // Unlike the staff screen, initfid takes the current department id as an int, making it
        // the new department's parent.
        G5_2_AddOrgActivity_.intent(this)
                .editMode(false).initfid(curFid)
                .startForResult(RESULT_REQUEST_ADD_DEPART);
    }

    private void doSortDepart() {

    }


    private void doWebDelDepart(final TDepart tDepart) {
        // A tap while another delete is in flight is ignored rather than queued.
        if (!issubmitting) {
            issubmitting = true;
            showProgressBar(true);

            RequestParams params = new RequestParams();
            // The request carries the session credentials and the company manager password along
            // with the did to delete.
            params.put("type", "deldept");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("comid", Login.instance().getCompany().comid);
            params.put("mgrpwd", Login.instance().getCompany().passwd);
            params.put("did", tDepart.getDid());
            WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    // The flag and progress bar are reset first so every response, success or
                    // failure, allows another request.
                    issubmitting = false;
                    showProgressBar(false);
                    // Status 1 deletes, 411 means the server still sees child items, 404 means not
                    // authorized and 200 means a wrong manager code; any other status, or a
                    // nonzero error, falls through to the network error toast.
                    if (error == 0) {
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "status=" + status);
                        if (status == 1) {
                            // The shared company model is updated and its organization rebuilt
                            // before rebuildLoadData, so the list drops the department without
                            // fetching it again.
                            Login.instance().getCompany().removeADepartWithVerUp(tDepart);
                            Login.instance().getCompany().rebuildOrg();
                            showMiddleToast(R.string.company_del_depart_submit_ok);
                            rebuildLoadData();
                            return;
                        } else if (status == 411) {
                            showMiddleToast(R.string.company_error_del_depart_has_sons);
                            return;
                        } else if (status == 404) {
                            showMiddleToast(R.string.error_notauth);
                            return;
                        } else if (status == 200) {
                            //公司管理编码不正确
                            showMiddleToast(R.string.company_error_mgrpwd);
                            return;
                        }
                    }

                    showButtomToast(R.string.error_network_error);
                }

                @Override
                public void done() {

                }
            });

        }
    }


    private void doWebDelStaff(final TStaff tStaff) {
        if (!issubmitting) {

            issubmitting = true;
            showProgressBar(true);

            RequestParams params = new RequestParams();
            // Removes the staff member from the company; did and friendgk identify the member's
            // department and global key.
            params.put("type", "kickoff");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("comid", Login.instance().getCompany().comid);
            params.put("mgrpwd", Login.instance().getCompany().passwd);
            params.put("did", tStaff.getDid());
            params.put("friendgk", tStaff.getGlobalkey());

            WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    issubmitting = false;
                    showProgressBar(false);
                    if (error == 0) {
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "status=" + status);
                        if (status == 1) {
                            // The local model is updated before the notification is sent and the
                            // lists are rebuilt, as in the department deletion.
                            Login.instance().getCompany().removeAStaffWithVerUp(tStaff);
                            Login.instance().getCompany().rebuildOrg();
                            try {
                                JSONObject jsonObject = new JSONObject();
                                // The payload carries the company name, the current user's name
                                // and the company id, and is sent with the current time in
                                // seconds.
                                jsonObject.put("c", Login.instance().getCompany().comname);
                                jsonObject.put("u", Login.instance().curLoginUser.name);
                                jsonObject.put("d", Login.instance().getCompany().comid);
                                // notify the removed staff member through the message center
                                String message = "f" + jsonObject.toString();
                                MsgMgr.instance(G5_OrgViewActivity.this)
                                        .doSendNotiMsgCenter_Message(message, tStaff.getGlobalkey(),
                                                System.currentTimeMillis() / 1000, (short) 105);
                            } catch (JSONException exception) {
                                // A JSON failure is only logged; the success toast and rebuild
                                // below still run because the removal already succeeded on the
                                // server.
                                exception.printStackTrace();
                            }
                            showMiddleToast(R.string.company_del_staff_submit_ok);
                            rebuildLoadData();
                            return;
                        } else if (status == 404) {
                            showMiddleToast(R.string.error_notauth);
                            return;
                        } else if (status == 200) {
                            //公司管理编码不正确
                            showMiddleToast(R.string.company_error_mgrpwd);
                            return;
                        }
                    }

                    // Reached for a nonzero error or any status not handled above.
                    showButtomToast(R.string.error_network_error);
                }

                @Override
                public void done() {

                }
            });

        }
    }

}
