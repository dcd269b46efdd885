/*
 * Edits the logged-in user's company profile on a working copy of the stored Company, which
 * initValue loads into the views once they are bound. Pickers and child activities (location
 * search, industry, short id, description, supply and need tags, camera or gallery) write their
 * picks into that copy, and the request codes route each result back through onActivityResult.
 * Logo and certificate images upload as soon as they are picked. On success they bump the low half
 * of the version and save it to Login's stored company. Typed text is read only in submit or on
 * back press, compared with the stored company and sent in one request.
 */
package com.oblato.zozo.activity.work;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.external.pickerview.OptionsPickerView;
import com.external.pickerview.TimePickerView;
import com.external.tagview.Tag;
import com.external.tagview.TagView;
import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.activity.BusineesOPActivity_;
import com.oblato.zozo.activity.IndustrySelActivity;
import com.oblato.zozo.activity.SearchQureyLocationActivity;
import com.oblato.zozo.activity.SettingMLTextActivity_;
import com.oblato.zozo.common.ClickSmallImage;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.common.PhotoOperate;
import com.oblato.zozo.common.photopick.CameraPhotoUtil;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.AddressMgr;
import com.oblato.zozo.manager.IndustryMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Company;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * The generated subclass sets this layout and the save menu; views, clicks and the menu item are
 * matched to fields and methods by id name through the AndroidAnnotations attributes below.
 */
@EActivity(R.layout.g2_activity_edit_profile)
@OptionsMenu(R.menu.menu_common_save)
public class G2_EditProfileActivity extends BackActivity{
	@ViewById TextView idvalue;
    @ViewById EditText namevalue;
    @ViewById ImageView avatar;
    @ViewById TextView comtypevalue;
    @ViewById TextView scalevalue;
    @ViewById TextView hangyevalue;
    @ViewById EditText officevalue;
    @ViewById EditText farenvalue;
    @ViewById EditText moneyvalue;
    @ViewById TextView areavalue;
    @ViewById TextView establishvalue;
    @ViewById TextView yyzzvalue;

    /**
     * Shown only in the government layout; a date pick writes to both this and establishvalue, so
     * the value is right whichever layout is visible.
     */
    @ViewById TextView gov_establishvalue;
    @ViewById TextView zzjgvalue;
    
    @ViewById EditText contactvalue;
    @ViewById EditText telephonevalue;
    @ViewById EditText emailvalue;
    @ViewById EditText websitevalue;
    
    /**
     * The tag views are rebuilt from company.supplys and company.needs; each novalue text is shown
     * instead when its TagView has no tags.
     */
    @ViewById TagView tag_need;
    @ViewById TagView tag_supply;
    @ViewById TextView supplynovalue;
    @ViewById TextView neednovalue;
    
    @ViewById TextView descvalue;
    
    /**
     * Exactly one of these two groups is visible at a time, chosen from company.type in initViews
     * and again by the type picker.
     */
    @ViewById View type_com_layout;
    @ViewById View type_gov_layout;
    
    /**
     * The certificate rows get a ClickSmallImage.ClickImageParam view tag once their image url is
     * known. They are then passed to ClickSmallImage, instead of starting an upload, when tapped.
     */
    @ViewById View yyzz;
    @ViewById View zzjg;
    
    @ViewById View supplytaglayout;
    
    /**
     * Built once in initViews and only shown from the click handlers. The option pickers write
     * one-based indexes or city ids into company, and the time picker writes epoch seconds.
     */
    OptionsPickerView pvOptions;
    OptionsPickerView typeOptions;
    OptionsPickerView scaleOptions;
    TimePickerView pvTime;
    
    /**
     * Working copy of Login's company. Edits stay here until a successful upload or submit copies
     * them into the stored company, and checkBasicIsChanged compares against that stored one.
     */
    private Company company;
    /**
     * Request codes for startActivityForResult; each must be distinct for onActivityResult to
     * route the result to the right branch.
     */
    private final int RESULT_REQUEST_QEURY_LOCATION = 1000;
    private final int RESULT_REQUEST_MODI_SCOMID = 1001;
    private final int RESULT_REQUEST_INDUSTRY = 1002;
    
    /**
     * Holds one of the PHOTO_FOR_* values. It is set before camera() or photo() starts and read
     * when the photo result returns, because camera and gallery share one request code for all
     * three images.
     */
    private int photofor;
    private final int RESULT_REQUEST_PHOTO = 1005;
    private final int RESULT_REQUEST_PHOTO_CROP = 1006;
   
    private final int RESULT_REQUEST_SETTEXT = 1007;
    private final int RESULT_REQUEST_SETMLTEXT = 1008;
    private final int RESULT_REQUEST_SETOP = 1009;
    /**
     * fileUri is the image taken or picked, and fileCropUri is the crop output used only for the
     * logo; both live across the round trips to other activities.
     */
    private Uri fileUri = null;
    private Uri fileCropUri = null;
    
    private final int PHOTO_FOR_LOGO = 1;
    private final int PHOTO_FOR_YYZZ = 2;
    private final int PHOTO_FOR_ZZJG = 3;
    
    /**
     * Used by uploadZS to scale certificate photos before they are sent.
     */
    PhotoOperate photoOperate = new PhotoOperate(this);
    
	/**
	 * Views are not bound yet here; all setup waits for initViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void initViews(){
		// The copy is what gets edited, so Login's company keeps the saved values until a request
		// succeeds and can serve as the baseline for change checks.
		company = new Company();
		company.companyFromCompany(Login.instance().getCompany());
		// Pickers are built before initValue fills the views. Their listeners capture the option
		// lists built in each init method.
		initTime();
		initArea();
        initType();
        initScale();
        
        // Starts with the layout for the stored type: the first type (or none) shows the company
        // layout, any other type the government layout. Picking a type in typeOptions switches again.
        boolean isGov = company.type > 1;
        this.type_com_layout.setVisibility(isGov ? View.GONE : View.VISIBLE);
        this.type_gov_layout.setVisibility(isGov ? View.VISIBLE : View.GONE);
        
        initValue();
	}

    @Override
    public void onBackPressed() {
    	// Reads the edit texts into company exactly as submit does, so typed changes count in the
    	// comparison. Picker and child-activity edits are already in company.
    	company.comname = namevalue.getText().toString().trim();
    	company.office = officevalue.getText().toString().trim();
    	company.faren = farenvalue.getText().toString().trim();
    	company.money = Helper.string2int(moneyvalue.getText().toString().trim());
    	
    	company.contact = contactvalue.getText().toString().trim();
    	company.telephone = telephonevalue.getText().toString().trim();
    	company.email = emailvalue.getText().toString().trim();
    	company.website = websitevalue.getText().toString().trim();
    	
    	// With no basic change, back works as usual. Otherwise a dialog offers save, which runs
    	// submit with all its checks, or discard, which finishes with RESULT_CANCELED and leaves
    	// the stored company as it was.
    	if(!company.checkBasicIsChanged(Login.instance().getCompany())){
    		super.onBackPressed();
    		return;
    	}
    	
		showDialog(getString(R.string.dlg_title_hint), getString(R.string.company_basic_save_hint), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submit();
					}
				}, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED, null);
						finish();
					}
				}, 
				getString(R.string.btn_dialog_save), 
				getString(R.string.btn_dialog_discard));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch handles one request code and ignores other result codes, so cancelling a
        // child leaves company untouched, except where noted.
        if(requestCode == RESULT_REQUEST_PHOTO){
        	if(RESULT_OK == resultCode){
        		// the camera may return an intent without data; keep the output uri set in camera()
        		if (data != null && data.getData() != null) {
        			fileUri = data.getData();
                }
        		Log.i("[ZOZO]", "photo for :"+photofor);
        		// A logo photo goes through a 640 by 640 crop into a fresh output uri, coming back
        		// under RESULT_REQUEST_PHOTO_CROP. Certificate photos skip cropping and upload
        		// right away.
        		if(photofor == PHOTO_FOR_LOGO){
	        		fileCropUri = CameraPhotoUtil.getOutputMediaFileUri();
	        		Helper.cropImageUri(this, fileUri, fileCropUri, 640, 640, RESULT_REQUEST_PHOTO_CROP);
        		}else if(photofor == PHOTO_FOR_YYZZ || photofor == PHOTO_FOR_ZZJG){
        			uploadZS(fileUri);
        		}
        	}
        }else if(requestCode == RESULT_REQUEST_PHOTO_CROP){
            if(RESULT_OK == resultCode){
         	   try {
         		   // A failure while resolving the cropped file's path is logged and told, and no
         		   // upload happens.
         		   String filePath = Global.getPath(this, fileCropUri);
         		   uploadLogo(filePath);
	       	   } catch(Exception e) {
	       		   Log.e("[ZOZO]", "logo crop result", e);
	       		   showButtomToast(R.string.company_upload_logo_failed);
	       	   }
            }
        }else if(requestCode == RESULT_REQUEST_SETMLTEXT){
            // The description editor is opened with stCanbeNull(true), so an empty value can come
            // back and is stored as is, with the placeholder text shown.
            if(RESULT_OK == resultCode && data != null){
            	String value = data.getStringExtra("editvalue");
            	String novalue = getString(R.string.setting_novalue);
        		
    			company.desc = value;
    			if(company.desc != null && company.desc.length() > 0){
    				descvalue.setText(company.desc);
    			}else{
    				descvalue.setText(novalue);
    			}
            }
        }else if(requestCode == RESULT_REQUEST_SETOP){
            if(RESULT_OK == resultCode){
            	// The returned arrays are joined with the }@$ separator that initValue and the
            	// layout clicks split on. For example, {"a","b"} becomes a}@$b. Empty entries are
            	// still joined but get no tag.
            	String[] supplyArray = data.getStringArrayExtra("supplys");
            	String[] needArray = data.getStringArrayExtra("needs");
            	
            	// Existing tags are removed first, so the view holds only the returned list.
            	tag_supply.removeAllTags();
            	String supplystring = "";
            	if(supplyArray != null && supplyArray.length > 0){
            		StringBuffer sb = new StringBuffer();
            		for(int i=0;i<supplyArray.length;i++){
            			if(i > 0) sb.append("}@$");
            			sb.append(supplyArray[i]);
            		}
            		supplystring = sb.toString();
                	// A TagView whose width is still zero is given the screen width minus 63 dp
                	// before tags are added.
                	if(tag_supply.getmWidth() == 0){
                		int sw = ZozoApp.sWidthPix - Global.dpToPx(63);
                		tag_supply.setmWidth(sw);
                		Log.d("[ZOZO]", "tag_supply.setmWidth(sw);");
                	}
                	for(int i=0;i<supplyArray.length;i++){
                		if(supplyArray[i].length() == 0) continue;
                		
            			Tag tag = new Tag(supplyArray[i]);
                		tag.layoutBorderSize = 1f;
                		tag.radius = 20f;
                		tag.tagTextColor = getResources().getColor(R.color.menu_sub_color);
                		tag.layoutBorderColor = getResources().getColor(R.color.menu_sub_color);
                		tag.layoutColor = getResources().getColor(R.color.white);
                		tag.layoutColorPress = getResources().getColor(R.color.font_black_content_disabled);
                		tag_supply.addTag(tag);
                	}
            	}
            	// Visibility follows the number of tags actually added. An array holding only
            	// empty strings leaves the tag view hidden and the novalue text shown.
            	if(tag_supply.getTags().size() > 0){
            		tag_supply.setVisibility(View.VISIBLE);
            		supplynovalue.setVisibility(View.GONE);
            	}else{
            		tag_supply.setVisibility(View.GONE);
            		supplynovalue.setVisibility(View.VISIBLE);
            	}
            	
            	// Needs are handled with the same steps as supplies.
            	tag_need.removeAllTags();
            	String needstring = "";
            	if(needArray != null && needArray.length > 0){
            		StringBuffer sb = new StringBuffer();
            		for(int i=0;i<needArray.length;i++){
            			if(i > 0) sb.append("}@$");
            			sb.append(needArray[i]);
            		}
            		needstring = sb.toString();
                	if(tag_need.getmWidth() == 0){
                		int sw = ZozoApp.sWidthPix - Global.dpToPx(63);
                		tag_need.setmWidth(sw);
                		Log.d("[ZOZO]", "tag_supply.setmWidth(sw);");
                	}
                	for(int i=0;i<needArray.length;i++){
                		if(needArray[i].length() == 0) continue;
                		
            			Tag tag = new Tag(needArray[i]);
                		tag.layoutBorderSize = 1f;
                		tag.radius = 20f;
                		tag.tagTextColor = getResources().getColor(R.color.menu_sub_color);
                		tag.layoutBorderColor = getResources().getColor(R.color.menu_sub_color);
                		tag.layoutColor = getResources().getColor(R.color.white);
                		tag.layoutColorPress = getResources().getColor(R.color.font_black_content_disabled);
                		tag_need.addTag(tag);
                	}
            	}
            	if(tag_need.getTags().size() > 0){
            		tag_need.setVisibility(View.VISIBLE);
            		neednovalue.setVisibility(View.GONE);
            	}else{
            		tag_need.setVisibility(View.GONE);
            		neednovalue.setVisibility(View.VISIBLE);
            	}
        		Log.d("[ZOZO]", "供求= "+company.supplys+"   "+company.needs);
            	
            	// Only the joined strings are stored in company; an absent or empty array stores
            	// an empty string.
            	company.supplys = supplystring;
            	company.needs = needstring;
            }
        }else if(requestCode == RESULT_REQUEST_QEURY_LOCATION){
            if(RESULT_OK == resultCode){
            	// The picked place sets the office text together with its coordinates; a null
            	// extra leaves all three unchanged.
            	PoiItem poi = (PoiItem)data.getParcelableExtra("location");
            	if(poi != null){
                	LatLonPoint llp = poi.getLatLonPoint();
    				company.office = poi.getTitle();
    				company.latitude = llp.getLatitude();
    				company.longitude = llp.getLongitude();
    				officevalue.setText(company.office);
            	}
            }
        }else if(requestCode == RESULT_REQUEST_MODI_SCOMID){
            if(RESULT_OK == resultCode){
            	// The new short id is taken from Login's stored company, not from the result
            	// intent, and is shown in the id row.
            	company.sComID = Login.instance().getCompany().sComID;
            	idvalue.setText(company.sComID);
            }
        }else if(requestCode == RESULT_REQUEST_INDUSTRY){
            if(RESULT_OK == resultCode){
            	// hid defaults to 0 when the extra is absent. An id that IndustryMgr returns null
            	// for leaves hangye and its text unchanged.
            	int value = data.getIntExtra("hid", 0);
            	IndustryMgr.HangyeMapIndex hmi = IndustryMgr.instance(this).getData(value);
            	if(hmi != null){
        			company.hangye = hmi.hid;
            		hangyevalue.setText(hmi.second);
            	}
            }
        }
    }
    
    /**
     * The output uri is kept in fileUri, so the result branch still has the photo when the camera
     * returns no data uri.
     */
    private void camera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        fileUri = CameraPhotoUtil.getOutputMediaFileUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent, RESULT_REQUEST_PHOTO);
    }
    
    /**
     * The gallery returns the chosen image as the intent data, which onActivityResult stores in
     * fileUri.
     */
    private void photo(){
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_REQUEST_PHOTO);
    }

    /**
     * Uploads the cropped logo file. It returns without any progress bar or toast when comid is 0
     * or the file does not exist.
     */
    private void uploadLogo(String path)
    {
    	if(company.comid == 0) return;

    	File f = new File(path);
    	if(!f.exists()){
    		return;
    	}
    	showProgressBar(true);
    	RequestParams params = new RequestParams();
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("comid", company.comid);
		WebMgr.instance().upload_ComLogo(params, path, new WebMgrCompletion() {
    		@Override
	        public void parseJson(JSONObject json, int error) {
				showProgressBar(false);
				// If Login's globalkey is 0 when the reply arrives, the reply is dropped without a
				// toast or any state change.
				if(Login.instance().globalkey == 0) return;
				
	            if(error == 0 && json.optInt("status") == 1){
	                String logourl = json.optString("data");
	                // Only the low 16 bits of ver are bumped and the high 16 are kept. For
	                // example, 0x00020007 becomes 0x00020008.
	                long highV = company.ver&0xffff0000;
	                long lowV = (company.ver&0x0000ffff);
	                lowV++;
	                company.ver = (int)(highV|lowV);
	                
	                // The new logo url and version go to both the working copy and Login's stored
	                // company, and the stored company's basic data is saved to disk.
	                company.logo = logourl;
	                Login.instance().getCompany().logo = logourl;
	                Login.instance().getCompany().ver = company.ver;
	        		Login.instance().getCompany().saveToDiskBasic();
	        		
	        		// The memory cache entry for the logo path is removed before display, so an
	        		// image cached under the same path is not shown again.
	        		String cachelogourl = WebMgr.composeComLogoPath(company.logo);
                	ImageLoadTool.removeMemoryCache(cachelogourl);
                    ImageLoader.getInstance().displayImage(cachelogourl, avatar, ImageLoadTool.comlogooptions);
                    showButtomToast(R.string.company_upload_logo_ok);
	            }else{
	            	showButtomToast(R.string.company_upload_logo_failed);
	            }
			}

			@Override
			public void done() {
			}
        });

    }
    
    /**
     * Scales the certificate photo with PhotoOperate.scal, using a 400*1024 argument, and uploads
     * the result under the name yyzz or zzjg. A scaling exception shows a toast, and a missing
     * output file returns silently.
     */
    private void uploadZS(final Uri uri)
    {
    	if(company.comid == 0) return;

    	if(photofor == PHOTO_FOR_ZZJG || photofor == PHOTO_FOR_YYZZ){
    		File outputFile;
			try {
				outputFile = photoOperate.scal(fileUri, 400*1024);
			} catch (Exception e) {
				showMiddleToast("缩放图片失败");
				Global.errorLog(e);
				return;
			}
    		if(outputFile == null || !outputFile.exists()){
    			return;
    		}
        	showProgressBar(true);

        	String path = outputFile.getAbsolutePath();
        	RequestParams params = new RequestParams();
    		params.put("globalkey", Login.instance().globalkey);
    		params.put("session", Login.instance().websession);
    		params.put("comid", company.comid);
    		// Unlike the logo upload, this request also sends company.passwd as mgrpwd.
    		params.put("mgrpwd", company.passwd);
    		if(photofor == PHOTO_FOR_YYZZ){
    			params.put("zsname", "yyzz");
    		}else if(photofor == PHOTO_FOR_ZZJG){
    			params.put("zsname", "zzjg");
    		}
    		// photofor is copied into a final local because the field can be set again by another
    		// pick before this reply arrives.
    		final int fphotofor = photofor;
    		WebMgr.instance().upload_CompanyPic(params, path, new WebMgrCompletion() {
	        		@Override
		        public void parseJson(JSONObject json, int error) {
					showProgressBar(false);
					if(Login.instance().globalkey == 0) return;
					
		            if(error == 0 && json.optInt("status") == 1){
		                String zsurl = json.optString("data");
		                long highV = company.ver&0xffff0000;
		                long lowV = (company.ver&0x0000ffff);
		                lowV++;
		                company.ver = (int)(highV|lowV);
		                
		                // The matching row gets its uploaded text and a fresh preview tag, so the
		                // next tap previews the image instead of offering an upload.
		                if(fphotofor == PHOTO_FOR_YYZZ){
			                company.urlYYZZ = zsurl;
			                Login.instance().getCompany().urlYYZZ = zsurl;
		                	String value = getString(R.string.company_edit_yyzz_uploaded);
		                	String urlyyzz = WebMgr.composeComZSPath(company.urlYYZZ);
		                	ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(urlyyzz);
		                	yyzz.setTag(param);
		                	yyzzvalue.setText(value);
		                }else if(fphotofor == PHOTO_FOR_ZZJG){
			                company.urlZZJG = zsurl;
			                Login.instance().getCompany().urlZZJG = zsurl;
		                	String value = getString(R.string.company_edit_zzjg_uploaded);
		                	String urlzzjg = WebMgr.composeComZSPath(company.urlZZJG);
		                	ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(urlzzjg);
		                	zzjg.setTag(param);
		                	zzjgvalue.setText(value);
		                }
		                
		                // The version is saved after the certificate url has been set on Login's
		                // stored company, so both reach disk together.
		                Login.instance().getCompany().ver = company.ver;
		        		Login.instance().getCompany().saveToDiskBasic();
		        		
		        		// The cache entry for the new certificate path is removed, so a later
		        		// preview loads the new image.
		        		String cachezsurl = WebMgr.composeComZSPath(zsurl);
	                	ImageLoadTool.removeMemoryCache(cachezsurl);
	                	showButtomToast(R.string.company_upload_zs_ok);
		            }else{
		            	showButtomToast(R.string.company_upload_zs_failed);
		            }
				}

				@Override
				public void done() {
				}
    		});
    	}
    }
    /**
     * Builds a two-level province and city picker from AddressMgr. Level one is firstLevelArray,
     * and level two holds each province's cities from mapProv, or a single empty entry when a
     * province has none, so every province has at least one row.
     */
    private void initArea(){
        //选项选择器
        pvOptions = new OptionsPickerView(this);

        final ArrayList<String> options1Items = new ArrayList<String>();
        final ArrayList<ArrayList<String>> options2Items = new ArrayList<ArrayList<String>>();
        final AddressMgr addressMgr = AddressMgr.instance(ZozoApp.getInstance().getApplicationContext());
        options1Items.addAll(addressMgr.firstLevelArray);
        for(String p : options1Items){
        	ArrayList<String> citys = new ArrayList<String>();
        	ArrayList<AddressMgr.CityMapIndex> cmilist = addressMgr.mapProv.get(p);
        	if(cmilist != null && cmilist.size() > 0){
        		for(AddressMgr.CityMapIndex cmi : cmilist){
        			citys.add(cmi.city);
        		}
        	}else{
        		citys.add("");
        	}
        	options2Items.add(citys);
        }
        pvOptions.setPicker(options1Items, options2Items, true);
        pvOptions.setTitle("选择城市");
        pvOptions.setCyclic(false, false, false);//不循环
        pvOptions.setSelectOptions(0, 0, 0);
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String tx = options1Items.get(options1);
                // The pick is mapped back through mapProv by province name. Picking the empty
                // placeholder city finds a null or empty list and changes nothing.
                ArrayList<AddressMgr.CityMapIndex> cmilist = addressMgr.mapProv.get(tx);
                if(cmilist != null && cmilist.size() > option2){
                	AddressMgr.CityMapIndex cmi = cmilist.get(option2);
                	if(cmi != null){
            			// area stores the city's lid, which initValue turns back into province and
            			// city text through queryCity.
            			company.area = cmi.lid;
                		areavalue.setText(cmi.prov+" "+cmi.city);
                		Log.d("[ZOZO]", "sel area:"+cmi.prov+" "+cmi.city);
                	}
                }
			}
		});
    }
    
    /**
     * Type is stored one-based: picker index 0 gives type 1, which shows the company layout, and
     * any other index shows the government layout. This matches the type > 1 test in initViews.
     */
    private void initType(){
        //选项选择器
    	typeOptions = new OptionsPickerView(this);

    	String[] com_orgtype = getResources().getStringArray(R.array.com_orgtype);
        final ArrayList<String> options1Items = new ArrayList<String>();
        for(int i=0;i<com_orgtype.length;i++){
        	options1Items.add(com_orgtype[i]);
        }
        typeOptions.setPicker(options1Items);
        typeOptions.setTitle(getString(R.string.company_edit_orgtype));
        typeOptions.setCyclic(false);//不循环
        // The picker starts at index 0 rather than at the stored type.
        typeOptions.setSelectOptions(0);
        typeOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				String type = options1Items.get(options1);
                company.type = options1+1;
		        comtypevalue.setText(type);
                if(options1 == 0){
			        type_com_layout.setVisibility(View.VISIBLE);
			        type_gov_layout.setVisibility(View.GONE);
                }else{
			        type_com_layout.setVisibility(View.GONE);
			        type_gov_layout.setVisibility(View.VISIBLE);
                }
			}
		});
    }

    /**
     * Scale is stored one-based like type. Index 2 gives scale 3, which initValue shows again as
     * com_scale[2].
     */
    private void initScale(){
        //选项选择器
    	scaleOptions = new OptionsPickerView(this);

    	String[] com_scale = getResources().getStringArray(R.array.com_scale);
        final ArrayList<String> options1Items = new ArrayList<String>();
        for(int i=0;i<com_scale.length;i++){
        	options1Items.add(com_scale[i]);
        }
        scaleOptions.setPicker(options1Items);
        scaleOptions.setTitle(getString(R.string.company_edit_orgscale));
        scaleOptions.setCyclic(false);//不循环
        scaleOptions.setSelectOptions(0);
        scaleOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				String scale = options1Items.get(options1);
                company.scale = options1+1;
				scalevalue.setText(scale);
			}
		});
    }

    /**
     * One date picker serves both establish rows, so a pick updates both texts whichever layout is
     * visible.
     */
    private void initTime(){
        //时间选择器
        pvTime = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        pvTime.setTime(new Date());
        pvTime.setCyclic(false);
        pvTime.setCancelable(true);
        //时间选择对话框监听
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener(){

            @Override
            public void onTimeSelect(Date date) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                String sdate = format.format(date);
                establishvalue.setText(sdate);
                gov_establishvalue.setText(sdate);
                
                // Stored in whole seconds, truncating milliseconds. For example, 1,000,000,123 ms
                // becomes 1,000,000 s, and initValue multiplies by 1000 again to show it.
                company.establish = (date.getTime())/1000;
            }
        });
    }
    
    /**
     * Fills every view from company and falls back to the placeholder for absent text, zero money
     * or date, and out-of-range indexes. It only adds tags, so it is run once on fresh TagViews.
     */
    private void initValue(){
    	String value = "";

    	String novalue = "";
    	if(company.sComID != null && company.sComID.length() > 0)
    		value = company.sComID;
    	else
    		value = novalue;
    	idvalue.setText(value);

    	if(company.comname != null && company.comname.length() > 0)
    		value = company.comname;
    	else
    		value = novalue;
    	namevalue.setText(value);

    	String logourl;
		if(company.logo != null && company.logo.length() > 0){
			logourl = WebMgr.composeComLogoPath(company.logo);
		}else{
			logourl = "drawable://"+R.drawable.icon_button_image_add;
		}
    	ImageLoader.getInstance().displayImage(logourl, avatar, ImageLoadTool.comlogooptions);
    	
    	String[] com_orgtype = getResources().getStringArray(R.array.com_orgtype);
    	// type must lie in 1 to length to index com_orgtype. For example, type 2 shows
    	// com_orgtype[1], while 0 or too large a value shows the placeholder.
    	if(company.type >=1 && company.type < com_orgtype.length+1)
    		value = com_orgtype[company.type-1];
    	else
    		value = novalue;
    	comtypevalue.setText(value);
    	String[] com_scale = getResources().getStringArray(R.array.com_scale);
    	// The stored scale is the picker index plus one, as the picker sets it.
    	if(company.scale >= 1 && company.scale <= com_scale.length)
    		value = com_scale[company.scale - 1];
    	else
    		value = novalue;
    	scalevalue.setText(value);

    	if(company.office != null && company.office.length() > 0)
    		value = company.office;
    	else
    		value = novalue;
    	officevalue.setText(value);

    	if(company.faren != null && company.faren.length() > 0)
    		value = company.faren;
    	else
    		value = novalue;
    	farenvalue.setText(value);

    	// Zero or negative money shows the placeholder instead of a number.
    	if(company.money > 0)
    		value = String.valueOf(company.money);
    	else
    		value = novalue;
    	moneyvalue.setText(value);

    	AddressMgr addressMgr = AddressMgr.instance(ZozoApp.getInstance().getApplicationContext());
        // An area id that queryCity cannot resolve shows the placeholder.
        AddressMgr.CityMapIndex cmi = addressMgr.queryCity(company.area);
        if(cmi != null){
    		value = cmi.prov+" "+cmi.city;
        }else{
    		value = novalue;
        }
    	areavalue.setText(value);
    	
    	// For an unknown industry, hangyevalue keeps its text from the layout.
    	IndustryMgr.HangyeMapIndex hmi = IndustryMgr.instance(this).getData(company.hangye);
    	if(hmi != null){
    		hangyevalue.setText(hmi.second);
    	}

    	// establish is kept in seconds and converted to milliseconds for Global.dayFromTime; 0 or
    	// less means not set.
    	if(company.establish > 0)
    		value = Global.dayFromTime(company.establish*1000);
    	else
    		value = novalue;
    	establishvalue.setText(value);
    	gov_establishvalue.setText(value);

    	// A stored certificate url gives the row its preview tag and uploaded text; otherwise it
    	// shows the upload prompt. yyzz() makes the same url test to choose between preview and
    	// upload.
    	if(company.urlYYZZ != null && company.urlYYZZ.length() > 0){
    		value = getString(R.string.company_edit_yyzz_uploaded);
        	String urlyyzz = WebMgr.composeComZSPath(company.urlYYZZ);
        	ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(urlyyzz);
        	yyzz.setTag(param);
    	}else{
    		value = getString(R.string.company_edit_yyzz_upload);
    	}
    	yyzzvalue.setText(value);

    	if(company.urlZZJG != null && company.urlZZJG.length() > 0){
    		value = getString(R.string.company_edit_zzjg_uploaded);
        	String urlzzjg = WebMgr.composeComZSPath(company.urlZZJG);
    		ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(urlzzjg);
        	zzjg.setTag(param);
    	}else{
    		value = getString(R.string.company_edit_zzjg_upload);
    	}
    	zzjgvalue.setText(value);

    	if(company.contact != null && company.contact.length() > 0)
    		value = company.contact;
    	else
    		value = novalue;
    	contactvalue.setText(value);

    	if(company.telephone != null && company.telephone.length() > 0)
    		value = company.telephone;
    	else
    		value = novalue;
    	telephonevalue.setText(value);

    	if(company.email != null && company.email.length() > 0)
    		value = company.email;
    	else
    		value = novalue;
    	emailvalue.setText(value);

    	if(company.website != null && company.website.length() > 0)
    		value = company.website;
    	else
    		value = novalue;
    	websitevalue.setText(value);
    	
    	if(company.desc != null && company.desc.length() > 0)
    		value = company.desc;
    	else
    		value = novalue;
    	descvalue.setText(value);

    	if(company.supplys != null && company.supplys.length() > 0){
    		// Splits on the literal }@$ separator, escaped for the regex. Empty pieces are
    		// skipped, so a}@$}@$b yields the tags a and b.
    		String[] supplyArray = company.supplys.split("\\}@\\$");
    		if(supplyArray != null && supplyArray.length > 0){
            	for(int i=0;i<supplyArray.length;i++){
            		if(supplyArray[i].length() == 0) continue;
            		
        			Tag tag = new Tag(supplyArray[i]);
            		tag.layoutBorderSize = 1f;
            		tag.radius = 20f;
            		tag.tagTextColor = getResources().getColor(R.color.menu_sub_color);
            		tag.layoutBorderColor = getResources().getColor(R.color.menu_sub_color);
            		tag.layoutColor = getResources().getColor(R.color.white);
            		tag.layoutColorPress = getResources().getColor(R.color.font_black_content_disabled);
                	tag_supply.addTag(tag);
            	}
        	}
    	}
    	// The tag view shows only if at least one non-empty piece produced a tag.
    	if(tag_supply.getTags().size() > 0){
    		tag_supply.setVisibility(View.VISIBLE);
    		supplynovalue.setVisibility(View.GONE);
    	}else{
    		tag_supply.setVisibility(View.GONE);
    		supplynovalue.setVisibility(View.VISIBLE);
    	}

    	if(company.needs != null && company.needs.length() > 0){
    		String[] needArray = company.needs.split("\\}@\\$");
    		if(needArray != null && needArray.length > 0){
            	for(int i=0;i<needArray.length;i++){
            		if(needArray[i].length() == 0) continue;
            		
        			Tag tag = new Tag(needArray[i]);
            		tag.layoutBorderSize = 1f;
            		tag.radius = 20f;
            		tag.tagTextColor = getResources().getColor(R.color.menu_sub_color);
            		tag.layoutBorderColor = getResources().getColor(R.color.menu_sub_color);
            		tag.layoutColor = getResources().getColor(R.color.white);
            		tag.layoutColorPress = getResources().getColor(R.color.font_black_content_disabled);
                	tag_need.addTag(tag);
            	}
        	}
    	}
    	if(tag_need.getTags().size() > 0){
    		tag_need.setVisibility(View.VISIBLE);
    		neednovalue.setVisibility(View.GONE);
    	}else{
    		tag_need.setVisibility(View.GONE);
    		neednovalue.setVisibility(View.VISIBLE);
    	}

    }
    
    @Click
    void idedit(){
    	// Opens the short-id editor with the current id; on RESULT_OK the new id is read from
    	// Login's stored company.
    	G2_1_ModifyComSIDActivity_.intent(this).scomid(company.sComID).startForResult(RESULT_REQUEST_MODI_SCOMID);
    }
    
    @Click
    void avatarlayout() {
	    // Item 0 of camera_gallery takes a photo and any other item picks from the gallery; both
	    // first mark the photo as the logo.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.company_edit_comlogo)).setItems(R.array.camera_gallery, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	if(which == 0){
                	photofor = PHOTO_FOR_LOGO;
	        		camera();
	        	}else{
                	photofor = PHOTO_FOR_LOGO;
	        		photo();
	        	}
	        }
	    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	    
	    dialogTitleLineColor(dialog);
    }
    
    @Click
    void comtype(){
        // Shows the type picker, whose listener updates company.type and switches layouts.
        typeOptions.show();
    }
    
    @Click
    void hangye(){
    	// Passes the current industry id so the selector can start from it; the pick returns under
    	// RESULT_REQUEST_INDUSTRY.
    	Intent intent = new Intent(this, IndustrySelActivity.class);
    	intent.putExtra("hid", company.hangye);
    	startActivityForResult(intent, RESULT_REQUEST_INDUSTRY);
    }
    
    @Click
    void scale(){
        scaleOptions.show();
    }
    
    @Click
    void officearrow() {
    	// The place chosen in the search screen returns under RESULT_REQUEST_QEURY_LOCATION and
    	// fills office and coordinates.
    	Intent intent = new Intent(this, SearchQureyLocationActivity.class);
    	startActivityForResult(intent, RESULT_REQUEST_QEURY_LOCATION);
    }
    
    @Click
    void supplylayout(){
    	// Splits the stored strings back into arrays for the editor. An empty string becomes a
    	// one-element array holding an empty string, not an empty array.
    	String[] supplyArray;
    	if(company.supplys != null && company.supplys.length() > 0){
    		supplyArray = company.supplys.split("\\}@\\$");
    	}else{
    		supplyArray = new String[]{""};
    	}

    	String[] needArray;
    	if(company.needs != null && company.needs.length() > 0){
    		needArray = company.needs.split("\\}@\\$");
    	}else{
    		needArray = new String[]{""};
    	}
    	
    	BusineesOPActivity_.intent(this).opTag(0).supplys(supplyArray).needs(needArray).startForResult(RESULT_REQUEST_SETOP);
    }
    
    @Click
    void needlayout(){
    	// Builds the same arrays and opens the same editor as supplylayout, with opTag 0 as well.
    	String[] supplyArray;
    	if(company.supplys != null && company.supplys.length() > 0){
    		supplyArray = company.supplys.split("\\}@\\$");
    	}else{
    		supplyArray = new String[]{""};
    	}

    	String[] needArray;
    	if(company.needs != null && company.needs.length() > 0){
    		needArray = company.needs.split("\\}@\\$");
    	}else{
    		needArray = new String[]{""};
    	}

    	BusineesOPActivity_.intent(this).opTag(0).supplys(supplyArray).needs(needArray).startForResult(RESULT_REQUEST_SETOP);
    }
    
    @Click
    void area() {
        // Shows the area picker, which stores a city lid in company.area.
        pvOptions.show();
    }
    
    @Click
    void establish(){
    	pvTime.show();
    }
    
    @Click
    void yyzz(){
    	// A stored url previews the image. Otherwise the user gets a camera or gallery choice,
    	// with photofor set to PHOTO_FOR_YYZZ before the activity starts.
    	if(company.urlYYZZ != null && company.urlYYZZ.length() > 0){
    		new ClickSmallImage(this).onClick(yyzz);
    	}else{
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(getString(R.string.company_edit_comlogo)).setItems(R.array.camera_gallery, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	if(which == 0){
	                	photofor = PHOTO_FOR_YYZZ;
		        		camera();
		        	}else{
		            	photofor = PHOTO_FOR_YYZZ;
		        		photo();
		        	}
		        }
		    });
		    AlertDialog dialog = builder.create();
		    dialog.show();
		    
		    dialogTitleLineColor(dialog);
    	}
    }
    
    @Click
    void gov_establish(){
    	// Opens the same date picker as establish, so both rows stay in step.
    	pvTime.show();
    }
    
    @Click
    void zzjg(){
    	// Works like yyzz(), using urlZZJG and PHOTO_FOR_ZZJG.
    	if(company.urlZZJG != null && company.urlZZJG.length() > 0){
    		new ClickSmallImage(this).onClick(zzjg);
    	}else{
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(getString(R.string.company_edit_comlogo)).setItems(R.array.camera_gallery, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	if(which == 0){
	                	photofor = PHOTO_FOR_ZZJG;
		        		camera();
		        	}else{
		            	photofor = PHOTO_FOR_ZZJG;
		        		photo();
		        	}
		        }
		    });
		    AlertDialog dialog = builder.create();
		    dialog.show();
		    
		    dialogTitleLineColor(dialog);
    	}
    }
    
    @Click
    void desc(){
    	// Opens the multi-line editor with the current description, limited to 200 words and
    	// allowed empty. The text returns under RESULT_REQUEST_SETMLTEXT.
    	SettingMLTextActivity_.intent(this).stTitle(getString(R.string.company_edit_desc)).
    	stHint(getString(R.string.setting_textlen_max200)).stValue(company.desc).stEditTag(0).stMaxWords(200).stCanbeNull(true).startForResult(RESULT_REQUEST_SETMLTEXT);
    }
    
    /**
     * Runs from the save menu item and from the back dialog's save button. It reads the edit
     * texts, closes without a request when nothing changed, and blocks the save in the case
     * checked below.
     */
    @OptionsItem
    void submit(){
    	company.comname = namevalue.getText().toString().trim();
    	company.office = officevalue.getText().toString().trim();
    	company.faren = farenvalue.getText().toString().trim();
    	company.money = Helper.string2int(moneyvalue.getText().toString().trim());
    	
    	company.contact = contactvalue.getText().toString().trim();
    	company.telephone = telephonevalue.getText().toString().trim();
    	company.email = emailvalue.getText().toString().trim();
    	company.website = websitevalue.getText().toString().trim();
    	
    	if(!company.checkBasicIsChanged(Login.instance().getCompany())){
    		finish();
    		return;
    	}
    	
    	// Supplies with no needs block the save with a hint dialog and keep the activity open;
    	// needs alone are allowed.
    	if(company.supplys != null && company.supplys.length() > 0 && (company.needs == null || company.needs.length() <= 0)){
    		showDialog(getString(R.string.dlg_title_hint), getString(R.string.company_edit_supplywithneed), null, null, 
        			getString(R.string.btn_dialog_common), null);
        	return;
    	}
        
    	showProgressBar(true);
        // The request is built from the working copy, so picker and child-activity edits are sent
        // along with the typed fields.
        RequestParams params = company.toWebBasicParams();
	    WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {
        		@Override
		        public void parseJson(JSONObject json, int error) {
					showProgressBar(false);
					if(Login.instance().globalkey == 0) return;
					
					// A transport error or any status other than 1 shows the failure toast and
					// keeps the activity open for another try.
					if(error == 0) {
						int status = json.optInt("status");
	            		Log.d("[ZOZO]", "status="+status);
						if(status == 1){
							// Login's company first takes every field from the copy. The version
							// is then bumped as after uploads (low half 0x0004 to 0x0005, for
							// example) and saved before the activity closes.
							Login.instance().getCompany().companyFromCompany(company);
							long highV = company.ver&0xffff0000;
							long lowV = (company.ver&0x0000ffff);
							lowV++;
							company.ver = (int)(highV|lowV);
			                Login.instance().getCompany().ver = company.ver;
			        		Login.instance().getCompany().saveToDiskBasic();
                			showButtomToast(R.string.company_upload_basic_ok);
							finish();
							return;
						}
					}
					showButtomToast(R.string.company_upload_basic_failed);
				}

				@Override
				public void done() {					
				}
        });
    }
}
