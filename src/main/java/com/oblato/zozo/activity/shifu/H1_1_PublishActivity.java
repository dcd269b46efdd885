/*
 * Gathers the details of a service order (the shifu object), lets the user fill or change them
 * through pickers, date dialogs and child activities, and publishes the order to the server. Each
 * child activity is started with one of the RESULT_REQUEST_* codes, and onActivityResult writes
 * what it returns into shifu, the views and the photo lists. When brepub is true the order passed
 * in as an extra fills the views before the user edits it. Submitting runs checkData and then an
 * upload chain: each photo without a server path, one at a time, then a new voice recording, then
 * the text fields. On success the order goes back to the caller, users found by the nearby search
 * get a push message, and the activity finishes.
 */
package com.oblato.zozo.activity.shifu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.external.pickerview.OptionsPickerView;
import com.external.pickerview.TimePickerView;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.activity.F7_2_SelActivity_;
import com.oblato.zozo.activity.ImagePagerActivity_;
import com.oblato.zozo.activity.SearchQureyLocationActivity;
import com.oblato.zozo.activity.SettingMLTextActivity_;
import com.oblato.zozo.activity.VoiceRecordActivity;
import com.oblato.zozo.activity.util.StringUtil;
import com.oblato.zozo.adapter.ImageGridAdapter;
import com.oblato.zozo.common.DateUtil;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.PhotoOperate;
import com.oblato.zozo.common.photopick.ImageInfo;
import com.oblato.zozo.common.photopick.PhotoPickActivity;
import com.oblato.zozo.fragment.PlaybackFragment;
import com.oblato.zozo.interf.DownloadCompletion;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.AddressMgr;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.ShifuServiceTypeMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Fapiao;
import com.oblato.zozo.model.Home.NearbyPerson;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Shifu;
import com.oblato.zozo.view.DatePickerDialog;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.h1_1_activity_publish)
@OptionsMenu(R.menu.menu_doc_publish)
public class H1_1_PublishActivity extends BackActivity {
    /**
     * Keys and the action value placed in the result intent after a successful publish, so the
     * caller can tell that the returned order was added.
     */
    public static final String SHIFU_ACTION_DATA = "DATA";
    public static final String SHIFU_ACTION = "ACTION";
    public static final int SHIFU_ACTION_ADD = 1;

    /**
     * Set in onCreate and used in onStart, so onCreate must run first.
     */
    InputMethodManager imm;

    /**
     * Kept as passed in only when brepub is true; otherwise initViews replaces it with a new,
     * empty order.
     */
    @Extra Shifu shifu;
    @Extra boolean brepub = false;

    @ViewById EditText titlevalue;
    @ViewById TextView servicetypevalue;
    @ViewById EditText moneyvalue;
    @ViewById TextView descvalue;
    @ViewById EditText locationvalue;
    @ViewById TextView cityvalue;

    @ViewById EditText guigevalue;
    @ViewById EditText numvalue;
    @ViewById EditText highvalue;

    @ViewById TextView maxapplyvalue;
    @ViewById EditText telephonevalue;

    @ViewById TextView recordfile;

    @ViewById TextView fapiaoselvalue;
    @ViewById(R.id.fapiao) View fapiaoView;
    @ViewById TextView fpcomname;
    @ViewById TextView fpaddr;

    @ViewById TextView starttimevalue;
    @ViewById TextView endtimevalue;
    @ViewById TextView qiangendtimevalue;

    private int curSelTime = 0;

    /**
     * Length in seconds reported by the recorder; it falls back to 1 when the result carries no
     * "time" extra.
     */
    private int voicelen = 0;

    private boolean needfapiao = false;
    /**
     * Keeps webUpdateFapiao to one request at a time; it is cleared when the response arrives.
     */
    private boolean fapiaogetting = false;
    /**
     * Set once the invoice list has loaded, so picking "need invoice" again shows the cached
     * curFapiao instead of asking the server again.
     */
    private boolean webgetfapiao= false;
    private boolean isdownvoice = false;
    /**
     * Set by sendShifu and cleared when the upload chain fails or the final publish request
     * answers, so repeated taps on submit cannot start a second chain.
     */
    private boolean ispublishing= false;
    /**
     * Keeps webFindRelatedEngineerCount to one request at a time; a new location picked while a
     * search is running starts no new search.
     */
    private boolean isRelated   = false;

    /**
     * Each time dialog replaces its calendar with a fresh instance when it opens; the end and
     * deadline dialogs also read startCalendar to set their limits.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar   = Calendar.getInstance();
    private Calendar qiangCalendar = Calendar.getInstance();

    TimePickerView pvTime;
    OptionsPickerView settleOptions;
    OptionsPickerView cityOptions;
    OptionsPickerView maxpersonOptions;
    OptionsPickerView fapiaoOptions;

    /**
     * Invoice id handed to the invoice selector as its preselection; it is updated by that
     * selector and by the server's default in webUpdateFapiao.
     */
    private int curSelFid = 0;
    private Fapiao curFapiao = null;

    /**
     * Filled by the nearby search and read only after a successful publish, to choose who gets the
     * push message.
     */
    private List<NearbyPerson> nearbyPersonList = new ArrayList<>();

    /**
     * Service category names put into the push message text; they come from the service type
     * lookup or the selector result.
     */
    private String mainTitle = "";
    private String subTitle = "";

    /**
     * Local path of a voice clip; voiceserverurl below holds its server path. The order counts as
     * having a voice when either one is set, and the clip is uploaded only when the server path is
     * still empty.
     */
    private String voicefile;
    private String voiceserverurl;

    @ViewById GridView gridView;
    private ImageGridAdapter gridAdapter;

    /**
     * The grid's list, always rebuilt as all server photos followed by all local photos, so
     * positions in the grid and the image pager match this order.
     */
    List<ImageGridAdapter.PhotoData> mData       = new ArrayList<>();            // URI
    List<ImageGridAdapter.PhotoData> mData_Local = new ArrayList<>();
    List<ImageGridAdapter.PhotoData> mData_Web   = new ArrayList<>();               // URL

    /**
     * Request codes for startActivityForResult; onActivityResult branches on each one.
     */
    public static final int RESULT_REQUEST_QEURY_LOCATION = 1000;

    public static final int RESULT_REQUEST_SETMLTEXT  = 1001;
    public static final int RESULT_REQUEST_IMAGE      = 1002;
    public static final int RESULT_REQUEST_PICK_PHOTO = 1003;
    public static final int RESULT_REQUEST_SERVICESEL = 1004;
    public static final int RESULT_REQUEST_VOICERECORD= 1005;
    public static final int RESULT_REQUEST_FAPIAO_SEL = 1006;

    /**
     * photoOperate scales picked photos before upload. The handler posts the next upload step and
     * the final publish work back onto the main thread.
     */
    PhotoOperate photoOperate = new PhotoOperate(this);
    Handler handler = new Handler();

    /**
     * Stays null until a region is chosen or loaded, and checkData refuses to publish while it is
     * null or empty.
     */
    private String selCity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start. With HIDE_NOT_ALWAYS it toggles the soft keyboard instead of
        // forcing it open.
        imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @AfterViews
    void initViews(){
        // Without brepub the form starts from an empty order; with it, the passed-in order is kept
        // and shown by updateViews below.
        if(!brepub)
            shifu = new Shifu();
        initTime();
        initSettlement();
        initCity();
        initMaxPerson();
        initFapiao();

        // The adapter has to exist before updateViews runs, because updateViews resets its data
        // when the order already has images.
        gridAdapter = new ImageGridAdapter(H1_1_PublishActivity.this, mData);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to mData.size() is past the last photo and opens the picker.
                // Any smaller position opens the pager on all photo URIs with editing on;
                // deletions come back under RESULT_REQUEST_IMAGE.
                if (position == mData.size()) {
                    startPhotoPickActivity();
                }
                else{
                    Intent intent = new Intent(H1_1_PublishActivity.this, ImagePagerActivity_.class);
                    ArrayList<String> arrayUri = new ArrayList<>();
                    for (ImageGridAdapter.PhotoData item : mData) {
                        arrayUri.add(item.uri.toString());
                    }
                    intent.putExtra("mArrayUri", arrayUri);
                    intent.putExtra("mPagerPosition", position);
                    intent.putExtra("needEdit", true);
                    startActivityForResult(intent, RESULT_REQUEST_IMAGE);
                }
            }
        });

        // Called last, so every picker and the adapter are set up before the loaded order is
        // written into them.
        if(brepub){
            updateViews();
        }
    }

    private void updateViews(){
        // Each optional text field is written only when non-empty, so a missing value leaves the
        // layout's default text in place.
        if(shifu.title != null && shifu.title.length() > 0){
            titlevalue.setText(shifu.title);
        }

        String disp = "";
        // Looks up the second-level display name and the main category for the stored service
        // type; an unknown type shows an empty label and leaves both titles unchanged.
        ShifuServiceTypeMgr.ServiceTypeMapIndex smi = ShifuServiceTypeMgr.instance(this).getData(shifu.servicetype);
        if(smi != null){
            disp = smi.second;
            mainTitle = smi.big;
            subTitle = smi.second;
        }
        servicetypevalue.setText(disp);

        // The price is cast to int for display, so any fractional part is dropped; 350.0 shows as
        // "350".
        moneyvalue.setText(String.valueOf((int)shifu.money));

        String[] settletype = getResources().getStringArray(R.array.shifu_settletype);
        if(shifu.settlement > 0 && shifu.settlement <= settletype.length){
        }

        if(shifu.content != null && shifu.content.length() > 0){
            descvalue.setText(shifu.content);
        }

        // Finds the region record from the district-level id. Level 1 records take the province
        // name as selCity and others take the city name, matching what the region picker sets.
        AddressMgr.CityMapIndex cmi = AddressMgr.instance(this).queryCity(shifu.area2);
        if(cmi != null){
            Log.d("[ZOZO]", "shifu.area:" + shifu.area + " shifu.area2" + shifu.area2);
            disp = cmi.prov + " " + cmi.city;
            if(cmi.district != null && cmi.district.length() > 0){
                disp += " " + cmi.district;
            }
            cityvalue.setText(disp);
            if(cmi.level == 1){
                selCity = cmi.prov;
            }
            else {
                selCity = cmi.city;
            }
        }
        else {
            Log.d("[ZOZO]", "area2 not found shifu.area2:" + shifu.area2);
        }

        // A loaded order with positive coordinates starts the nearby-engineer search at once, so
        // nearbyPersonList is ready before publishing.
        if(shifu.latitude > 0 && shifu.longitude > 0){
            webFindRelatedEngineerCount(shifu.longitude,shifu.latitude);
        }
        if(shifu.addr != null && shifu.addr.length() > 0){
            locationvalue.setText(shifu.addr);
        }

        if(shifu.guige != null && shifu.guige.length() > 0){
            guigevalue.setText(shifu.guige);
        }
        if(shifu.num != null && shifu.num.length() > 0){
            numvalue.setText(shifu.num);
        }
        if(shifu.high > 0){
            highvalue.setText(String.valueOf(shifu.high));
        }

        String[] maxptype = getResources().getStringArray(R.array.shifu_maxqiang);
        String maxqiang;
        int maxindex = 0;
        // Turns the stored limit back into a picker index, matching initMaxPerson: 5 gives index
        // 0, 10 gives 1, 20 gives 2, and 30 or more gives 3.
        if(shifu.maxqiangdan < 10){
            maxindex = 0;
        }
        else if(shifu.maxqiangdan < 20) {
            maxindex = 1;
        }
        else if(shifu.maxqiangdan < 30){
            maxindex = 2;
        }
        else {
            maxindex = 3;
        }
        maxqiang = maxptype[maxindex];
        Log.e("[ZOZO]", "maxqiang:" + maxqiang);
        maxapplyvalue.setText(maxqiang);
        if(shifu.telephone != null && shifu.telephone.length() > 0){
            telephonevalue.setText(shifu.telephone);
        }

        // Order times are stored in seconds and multiplied by 1000 for the formatter and
        // calendars, so a value of 3600 becomes 3600000 milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String sdate;
        sdate = format.format(shifu.starttime*1000);
        starttimevalue.setText(sdate);
        startCalendar.setTimeInMillis(shifu.starttime*1000);

        sdate = format.format(shifu.endtime*1000);
        endtimevalue.setText(sdate);
        endCalendar.setTimeInMillis(shifu.endtime*1000);

        sdate = format.format(shifu.applyendtime*1000);
        qiangendtimevalue.setText(sdate);
        qiangCalendar.setTimeInMillis(shifu.applyendtime*1000);


        // A server-side voice is shown as playable, and voiceserverurl is set so that submitting
        // does not upload it again and checkData counts it as a description.
        if(shifu.voiceurl != null && shifu.voiceurl.length() > 0){
            recordfile.setText(R.string.shifu_voice_click_play);
            recordfile.setVisibility(View.VISIBLE);
            voicefile = null;
            voiceserverurl = shifu.voiceurl;
        }

        // Server images become the web list using their full server path, then the grid is rebuilt
        // with web photos ahead of any local ones.
        if(shifu.imagelist != null && shifu.imagelist.size() > 0){
            mData_Web.clear();
            for(String item : shifu.imagelist) {
                String full = WebMgr.composeShifuPath(item);
                mData_Web.add(new ImageGridAdapter.PhotoData(full, item));
            }

            mData.clear();
            mData.addAll(mData_Web);
            mData.addAll(mData_Local);
            gridAdapter.resetData(mData);
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An empty string from the text editor clears the description on both the order and the
        // view.
        if(requestCode == RESULT_REQUEST_SETMLTEXT){
            if(resultCode == Activity.RESULT_OK && data != null){
                String value = data.getStringExtra("editvalue");
                shifu.content = value;
                if(shifu.content != null && shifu.content.length() > 0){
                    descvalue.setText(shifu.content);
                }
                else {
                    descvalue.setText("");
                }
            }
        }
        else if(requestCode == RESULT_REQUEST_IMAGE){
            if(resultCode == Activity.RESULT_OK ){
                // Each deleted URI is removed from whichever list holds it, and mData is then
                // rebuilt from both lists in the same web-then-local order.
                ArrayList<String> delUris = data.getStringArrayListExtra("mDelUrls");
                for (String item : delUris) {
                    int i;
                    for(i = 0; i < mData_Local.size(); i++){
                        if(mData_Local.get(i).uri.toString().equals(item)){
                            mData_Local.remove(i);
                        }
                    }

                    for(i = 0; i < mData_Web.size(); i++){
                        if(mData_Web.get(i).uri.toString().equals(item)){
                            mData_Web.remove(i);
                        }
                    }
                }

                mData.clear();
                mData.addAll(mData_Web);
                mData.addAll(mData_Local);
                gridAdapter.resetData(mData);
                gridAdapter.notifyDataSetChanged();
            }
        }
        else if(requestCode == RESULT_REQUEST_PICK_PHOTO){
            if(resultCode == RESULT_OK) {
                try{
                    // Collect the picked images.
                    mData_Local.clear();
                    // The picker was given the current local selection, so it returns the whole
                    // new local set; the list is cleared and rebuilt, and each image is scaled to
                    // a new file before it joins the grid.
                    ArrayList<ImageInfo> pickPhots = (ArrayList<ImageInfo>) data.getSerializableExtra("data");
                    for (ImageInfo item : pickPhots) {
                        Uri uri = Uri.parse(item.path);
                        File outputFile = photoOperate.scal(uri);//进行压缩处理
                        mData_Local.add(new ImageGridAdapter.PhotoData(outputFile, item));
                    }
                }
                catch (Exception e){
                    showMiddleToast("缩放图片失败");
                    Global.errorLog(e);
                }

                mData.clear();
                mData.addAll(mData_Web);
                mData.addAll(mData_Local);
                gridAdapter.resetData(mData);
                gridAdapter.notifyDataSetChanged();
            }
        }
        else if(requestCode == RESULT_REQUEST_SERVICESEL){
            if(resultCode == Activity.RESULT_OK){
                // The selector returns the chosen type id, with 0 when it is missing, and the main
                // title; the display name is looked up again here.
                shifu.servicetype = data.getIntExtra("singlesel",0);
                mainTitle = data.getStringExtra("main_title");
                String disp = "";
                ShifuServiceTypeMgr.ServiceTypeMapIndex smi = ShifuServiceTypeMgr.instance(this).getData(shifu.servicetype);
                if(smi != null){
                    disp = smi.second;
                }
                servicetypevalue.setText(disp);
                subTitle = disp;
                Log.d("[ZOZO]", "SERVICETYPE:" + shifu.servicetype + " NAME:" + disp + ";mainTitle:" + mainTitle);
                // Service types matching Shifu.stIsSevice carry a fee of 200 in costv and show a
                // hint dialog; every other type resets the fee to 0.
                if(Shifu.stIsSevice(shifu.servicetype)){
                    shifu.costv = 200;
                    showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_servicetype_st_fee_hint), null, null, getString(R.string.btn_dialog_common), null);
                }
                else{
                    shifu.costv = 0;
                }
            }
        }
        else if(requestCode == RESULT_REQUEST_VOICERECORD){
            if(resultCode == Activity.RESULT_OK){
                // A new recording replaces both the stored path and its length, and the label
                // shows the length in seconds.
                voicefile = data.getStringExtra("path");
                voicelen  = data.getIntExtra("time",1);
                // A new recording replaces any voice already on the server; on republish the
                // order's old voice URL is dropped too.
                voiceserverurl = null;
                if(brepub) {
                    shifu.voiceurl = null;
                }
                recordfile.setText(voicelen+"秒");
                recordfile.setVisibility(View.VISIBLE);
            }
        }
        else if(requestCode == RESULT_REQUEST_FAPIAO_SEL){
            if(resultCode == Activity.RESULT_OK){
                // The selector returns the whole invoice record under "fapaio"; its fid becomes
                // the preselection for the next visit.
                curFapiao = (Fapiao)data.getSerializableExtra("fapaio");
                curSelFid = curFapiao.fid;
                updateFapiaoViews();
            }
        }
        else if(requestCode == RESULT_REQUEST_QEURY_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked place sets the region ids, the display text, selCity, the street
                // address and the coordinates all at once.
                PoiItem poi = data.getParcelableExtra("location");
                if (poi != null) {
                    LatLonPoint llp;
                    llp = poi.getLatLonPoint();
                    String provinceName = poi.getProvinceName();
                    String cityName = poi.getCityName();
                    String districtName = poi.getAdName();
                    Log.e("[ZOZO]", "发布界面返回数据" + poi.getProvinceName() + " " + poi.getCityName() + " " + poi.getAdName() + " " + poi.getTitle());
                    String disp = provinceName + " " + cityName;

                    AddressMgr addressMgr = AddressMgr.instance(this);
                    // For these four city names the map service's city acts as the province level
                    // of the region table, so the table is searched for a record whose province
                    // equals the city name and whose city equals the district name.
                    if ("北京市".equals(poi.getCityName()) || "天津市".equals(poi.getCityName()) || "上海市".equals(poi.getCityName()) || "重庆市".equals(poi.getCityName())) {
                        Set<String> cityKeys = addressMgr.mapProv.keySet();
                        AddressMgr.CityMapIndex city = new AddressMgr.CityMapIndex();
                        Log.e("[ZOZO]", "省大小" + cityKeys.size());
                        for (String key : cityKeys) {
                            List<AddressMgr.CityMapIndex> cityMapIndexList = addressMgr.mapProv.get(key);
                            for (AddressMgr.CityMapIndex cityMapIndex : cityMapIndexList) {
                                if (cityMapIndex.prov.equals(cityName) && cityMapIndex.city.equals(districtName)) {
                                    Log.e("[ZOZO]", "cityName:" + cityName + ";districtName:" + districtName);
                                    disp = cityName + " " + districtName;
                                    city = cityMapIndex;
                                    break;
                                }
                            }
                        }
                        // The district list is looked up by the matched record's id; when it has
                        // no districts that record itself supplies area2.
                        Integer cityLid = city.lid ;
                        List<AddressMgr.CityMapIndex> dists = addressMgr.mapDistrict.get(cityLid);
                        AddressMgr.CityMapIndex dist = new AddressMgr.CityMapIndex();
                        if (dists == null || dists.size() == 0) {
                            dist = city;
                        }
                        selCity = cityName;
                        cityvalue.setText(disp);
                        shifu.area = cityLid;
                        shifu.area2 = dist.lid;
                        shifu.citystring = disp;
                        locationvalue.setText(poi.getTitle());
                    } else {
                        // Other cities get their id from the province and city names, then the
                        // district whose name equals the map's district name is chosen from that
                        // city's list.
                        Integer cityLid = addressMgr.getLid(provinceName, cityName);
                        List<AddressMgr.CityMapIndex> dists = addressMgr.mapDistrict.get(cityLid);
                        AddressMgr.CityMapIndex dist = new AddressMgr.CityMapIndex();
                        if (dists != null)
                        for (AddressMgr.CityMapIndex cityMapIndex : dists) {
                            Log.e("[ZOZO]", "cityName:" + cityName + ";districtName:" + districtName);
                            if (cityMapIndex.district.equals(districtName)) {
                                dist = cityMapIndex;
                                break;
                            }
                        }

                        if (dist.district != null && dist.district.length() > 0) {
                            disp += " " + dist.district;
                        }
                        selCity = cityName;
                        cityvalue.setText(disp);
                        shifu.area = cityLid;
                        // area2 changes only when a district with a positive id was matched, so a
                        // miss keeps the previous district id.
                        if (dist.lid > 0) {
                            shifu.area2 = dist.lid;
                        }
                        shifu.citystring = disp;
                        locationvalue.setText(poi.getTitle());
                    }
                    // Coordinates are saved on every location pick and feed both the publish
                    // request and the nearby search that follows.
                    shifu.latitude = llp.getLatitude();
                    shifu.longitude = llp.getLongitude();

                    // 获取周围的相关工程师
                    webFindRelatedEngineerCount(llp.getLongitude(), llp.getLatitude());
                }
            }
        }
    }

    /**
     * Fills a single-column picker with the settlement names; a choice is stored as its index plus
     * one, so the first entry becomes 1.
     */
    private void initSettlement() {
        settleOptions = new OptionsPickerView(this);

        String[] settletype = getResources().getStringArray(R.array.shifu_settletype);
        final ArrayList<String> options1Items = new ArrayList<>();
        for(int i = 0; i < settletype.length; i++){
            options1Items.add(settletype[i]);
        }
        settleOptions.setPicker(options1Items);
        settleOptions.setTitle(getString(R.string.shifu_edit_settletype));
        settleOptions.setCyclic(false);
        settleOptions.setSelectOptions(0);

        settleOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String s = options1Items.get(options1);
                    shifu.settlement = options1+1;
            }
        });
    }

    /**
     * Maps picker rows to stored limits: row 0 gives 5, row 1 gives 10, row 2 gives 20, row 3
     * gives 30, and any other row gives 10. updateViews maps these values back to the same rows.
     */
    private void initMaxPerson() {
        maxpersonOptions = new OptionsPickerView(this);

        String[] maxptype = getResources().getStringArray(R.array.shifu_maxqiang);
        final ArrayList<String> options1Items = new ArrayList<>();
        for(int i = 0; i < maxptype.length; i++){
            options1Items.add(maxptype[i]);
        }
        maxpersonOptions.setPicker(options1Items);
        maxpersonOptions.setTitle(getString(R.string.shifu_edit_max_qiang_person));
        maxpersonOptions.setCyclic(false);
        maxpersonOptions.setSelectOptions(0);

        maxpersonOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String type = options1Items.get(options1);
                if(options1 == 0)
                    shifu.maxqiangdan = 5;
                else if(options1 == 1)
                    shifu.maxqiangdan = 10;
                else if(options1 == 2)
                    shifu.maxqiangdan = 20;
                else if(options1 == 3)
                    shifu.maxqiangdan = 30;
                else
                    shifu.maxqiangdan = 10;

                maxapplyvalue.setText(type);
            }
        });
    }

    /**
     * Builds the three nested lists the three-column region picker needs: provinces, each
     * province's cities, and each city's districts, all taken from AddressMgr.
     */
    private void initCity() {
        Log.d("[ZOZO]", "initCity start");
        cityOptions = new OptionsPickerView(this);

        final ArrayList<String> options1Items = new ArrayList<>();
        final ArrayList<ArrayList<AddressMgr.CityMapIndex>> options2Items = new ArrayList<>();
        final ArrayList<ArrayList<ArrayList<AddressMgr.CityMapIndex>>> options3Items = new ArrayList<>();
        options1Items.addAll(AddressMgr.instance(this).firstLevelArray);
        for(String prov : options1Items){
            ArrayList<AddressMgr.CityMapIndex> l2array = new ArrayList<>();
            ArrayList<ArrayList<AddressMgr.CityMapIndex>> l3array = new ArrayList<>();
            List<AddressMgr.CityMapIndex> cityArray = AddressMgr.instance(this).mapProv.get(prov);
            if(cityArray != null && cityArray.size() > 0){
                for(AddressMgr.CityMapIndex cmi: cityArray) {
                    List<AddressMgr.CityMapIndex> distArray = AddressMgr.instance(this).mapDistrict.get(cmi.lid);
                    ArrayList<AddressMgr.CityMapIndex> l33array = new ArrayList<>();
                    if(distArray != null && distArray.size() > 0){
                        l33array.addAll(distArray);
                    }
                    else {
                        // A city with no districts gets one placeholder with lid 0 and an empty
                        // name, so the third column always has an entry for the listener to read.
                        AddressMgr.CityMapIndex empty = new AddressMgr.CityMapIndex();
                        empty.lid = 0;
                        empty.level = 2;
                        empty.district = "";
                        l33array.add(empty);
                    }
                    l3array.add(l33array);
                }
            }
            l2array.addAll(cityArray);
            options2Items.add(l2array);
            options3Items.add(l3array);
        }
        // All three lists are indexed by the same province and city positions, so options1 and
        // options2 select matching entries in every list.
        cityOptions.setPicker(options1Items, options2Items, options3Items, true, 20);
        cityOptions.setTitle(getString(R.string.shifu_edit_citytype));
        cityOptions.setCyclic(false, false, false);
        cityOptions.setSelectOptions(0, 0, 0);

        cityOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3) {
                //返回的分别是三个级别的选中位置
                String prov = options1Items.get(options1);
                AddressMgr.CityMapIndex city = options2Items.get(options1).get(options2);
                AddressMgr.CityMapIndex dist = options3Items.get(options1).get(options2).get(options3);
                String disp = prov + " " + city.city;
                if(dist.district != null && dist.district.length() > 0){
                    disp += " " + dist.district;
                }

                // The placeholder (lid 0) means no district was picked, so selCity takes the
                // province name; otherwise it takes the city name.
                if (dist.lid == 0){
                    selCity = prov;
                }
                else {
                    selCity = city.city;
                }

                cityvalue.setText(disp);
                shifu.area = city.lid;
                // area2 holds the district id when one was picked and falls back to the city id;
                // for example, a city with id 12 and no districts sets area2 to 12.
                if(dist.lid > 0){
                    shifu.area2 = dist.lid;
                }
                else {
                    shifu.area2 = city.lid;
                }
                shifu.citystring = disp;
                Log.e("[ZOZO]", "prov:" + prov + " city:" + city.city + " district:" + dist.district);
            }
        });
        Log.d("[ZOZO]", "initCity end");
    }

    /**
     * Row 0 of this picker means no invoice and row 1 means an invoice is needed. Needing one
     * shows the invoice panel and fills it from cache or from the server.
     */
    private void initFapiao() {
        fapiaoOptions = new OptionsPickerView(this);

        final ArrayList<String> options1Items = new ArrayList<>();
        options1Items.add(getString(R.string.fapiao_no_need));
        options1Items.add(getString(R.string.fapiao_need));
        fapiaoOptions.setPicker(options1Items);
        fapiaoOptions.setTitle(getString(R.string.fapiao_title_sel_hint));
        fapiaoOptions.setCyclic(false);
        fapiaoOptions.setSelectOptions(0);

        fapiaoOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String type = options1Items.get(options1);
                if(options1 == 0){
                    needfapiao = false;
                }
                else {
                    needfapiao = true;
                }
                fapiaoselvalue.setText(type);
                if(needfapiao){
                    fapiaoView.setVisibility(View.VISIBLE);
                    if(webgetfapiao){
                        updateFapiaoViews();
                    }
                    else {
                        webUpdateFapiao();
                    }
                }
                else{
                    fapiaoView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initTime() {
    }

    private void startPhotoPickActivity(){
        // Allows six photos in all. With 2 server photos and 3 local ones, count is 1, so the
        // picker opens with a local limit of 4 and the 3 current local picks preselected.
        int count = 6 - mData.size();
        if(count <= 0){
            showButtomToast(String.format("最多能添加%d张图片", 6));
        }
        else {
            int localcount = 6 - mData_Web.size();
            Intent intent = new Intent(this, PhotoPickActivity.class);
            intent.putExtra("EXTRA_MAX", localcount);
            ArrayList<ImageInfo> pickImages = new ArrayList<>();
            for (ImageGridAdapter.PhotoData item : mData_Local) {
                pickImages.add(item.mImageinfo);
            }
            intent.putExtra("EXTRA_PICKED", pickImages);
            startActivityForResult(intent, RESULT_REQUEST_PICK_PHOTO);
        }
    }

    /**
     * With no invoice chosen the panel shows a hint and clears the address line.
     */
    private void updateFapiaoViews(){
        if(curFapiao == null){
            fpcomname.setText(getString(R.string.fapiao_no_data_hint));
            fpaddr.setText("");
        }
        else {
            fpcomname.setText(curFapiao.comname);
            fpaddr.setText(curFapiao.addr);
        }
    }

    // 服务类型
    @Click
    void servicetype(){
        // The current type is passed as the preselection; the choice returns under
        // RESULT_REQUEST_SERVICESEL.
        Intent intent = new Intent(this,H9_ServiceSelActivity.class);
        intent.putExtra("multisel", false);
        intent.putExtra("singlesel", shifu.servicetype);
        startActivityForResult(intent,RESULT_REQUEST_SERVICESEL);
    }

    // 结算方式
    @Click
    void settlement(){
        settleOptions.show();
    }

    // 详细介绍
    @Click
    void desc(){
        // Opens the multi-line editor at up to 400 words and lets it return empty; the result
        // arrives under RESULT_REQUEST_SETMLTEXT.
        SettingMLTextActivity_.intent(this).stTitle("描述")
                .stHint(getString(R.string.setting_textlen_max400))
                .stValue(shifu.content).stEditTag(0)
                .stMaxWords(400)
                .stCanbeNull(true)
                .startForResult(RESULT_REQUEST_SETMLTEXT);
    }

    // 最多抢单人数
    @Click
    void maxapply(){
        maxpersonOptions.show();
    }

    // 开工时间
    @Click
    void starttime(){
        // Resets to the current time on every tap, so the dialog opens at now and cannot go
        // earlier than now; the choice is stored in seconds.
        startCalendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
                startCalendar.set(year, monthOfYear, dayOfMonth, hour, minute);
                starttimevalue.setText(DateUtil.format(startCalendar.getTime()));
                shifu.starttime = startCalendar.getTimeInMillis() / 1000;
            }
        }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DATE),
                startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE));
        dialog.setMinDate(startCalendar.getTime());
        dialog.show();
    }
    // 完成时间
    @Click
    void endtime(){
        // The end time can be set only after a start time shows on screen.
        String startTime = starttimevalue.getText().toString();
        if (StringUtil.isInvalid(startTime)) {
            showMiddleToast("开工时间不能为空");
        } else {
            endCalendar = Calendar.getInstance();
            // The dialog opens two minutes before the start time, so with a 10:00 start it shows
            // 09:58, while its minimum date is the start.
            endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() - (2 * 60 * 1000));
            DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
                    endCalendar.set(year, monthOfYear, dayOfMonth, hour, minute);
                    long startTimes = startCalendar.getTimeInMillis();
                    long endTimes = endCalendar.getTimeInMillis();
                    // An end before the start is rejected with a toast and leaves shifu.endtime
                    // unchanged.
                    if (endTimes < startTimes) {
                        showMiddleToast("完成时间必须大于开工时间");
                        endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() - (2 * 60 * 1000));
                        return;
                    }
                    endtimevalue.setText(DateUtil.format(endCalendar.getTime()));
                    shifu.endtime = endCalendar.getTimeInMillis() / 1000;
                }
            }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DATE),
                    endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE));
            dialog.setMinDate(startCalendar.getTime());
            dialog.show();
        }
    }

    // 抢截时间
    @Click
    void qiangendtime(){
        // The deadline needs both a start and an end time shown first.
        String startTime = starttimevalue.getText().toString();
        if(StringUtil.isInvalid(startTime)){
            showMiddleToast("开工时间不能为空");
        }
        else {
            String endTime = endtimevalue.getText().toString();
            if(StringUtil.isInvalid(endTime)){
                showMiddleToast("结束时间不能为空");
            } else {
                qiangCalendar = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
                        qiangCalendar.set(year, monthOfYear, dayOfMonth, hour, minute);
                        long startTimes = startCalendar.getTimeInMillis();
                        long qiangTimes = qiangCalendar.getTimeInMillis();
                        // A deadline later than the start is rejected with a toast and leaves
                        // shifu.applyendtime unchanged.
                        if (qiangTimes > startTimes) {
                            showMiddleToast("抢单截止时间不能大于开工时间");
                            qiangCalendar.setTimeInMillis(startCalendar.getTimeInMillis() - (2 * 60 * 1000));
                            return;
                        }
                        qiangendtimevalue.setText(DateUtil.format(qiangCalendar.getTime()));
                        shifu.applyendtime = qiangCalendar.getTimeInMillis() / 1000;
                    }
                }, qiangCalendar.get(Calendar.YEAR), qiangCalendar.get(Calendar.MONTH), qiangCalendar.get(Calendar.DATE),
                        qiangCalendar.get(Calendar.HOUR_OF_DAY), qiangCalendar.get(Calendar.MINUTE));
                // The dialog allows deadlines from now up to two minutes before the start; with a
                // 10:00 start the latest choice is 09:58.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startCalendar.getTimeInMillis() - (2 * 60 * 1000));
                dialog.setMaxDate(calendar.getTime());
                Calendar currentCalendar = Calendar.getInstance();
                Log.e("", "");
                dialog.setMinDate(currentCalendar.getTime());
                dialog.show();
            }

        }
    }

    // 录制音频
    @Click
    void startrecord(){
        // The recording returns under RESULT_REQUEST_VOICERECORD with its path and length.
        Intent intent = new Intent(this, VoiceRecordActivity.class);
        startActivityForResult(intent, RESULT_REQUEST_VOICERECORD);
    }
    // 播放音频
    @Click
    void recordfile(){
        // A local clip plays directly. On republish the server clip is cached by its file name,
        // the text after the last "/": "a/b/c.amr" becomes "c.amr". The cached copy is played when
        // present, otherwise it is downloaded first.
        if(voicefile != null && voicefile.length() > 0){
            doPlayVoice(voicefile);
        }
        else if(brepub && shifu.voiceurl != null && shifu.voiceurl.length() > 0){
            int start = shifu.voiceurl.lastIndexOf("/");
            String filename = shifu.voiceurl;
            if(start >= 0){
                filename = shifu.voiceurl.substring(start+1, shifu.voiceurl.length());
            }
            String localVoice = Helper.getShifuRemoteAudioSavePath(filename);
            File f = new File(localVoice);
            if(f.exists()){
                doPlayVoice(localVoice);
            }
            else {
                doWebDownloadVoice(shifu.voiceurl, localVoice);
            }
            Log.d("[ZOZO]", "playVoice O:" + shifu.voiceurl + " l:" + localVoice);
        }
    }

    // 是否需要发票
    @Click void fapiaosel(){
        // Shows the need-invoice picker set up in initFapiao.
        fapiaoOptions.show();
    }
    // 选择发票
    @Click void fapiao() {
        // Opens the invoice selector with the current id as preselection; the choice returns under
        // RESULT_REQUEST_FAPIAO_SEL.
        F7_2_SelActivity_.intent(this).selfid(curSelFid).startForResult(RESULT_REQUEST_FAPIAO_SEL);
    }

    // 所在区域
    @Click void city(){
        Log.e("[ZOZO]","所在地区onClick");
        // A location cannot be chosen until a service type is shown, because the nearby search
        // after a pick sends shifu.servicetype.
        String serType = servicetypevalue.getText().toString();
        if(StringUtil.isInvalid(serType)){
            showMiddleToast("请先选择服务类型，我们将更容易为您查找周围相关的工程师。");
        }else{
            Intent intent = new Intent(this, SearchQureyLocationActivity.class);
            intent.putExtra("cannotmovable",false);
            startActivityForResult(intent,RESULT_REQUEST_QEURY_LOCATION);
        }
    }

    @OptionsItem
    void submit(){
        // Nothing is sent unless checkData passes; it also copies the form fields into shifu
        // first.
        if(checkData()){
            sendShifu();
        }
    }

    private void doPlayVoice(String voice){
        // An empty path is ignored. Playback runs in a dialog fragment, and errors while showing
        // it are only logged.
        if(voice != null && voice.length() > 0) {
            try {
                PlaybackFragment playbackFragment = new PlaybackFragment();
                playbackFragment = playbackFragment.newInstance(voice);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                playbackFragment.show(transaction, "dialog_playback");
            }
            catch (Exception e){
                Log.e("[ZOZO]","exception",e);
            }
        }
    }

    private void doWebDownloadVoice(String url, final String localVoice){
        // Only one download runs at a time. On success the file is kept as voicefile, so later
        // taps play it directly; voiceserverurl is still set from the order, so submitting does
        // not upload it again.
        if(!isdownvoice) {
            this.showProgressBar(R.string.shifu_download_voice_hint);
            isdownvoice = true;
            WebMgr.instance().download_fileWithBlock(WebMgr.composeShifuPath(url), localVoice, new DownloadCompletion() {
                @Override
                public void onSuccess(String url, String localFile) {
                    isdownvoice = false;
                    H1_1_PublishActivity.this.showProgressBar(false);
                    voicefile = localVoice;
                    doPlayVoice(localVoice);
                }

                @Override
                public void onFailed(String url, int error) {
                    isdownvoice = false;
                    H1_1_PublishActivity.this.showProgressBar(false);
                }
            });
        }
    }

    /**
     * Checks the fields in a fixed order and shows a toast for the first one that fails, then
     * returns false. Only when all pass are the trimmed form values copied into shifu and true
     * returned.
     */
    private boolean checkData(){
        String title = titlevalue.getText().toString().trim();
        int money = Helper.string2int(moneyvalue.getText().toString().trim());
        String desc = descvalue.getText().toString().trim();
        String location    = locationvalue.getText().toString().trim();
        String guige       = guigevalue.getText().toString().trim();
        String num         = numvalue.getText().toString().trim();
        int high = Helper.string2int(highvalue.getText().toString().trim());
        String telephone   = telephonevalue.getText().toString().trim();

        if(title.length() == 0){
            showMiddleToast("标题不能为空。");
        }
        else if(shifu.servicetype == 0){
            showMiddleToast("请选择服务类型。");
        }
        else if(money < 300){
            showMiddleToast("请填写价格,人民币300元起。");
        }
        else if(desc.length() == 0 && (voicefile == null || voicefile.length() == 0) && (voiceserverurl == null || voiceserverurl.length()==0)){
            showMiddleToast("请填写或者录音您的需求。");
        }
        else if(location.length() == 0){
            showMiddleToast("请填写详细地址。");
        }
        else if(shifu.maxqiangdan == 0){
            showMiddleToast("请选择最多允许的抢单人数。");
        }
        else if(shifu.starttime == 0){
            showMiddleToast("请选择开始时间。");
        }
        else if(shifu.endtime == 0){
            showMiddleToast("请选择完成时间。");
        }
        else if(shifu.applyendtime == 0 ){
            showMiddleToast("请选择抢单截止时间。");
        }
        else if(shifu.applyendtime > shifu.starttime){
            showMiddleToast("抢单截止时间不能晚于开始时间。");
        }
        else if(shifu.starttime >= shifu.endtime){
            showMiddleToast("完成时间必须大于开始时间。");
        }
        else {
            // The deadline must still be in the future when submitting, measured in seconds
            // against the device clock.
            long tnow = System.currentTimeMillis()/1000;
            if(tnow >= shifu.applyendtime){
                showMiddleToast("抢单截止时间必须大于当前时间。");
            }
            else if(shifu.area == 0 || selCity == null || selCity.length() == 0){
                showMiddleToast("请选择所在区域。");
            }
            else {
                shifu.settlement = 1;
                if(shifu.settlement == 0){
                    showMiddleToast("请选择结算时间。");
                }
                else if(needfapiao && curFapiao == null){
                    showMiddleToast("请填写发票信息。");
                }
                else {

                    shifu.title = title;
                    shifu.money = money;
                    shifu.content          = desc;
                    shifu.addr         = location;
                    shifu.guige           = guige;
                    shifu.num             = num;
                    shifu.high            = high;
                    shifu.telephone = telephone;
                    // The invoice charge is 6 percent of the price, worked out as money times 6
                    // over 100: 500 gives 30.
                    if(needfapiao && curFapiao != null){
                        shifu.fapiaov = shifu.money*6/100;
                    }
                    else {
                        shifu.fapiaov = 0;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // 发布工程帖
    private void sendShifu(){
        // The flag blocks a second chain while one runs; the failure paths and the final response
        // clear it.
        if(!ispublishing) {
            ispublishing = true;
            showProgressBar(true,getString(R.string.shifu_sending));
            uploadShifu();
        }
    }

    private void uploadShifu(){
        // Uploads only the first photo still lacking a server path and returns; that upload's
        // success calls this method again, so photos go up one at a time in grid order until none
        // are left.
        for(ImageGridAdapter.PhotoData item : mData){
            if(item.serviceUri.isEmpty()) {
                uploadImage(item);
                return;
            }
        }

        // The voice is uploaded only when a local clip exists and no server path is set yet; its
        // success calls this method again, which then reaches uploadText.
        if(voicefile != null && voicefile.length() > 0 && (voiceserverurl == null || voiceserverurl.length()==0)) {
            uploadVoice();
        }
        else {
            uploadText();
        }
    }

    void uploadImage(final ImageGridAdapter.PhotoData photoData){

        // The photo URI is turned into a file path for the upload. A status of 1 with a non-empty
        // "data" path marks the photo as uploaded.
        WebMgr.instance().upload_ShifuImage(Global.getPath(this, photoData.uri), new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                if(error == 0){
                    int status = json.optInt("status");
                    if(status == 1){
                        String imagePath = json.optString("data");
                        if(imagePath != null && imagePath.length() > 0){
                            photoData.serviceUri = imagePath;
                            Log.d("[ZOZO]", "uploadImage photoData.serviceUri=" + photoData.serviceUri);
                            // Posting the next step to the handler runs it on the main thread,
                            // where the views and lists are touched.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 上传下一个（递归）
                                    uploadShifu();
                                }
                            });
                            return;
                        }
                    }
                }
                // 失败
                showProgressBar(false);
                // Any error, other status or empty path ends the chain, so the user can submit
                // again and only the photos still missing a path are retried.
                showMiddleToast(R.string.shifu_send_failed);
                ispublishing = false;
            }

            @Override
            public void done() {

            }
        });
    }

    void uploadVoice(){
        if(voicefile != null && voicefile.length() != 0){
            // Same success and failure handling as uploadImage; the server path lands in
            // voiceserverurl, which later goes into the publish request.
            WebMgr.instance().upload_BusinessVoice(voicefile, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    if(error == 0){
                        int status = json.optInt("status");
                        if(status == 1){
                            String voicePath = json.optString("data");
                            if(voicePath != null && voicePath.length() > 0){
                                voiceserverurl = voicePath;
                                Log.d("[ZOZO]", "uploadVoice voiceserverurl=" + voiceserverurl);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 上传下一个（递归）
                                        uploadShifu();
                                    }
                                });
                                return;
                            }
                        }
                    }
                    // 失败
                    showProgressBar(false);
                    showMiddleToast(R.string.shifu_send_failed);
                    ispublishing = false;
                }

                @Override
                public void done() {

                }
            });
        }
    }

    void uploadText() {
        // Collects the server paths of all photos in grid order, server photos first.
        List<String> urls = new ArrayList<>();
        for(ImageGridAdapter.PhotoData item : mData){
            if(!item.serviceUri.isEmpty()) {
                urls.add(item.serviceUri);
            }
        }
        // Images are written when any were uploaded or when the order already had a list, so a
        // loaded order whose photos were all removed gets the new list.
        if(urls.size()>0 || shifu.imagelist != null){
            shifu.setImages(urls);
        }

        // The poster's name, avatar and company come from the logged-in session; makeJsons then
        // fills shifu.jsons, which is sent as "doc".
        shifu.name = Login.instance().curLoginUser.name;
        shifu.avatar = Login.instance().curLoginUser.avatar;
        shifu.comname = Login.instance().getCompany().comname;
        shifu.makeJsons();
        // Builds the publish request from shifu and the session. The voice and invoice fields are
        // added only when present.
        RequestParams params = new RequestParams();
        params.put("type","publish");
        params.put("globalkey",Login.instance().globalkey);
        params.put("session",Login.instance().websession);
        params.put("hangye", Login.instance().curLoginUser.industry);
        params.put("title",shifu.title);
        params.put("cover",shifu.getCover());
        params.put("area",shifu.area);
        params.put("area2",shifu.area2);
        params.put("service",shifu.servicetype);

        params.put("settlement",shifu.settlement);
        params.put("endtime",shifu.endtime);
        params.put("starttime",shifu.starttime);
        params.put("applyendtime",shifu.applyendtime);
        params.put("applylimit",shifu.maxqiangdan);

        params.put("price",shifu.money);

        params.put("latitude",shifu.latitude);
        params.put("longitude",shifu.longitude);

        params.put("addr",shifu.addr);
        params.put("citystring", shifu.citystring);

        params.put("content",shifu.content);
        params.put("doc", shifu.jsons);

        if(voiceserverurl != null && voiceserverurl.length() > 0) {
            params.put("voice", voiceserverurl);
        }

        if(needfapiao && curFapiao != null){
            params.put("fapiao", curFapiao.toJsonString());
        }

        Log.e("[ZOZO]", "发布PARAM:" + shifu.title);
        WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                // The progress bar and the publishing flag are cleared on every response, success
                // or failure.
                showProgressBar(false);
                ispublishing = false;
                if(error == 0){
                    int status = json.optInt("status");
                    Log.e("[ZOZO]", "发布成功后json:" + json.toString());
                    Log.e("[ZOZO]", "自己的globalkey:" + Login.instance().globalkey);
                    if(status == 1){
                        // Only a positive order id counts as success. The id and mode 1 are stored
                        // on shifu before it goes back to the caller in the result intent.
                        int tid = json.optInt("data");
                        if(tid > 0){
                            shifu.tid = tid;
                            shifu.mode = 1;
                            Intent intent = new Intent();
                            intent.putExtra(SHIFU_ACTION,SHIFU_ACTION_ADD);
                            intent.putExtra(SHIFU_ACTION_DATA, shifu);
                            setResult(Activity.RESULT_OK,intent);
                            showMiddleToast(R.string.shifu_send_ok);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 给附近的人发送推送消息（IM通道）
                                    for (NearbyPerson nearbyPerson : nearbyPersonList) {
                                        try {
                                            // Each message is a JSON object holding the title,
                                            // order id, sender name and a prompt with the category
                                            // names, sent as a string prefixed with "l".
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("t",shifu.title);
                                            jsonObject.put("d",shifu.tid);
                                            jsonObject.put("u", Login.instance().curLoginUser.name);
                                            jsonObject.put("i","找师傅中有符合你任务的"+mainTitle+" "+subTitle+"订单，请马上查看进行抢单");
                                            String json2 = "l"+jsonObject.toString();
                                            // Users without a positive globalkey are skipped; a
                                            // JSON error skips only that user.
                                            if (nearbyPerson.globalkey > 0) {
                                                Log.e("[ZOZO]", "nearbyPerson.globalkey:" + nearbyPerson.globalkey);
                                                MsgMgr.instance(H1_1_PublishActivity.this).doSendNotiShifu_Message(json2, nearbyPerson.globalkey, System.currentTimeMillis() / 1000, (short) 125);
                                            }
                                        }catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Finishes only after the messages have been handed to MsgMgr,
                                    // so the result set above reaches the caller.
                                    finish();
                                }
                            });
                            return;
                        }
                    }
                }

                // 失败
                showMiddleToast(R.string.shifu_send_failed);
            }

            @Override
            public void done() {

            }
        });
    }

    private void webFindRelatedEngineerCount(double longitude, double latitude){
        if(!isRelated) {
            // Limits the search to users from the last three days, now minus 259200 seconds.
            long delaytime = System.currentTimeMillis() / 1000 - 3 * 24 * 3600; // 3天
            isRelated = true;
            showProgressBar(true, R.string.finding);

            RequestParams params = new RequestParams();
            params.put("type", "findshifu");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("longitude", longitude);
            params.put("latitude", latitude);
            // A radius of 100000 metres, that is 100 km, around the chosen point, narrowed to the
            // current service type.
            params.put("radius", 100000);        // 单位： 米
            params.put("service", shifu.servicetype);
            params.put("date", delaytime);

            Log.e("[ZOZO]", "webFindRelatedEngineerCount PARAM: service=" + shifu.servicetype);
            WebMgr.instance().request_LBSActionWithZip(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    isRelated = false;
                    Log.e("[ZOZO]", "webFindRelatedEngineerCount error:" + error + ";json:" + json);
                    showProgressBar(false);
                    if (error == 0) {
                        int status = json.optInt("status");
                        if (status == 1) {
                            JSONArray dataArray = json.optJSONArray("data");
                            // The list is replaced only when results arrive, and the dialog shows
                            // how many were found; an empty result leaves the previous list in
                            // place and shows a no-results dialog.
                            if (dataArray != null && dataArray.length() > 0) {
                                int length = dataArray.length();
                                nearbyPersonList.clear();
                                for (int i = 0; i < length; i++) {
                                    NearbyPerson nearbyPerson = new NearbyPerson();
                                    try {
                                        nearbyPerson.fromJson((JSONObject) dataArray.get(i));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    nearbyPersonList.add(nearbyPerson);
                                }
                                // 弹框提示
                                H1_1_PublishActivity.this.showDialog("提示", "按照你的需求系统为搜索到" + length + "人能为你提供服务", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null, "我知道了", "");
                            } else {
                                // 提示没有搜到
                                H1_1_PublishActivity.this.showDialog("提示", H1_1_PublishActivity.this.getResources().getString(R.string.related_engineer_query_0), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null, "我知道了", "");
                            }
                        } else {
                            H1_1_PublishActivity.this.showMiddleToast(R.string.related_engineer_query_failed);
                        }

                    } else {
                        H1_1_PublishActivity.this.showMiddleToast(R.string.related_engineer_query_failed);
                    }
                }

                @Override
                public void done() {

                }
            });
        }
    }

    private void webUpdateFapiao() {
        // Loads the user's invoice list once; webgetfapiao is set only when the status is 1.
        if(!fapiaogetting){
            fapiaogetting = true;
            this.showProgressBar(true, R.string.loading);
            RequestParams params = new RequestParams();
            params.put("type","getfapiaolist");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session",Login.instance().websession);

            Log.d("[ZOZO]", "PARAM: type=getfapiaolist");
            WebMgr.instance().request_Fapiao(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    fapiaogetting = false;
                    H1_1_PublishActivity.this.showProgressBar(false);
                    if(error == 0){
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "webUpdate:"+json.toString());
                        if(status == 1){
                            JSONArray dataArray = json.optJSONArray("data");
                            // The response's fid names the default invoice. It becomes curSelFid
                            // even when no record in the list matches it.
                            curSelFid = json.optInt("fid");
                            webgetfapiao = true;

                                if(dataArray != null && dataArray.length() > 0){
                                    for(int i1 = 0; i1 < dataArray.length(); i1++){
                                        JSONObject fpJson = dataArray.optJSONObject(i1);
                                        if(fpJson != null) {
                                            Fapiao fp = new Fapiao();
                                            fp.fromJson(fpJson);
                                            // The first record is the fallback and a record whose
                                            // fid matches replaces it. With fids 3, 7, 9 and
                                            // default 7 the choice is 7; with default 4 it stays
                                            // 3.
                                            if (i1==0) {
                                                curFapiao = fp;
                                            }
                                            if (fp.fid == curSelFid) {
                                                curFapiao = fp;
                                                break;
                                            }
                                        }
                                    }
                                }
                                updateFapiaoViews();
                                return;
                        }
                    }

                    // 失败
                    showMiddleToast(R.string.fapiao_query_failed);
                }

                @Override
                public void done() {

                }
            });
        }
    }

}
