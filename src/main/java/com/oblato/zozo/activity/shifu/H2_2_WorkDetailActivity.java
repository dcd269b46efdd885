/*
 * Edits one task's work sheet, identified by curTid: a check-in location, free text capped at 400
 * characters, and two photo grids, A and B. On start it shows the sheet passed in as an extra,
 * then fetches the server copy ("getsheet") and shows that. Saving runs submit, then
 * sendWorkSheet, then uploadWorkSheet, which uploads pending photos one at a time, then
 * uploadText, which posts "updatesheet". If submitSave is set, a successful save goes on to
 * doEndWork, which posts "completework". The dirty flag, submitSave, hasWebUpdated and the photo
 * lists are shared by these steps, and submit refuses to send anything until a fetch has
 * succeeded.
 */
package com.oblato.zozo.activity.shifu;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.activity.ImagePagerActivity_;
import com.oblato.zozo.activity.SearchQureyLocationActivity;
import com.oblato.zozo.adapter.ImageGridAdapter;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.PhotoOperate;
import com.oblato.zozo.common.enter.SimpleTextWatcher;
import com.oblato.zozo.common.photopick.ImageInfo;
import com.oblato.zozo.common.photopick.PhotoPickActivity;
import com.oblato.zozo.event.ShifuEvent;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Shifu;
import com.oblato.zozo.model.ShifuWorkSheet;
import com.oblato.zozo.view.AutoHeightGridView;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.h2_2_activity_work_detail)
@OptionsMenu(R.menu.menu_common_save)
public class H2_2_WorkDetailActivity extends BackActivity {
    /**
     * Request codes passed to startActivityForResult, so that onActivityResult can tell which
     * screen returned: location picker, photo pager A or B, photo picker A or B.
     */
    public static final int RESULT_REQUEST_QEURY_LOCATION = 1000;
    public static final int RESULT_REQUEST_IMAGE_A = 1002;
    public static final int RESULT_REQUEST_PICK_PHOTO_A = 1003;
    public static final int RESULT_REQUEST_IMAGE_B = 1004;
    public static final int RESULT_REQUEST_PICK_PHOTO_B = 1005;

    /**
     * Sent as "tid" with every server request this screen makes.
     */
    @Extra int curTid;
    /**
     * When given, onCreate uses this object itself as workSheet, so the fields set here are
     * written to it.
     */
    @Extra ShifuWorkSheet mWorkSheet;
    @Extra Shifu shifu;
    /**
     * A value of 40 disables the finish button in initView.
     */
    @Extra int orderState;
    /**
     * Reference point for the check-in distance test in onActivityResult.
     */
    @Extra double latitude, longitude;

    @ViewById EditText editview;
    @ViewById AutoHeightGridView gridViewA;
    @ViewById AutoHeightGridView gridViewB;
    @ViewById Button btn_submitValue;
    @ViewById TextView checkindata;
    @ViewById TextView checkinvalue;
    @ViewById TextView countview;

    private final int MAXWORDS = 400;
    /**
     * Stops doEndWork from sending a second "completework" while one is still pending; the
     * response clears it.
     */
    private boolean isSubmitting = false;
    /**
     * Set when a save should be followed by doEndWork. Every failure and every cancel path clears
     * it, so the completion step runs only after a save succeeds.
     */
    private boolean submitSave = false;

    /**
     * The lists each grid shows, always rebuilt as the web entries followed by the local entries
     * after every change.
     */
    List<ImageGridAdapter.PhotoData> mDataA = new ArrayList<ImageGridAdapter.PhotoData>();
    List<ImageGridAdapter.PhotoData> mDataB = new ArrayList<ImageGridAdapter.PhotoData>();
    /**
     * Photos picked on the device, after scaling; each pick result replaces the whole list.
     */
    List<ImageGridAdapter.PhotoData> mDataA_Local = new ArrayList<ImageGridAdapter.PhotoData>();
    List<ImageGridAdapter.PhotoData> mDataB_Local = new ArrayList<ImageGridAdapter.PhotoData>();
    /**
     * Photos already on the server, built from the sheet's image paths.
     */
    List<ImageGridAdapter.PhotoData> mDataA_Web = new ArrayList<ImageGridAdapter.PhotoData>();
    List<ImageGridAdapter.PhotoData> mDataB_Web = new ArrayList<ImageGridAdapter.PhotoData>();
    private ImageGridAdapter gridAdapterA;
    private ImageGridAdapter gridAdapterB;

    PhotoOperate photoOperate = new PhotoOperate(this);
    /**
     * Stops a second "getsheet" request while one is pending.
     */
    private boolean isLoading = false;
    /**
     * True once the sheet has a check-in; checkin() then refuses to pick again.
     */
    private boolean bhascheckined = false;
    /**
     * Set only when a "getsheet" reply has status 1 or 463; until then submit shows a retry dialog
     * instead of saving.
     */
    private boolean hasWebUpdated = false;
    /**
     * Raised by any edit and cleared only by a successful "updatesheet"; it decides whether
     * leaving or finishing first asks to save.
     */
    private boolean dirty = false;// 是否有修改内容
    private String startQianDaoContent;// 开始的签到情况
    private String startShiGongContent;// 开始的施工单情况

    private ShifuWorkSheet workSheet;

    /**
     * Created while the activity is built on the main thread, so work posted through it runs
     * there; uploadImage uses it to start the next upload step.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts from an empty sheet, so the rest of the screen can rely on workSheet never being
        // null.
        workSheet = new ShifuWorkSheet();
        if (mWorkSheet != null)
            workSheet = mWorkSheet;
    }

    /**
     * Runs once the views are injected. The adapters must exist before updateSheetValue, because
     * that method resets their data.
     */
    @AfterViews
    void initView() {
        editview.addTextChangedListener(textWatcher);
        // Attaching the watcher first means this empty text triggers it, so the counter shows
        // 0/400 at once.
        editview.setText("");

        // a
        gridAdapterA = new ImageGridAdapter(this, mDataA);
        gridViewA.setAdapter(gridAdapterA);
        gridViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position one past the last photo is treated as the add cell and opens the
                // picker; any other position opens the pager on that photo.
                if (position == mDataA.size()) {
                    startPhotoPickActivity_A();
                } else {
                    /**
                     * 资源数据uri，需要一个ArrayList<String>类型的数据
                     * */
                    Intent intent = new Intent(H2_2_WorkDetailActivity.this, ImagePagerActivity_.class);
                    // The pager is opened with needEdit set, so it can delete photos; the URIs it
                    // removes come back as "mDelUrls" under RESULT_REQUEST_IMAGE_A.
                    ArrayList<String> arrayUri = new ArrayList<String>();
                    // 大图模式下也需要将删除后的结果(图片url)回传过来
                    for (ImageGridAdapter.PhotoData item : mDataA) {
                        arrayUri.add(item.uri.toString());
                    }
                    /**
                     * 选择查看哪一个图片（position）
                     * */
                    intent.putExtra("mArrayUri", arrayUri);
                    intent.putExtra("mPagerPosition", position);
                    intent.putExtra("needEdit", true);
                    startActivityForResult(intent, RESULT_REQUEST_IMAGE_A);
                }
            }
        });

        // b
        gridAdapterB = new ImageGridAdapter(this, mDataB);
        gridViewB.setAdapter(gridAdapterB);
        gridViewB.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same as grid A, but for grid B's lists and request codes.
                if (position == mDataB.size()) {
                    startPhotoPickActivity_B();
                } else {
                    /**
                     * 资源数据uri，需要一个ArrayList<String>类型的数据
                     * */
                    Intent intent = new Intent(H2_2_WorkDetailActivity.this, ImagePagerActivity_.class);
                    ArrayList<String> arrayUri = new ArrayList<String>();
                    // 大图模式下也需要将删除后的结果(图片url)回传过来
                    for (ImageGridAdapter.PhotoData item : mDataB) {
                        arrayUri.add(item.uri.toString());
                    }
                    /**
                     * 选择查看哪一个图片（position）
                     * */
                    intent.putExtra("mArrayUri", arrayUri);
                    intent.putExtra("mPagerPosition", position);
                    intent.putExtra("needEdit", true);
                    startActivityForResult(intent, RESULT_REQUEST_IMAGE_B);
                }
            }
        });

        // 提交签收
        btn_submitValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("[ZOZO]", "btn_submitValue");
                // Only a change in the trimmed text sets submitSave. If only photos or the
                // check-in changed, dirty is already true but submitSave stays false, so
                // confirming saves without going on to finish the work.
                String content = editview.getText().toString().trim();
                if (!content.equals(workSheet.content)) {
                    submitSave = true;
                    dirty = true;
                }
                Log.e("[ZOZO]", "dirty:" + dirty);
                // When something is unsaved, Yes runs submit, and the save then calls doEndWork if
                // submitSave is set; No only clears submitSave. When nothing is unsaved, the work
                // is finished directly.
                if (dirty) {
                    showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_worksheet_needsave_hint),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submit();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submitSave = false;
                                }
                            }
                    );
                } else
                    doEndWork();
            }
        });

        // Shows the values from the extra sheet first; webUpdate then replaces them with the
        // server copy when it arrives.
        updateSheetValue();
        webUpdate();

        Log.e("[ZOZO]", "orderState:" + orderState + ";latitude----->" + latitude + ";longitude----->" + longitude);

        // The button is disabled for this order state, so neither save-then-finish nor direct
        // finish can start from it.
        if (40 == orderState)
            btn_submitValue.setEnabled(false);

        Log.e("[ZOZO]", "shifu---->" + shifu);
    }

    /**
     * Posts "completework". A status of 1 notifies the rest of the app, messages the task owner
     * and closes the screen; 463 shows a dialog; any other status shows a network error toast.
     * When the transport fails (error not 0), only the spinner is hidden.
     */
    private void doEndWork() {
        if (!isSubmitting) {
            isSubmitting = true;
            showProgressBar(true, getString(R.string.hint_submiting_ver));

            showProgressBar(true);
            RequestParams params = new RequestParams();
            params.put("type", "completework");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("tid", curTid);

            WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    isSubmitting = false;
                    showProgressBar(false);
                    submitSave = false;
                    if (0 == error) {
                        int status = json.optInt("status");
                        if (1 == status) {
                            // Other screens subscribed on the EventBus receive the changed task.
                            EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_ITEMCHAGED, shifu));
                            showMiddleToast(R.string.shifu_verify_submit_success);
                            try {
                                // Message payload with keys t, u, d, s and i, sent as text
                                // prefixed with "k" and only when the task's globalkey is
                                // positive.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("t", shifu.title);
                                jsonObject.put("u", Login.instance().curLoginUser.name);
                                jsonObject.put("d", shifu.tid);
                                jsonObject.put("s", 40);
                                jsonObject.put("i", getResources().getString(R.string.web_submit_success_verify_work_y));
                                String message = "k" + jsonObject.toString();
                                if(0< shifu.globalkey){
                                    MsgMgr.instance(H2_2_WorkDetailActivity.this).doSendNotiShifu_Message(message, shifu.globalkey,
                                            System.currentTimeMillis() / 1000, (short) 124);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            btn_submitValue.setEnabled(false);
                            // Leaves the screen after a successful finish; the button is disabled
                            // first in case the activity lingers.
                            H2_2_WorkDetailActivity.this.finish();
                        } else if (463 == status) {
                            showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_worksheet_not_write),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                        } else {
                            showMiddleToast(R.string.error_network_error);
                        }
                    }
                }

                @Override
                public void done() {
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch acts only on RESULT_OK; a cancelled screen changes nothing.
        if (requestCode == RESULT_REQUEST_QEURY_LOCATION) {
            if (resultCode == RESULT_OK) {
                PoiItem poi = data.getParcelableExtra("location");
                if (poi != null) {
                    LatLonPoint llp = poi.getLatLonPoint();
                    workSheet.latitude = llp.getLatitude();
                    workSheet.longitude = llp.getLongitude();
                    // Stored in seconds; updateSheetValue and the notification check both need a
                    // value above 0 to treat the sheet as checked in.
                    workSheet.locationtime = System.currentTimeMillis() / 1000;
                    LatLng startLatlng = new LatLng(latitude, longitude);
                    LatLng endLatlng = new LatLng(llp.getLatitude(), llp.getLongitude());
                    // Straight-line distance in metres from the extra coordinates to the picked
                    // point. For example, a point 0.005 degrees of latitude away is about 556 m,
                    // which is over 500.
                    int distance = (int) AMapUtils.calculateLineDistance(startLatlng, endLatlng);
                    Log.e("[ZOZO]", "distance--->" + distance + ";llp.getLatitude()--->" + llp.getLatitude()
                            + ";llp.getLongitude()--->" + llp.getLongitude());
                    // The readable address is shown before the distance test, so the label keeps
                    // the place even when addr is then replaced by the "500" marker.
                    workSheet.addr = poi.getProvinceName() + " " + poi.getCityName() + " " + poi.getTitle();
                    checkindata.setText(workSheet.getLocationString());

                    // 距离超过500米时标记为无效签到
                    if (distance > 500) {
                        workSheet.addr = "500";
                    }
                    dirty = true;
                    // Saves at once. If the point was too far, submit finds the "500" marker and
                    // shows the distance error without sending.
                    submit();
                }
            }
        } else if (requestCode == RESULT_REQUEST_IMAGE_A) {
            if (resultCode == RESULT_OK) {
                // 从图片详情返回后，更新本地mDataA_Local数据
                ArrayList<String> delUris = data.getStringArrayListExtra("mDelUrls");
                for (String item : delUris) {
                    for (int i = 0; i < mDataA_Local.size(); i++) {
                        if (mDataA_Local.get(i).uri.toString().equals(item))
                            mDataA_Local.remove(i);
                    }
                    for (int i = 0; i < mDataA_Web.size(); i++) {
                        if (mDataA_Web.get(i).uri.toString().equals(item))
                            mDataA_Web.remove(i);
                    }
                }
                // Web photos come first, then local ones, matching the order used everywhere the
                // grid is rebuilt.
                mDataA.clear();
                mDataA.addAll(mDataA_Web);
                mDataA.addAll(mDataA_Local);
                gridAdapterA.resetData(mDataA);
                gridAdapterA.notifyDataSetChanged();
                dirty = true;
            }
        } else if (requestCode == RESULT_REQUEST_PICK_PHOTO_A) {
            Log.d("[ZOZO]", "RESULT_REQUEST_PICK_PHOTO_A");
            // 目前只添加图片
            if (resultCode == RESULT_OK) {
                try {
                    // Cleared first because the picker receives the current local photos as
                    // EXTRA_PICKED and returns the full selection, not just the new ones.
                    mDataA_Local.clear();
                    ArrayList<ImageInfo> pickPhots = (ArrayList<ImageInfo>) data.getSerializableExtra("data");
                    for (ImageInfo item : pickPhots) {
                        Uri uri = Uri.parse(item.path);
                        // Each picked image is scaled to a file before it is kept. If scaling
                        // throws, the loop stops, the photos scaled so far stay, and the grid is
                        // still rebuilt below.
                        File outputFile = photoOperate.scal(uri);
                        mDataA_Local.add(new ImageGridAdapter.PhotoData(outputFile, item));
                    }
                } catch (Exception e) {
                    showMiddleToast("缩放图片失败");
                    Global.errorLog(e);
                }

                // grid
                mDataA.clear();
                mDataA.addAll(mDataA_Web);
                mDataA.addAll(mDataA_Local);
                gridAdapterA.resetData(mDataA);
                gridAdapterA.notifyDataSetChanged();
                dirty = true;
            }
        } else if (requestCode == RESULT_REQUEST_IMAGE_B) {
            if (resultCode == RESULT_OK) {
                // 从图片详情返回后，更新本地mDataB_Local数据
                ArrayList<String> delUris = data.getStringArrayListExtra("mDelUrls");
                for (String item : delUris) {
                    for (int i = 0; i < mDataB_Local.size(); i++) {
                        if (mDataB_Local.get(i).uri.toString().equals(item))
                            mDataB_Local.remove(i);
                    }
                    for (int i = 0; i < mDataB_Web.size(); i++) {
                        if (mDataB_Web.get(i).uri.toString().equals(item))
                            mDataB_Web.remove(i);
                    }
                }
                mDataB.clear();
                mDataB.addAll(mDataB_Web);
                mDataB.addAll(mDataB_Local);
                gridAdapterB.resetData(mDataB);
                gridAdapterB.notifyDataSetChanged();
                dirty = true;
            }
        } else if (requestCode == RESULT_REQUEST_PICK_PHOTO_B) {
            Log.d("[ZOZO]", "RESULT_REQUEST_PICK_PHOTO_B");
            // 目前只添加图片
            if (resultCode == RESULT_OK) {
                try {
                    mDataB_Local.clear();
                    ArrayList<ImageInfo> pickPhots = (ArrayList<ImageInfo>) data.getSerializableExtra("data");
                    for (ImageInfo item : pickPhots) {
                        Uri uri = Uri.parse(item.path);
                        File outputFile = photoOperate.scal(uri);
                        mDataB_Local.add(new ImageGridAdapter.PhotoData(outputFile, item));
                    }
                } catch (Exception e) {
                    showMiddleToast("缩放图片失败");
                    Global.errorLog(e);
                }

                // grid
                mDataB.clear();
                mDataB.addAll(mDataB_Web);
                mDataB.addAll(mDataB_Local);
                gridAdapterB.resetData(mDataB);
                gridAdapterB.notifyDataSetChanged();
                dirty = true;
            }
        }

    }

    /**
     * Compares the check-in label and the trimmed text with the snapshots taken when the sheet was
     * last loaded or saved, so typing back the original text does not count as a change.
     */
    @Override
    public void onBackPressed() {

        // 比较内容是否更新
        String qianDaoContent = checkindata.getText().toString();
        if (!qianDaoContent.equals(startQianDaoContent)) {
            dirty = true;
        }
        String shiGongDanContent = editview.getText().toString().trim();
        Log.e("[ZOZO]", "now shiGongDanContent:" + shiGongDanContent);
        Log.e("[ZOZO]", "old startShiGongContent:" + startShiGongContent);
        if (!shiGongDanContent.equals(startShiGongContent)) {
            dirty = true;
        }

        // 弹对话框，询问是否保存
        if (dirty) {
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_worksheet_needsave_hint),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submit();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
        } else
            finish();

    }

    /**
     * Bound by AndroidAnnotations to the menu item whose id matches this method's name. It is also
     * called from the dialogs and after a check-in.
     */
    @OptionsItem
    void submit() {
        // Saving before a successful "getsheet" could overwrite server data this screen never
        // loaded, so the user is offered a reload instead.
        if (!hasWebUpdated) {
            submitSave = false;
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_worksheet_sync_hint),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            webUpdate();
                        }
                    }, null
            );
        } else {
            String addr = workSheet.addr;
            String content = editview.getText().toString().trim();

            if (addr == null)
                addr = "";
            // "500" is the marker onActivityResult writes when the check-in is too far away; a
            // null address was turned into "" above, so this comparison cannot throw.
            if ("500".equals(addr)) {
                Log.e("[ZOZO]", "addr----->" + addr);
                showMiddleToast(R.string.shifu_error_worksheet_distance);
                submitSave = false;
            } else if (addr.length() == 0 && content.length() == 0 && mDataA.size() == 0 && mDataB.size() == 0) {
                showMiddleToast(R.string.shifu_error_worksheet_nodata_save);
                submitSave = false;
            } else {
                // The trimmed text is stored in the sheet before sending, so uploadText sends it
                // and the finish button can compare against it afterwards.
                workSheet.content = content;
                sendWorkSheet();
            }
        }
    }

    // 编辑字数统计
    TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            //s.length()返回长度
            int editStart = editview.getSelectionStart();
            int editEnd = editview.getSelectionEnd();
            String value = s.toString();
            // Past 400 characters, removes the characters from one before the selection start to
            // the selection end. With a collapsed cursor at 401 this is delete(400, 401), back to
            // 400. With the cursor at the start (a longer saved text set), the text past 400 goes.
            // Editing the Editable here calls afterTextChanged again, which refreshes the counter.
            if (value.length() > MAXWORDS) {
                if (editStart > 0) {
                    s.delete(editStart - 1, editEnd);
                } else {
                    s.delete(MAXWORDS, s.length());
                }
            }
            // Runs on the second, re-entrant pass too, so the counter always shows the length
            // after trimming, for example 400/400.
            countview.setText(s.length() + "/" + MAXWORDS);//记录字数
        }
    };

    /**
     * Grid A holds at most 6 photos. The picker's maximum is 6 minus the web photos, because its
     * result replaces all local photos. For example, with 2 web and 3 local photos, one slot is
     * free, the picker allows 4, and it opens with the 3 local photos already ticked.
     */
    private void startPhotoPickActivity_A() {
        Log.d("[ZOZO]", "startPhotoPickActivity_A");
        int count = 6 - mDataA.size();
        if (count <= 0) {
            showButtomToast(String.format("最多能添加%d张图片", 6));
        } else {
            int localcount = 6 - mDataA_Web.size();
            Intent intent = new Intent(this, PhotoPickActivity.class);
            intent.putExtra("EXTRA_MAX", localcount);
            ArrayList<ImageInfo> pickImages = new ArrayList<ImageInfo>();
            for (ImageGridAdapter.PhotoData item : mDataA_Local) {
                pickImages.add(item.mImageinfo);
            }
            intent.putExtra("EXTRA_PICKED", pickImages);
            startActivityForResult(intent, RESULT_REQUEST_PICK_PHOTO_A);
        }
    }

    /**
     * Same limits as grid A, applied to grid B's lists.
     */
    private void startPhotoPickActivity_B() {
        Log.d("[ZOZO]", "startPhotoPickActivity_B");
        int count = 6 - mDataB.size();
        if (count <= 0) {
            showButtomToast(String.format("最多能添加%d张图片", 6));
        } else {
            int localcount = 6 - mDataB_Web.size();
            Intent intent = new Intent(this, PhotoPickActivity.class);
            intent.putExtra("EXTRA_MAX", localcount);
            ArrayList<ImageInfo> pickImages = new ArrayList<ImageInfo>();
            for (ImageGridAdapter.PhotoData item : mDataB_Local) {
                pickImages.add(item.mImageinfo);
            }
            intent.putExtra("EXTRA_PICKED", pickImages);
            startActivityForResult(intent, RESULT_REQUEST_PICK_PHOTO_B);
        }
    }

    /**
     * Bound to the view with id checkin. Once a check-in exists it cannot be replaced; otherwise
     * the location picker opens with "cannotmovable" set.
     */
    @Click
    void checkin() {
        if (bhascheckined) {
            showMiddleToast(R.string.shifu_error_worksheet_already_checkin);
        } else {
            Intent intent = new Intent(this, SearchQureyLocationActivity.class);
            intent.putExtra("cannotmovable", true);
            startActivityForResult(intent, RESULT_REQUEST_QEURY_LOCATION);
        }
    }

    /**
     * Shows workSheet on screen. A check-in counts only when locationtime is above 0 and addr is
     * not empty.
     */
    private void updateSheetValue() {

        // check-in value
        if (workSheet.locationtime > 0 && workSheet.addr != null && workSheet.addr.length() > 0) {
            bhascheckined = true;
            checkinvalue.setHint(R.string.shifu_has_signed);
            checkindata.setText(workSheet.getLocationString());
        } else {
            bhascheckined = false;
            checkinvalue.setHint(R.string.shifu_click_sign);
            checkindata.setText("");
        }

        editview.setText(workSheet.content);
        if (workSheet.imagesA != null && workSheet.imagesA.size() > 0) {
            mDataA_Web.clear();
            for (String item : workSheet.imagesA) {
                // The stored path is expanded to a full address for display, and the raw path is
                // passed alongside it.
                String full = WebMgr.composeShifuPath(item);
                mDataA_Web.add(new ImageGridAdapter.PhotoData(full, item));
            }
            // Runs only when the sheet has images, so an empty server list leaves the current web
            // photos in place.
            mDataA.clear();
            mDataA.addAll(mDataA_Web);
            mDataA.addAll(mDataA_Local);
            gridAdapterA.resetData(mDataA);
            gridAdapterA.notifyDataSetChanged();
        }
        if (workSheet.imagesB != null && workSheet.imagesB.size() > 0) {
            mDataB_Web.clear();
            for (String item : workSheet.imagesB) {
                String full = WebMgr.composeShifuPath(item);
                mDataB_Web.add(new ImageGridAdapter.PhotoData(full, item));
            }
            mDataB.clear();
            mDataB.addAll(mDataB_Web);
            mDataB.addAll(mDataB_Local);
            gridAdapterB.resetData(mDataB);
            gridAdapterB.notifyDataSetChanged();
        }

        // Baselines for onBackPressed. They are taken after the views are filled, so a fresh load
        // is not seen as a change.
        startQianDaoContent = checkindata.getText().toString();
        startShiGongContent = editview.getText().toString();
    }

    /**
     * Posts "getsheet". With status 1, the returned "data" object is merged into workSheet and
     * shown. A status of 463 also counts as synced, but nothing is loaded. Any other result,
     * including a transport error, shows a toast and leaves hasWebUpdated unchanged.
     */
    private void webUpdate() {
        if (!isLoading) {
            isLoading = true;
            showProgressBar(true, R.string.loading);
            RequestParams params = new RequestParams();
            params.put("type", "getsheet");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("tid", curTid);

            WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    isLoading = false;
                    showProgressBar(false);
                    if (0 == error) {
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "webUpdate:" + json.toString());
                        if (1 == status) {
                            JSONObject sheetObject = json.optJSONObject("data");
                            if (sheetObject != null) {
                                workSheet.fromJson(sheetObject);
                                updateSheetValue();
                            }
                            hasWebUpdated = true;
                            return;
                        } else if (463 == status) {
                            hasWebUpdated = true;
                            return;
                        }
                    }
                    showMiddleToast(R.string.shifu_error_worksheet_update_error);
                }

                @Override
                public void done() {
                }
            });
        }
    }

    /**
     * The spinner stays up across the whole chain of uploads; the final reply or any failure hides
     * it.
     */
    private void sendWorkSheet() {
        showProgressBar(true, getString(R.string.hint_submiting));
        uploadWorkSheet();
    }

    // 逐张上传尚未上传的图片，全部完成后再提交文字内容
    private void uploadWorkSheet() {
        for (ImageGridAdapter.PhotoData item : mDataA) {
            if (item.serviceUri.isEmpty()) {
                uploadImage(item);
                return;
            }
        }

        for (ImageGridAdapter.PhotoData item : mDataB) {
            if (item.serviceUri.isEmpty()) {
                uploadImage(item);
                return;
            }
        }

        uploadText();
    }

    /**
     * Uploads the photo's file path. On success the returned server path is stored in serviceUri,
     * so the next pass skips this photo. Any failure hides the spinner, clears submitSave and
     * stops the chain; photos already uploaded keep their paths, so a later save does not send
     * them again.
     */
    void uploadImage(final ImageGridAdapter.PhotoData photoData) {
        Log.d("[ZOZO]", "uploadImage" + photoData.uri.toString());
        WebMgr.instance().upload_ShifuImage(Global.getPath(this, photoData.uri), new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                if (0 == error) {
                    int status = json.optInt("status");
                    if (1 == status) {
                        String imagePath = json.optString("data");
                        if (imagePath != null && imagePath.length() > 0) {
                            photoData.serviceUri = imagePath;

                            // The next step is posted to the main-thread handler, because it reads
                            // the grid lists and may update views.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    uploadWorkSheet();
                                }
                            });
                            return;
                        }
                    }
                }
                showProgressBar(false);
                submitSave = false;
                showMiddleToast(R.string.shifu_send_failed);
            }

            @Override
            public void done() {
            }
        });
    }

    /**
     * Joins the uploaded server paths of each grid with commas, in grid order, for example
     * "a.jpg,b.jpg". A grid with no photos sends an empty string.
     */
    void uploadText() {
        String imageAs = "";
        String imageBs = "";
        for (int i = 0; i < mDataA.size(); i++) {
            ImageGridAdapter.PhotoData item = mDataA.get(i);
            if (!item.serviceUri.isEmpty()) {
                if (imageAs.length() > 0) imageAs += ",";
                imageAs += item.serviceUri;
            }
        }
        for (int i = 0; i < mDataB.size(); i++) {
            ImageGridAdapter.PhotoData item = mDataB.get(i);
            if (!item.serviceUri.isEmpty()) {
                if (imageBs.length() > 0) imageBs += ",";
                imageBs += item.serviceUri;
            }
        }

        RequestParams params = new RequestParams();
        params.put("type", "updatesheet");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("tid", curTid);
        params.put("beforepic", imageAs);
        params.put("endpic", imageBs);
        params.put("content", workSheet.content);
        // The check-in time in seconds, sent together with the address and coordinates captured by
        // the check-in.
        params.put("date", workSheet.locationtime);
        params.put("addr", workSheet.addr);
        params.put("longitude", workSheet.longitude);
        params.put("latitude", workSheet.latitude);


        WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                showProgressBar(false);
                if (0 == error) {
                    Log.d("[ZOZO]", "worksheet return" + json.toString());
                    int status = json.optInt("status");
                    if (1 == status) {
                        // On success, the snapshots are refreshed, so leaving right after a save
                        // does not ask again.
                        dirty = false;
                        showMiddleToast(R.string.web_submit_success);
                        startQianDaoContent = checkindata.getText().toString();
                        startShiGongContent = editview.getText().toString();
                        // 是第一次签到有签到信息，则发消息通知
                        if (!bhascheckined && workSheet.locationtime > 0 && workSheet.addr != null && workSheet.addr.length() > 0) {
                            bhascheckined = true;
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("t", shifu.title);
                                jsonObject.put("d", shifu.tid);
                                jsonObject.put("u", Login.instance().curLoginUser.name);
                                jsonObject.put("i", shifu.title);
                                // Same message scheme as doEndWork, but with the prefix "m" and
                                // the title under "i"; it is sent only when the task's globalkey
                                // is positive.
                                String message = "m" + jsonObject.toString();
                                if(0<shifu.globalkey){
                                    MsgMgr.instance(H2_2_WorkDetailActivity.this).doSendNotiShifu_Message(message, shifu.globalkey,
                                            System.currentTimeMillis() / 1000, (short) 126);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The completion step runs only here, after a successful save, when it was
                        // requested.
                        if (submitSave) {
                            doEndWork();
                        }
                        return;
                    }
                }
                // Covers both a transport error and a status other than 1; the pending completion
                // request is dropped.
                submitSave = false;
                showMiddleToast(R.string.web_save_failed);
            }

            @Override
            public void done() {
            }
        });
    }
}
