/*
 * Lets the logged-in user edit their own profile and send the changed fields to the server.
 * onCreate builds a working User from the login user, and initViews fills one row per field.
 * Tapping a row opens a sub-screen, dialog or picker, and its result returns through
 * onActivityResult, the city picker listener, the sex dialog or dateSetResult. Each accepted
 * change writes the working User, updates the row text and sets a bit in editBit; that bit shows
 * the save item and later picks which fields submit sends. An avatar change goes camera or
 * gallery, then crop, then upload at once, outside editBit; a successful save copies the working
 * User back and closes with RESULT_OK.
 */
package com.oblato.zozo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.external.pickerview.OptionsPickerView;
import com.external.tagview.Tag;
import com.external.tagview.TagView;
import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.common.photopick.CameraPhotoUtil;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.dialog.CustomDialog;
import com.oblato.zozo.dialog.DatePickerFragment;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.AddressMgr;
import com.oblato.zozo.manager.IndustryMgr;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.User;
import com.oblato.zozo.view.AvatarCacheView;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.f3_activity_setting_mine_info)
@OptionsMenu(R.menu.menu_common_save)
public class F3_SettingMineInfoActivity extends BackActivity implements View.OnClickListener,DatePickerFragment.DateSet {

	/**
	 * Working copy of the profile that every edit writes into. Its values reach the login user and
	 * the stored contact only after a successful submit, except the avatar fields, which
	 * uploadAvatar updates at once.
	 */
	private User user = null;
	
	//处理照片部分
	private final int RESULT_REQUEST_INDUSTRY = 	1002;//行业
	/**
	 * The camera and the gallery pick both return under this code; the crop step has its own code.
	 */
	private final int RESULT_REQUEST_PHOTO = 		1005;
	private final int RESULT_REQUEST_PHOTO_CROP = 	1006;
	private final int RESULT_REQUEST_SETTEXT = 		1007;//单行编辑
	private final int RESULT_REQUEST_SETMLTEXT = 	1008;//多行编辑
	private final int RESULT_REQUEST_SETOP = 		1009;//供需
	/**
	 * fileUri is the source image for the crop: camera() sets it before launch, and a gallery
	 * result replaces it. fileCropUri is the crop output, read back when the crop result arrives.
	 */
	private Uri fileUri;
	private Uri fileCropUri;
	
	/**
	 * One distinct bit per profile field, so editBit can record any set of edited fields. submit
	 * tests each bit with & and sends the whole mask as "mark". For example, editing the nickname
	 * (1) and the sex (1<<9 = 512) gives editBit 513. The highest bit used is 1<<19, so any
	 * non-empty set is a positive int, and the check editBit > 0 means "some field was edited".
	 */
	private final int UBT_NICHENG = 		1;
	private final int UBT_TRUENAME = 		(1<<1);
	private final int UBT_COMPANYNAME = 	(1<<2);
	private final int UBT_JOB = 			(1<<3);
	private final int UBT_AVATAR = 			(1<<4);
	private final int UBT_GXQM = 			(1<<5);
	private final int UBT_GRADE = 			(1<<6);
	private final int UBT_CREDIT = 			(1<<7);
	private final int UBT_BIRTHDAY = 		(1<<8);
	private final int UBT_SEX = 			(1<<9);
	private final int UBT_AREA = 			(1<<10);
	private final int UBT_PHONE = 			(1<<11);
	private final int UBT_GALLERY = 		(1<<12);
	private final int UBT_INDUSTRY = 		(1<<13);
	private final int UBT_SUPPLYS = 		(1<<14);
	private final int UBT_NEEDS = 			(1<<15);
	private final int UBT_TELPHONE = 		(1<<16);
	private final int UBT_EMAIL = 			(1<<17);
	private final int UBT_WEBSITE = 		(1<<18);
	private final int UBT_INTEREST = 		(1<<19);
	
	private OptionsPickerView cityOptions;
	/**
	 * Set only through setValueEdited with |=, and cleared only in onCreate. Changing a field back
	 * to its old value therefore leaves its bit set.
	 */
	private int editBit = 0;		//被编辑过的信息
	/**
	 * Null until onCreateOptionsMenu runs; enableSaveButton checks for that.
	 */
	MenuItem mMenuSave;
	
	/**
	 * Value text on the right of each row, looked up inside its row layout by initViews.
	 */
	private TextView truenameView;
	private TextView nicknameView;
	private TextView sexView;
	private TextView birthView;
	private TextView areaView;
	private TextView industryView;
	private TextView companyView;
	private TextView jobView;
	private TextView supplyView;
	private TextView needView;
	private TextView phoneView;
	private TextView emailView;
	private TextView teleView;
	private TextView websiteView;
	private TextView tagsView;
	private TextView interestView;
	@ViewById
	AvatarCacheView avatar;
	
	@ViewById
	View truenamelayout;
	@ViewById
	View nicknamelayout;
	@ViewById
	View sexlayout;
	@ViewById
	View birthlayout;
	@ViewById
	View arealayout;
	@ViewById
	View industrylayout;
	@ViewById
	View companylayout;
	@ViewById
	View joblayout;
	@ViewById
	View supplylayout;
	@ViewById
	View needlayout;
	@ViewById
	View phonelayout;
	@ViewById
	View emaillayout;
	@ViewById
	View telelayout;
	@ViewById
	View websitelayout;
	@ViewById
	View tagslayout;
	@ViewById
	View interestlayout;
	/**
	 * Placeholder labels shown in place of the supply and need tag views whenever those views hold
	 * no tags.
	 */
	@ViewById
	TextView supplynovalue;
	@ViewById
	TextView neednovalue;
	@ViewById
	TagView tag_supply;
	@ViewById
	TagView tag_need;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts each screen instance with no edits recorded, so the save item stays hidden until
		// a field changes.
		editBit = 0;
		user = new User(Login.instance().curLoginUser);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Hides the save item when the menu is first built, because editBit is still 0 unless an
		// edit came earlier.
		mMenuSave = menu.findItem(R.id.submit);
        updateSaveButton();
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Shows and enables the save item when any edit bit is set, and hides it otherwise. Because
	 * bits are never removed, the item stays visible once an edit is recorded.
	 */
	private void updateSaveButton() {
        if (editBit > 0) {
            enableSaveButton(true);
        } else {
            enableSaveButton(false);
        }
    }

    private void enableSaveButton(boolean enable) {
        if (mMenuSave != null) {
            if (enable) {
                mMenuSave.setEnabled(true);
                mMenuSave.setVisible(true);
            } else {
                mMenuSave.setEnabled(false);
                mMenuSave.setVisible(false);
            }
        }
    }
    
	/**
	 * The one path for recording an edit: it adds the field's bit and refreshes the save item.
	 */
	private void setValueEdited(int setBit)
	{
		editBit |= setBit;
		updateSaveButton();
	}
	
	
	/**
	 * Builds the two-level province and city picker used by the area row. The province list and
	 * the per-province city lists are kept at matching indexes, so options2Items.get(i) holds the
	 * cities of options1Items.get(i). The user's current city is preselected. Choosing a city
	 * writes its lid into user.location. This must run before the area row can be tapped, and
	 * initViews calls it first.
	 */
	private void initCity()
	{
		cityOptions = new OptionsPickerView(this);
		//选项1  
		ArrayList<String> options1Items = new ArrayList<String>();  
		//选项2  
		ArrayList<ArrayList<AddressMgr.CityMapIndex>> options2Items = new ArrayList<ArrayList<AddressMgr.CityMapIndex>>();
		
        options1Items.addAll(AddressMgr.instance(this).firstLevelArray);
        for (String prov:options1Items)
        {
        	ArrayList<AddressMgr.CityMapIndex> l2array =new ArrayList<AddressMgr.CityMapIndex>();
        	List<AddressMgr.CityMapIndex> cityArray = AddressMgr.instance(this).mapProv.get(prov);
        	// Each province in firstLevelArray is looked up in mapProv to get its city list, which
        	// is copied into the slot matching the province's index.
        	l2array.addAll(cityArray);
        	options2Items.add(l2array);
        }
        
        cityOptions.setPicker(options1Items, options2Items,true);
        //设置初始值
        AddressMgr.CityMapIndex curcity = AddressMgr.instance(this).queryCity(user.location);
        // Both indexes default to 0, so an unknown location or no match preselects the first city
        // of the first province. For example, a location whose province sits at index 3, with the
        // city fifth in that list, leads to setSelectOptions(3, 4, 0).
        int ip=0,ic=0;
        if (curcity!=null)
        {
        	boolean found = false;
        	for (int i=0;i<options1Items.size();i++) {
        		String p = options1Items.get(i);
        		if (p.equals(curcity.prov)) {
        			ip = i;
        			found = true;
        			break;
        		}
        	}
        	if (found) {
        		ArrayList<AddressMgr.CityMapIndex> cityA = options2Items.get(ip);
        		if  (cityA!=null && cityA.size()>0) {
        			for (int j=0;j<cityA.size();j++) {
        				AddressMgr.CityMapIndex ca = cityA.get(j);
        				// The city is matched by its lid against user.location, not by name,
        				// because the city list holds CityMapIndex entries.
        				if (ca != null && ca.lid == user.location) {
        					ic = j;
        					break;
        				}
        			}
        		}
        	}
        }
        cityOptions.setTitle(getString(R.string.shifu_edit_citytype));
        // Only two levels are filled, so the third option is unused and set to 0.
        cityOptions.setCyclic(false, false, false);
        cityOptions.setSelectOptions(ip, ic, 0);
        cityOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {  
            @Override  
            public void onOptionsSelect(int options1, int options2, int options3) 
            {  
                //返回的分别是三个级别的选中位置  
            	String prov = options1Items.get(options1);
            	// options2 indexes into the chosen province's own city list. Picking any city,
            	// even the current one, sets the area bit.
            	AddressMgr.CityMapIndex city = options2Items.get(options1).get(options2);
            	user.location = city.lid;
                areaView.setText(prov+" "+city.city); 
                setValueEdited(UBT_AREA);
                Log.d("[ZOZO]","prov:"+prov+" city:"+city.city);
            }
        });
	}
	@AfterViews
	void initViews() {
		// Relies on user already being set by onCreate, because initCity reads user.location to
		// choose the starting selection.
		initCity();//选择地区
		
		// Every row layout reuses the child ids righttext and lefttext, so each lookup is scoped
		// to its row instead of to the activity.
		truenameView = (TextView) truenamelayout.findViewById(R.id.righttext);
		nicknameView = (TextView) nicknamelayout.findViewById(R.id.righttext);
		sexView = (TextView) sexlayout.findViewById(R.id.righttext);
		birthView = (TextView) birthlayout.findViewById(R.id.righttext);
		areaView = (TextView) arealayout.findViewById(R.id.righttext);
		industryView = (TextView) industrylayout.findViewById(R.id.righttext);
		companyView = (TextView) companylayout.findViewById(R.id.righttext);
		jobView = (TextView) joblayout.findViewById(R.id.righttext);
		supplyView = (TextView) supplylayout.findViewById(R.id.righttext);
		needView = (TextView) needlayout.findViewById(R.id.righttext);
		phoneView = (TextView) phonelayout.findViewById(R.id.righttext);
		emailView = (TextView) emaillayout.findViewById(R.id.righttext);
		teleView = (TextView) telelayout.findViewById(R.id.righttext);
		websiteView = (TextView) websitelayout.findViewById(R.id.righttext);
		tagsView = (TextView) tagslayout.findViewById(R.id.righttext);
		interestView = (TextView) interestlayout.findViewById(R.id.righttext);
		
		// All rows share the one onClick(View) switch keyed on the row id; the avatar row is
		// handled on its own by the @Click method avatarlayout.
		truenamelayout.setOnClickListener(this);
		nicknamelayout.setOnClickListener(this);
		sexlayout.setOnClickListener(this);
		birthlayout.setOnClickListener(this);
		arealayout.setOnClickListener(this);
		industrylayout.setOnClickListener(this);
		companylayout.setOnClickListener(this);
		joblayout.setOnClickListener(this);
		supplylayout.setOnClickListener(this);
		needlayout.setOnClickListener(this);
		phonelayout.setOnClickListener(this);
		emaillayout.setOnClickListener(this);
		telelayout.setOnClickListener(this);
		websitelayout.setOnClickListener(this);
		tagslayout.setOnClickListener(this);
		interestlayout.setOnClickListener(this);
		
		TextView leftView = (TextView) truenamelayout.findViewById(R.id.lefttext);
		leftView.setText(getString(R.string.setting_truename_title));
		TextView leftView1 = (TextView) nicknamelayout.findViewById(R.id.lefttext);
		leftView1.setText(getString(R.string.setting_nickname_title));
		TextView leftView2 = (TextView) sexlayout.findViewById(R.id.lefttext);
		leftView2.setText(getString(R.string.setting_sex_title));
		TextView leftView3 = (TextView) birthlayout.findViewById(R.id.lefttext);
		leftView3.setText(getString(R.string.setting_birth_title));
		TextView leftView4 = (TextView) arealayout.findViewById(R.id.lefttext);
		leftView4.setText(getString(R.string.setting_area_title));
		TextView leftView5 = (TextView) industrylayout.findViewById(R.id.lefttext);
		leftView5.setText(getString(R.string.setting_industry_title));
		TextView leftView6 = (TextView) companylayout.findViewById(R.id.lefttext);
		leftView6.setText(getString(R.string.setting_company_title));
		TextView leftView7 = (TextView) joblayout.findViewById(R.id.lefttext);
		leftView7.setText(getString(R.string.setting_job_title));
		
		// The supply and need rows have their own title ids instead of lefttext, and show their
		// values as tags rather than in righttext.
		TextView leftView8 =(TextView) supplylayout.findViewById(R.id.supplytitle);
		leftView8.setText(getString(R.string.setting_supply_title));
		TextView leftView9 =(TextView) needlayout.findViewById(R.id.needtitle);
		leftView9.setText(getString(R.string.setting_need_title));
		
		TextView leftView10 = (TextView) phonelayout.findViewById(R.id.lefttext);
		leftView10.setText(getString(R.string.setting_phone_title));
		TextView leftView11 = (TextView) emaillayout.findViewById(R.id.lefttext);
		leftView11.setText(getString(R.string.setting_email_title));
		TextView leftView12 = (TextView) telelayout.findViewById(R.id.lefttext);
		leftView12.setText(getString(R.string.setting_tele_title));
		TextView leftView13 = (TextView) websitelayout.findViewById(R.id.lefttext);
		leftView13.setText(getString(R.string.setting_website_title));
		TextView leftView14 = (TextView) tagslayout.findViewById(R.id.lefttext);
		leftView14.setText(getString(R.string.setting_tags_title));
		TextView leftView15 = (TextView) interestlayout.findViewById(R.id.lefttext);
		leftView15.setText(getString(R.string.setting_interest_title));
		
		// Placeholder shown for a null or empty value in any row.
		String novalue = getString(R.string.setting_novalue);
		if (user != null)
		{
			avatar.setAvatar(user.globalkey, user.avatar);
			if (user.truename!=null && user.truename.length()>0)
				truenameView.setText(user.truename);
			else
				truenameView.setText(novalue);
			if (user.name!=null && user.name.length()>0)
				nicknameView.setText(user.name);
			else
				nicknameView.setText(novalue);
			String sex;
			// Sex 0 shows the first label; every other value shows the second.
			if (user.sex==0)
			{
				sex = getString(R.string.sex_boy);
			}
			else
			{
				sex = getString(R.string.sex_girl);
			}
			sexView.setText(sex);

			// Birthday is stored in seconds and multiplied by 1000 to get milliseconds for the
			// formatter. A value of 86400, for example, formats as the day after the epoch in the
			// device time zone. A value of 0 or less shows this fixed default text instead.
			String dateString = "1990-01-01";
			if (user.birthday>0)
			{
				dateString = new SimpleDateFormat("yyyy-MM-dd").format((long)user.birthday*1000);
			}
			birthView.setText(dateString);
			// The area shows "province city" from the address table. An id with no entry falls
			// back to the placeholder.
			AddressMgr.CityMapIndex cmi = AddressMgr.instance(this).queryCity(user.location);
			String area;
			if (cmi!=null)
				area = cmi.prov+" "+cmi.city;
			else
				area = getString(R.string.setting_novalue);
			areaView.setText(area);
			
			// The industry is stored as an id and shown by the second field of its table entry. An
			// unknown id shows the placeholder.
			IndustryMgr.HangyeMapIndex hmi = IndustryMgr.instance(this).getData(user.industry);
			if (hmi != null)
				industryView.setText(hmi.second);
			else
				industryView.setText(getString(R.string.setting_novalue));
			if (user.company!=null && user.company.length()>0)
				companyView.setText(user.company);
			else
				companyView.setText(novalue);
			if (user.job!=null && user.job.length()>0)
				jobView.setText(user.job);
			else
				jobView.setText(novalue);
			if (user.phone!=null && user.phone.length()>0)
				phoneView.setText(user.phone);
			else
				phoneView.setText(novalue);
			if (user.email!=null && user.email.length()>0) {
				emailView.setText(user.email);
			}
			else {
				emailView.setText(novalue);
			}
			if (user.telephone!=null && user.telephone.length()>0) {
				teleView.setText(user.telephone);
			}
			else {
				teleView.setText(novalue);
			}
			if (user.website!=null && user.website.length()>0) {
				websiteView.setText(user.website);
			}
			else {
				websiteView.setText(novalue);
			}
			if (user.tags!=null && user.tags.length()>0) {
				tagsView.setText(user.tags);
			}
			else {
				tagsView.setText(novalue);
			}
			if (user.interest!=null && user.interest.length()>0) {
				interestView.setText(user.interest);
			}
			else {
				interestView.setText(novalue);
			}
			
			if (user.supplys != null && user.supplys.length() > 0)
			{
				// Supplies are stored as one string with entries joined by "}@$". The regex
				// escapes } and $, so "a}@$b" splits into "a" and "b".
				String[] supplyArray = user.supplys.split("\\}@\\$");//按}@$分隔
				if (supplyArray != null && supplyArray.length > 0)
				{
					for (int i=0;i<supplyArray.length;i++)
					{
						// Empty pieces, such as the one between two adjacent separators, produce
						// no tag.
						if (supplyArray[i].length()!=0) {
							// The same tag style is applied wherever supply or need tags are
							// built, both here and in the SETOP result.
							Tag tag = new Tag(supplyArray[i]);
							tag.layoutBorderSize =1;
							tag.radius = 20f;
							tag.tagTextColor = getResources().getColor(R.color.menu_sub_color);
							tag.layoutBorderColor = getResources().getColor(R.color.menu_sub_color);
							tag.layoutColor =  getResources().getColor(R.color.white);
							tag.layoutColorPress =getResources().getColor(R.color.font_black_content_disabled);
							tag_supply.addTag(tag);
						}
					}
				}
			}
			// Shows the tag view when at least one tag was added, and the placeholder otherwise.
			if (tag_supply.getTags().size()>0)
			{
				tag_supply.setVisibility(View.VISIBLE);
				supplynovalue.setVisibility(View.GONE);
			}
			else
			{
				tag_supply.setVisibility(View.GONE);
				supplynovalue.setVisibility(View.VISIBLE);
			}
			
			if (user.needs != null && user.needs.length() > 0)
			{
				String[] needArray = user.needs.split("\\}@\\$");
				if (needArray != null && needArray.length > 0)
				{
					for (int i=0;i<needArray.length;i++)
					{
						if (needArray[i].length()!=0) {
							Tag tag = new Tag(needArray[i]);
							tag.layoutBorderSize =1;
							tag.radius = 20f;
							tag.tagTextColor = getResources().getColor(R.color.menu_sub_color);
							tag.layoutBorderColor = getResources().getColor(R.color.menu_sub_color);
							tag.layoutColor =  getResources().getColor(R.color.white);
							tag.layoutColorPress =getResources().getColor(R.color.font_black_content_disabled);
							tag_need.addTag(tag);
						}
					}
				}
			}
			if (tag_need.getTags().size()>0)
			{
				tag_need.setVisibility(View.VISIBLE);
				neednovalue.setVisibility(View.GONE);
			}
			else
			{
				tag_need.setVisibility(View.GONE);
				neednovalue.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// With unsaved edits, back asks the user to save or discard. Save runs submit, which
		// closes the screen only on server success. Discard closes with RESULT_CANCELED and leaves
		// the login user untouched.
		if (editBit > 0) {
			showDialog(getString(R.string.dlg_title_hint), getString(R.string.userinfo_save_hint), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submit();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_CANCELED,null);
							finish();
						}
					}, getString(R.string.btn_dialog_save), getString(R.string.btn_dialog_discard));
		}
		else
			super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are dispatched by request code: photo, crop, single-line text, multi-line text,
		// supplies and needs, then industry.
		if (requestCode == RESULT_REQUEST_PHOTO) {
			if (resultCode == RESULT_OK) { // 相机结束
				if (data != null && data.getData() != null)
				{
					// Both the camera and the gallery pick return under RESULT_REQUEST_PHOTO. A
					// gallery pick delivers its URI in data. When data carries no URI, fileUri keeps
					// the output URI set in camera(). The crop then writes a 640x640 image to a new
					// file.
					fileUri = data.getData();
				}
				// Each crop gets a fresh output file, and its URI is kept so the crop result can
				// find the image.
				fileCropUri = CameraPhotoUtil.getOutputMediaFileUri();
				Helper.cropImageUri(this, fileUri, fileCropUri, 640, 640,RESULT_REQUEST_PHOTO_CROP);
			}
		} else if (requestCode == RESULT_REQUEST_PHOTO_CROP) {
			if (resultCode == RESULT_OK) { // 裁剪结束
				// 获取要上传的图片路径
				try {
					// Any exception while resolving the path or uploading, whatever the cause, is
					// logged and shown as an upload failure.
					String filePath = Global.getPath(this, fileCropUri);
					uploadAvatar(filePath);
				} catch (Exception e) {
					Log.e("[ZOZO]", "avatar crop result", e);
					showButtomToast(R.string.setting_upload_avatar_failed);
				}
			}
		} else if (requestCode == RESULT_REQUEST_SETTEXT) {
			// The editor returns the new text and the edittag it was started with. That tag
			// selects the field; a missing tag defaults to 0 and matches no case.
			if (resultCode == RESULT_OK && data != null) {
				String value = data.getStringExtra("editvalue");
				int edittag = data.getIntExtra("edittag", 0);
				Log.d("[ZOZO]", "编辑结果 值= "+value+"tag = "+edittag);
				String novalue = getString(R.string.setting_novalue);
				switch (edittag) {
				case UBT_TRUENAME:
					// A field changes only when the new value differs from the current one, and a
					// null current value always counts as a change. For example, with truename
					// "Li", a returned "Li" sets no bit, while a returned "" clears the name,
					// shows the placeholder and sets bit 2.
					if (user.truename==null || !user.truename.equals(value)) {
						user.truename = value;
						if (user.truename!=null && user.truename.length()>0)
							truenameView.setText(user.truename);
						else
							truenameView.setText(novalue);
						setValueEdited(edittag);
					}
					break;
				case UBT_COMPANYNAME:
					if (user.company==null || !user.company.equals(value)) {
						user.company = value;
						if (user.company!=null && user.company.length()>0)
							companyView.setText(user.company);
						else
							companyView.setText(novalue);
						setValueEdited(edittag);
					}
					break;
				case UBT_EMAIL:
					// Unlike the other cases, email is not compared: every OK result stores it and
					// sets its bit.
					user.email = value;
					if (user.email!=null && user.email.length()>0)
						emailView.setText(user.email);
					else
						emailView.setText(novalue);
					setValueEdited(edittag);
					break;
				case UBT_JOB:
					if (user.job==null || !user.job.equals(value)) {
						user.job = value;
						if (user.job!=null && user.job.length()>0)
							jobView.setText(user.job);
						else
							jobView.setText(novalue);
						setValueEdited(edittag);
					}
					break;
				case UBT_NICHENG:
					if (user.name==null || !user.name.equals(value)) {
						user.name = value;
						if (user.name!=null && user.name.length()>0)
							nicknameView.setText(user.name);
						else
							nicknameView.setText(novalue);
						setValueEdited(edittag);
					}
					break;
				case UBT_TELPHONE:
					if (user.telephone==null || !user.telephone.equals(value)) {
						user.telephone = value;
						if (user.telephone!=null && user.telephone.length()>0)
							teleView.setText(user.telephone);
						else
							teleView.setText(novalue);
						setValueEdited(edittag);
					}
					break;
				case UBT_WEBSITE:
					if (user.website==null || !user.website.equals(value)) {
						user.website = value;
						if (user.website!=null && user.website.length()>0)
							websiteView.setText(user.website);
						else
							websiteView.setText(novalue);
						setValueEdited(edittag);
					}
					break;
				default:
					break;
				}
			}
		}
		else if (requestCode == RESULT_REQUEST_SETMLTEXT) {
			if (resultCode == RESULT_OK && data != null) {
				String value = data.getStringExtra("editvalue");
				int edittag = data.getIntExtra("edittag", 0);
				Log.d("[ZOZO]", "编辑结果 值= "+value+"tag = "+edittag);
				String novalue = getString(R.string.setting_novalue);
				// The UBT_GXQM text is kept in user.tags and sent as "sign". UBT_INTEREST is kept
				// in user.interest. Any other tag is ignored.
				if (edittag==UBT_GXQM)
				{
					if (user.tags==null || !user.tags.equals(value)) {
						user.tags = value;
						if (user.tags!=null && user.tags.length()>0)
							tagsView.setText(user.tags);
						else
							tagsView.setText(novalue);
						setValueEdited(edittag);
					}
				}
				else if (edittag==UBT_INTEREST)
				{
					if (user.interest==null || !user.interest.equals(value)) {
						user.interest = value;
						if (user.interest!=null && user.interest.length()>0)
							interestView.setText(user.interest);
						else
							interestView.setText(novalue);
						setValueEdited(edittag);
					}
				}
			}
		}
		else if (requestCode == RESULT_REQUEST_SETOP) {
			if (resultCode == RESULT_OK) {
				// The editor returns supplies and needs as separate arrays. Both tag views are
				// rebuilt from them, and each array is joined back into the "}@$" storage format.
				String[] supplyArray = data.getStringArrayExtra("supplys");
				String[] needArray = data.getStringArrayExtra("needs");
				String supplystring = "",needstring;
				tag_supply.removeAllTags();
				if (supplyArray != null && supplyArray.length > 0)
				{
					StringBuffer sb = new StringBuffer();
					for (int i=0;i<supplyArray.length;i++)
					{
						// The separator goes between entries only. For example, ["a","b"] becomes
						// "a}@$b" and ["a"] becomes "a". Empty entries are joined too, but they
						// get no tag.
						if (i>0)
							sb.append("}@$");
						sb.append(supplyArray[i]);
					}
					supplystring = sb.toString();
					// When the TagView reports a width of 0, it is given the screen width in
					// pixels minus 63 dp before tags are added.
					if (tag_supply.getmWidth()==0) {
						int sw = ZozoApp.sWidthPix-Global.dpToPx(63);
						tag_supply.setmWidth(sw);
						Log.d("[ZOZO]", "tag_supply.setmWidth(sw);");
					}
					for (int i=0;i<supplyArray.length;i++)
					{
						if (supplyArray[i].length()!=0) {
							Tag tag = new Tag(supplyArray[i]);
							tag.layoutBorderSize =1;
							tag.radius = 20f;
							tag.tagTextColor = getResources().getColor(R.color.menu_sub_color);
							tag.layoutBorderColor = getResources().getColor(R.color.menu_sub_color);
							tag.layoutColor =  getResources().getColor(R.color.white);
							tag.layoutColorPress =getResources().getColor(R.color.font_black_content_disabled);
							tag_supply.addTag(tag);
						}
					}
				}
				if (tag_supply.getTags().size()>0)
				{
					tag_supply.setVisibility(View.VISIBLE);
					supplynovalue.setVisibility(View.GONE);
				}
				else
				{
					tag_supply.setVisibility(View.GONE);
					supplynovalue.setVisibility(View.VISIBLE);
				}
				tag_need.removeAllTags();
				// A null or empty needs array leaves needstring empty, just as supplystring starts
				// empty.
				needstring="";
				if (needArray != null && needArray.length > 0)
				{
					StringBuffer sb = new StringBuffer();
					for (int i=0;i<needArray.length;i++)
					{
						if (i>0)
							sb.append("}@$");
						sb.append(needArray[i]);
					}
					needstring = sb.toString();
					if (tag_need.getmWidth()==0) {
						int sw = ZozoApp.sWidthPix-Global.dpToPx(63);
						tag_need.setmWidth(sw);
						Log.d("[ZOZO]", "tag_supply.setmWidth(sw);");
					}
					for (int i=0;i<needArray.length;i++)
					{
						if (needArray[i].length()!=0) {
							Tag tag = new Tag(needArray[i]);
							tag.layoutBorderSize =1;
							tag.radius = 20f;
							tag.tagTextColor = getResources().getColor(R.color.menu_sub_color);
							tag.layoutBorderColor = getResources().getColor(R.color.menu_sub_color);
							tag.layoutColor =  getResources().getColor(R.color.white);
							tag.layoutColorPress =getResources().getColor(R.color.font_black_content_disabled);
							tag_need.addTag(tag);
						}
					}
				}
				if (tag_need.getTags().size()>0)
				{
					tag_need.setVisibility(View.VISIBLE);
					neednovalue.setVisibility(View.GONE);
				}
				else
				{
					tag_need.setVisibility(View.GONE);
					neednovalue.setVisibility(View.VISIBLE);
				}
				
				Log.d("[ZOZO]","供需= "+user.supplys+"   "+user.needs);
				// Supplies and needs are compared and flagged on their own, so only the list that
				// changed is sent.
				if (user.supplys==null || !user.supplys.equals(supplystring)) {
					user.supplys = supplystring;
					setValueEdited(UBT_SUPPLYS);
				}
				if (user.needs==null || !user.needs.equals(needstring)) {
					user.needs = needstring;
					setValueEdited(UBT_NEEDS);
				}
			}
		}
		else if (requestCode == RESULT_REQUEST_INDUSTRY) {
			if (resultCode == RESULT_OK)
			{
				// A missing hid defaults to 0, and an id with no table entry is ignored without
				// marking an edit.
				int value = data.getIntExtra("hid", 0);
				IndustryMgr.HangyeMapIndex hmi = IndustryMgr.instance(this).getData(value);
				if (hmi!=null)
				{
					user.industry = hmi.hid;
					industryView.setText(hmi.second);
					setValueEdited(UBT_INDUSTRY);
				}
			}
		}
	}
	/**
	 * Creates the output file before launch, because the camera result may carry no URI and
	 * onActivityResult then falls back to fileUri.
	 */
	private void camera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		fileUri = CameraPhotoUtil.getOutputMediaFileUri();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(intent, RESULT_REQUEST_PHOTO);
	}
	/**
	 * A gallery pick returns the chosen image URI in the result data, and that URI replaces
	 * fileUri.
	 */
	private void photo() {
		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(i, RESULT_REQUEST_PHOTO);
	}
	@Click
	void avatarlayout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("更换头像").setItems(R.array.camera_gallery, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                if (which == 0) {
                	camera();
                } else {
                	photo();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialogTitleLineColor(dialog);
	}
	
	/**
	 * Copies the cropped image to the local avatar path for this user before uploading. If the
	 * copy fails, it returns without uploading. If the file does not exist, nothing happens and no
	 * message is shown. The cropped file itself is what gets uploaded.
	 */
	private void uploadAvatar(String path)
	{
		File f = new File(path);
		if (f.exists())
		{
			String localfile = MsgMgr.instance(F3_SettingMineInfoActivity.this).getLocalAvatarPath(user.globalkey);
			try {
				Helper.copyFileUsingFileChannels(f,new File(localfile));
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}	
			
			WebMgr.instance().upload_Avatar(path, new WebMgrCompletion() {
				
				@Override
				public void parseJson(JSONObject json, int error) {
					// The response is handled only while a user is still logged in, that is, while
					// globalkey is nonzero.
					if (Login.instance().globalkey != 0)
					{
						TContact me = MsgMgr.instance(F3_SettingMineInfoActivity.this).queryAContact(Login.instance().globalkey);
						if (error == 0 && json.optInt("status") == 1 && me != null)
						{
							// 头像版本号位于高位，加一后保留低16位
							long newV = me.getVer()&0xFFFFFFFFFFFF0000L;
							long lowV = me.getVer()&0xFFFFL;
							// For example, ver 0x30005 gives newV 0x30000 and lowV 5. Then
							// ((3+1)<<16)|5 makes 0x40005.
							me.setVer((((newV>>16)+1)<<16)|lowV);
							// the server names the new avatar in data; the user being edited and the
							// logged-in user take it too, so a later save keeps it
							me.setAvatar(json.optString("data", me.getAvatar()));
							user.avatar = me.getAvatar();
							user.ver = me.getVer();
							Login.instance().curLoginUser.avatar = user.avatar;
							Login.instance().curLoginUser.ver = user.ver;
							MsgMgr.instance(F3_SettingMineInfoActivity.this).updateAContact(me);
							// The copied file was written over the local avatar path, so its
							// cached in-memory image is dropped before the view reloads.
							String dcFile = "file://"+localfile;
							ImageLoadTool.removeMemoryCache(dcFile);
							avatar.setAvatar(me.getGlobalkey(), me.getAvatar());
							showButtomToast(R.string.setting_upload_avatar_ok);
						}
						else
						{
							showButtomToast(R.string.setting_upload_avatar_failed);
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
	public void onClick(View v) {
		// Each row starts a sub-screen with a request code, or shows a dialog or picker. The
		// result comes back through the matching handler, which records the edit.
		int id = v.getId();
		switch (id) {
		case R.id.nicknamelayout:
			SettingTextActivity_.intent(this).stTitle(getString(R.string.setting_nickname_title))
				.stHint(getString(R.string.setting_textlen_max20))
				.stValue(user.name)
				.stEditTag(UBT_NICHENG)
				.stMaxWords(20).startForResult(RESULT_REQUEST_SETTEXT);
			break;
		case R.id.truenamelayout:
			// When the login company id is positive, true name, company and job are locked, and a
			// hint dialog is shown instead of the editor.
			if (Login.instance().getCompany().comid > 0)
			{
				showDialog(getString(R.string.dlg_title_hint), getString(R.string.user_truename_cannotset),null);
			}
			else
			{
				// The editor receives the current value, the field's UBT bit as its edit tag and a
				// length limit. It returns the tag with the result so onActivityResult can tell
				// the fields apart.
				SettingTextActivity_.intent(this).stTitle(getString(R.string.setting_truename_title))
					.stHint(getString(R.string.setting_textlen_max20))
					.stValue(user.truename)
					.stEditTag(UBT_TRUENAME)
					.stMaxWords(20)
					.stCanbeNull(true)
					.startForResult(RESULT_REQUEST_SETTEXT);
			}
			break;
		case R.id.sexlayout:
		{
			// The chosen index is stored as the sex code, so the order of R.array.sexs must match
			// the codes read in initViews. Picking the current value records nothing.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.setting_sex_title)
					.setItems(R.array.sexs, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The 'which' argument contains the index position
							// of the selected item
							if (user.sex != (short)which) {
								user.sex = (short)which;
								String s;
								if (user.sex == 0) {
									s = getString(R.string.sex_boy);
								} else {
									s = getString(R.string.sex_girl);
								}
								sexView.setText(s);
								setValueEdited(UBT_SEX);
							}
						}
					});
			AlertDialog dialog = builder.create();
            dialog.show();
            dialogTitleLineColor(dialog);
		}
			break;
		case R.id.birthlayout:
		{
			// Unlike initViews, a zero birthday is not replaced by the default here; it is passed
			// as the epoch date.
			String dateString = new SimpleDateFormat("yyyy-MM-dd").format((long)user.birthday*1000);
			
			DialogFragment newFragment = new DatePickerFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("PARAM_MAX_TODAY",true);
			bundle.putString("date",dateString);
			newFragment.setArguments(bundle);
			newFragment.setCancelable(true);
			newFragment.show(getSupportFragmentManager(), "datePicker");
			// Forces the show transaction to run now, so getDialog returns the fragment's dialog
			// for styling.
			getSupportFragmentManager().executePendingTransactions();
			dialogTitleLineColor(newFragment.getDialog());
		}
			break;
		case R.id.arealayout:
			cityOptions.show();
			break;
		case R.id.industrylayout:
		{
			Intent intent = new Intent(this,IndustrySelActivity.class);
			intent.putExtra("hid", user.industry);
			startActivityForResult(intent, RESULT_REQUEST_INDUSTRY);
		}
			break;
		case R.id.companylayout:
			if (Login.instance().getCompany().comid > 0)
			{
				showDialog(getString(R.string.dlg_title_hint), getString(R.string.user_company_cannotset),null);
			}
			else
			{
				SettingTextActivity_.intent(this).stTitle(getString(R.string.setting_company_title))
					.stHint(getString(R.string.setting_textlen_max40))
					.stValue(user.company)
					.stEditTag(UBT_COMPANYNAME)
					.stMaxWords(40)
					.stCanbeNull(true).startForResult(RESULT_REQUEST_SETTEXT);
			}
			break;
		case R.id.joblayout:
			if (Login.instance().getCompany().comid > 0)
			{
				showDialog(getString(R.string.dlg_title_hint), getString(R.string.user_job_cannotset),null);
			}
			else
			{
				SettingTextActivity_.intent(this).stTitle(getString(R.string.setting_job_title))
					.stHint(getString(R.string.setting_textlen_max20))
					.stValue(user.job)
					.stEditTag(UBT_JOB)
					.stMaxWords(20)
					.stCanbeNull(true).startForResult(RESULT_REQUEST_SETTEXT);
			}
			break;
		case R.id.supplylayout:
		case R.id.needlayout:
			// Both rows open the same editor with both lists. An empty field is passed as a
			// one-item array holding "", not as an empty array.
			String[] supplyArray;
			if (user.supplys != null && user.supplys.length() > 0)
			{
				supplyArray = user.supplys.split("\\}@\\$");
			}
			else
			{
				supplyArray = new String[]{""};
			}
			String[] needArray;
			if (user.needs != null && user.needs.length() > 0)
			{
				needArray = user.needs.split("\\}@\\$");
			}
			else
			{
				needArray = new String[]{""};
			}
			BusineesOPActivity_.intent(this).opTag(UBT_SUPPLYS).supplys(supplyArray).needs(needArray).startForResult(RESULT_REQUEST_SETOP);
			break;
		case R.id.phonelayout:
		{
			// The phone is shown but cannot be edited here. A tap offers to call it or copy it,
			// and only when it has at least 5 characters.
			if (user.phone == null ||user.phone.length()<5)
			{
				break;
			}
			String title = user.phone + getString(R.string.user_phonenum_menu_title);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setItems(R.array.user_phone_pop_menu, new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int which) {
			        if (which == 0) {
			            Helper.callPhone(F3_SettingMineInfoActivity.this, user.phone);
			        } else if (which == 1) {
			            Helper.copy(F3_SettingMineInfoActivity.this, user.phone);
			            showButtomToast("已复制");
			        }
				}
			});
			AlertDialog dialog = builder.show();
			CustomDialog.dialogTitleLineColor(F3_SettingMineInfoActivity.this,dialog);
		}
			break;
		case R.id.emaillayout:
			// An e-mail input type is passed so the editor's keyboard suits addresses.
			int it = InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
			SettingTextActivity_.intent(this).stTitle(getString(R.string.setting_email_title))
				.stHint(getString(R.string.setting_textlen_max40))
				.stValue(user.email)
				.stEditTag(UBT_EMAIL)
				.stMaxWords(40)
				.stCanbeNull(true)
				.stInputType(it)
				.startForResult(RESULT_REQUEST_SETTEXT);
			break;
		case R.id.telelayout:
			SettingTextActivity_.intent(this).stTitle(getString(R.string.setting_tele_title))
				.stHint(getString(R.string.setting_textlen_max20))
				.stValue(user.telephone)
				.stEditTag(UBT_TELPHONE)
				.stMaxWords(20)
				.stCanbeNull(true)
				.stInputType(InputType.TYPE_CLASS_PHONE)
				.startForResult(RESULT_REQUEST_SETTEXT);
			break;
		case R.id.websitelayout:
			SettingTextActivity_.intent(this).stTitle(getString(R.string.setting_website_title))
				.stHint(getString(R.string.setting_textlen_max40))
				.stValue(user.website)
				.stEditTag(UBT_WEBSITE)
				.stMaxWords(40)
				.stCanbeNull(true)
				.stInputType(InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT)
				.startForResult(RESULT_REQUEST_SETTEXT);
			break;
		case R.id.tagslayout:
			SettingMLTextActivity_.intent(this).stTitle(getString(R.string.setting_tags_title))
				.stHint(getString(R.string.setting_textlen_max100))
				.stValue(user.tags)
				.stEditTag(UBT_GXQM)
				.stMaxWords(100)
				.stCanbeNull(true)
				.startForResult(RESULT_REQUEST_SETMLTEXT);
			break;
		case R.id.interestlayout:
			SettingMLTextActivity_.intent(this).stTitle(getString(R.string.setting_interest_title))
				.stHint(getString(R.string.setting_textlen_max100))
				.stValue(user.interest)
				.stEditTag(UBT_INTEREST)
				.stMaxWords(100)
				.stCanbeNull(true)
				.startForResult(RESULT_REQUEST_SETMLTEXT);
			break;
		}
	}
	
	/**
	 * Bound to the menu item with id submit, and also called from the back dialog's save button.
	 */
	@OptionsItem
	void submit() {
		
		if (editBit==0) {
			return;
		}
		// Supplies cannot be saved without needs; needs without supplies are allowed.
		if (user.supplys!=null && user.supplys.length()>0) {
			if (user.needs==null || user.needs.length()<=0) {
				showButtomToast(R.string.userinfo_supplyandneed_needed);
				return ;
			}
		}
		showProgressBar(true,R.string.hint_submiting);
		final RequestParams params = new RequestParams();
    	params.put("type", "updateuser");
		// The global key and the session identify the user to the server.
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		
		// Only fields whose bits are set are put in the request. For example, editBit 513 sends
		// name and sex, with mark 513.
		if ((editBit&UBT_NICHENG) > 0) {
			params.put("name", user.name);
		}
		if ((editBit&UBT_TRUENAME) > 0) {
			params.put("truename", user.truename);
		}
		if ((editBit&UBT_COMPANYNAME) > 0) {
			params.put("comname", user.company);
		}
		if ((editBit&UBT_JOB) > 0) {
			params.put("job", user.job);
		}
		if ((editBit&UBT_GXQM) > 0) {
			params.put("sign", user.tags);
		}
		if ((editBit&UBT_BIRTHDAY) > 0) {
			params.put("birth", user.birthday);
		}
		if ((editBit&UBT_SEX) > 0) {
			params.put("sex", user.sex);
		}
		if ((editBit&UBT_AREA) > 0) {
			params.put("area", user.location);
		}
		if ((editBit&UBT_INDUSTRY) > 0) {
			params.put("hangye", user.industry);
		}
		if ((editBit&UBT_SUPPLYS) > 0) {
			params.put("supplys", user.supplys);
		}
		if ((editBit&UBT_NEEDS) > 0) {
			params.put("needs", user.needs);
		}
		if ((editBit&UBT_TELPHONE) > 0) {
			params.put("telphone", user.telephone);
		}
		if ((editBit&UBT_EMAIL) > 0) {
			params.put("email", user.email);
		}
		if ((editBit&UBT_WEBSITE) > 0) {
			params.put("website", user.website);
		}
		if ((editBit&UBT_INTEREST) > 0) {
			params.put("interest", user.interest);
		}
		
		// The full bitmask is sent as well, so the server gets the set of edited fields in one
		// value.
		params.put("mark", editBit);
		
		WebMgr.instance().request_UserBasicInfo(params, new WebMgrCompletion() {
			
			@Override
			public void parseJson(JSONObject json, int error) {
				showProgressBar(false);
				if (Login.instance().globalkey != 0)
				{
					boolean bShowError = true;
					if (error == 0) {
						int ret = json.optInt("status");
						if (ret == 1) {
							bShowError = false;
							// On status 1 the working User is copied into the login user and the
							// stored contact, and the screen closes with RESULT_OK.
							Login.instance().curLoginUser.userFromUser(user);
							TContact me = MsgMgr.instance(F3_SettingMineInfoActivity.this).queryAContact(Login.instance().globalkey);
							me.setContactByUser(user);
							MsgMgr.instance(F3_SettingMineInfoActivity.this).updateAContact(me);
							showMiddleToast(R.string.web_update_success);
							setResult(RESULT_OK,null);
							finish();
						}
					}
					// On any error or other status the screen stays open with its edits and
					// editBit unchanged, so saving can be tried again.
					if (bShowError)
					{
						showMiddleToast(R.string.web_update_failed);
					}
				}
			}
			
			@Override
			public void done() {
				
			}
		});
	}

	/**
	 * Callback from DatePickerFragment. The date is in seconds, the same unit as user.birthday,
	 * and it is recorded only when it differs from the current value.
	 */
	@Override
	public void dateSetResult(long date, boolean clear) {
		if (user.birthday != date) {
			user.birthday = date;
			String dateString = "1990-01-01";
			if (user.birthday>0)
			{
				dateString = new SimpleDateFormat("yyyy-MM-dd").format((long)user.birthday*1000);
			}
			birthView.setText(dateString);
			setValueEdited(UBT_BIRTHDAY);
		}
	}	
}
