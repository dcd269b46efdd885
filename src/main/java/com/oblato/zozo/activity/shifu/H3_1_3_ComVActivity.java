/*
 * Edits and submits one verification record, in company mode or service mode depending on
 * bComMode. initViews copies the matching stored record from ShifuMe into the working copy curComV
 * and fills the rows. Each row opens a picker, a text-entry activity, the camera or the gallery,
 * and onActivityResult or the picker listener writes the answer into curComV, refreshes the label
 * and sets dirty. Saving first checks the name and license image. It then uploads local images one
 * at a time (uploadVerify → uploadImage → uploadVerify) until none lack a server url, and
 * uploadText posts the form. Only after that succeeds is curComV copied back into ShifuMe.
 */
package com.oblato.zozo.activity.shifu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.external.pickerview.OptionsPickerView;
import com.external.pickerview.TimePickerView;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.activity.SettingMLTextActivity_;
import com.oblato.zozo.activity.SettingTextActivity_;
import com.oblato.zozo.common.ClickSmallImage;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.common.PhotoOperate;
import com.oblato.zozo.common.photopick.CameraPhotoUtil;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.ShifuServiceTypeMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.ShifuMe;
import com.oblato.zozo.model.ShifuV;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * 师傅认证界面
 */
@EActivity(R.layout.h3_1_3_activity_com_v)
@OptionsMenu(R.menu.menu_common_save)
public class H3_1_3_ComVActivity extends BackActivity{
	
	/**
	 * Request codes that onActivityResult uses to route results; camera and gallery share
	 * RESULT_REQUEST_PHOTO, and both results set the license image.
	 */
	private final int		RESULT_REQUEST_PHOTO		= 1005;
	private final int		RESULT_REQUEST_SETTEXT		= 1007;
	private final int		RESULT_REQUEST_SETMLTEXT	= 1008;
	private final int		RESULT_REQUEST_ADDCERT		= 1009;
	private final int		RESULT_REQUEST_SERVICESEL	= 1010;

	/**
	 * Edit tags sent to SettingTextActivity_ and read back from the "edittag" extra so one request
	 * code can serve several single-line fields.
	 */
	private final int		SETTEXT_COMNAME		= 1;
	private final int		SETTEXT_MONEY		= 2;
	private final int		SETTEXT_CONTACT		= 3;
	private final int		SETTEXT_TELE		= 4;
	private final int		SETTEXT_OFFICE		= 5;

	@Extra
	int comCode;
	@Extra
    int serviceCode;
	/**
	 * When true, the service-type row is hidden, the stored comV is loaded instead of serviceV,
	 * and uploadText sends type "updatecom" with no service field.
	 */
	@Extra
    boolean bComMode; // true>>企业认证模式
    
	/**
	 * Row titles; updateError turns them red based on status bits.
	 */
	@ViewById
	TextView comnamelefttext, comzhizhaolefttext,
			servicetypelefttext, foundtimelefttext,
			staffslefttext, moneylefttext, contactlefttext, telephonelefttext,
			officelefttext, addcertlefttext;
	@ViewById
	TextView comnamerighttext, foundtimerighttext, staffsrighttext,
			moneyrighttext, contactrighttext, telephonerighttext,
			officerighttext, memorighttext;
	/**
	 * Six fixed certificate slots; redrawCerts fills slot i from certs[i] and hides the rest.
	 */
	@ViewById
	View cert1, cert2, cert3, cert4, cert5, cert6;
	@ViewById
	View cert1_line, cert2_line, cert3_line, cert4_line, cert5_line, cert6_line;
	@ViewById
	TextView cert1_title, cert2_title, cert3_title, cert4_title, cert5_title, cert6_title;
	@ViewById
	ImageView cert1img, cert2img, cert3img, cert4img, cert5img, cert6img;
	@ViewById
	ImageView yyzzimg;
	@ViewById
	View addcert;
	@ViewById
	View servicetype;
	@ViewById
	View servicetypeline;
	@ViewById
	TextView servicetypevalue;

	/**
	 * Set by camera() before capture so the image can be found when the result carries no data; a
	 * gallery result replaces it with the returned uri.
	 */
	private Uri	fileUri;
	
	@SuppressWarnings("rawtypes")
	OptionsPickerView		scaleOptions;  //入驻员工数
	TimePickerView			pvTime; //年月日 

	PhotoOperate photoOperate = new PhotoOperate(this);
	
	/**
	 * Working copy holding every edit; ShifuMe's stored record is overwritten from it only after a
	 * successful uploadText.
	 */
	private ShifuV.ComV	curComV = new ShifuV.ComV();
	
	/**
	 * Set by every edit path; submit() refuses to save and onBackPressed skips the prompt while it
	 * is false.
	 */
	private boolean dirty = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Created with the activity on the main thread; uploadImage posts the next upload step through
	 * it.
	 */
	Handler handler = new Handler();

	@SuppressWarnings("rawtypes")
	@AfterViews
	void initViews() {
		// Company mode has no service-type row, so the row and its divider are removed.
		if (bComMode) {
			setTitle(R.string.shifu_title_verfiy_com);  // 证书标题
			servicetype.setVisibility(View.GONE);
			servicetypeline.setVisibility(View.GONE);
		}
		else {
			setTitle(R.string.shifu_title_verfiy_service);  // 服务能力标题
		}
		// Any status above 2 shows the hint, and this includes every value with a flag bit at 2 or
		// above, since such values are at least 4.
		if (ShifuMe.instance().getShifuV().bcomV > 2
				|| ShifuMe.instance().getShifuV().bserviceV > 2) {
			showDialog("提示", "标题颜色为红色的需要修改，修改后请按保存重新提交认证。", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			},null,
			"知道了", "");
		}
		
		initTime();
		initScale();
		
		// updateViews loads the data into curComV and the labels, then updateError colors the
		// titles that have flag bits.
		updateViews();
		updateError();
		Log.e("[ZOZO]", "comCode=====>"+comCode);
		Log.e("[ZOZO]", "serviceCode=====>"+serviceCode);
	}
	/**
	 * 初始化时间选择滚动条
	 */
	private void initTime() {
		// 时间选择器
		pvTime = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
		// The picker always opens on today's date, not on the stored founding time.
		pvTime.setTime(new java.util.Date());
		pvTime.setCyclic(false);
		pvTime.setCancelable(true);
		pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener(){
			@Override
			public void onTimeSelect(Date date) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String date_selected = format.format(date);
				foundtimerighttext.setText(date_selected);
				// Stored as whole seconds since the epoch, so a selection of 1,500,000,000,123 ms
				// becomes 1,500,000,000; updateViews multiplies it by 1000 again for display.
				curComV.time = date.getTime() / 1000;
				dirty = true;
			}
		});
	}
	@SuppressWarnings("rawtypes")
	/**
	 * 初始化入驻员工数，selectview
	 */
	private void initScale() {
		scaleOptions = new OptionsPickerView(this);
		String[] com_scale = getResources().getStringArray(R.array.com_scale);
		final ArrayList<String> options1Items = new ArrayList<String>();
		for (int i = 0; i < com_scale.length; i++) {
			options1Items.add(com_scale[i]);
		}
		scaleOptions.setPicker(options1Items);
		scaleOptions.setTitle(getString(R.string.company_edit_orgscale));
		scaleOptions.setCyclic(false);
		// The picker always starts on the first entry, whatever scale is already stored.
		scaleOptions.setSelectOptions(0);
		// 设置选择的事件监听
		scaleOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// 返回的分别是三个级别的选中位置
				String scale = options1Items.get(options1);
				// Scale is kept 1-based so that 0 can mean unset: picking index 0 stores 1, and
				// updateViews maps 1 back to com_scale[0].
				curComV.scale = options1 + 1;
				dirty = true;
				staffsrighttext.setText(scale);
			}
		});
	}
	/**
	 * 处理拍照、文本输入、添加证书和服务选择的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_REQUEST_PHOTO) {
			if (resultCode == RESULT_OK) {
				// A gallery pick returns its uri in data; a camera capture may return none, in
				// which case the uri set in camera() is used.
				if (data != null && data.getData() != null) {
					fileUri = data.getData();
				}
				// If scaling fails, a toast is shown and idCert.path keeps its previous value. The
				// display lines below are skipped.
				try {
					// The scaled copy's path becomes the license image path; if scaling throws,
					// the old path and server url stay and nothing is marked dirty.
					File outputFile = photoOperate.scal(fileUri);
					curComV.idCert.path = outputFile.getAbsolutePath();
				} catch (Exception e) {
					showMiddleToast("缩放图片失败");
					Global.errorLog(e);
					return;
				}
				
				String imageurl = "file://" + curComV.idCert.path;
				ImageLoader.getInstance().displayImage(imageurl, yyzzimg,
						ImageLoadTool.options);
				ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(imageurl);
				yyzzimg.setTag(param);
				// Clearing the server url marks the new image as not yet uploaded, so uploadVerify
				// picks it first on the next save.
				curComV.idCert.serverurl = "";
				dirty = true;
			}
		} else if (requestCode == RESULT_REQUEST_SETTEXT) {
			if (resultCode == RESULT_OK && data != null) {
				String value = data.getStringExtra("editvalue");
				// With the default of 0 no branch matches, so only dirty is set.
				int edittag = data.getIntExtra("edittag", 0);
				String novalue = getString(R.string.setting_novalue);
				if (edittag == SETTEXT_COMNAME) {
					curComV.idCert.name = value;
					if (curComV.idCert.name != null
							&& curComV.idCert.name.length() > 0) {
						comnamerighttext.setText(curComV.idCert.name);
					} else {
						comnamerighttext.setText(novalue);
					}
				} else if (edittag == SETTEXT_CONTACT) {
					curComV.contact = value;
					if (curComV.contact != null && curComV.contact.length() > 0) {
						contactrighttext.setText(curComV.contact);
					} else {
						contactrighttext.setText(novalue);
					}
				} else if (edittag == SETTEXT_TELE) {
					curComV.telephone = value;
					if (curComV.telephone != null && curComV.telephone.length() > 0) {
						telephonerighttext.setText(curComV.telephone);
					} else {
						telephonerighttext.setText(novalue);
					}
				} else if (edittag == SETTEXT_OFFICE) {
					curComV.office = value;
					if (curComV.office != null && curComV.office.length() > 0) {
						officerighttext.setText(curComV.office);
					} else {
						officerighttext.setText(novalue);
					}
				} else if (edittag == SETTEXT_MONEY) {
					// Parsed through Helper.string2int; "50" becomes 50 and is shown as "50 "
					// followed by the unit string, while a non-positive result shows the no-value
					// text.
					curComV.money = Helper.string2int(value);
					if (curComV.money > 0) {
						moneyrighttext.setText(curComV.money + " " + getString(R.string.setting_money_wanyuan));
					} else {
						moneyrighttext.setText(novalue);
					}
				}
				// Set whenever an OK result arrives, even if the value did not change.
				dirty = true;
			}
		} else if (requestCode == RESULT_REQUEST_SETMLTEXT) {
			if (resultCode == RESULT_OK && data != null) {
				String value = data.getStringExtra("editvalue");
				String novalue = getString(R.string.setting_novalue);
				curComV.memo = value;
				if (curComV.memo != null && curComV.memo.length() > 0) {
					memorighttext.setText(curComV.memo);
				} else {
					memorighttext.setText(novalue);
				}
				dirty = true;
			}
		} else if (requestCode == RESULT_REQUEST_ADDCERT) {
			if (resultCode == RESULT_OK && data != null) {
				// The add-cert screen returns the title in "editvalue" and the local image path in
				// "edittag".
				String title = data.getStringExtra("editvalue");
				String image = data.getStringExtra("edittag");
				ShifuV.Cert cert = new ShifuV.Cert();
				cert.name = title;
				cert.path = image;
				Log.d("[ZOZO]", "RESULT_REQUEST_ADDCERT:" + cert.path);
				// No count check here: the add entry is hidden once six certificates exist, and
				// redrawCerts only draws the first six.
				curComV.certs.add(cert);
				redrawCerts();
				dirty = true;
			}
		} else if (requestCode == RESULT_REQUEST_SERVICESEL) {
			if (resultCode == RESULT_OK) {
    			// A comma-separated list of service ids, stored as is and decoded for display by
    			// showservice.
    			String ids = data.getStringExtra("multisel");
    			Log.d("[ZOZO]", "onActivityResult IDS:"+ids);
    			this.curComV.service = ids;
    			showservice();
    			dirty = true;
    		}
		}
	}
	/**
	 * 审核未通过的项目标题显示为红色
	 */
	private void updateError() {
		// Each check tests one bit in either status. For example, bcomV 0x104 (bits 2 and 8) turns
		// the name and founding-time titles red.
		if ((ShifuMe.instance().getShifuV().bcomV & (0x1<<2)) == (0x1<<2)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<2)) == (0x1<<2)) {
			comnamelefttext.setTextColor(getResources().getColor(R.color.red));
		}
		if ((ShifuMe.instance().getShifuV().bcomV & (0x1<<3)) == (0x1<<3)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<3)) == (0x1<<3)) {
			comzhizhaolefttext.setTextColor(getResources().getColor(R.color.red));
		}
		if ((ShifuMe.instance().getShifuV().bcomV & (0x1<<7)) == (0x1<<7)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<7)) == (0x1<<7)) {
			servicetypelefttext.setTextColor(getResources().getColor(R.color.red));
		}
		if ((ShifuMe.instance().getShifuV().bcomV & (0x1<<8)) == (0x1<<8)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<8)) == (0x1<<8)) {
			foundtimelefttext.setTextColor(getResources().getColor(R.color.red));
		}
		if ((ShifuMe.instance().getShifuV().bcomV & (0x1<<9)) == (0x1<<9)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<9)) == (0x1<<9)) {
			staffslefttext.setTextColor(getResources().getColor(R.color.red));
		}
		if ((ShifuMe.instance().getShifuV().bcomV & (0x1<<10)) == (0x1<<10)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<10)) == (0x1<<10)) {
			moneylefttext.setTextColor(getResources().getColor(R.color.red));
		}
		if ((ShifuMe.instance().getShifuV().bcomV & (0x1<<11)) == (0x1<<11)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<11)) == (0x1<<11)) {
			contactlefttext.setTextColor(getResources().getColor(R.color.red));
		}
		if ((ShifuMe.instance().getShifuV().bcomV & (0x1<<12)) == (0x1<<12)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<12)) == (0x1<<12)) {
			telephonelefttext.setTextColor(getResources().getColor(R.color.red));
		}
		if ((ShifuMe.instance().getShifuV().bcomV & (0x1<<13)) == (0x1<<13)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<13)) == (0x1<<13)) {
			officelefttext.setTextColor(getResources().getColor(R.color.red));
		}
		// Any of bits 14 to 19 in either status colors the single add-certificate title.
		if ((ShifuMe.instance().getShifuV().bcomV & (0x1<<14)) == (0x1<<14)
				|| (ShifuMe.instance().getShifuV().bcomV & (0x1<<15)) == (0x1<<15)
				|| (ShifuMe.instance().getShifuV().bcomV & (0x1<<16)) == (0x1<<16)
				|| (ShifuMe.instance().getShifuV().bcomV & (0x1<<17)) == (0x1<<17)
				|| (ShifuMe.instance().getShifuV().bcomV & (0x1<<18)) == (0x1<<18)
				|| (ShifuMe.instance().getShifuV().bcomV & (0x1<<19)) == (0x1<<19)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<14)) == (0x1<<14)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<15)) == (0x1<<15)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<16)) == (0x1<<16)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<17)) == (0x1<<17)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<18)) == (0x1<<18)
				|| (ShifuMe.instance().getShifuV().bserviceV & (0x1<<19)) == (0x1<<19)) {
			addcertlefttext.setTextColor(getResources().getColor(R.color.red));
		}
	}
	/**
	 * 更新界面内容信息
	 */
	private void updateViews() {
		// The stored record is copied only when its status is above 0; otherwise curComV keeps the
		// defaults it was constructed with.
		if (bComMode) {
			if (ShifuMe.instance().getShifuV().bcomV > 0) {
				curComV.fromComV(ShifuMe.instance().getShifuV().comV);
			}
		} else {
			if (ShifuMe.instance().getShifuV().bserviceV > 0) {
				curComV.fromComV(ShifuMe.instance().getShifuV().serviceV);
			}
		}

		String idurl = "";
		String novalue = getString(R.string.setting_novalue);
		
		if (curComV.idCert.name != null && curComV.idCert.name.length() > 0) {
			comnamerighttext.setText(curComV.idCert.name);
		} else {
			comnamerighttext.setText(novalue);
		}
		
		idurl = "";
		// An uploaded image is preferred over a local file; composeComZSPath turns the stored
		// server value into a loadable url.
		if (curComV.idCert.serverurl != null && curComV.idCert.serverurl.length() > 0) {
			idurl = WebMgr.instance().composeComZSPath(curComV.idCert.serverurl);
		} else if (curComV.idCert.path != null && curComV.idCert.path.length() > 0) {
			idurl = "file://" + curComV.idCert.path;
		}
		// When neither source exists, the image and its tag are left untouched.
		if (idurl.length() > 0) {
			ImageLoader.getInstance().displayImage(idurl, yyzzimg,
					ImageLoadTool.options);
			ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(idurl);
			yyzzimg.setTag(param);
		}
		
		if (curComV.time > 0) {
			// Stored seconds are converted back to milliseconds for Global.dayFromTime.
			foundtimerighttext.setText(Global.dayFromTime(curComV.time * 1000));
		} else {
			foundtimerighttext.setText(novalue);
		}
		
		String[] com_scale = getResources().getStringArray(R.array.com_scale);
		// The range check guards the array index: scale 3 reads com_scale[2], while 0 or anything
		// above the array length shows the no-value text.
		if (curComV.scale >= 1 && curComV.scale <= com_scale.length) {
			staffsrighttext.setText(com_scale[curComV.scale - 1]);
		} else {
			staffsrighttext.setText(novalue);
		}
		
		if (curComV.money > 0) {
			moneyrighttext.setText(curComV.money + " " + getString(R.string.setting_money_wanyuan));
		} else {
			moneyrighttext.setText(novalue);
		}
		
		if (curComV.contact != null && curComV.contact.length() > 0) {
			contactrighttext.setText(curComV.contact);
		} else {
			contactrighttext.setText(novalue);
		}
		if (curComV.telephone != null && curComV.telephone.length() > 0) {
			telephonerighttext.setText(curComV.telephone);
		} else {
			telephonerighttext.setText(novalue);
		}
		if (curComV.office != null && curComV.office.length() > 0) {
			officerighttext.setText(curComV.office);
		} else {
			officerighttext.setText(novalue);
		}
		if (curComV.memo != null && curComV.memo.length() > 0) {
			memorighttext.setText(curComV.memo);
		} else {
			memorighttext.setText(novalue);
		}
		
		showservice();
		redrawCerts();
	}
	/**
	 * 更新证书信息
	 */
	private void redrawCerts() {
		// Four parallel arrays, so index i addresses every view of slot i.
		View certViews[] = new View[] { cert1, cert2, cert3, cert4, cert5, cert6 };
		View[] certLines = new View[] { cert1_line, cert2_line, cert3_line, cert4_line, cert5_line, cert6_line };
		ImageView certImages[] = new ImageView[] { cert1img, cert2img, cert3img, cert4img, cert5img, cert6img };
		TextView certTitles[] = new TextView[] { cert1_title, cert2_title, cert3_title, cert4_title, cert5_title, cert6_title };
		String url;
		if (curComV.certs != null && curComV.certs.size() > 0) {
			int size = curComV.certs.size();
			// A longer list is still submitted in full by uploadText; only the first six are
			// drawn.
			if (size > 6) {
				size = 6;
			}
			for (int i = 0; i < 6; i++) {
				if (i < size) {
					ShifuV.Cert cert = curComV.certs.get(i);
					url = "";
					// Assumes serverurl and path are non-null; the server url wins over the local
					// file, as for the license image.
					if (cert.serverurl.length() > 0) {
						url = WebMgr.instance().composeComZSPath(cert.serverurl);
						ImageLoader.getInstance().displayImage(url,
								certImages[i], ImageLoadTool.options);
					} else if (cert.path.length() > 0) {
						url = "file://" + cert.path;
						ImageLoader.getInstance().displayImage(url,
								certImages[i], ImageLoadTool.options);
					}
					certTitles[i].setText(cert.name);
					certViews[i].setVisibility(View.VISIBLE);
					certLines[i].setVisibility(View.VISIBLE);
					if (url.length() > 0) {
						ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(url);
						certImages[i].setTag(param);
					}
				} else {
					certViews[i].setVisibility(View.GONE);
					certLines[i].setVisibility(View.GONE);
					// A hidden slot drops its zoom target.
					certImages[i].setTag(null);
				}
			}
		} else {
			// With no certificates every slot and divider is hidden.
			for (int i = 0; i < 6; i++) {
				certViews[i].setVisibility(View.GONE);
				certLines[i].setVisibility(View.GONE);
			}
		}
		updateAddCertView();
	}
	/**
	 * 证书达到6个时隐藏添加入口
	 */
	private void updateAddCertView() {
		// The add entry stays visible while the list is null or shorter than six, and is hidden
		// from six certificates on.
		if (curComV.certs == null || curComV.certs.size() < 6) {
			addcert.setVisibility(View.VISIBLE);
		} else {
			addcert.setVisibility(View.GONE);
		}
	}
	/**
	 * 调用Camera 进行拍照
	 */
	private void camera() {
		// The target uri is kept in fileUri because onActivityResult falls back to it when the
		// capture result has no data.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// create a file to save the image
		fileUri = CameraPhotoUtil.getOutputMediaFileUri();
		// set the image file name
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		// start the image capture Intent
		startActivityForResult(intent, RESULT_REQUEST_PHOTO);
	}
	/**
	 * 调用相册中的图片
	 */
	private void photo() {
		// 打开相册
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, RESULT_REQUEST_PHOTO);
	}
	/**
	 * 显示师傅的服务能力，由于有可能是选择多个
	 */
	private void showservice() {
		if (curComV.service != null && curComV.service.length() > 0) {
			// For example, "3,7" looks up ids 3 and 7 and joins their display names with commas.
			// Ids that getData does not find are skipped, and an empty or null service leaves the
			// label unchanged.
			String[] iArray = curComV.service.split(",");
			if (iArray != null && iArray.length > 0) {
				String disp = "";
	    		for (int i=0; i<iArray.length; i++) {
	    			int iv = Helper.string2int(iArray[i]);
	    			ShifuServiceTypeMgr.ServiceTypeMapIndex smi = ShifuServiceTypeMgr.instance(this).getData(iv);
	    			if (smi != null) {
	    				if (disp.length() > 0) {
	    					disp += ",";
	    				}
	    				disp += smi.second;
	    			}
	    		}
	    		servicetypevalue.setText(disp);
			}
		}
	}
	/**
	 * 点击企业名称跳转到输入界面，并返回值，保存在curComV.idCert.name
	 */
	@Click
	void comname() {
		// Opens the text editor (at most 40 characters, empty allowed); the SETTEXT_COMNAME tag
		// routes the answer back into idCert.name.
		SettingTextActivity_.intent(this)
				.stTitle(getString(R.string.shifu_verify_comname_title))
				.stHint(getString(R.string.setting_textlen_max40))
				.stValue(curComV.idCert.name)
				.stEditTag(SETTEXT_COMNAME).stMaxWords(40).stCanbeNull(true)
				.startForResult(RESULT_REQUEST_SETTEXT);
	}
	/**
	 * 点击营业执照跳转到对话框选择，拍照或从相册选择
	 */
	@Click
	void yyzzlayout() {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.shifu_edit_yyzzlogo)).setItems(
				R.array.camera_gallery,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 starts the camera, and any other item opens the gallery.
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
	 * 点击营业执照图片放大显示，如果本地或服务器中没有图片则进入拍照或从相册选择
	 */
	@Click
	void yyzzimg() {
		// With an image, either local or uploaded, a tap enlarges it using the tag set earlier;
		// without one, the tap opens the source chooser.
		if ((curComV.idCert.path != null && curComV.idCert.path.length() > 0)
				|| (curComV.idCert.serverurl != null && curComV.idCert.serverurl
						.length() > 0)) {
			new ClickSmallImage(this).onClick(yyzzimg);
		} else {
			yyzzlayout();
		}
	}
	/**
	 * 点击成立时间跳转到滚动选择界面
	 */
	@Click
	void foundtime() {
		pvTime.show();
	}
	/**
	 * 点击入驻员工数跳转到selectview 选择界面
	 */
	@Click
	void staffs() {
		scaleOptions.show();
	}
	/**
	 * 点击注册资金跳转到文本输入界面
	 */
	@Click
	void money() {
		// When the amount is 0 the editor opens empty rather than showing "0".
		String s = "";
		if (curComV.money > 0) {
			s = String.valueOf(curComV.money);
		}
		SettingTextActivity_
				.intent(this)
				.stTitle(getString(R.string.shifu_verify_money_title))
				.stHint(getString(R.string.shifu_verify_money_hint))
				.stValue(s)
				.stEditTag(SETTEXT_MONEY).stMaxWords(20).stCanbeNull(true).stInputType(InputType.TYPE_CLASS_NUMBER)
				.startForResult(RESULT_REQUEST_SETTEXT);
	}
	/**
	 * 点击联系人跳转到文本输入界面
	 */
	@Click
	void contact() {
		SettingTextActivity_
				.intent(this)
				.stTitle(getString(R.string.shifu_verify_contact_title))
				.stHint(getString(R.string.setting_textlen_max20))
				.stValue(curComV.contact)
				.stEditTag(SETTEXT_CONTACT).stMaxWords(20).stCanbeNull(true)
				.startForResult(RESULT_REQUEST_SETTEXT);
	}
	/**
	 * 点击联系电话跳转到文本输入界面
	 */
	@Click
	void telephone() {
		SettingTextActivity_
				.intent(this)
				.stTitle(getString(R.string.shifu_verify_telephone_title))
				.stHint(getString(R.string.shifu_verify_telephone_title))
				.stValue(curComV.telephone).stEditTag(SETTEXT_TELE)
				.stMaxWords(20).stCanbeNull(true).stInputType(InputType.TYPE_CLASS_PHONE)
				.startForResult(RESULT_REQUEST_SETTEXT);
	}
	/**
	 * 点击公司地址跳转到文本输入界面
	 */
	@Click
	void office() {
		SettingTextActivity_
				.intent(this)
				.stTitle(getString(R.string.shifu_verify_office_title))
				.stHint(getString(R.string.setting_textlen_max40))
				.stValue(curComV.office).stEditTag(SETTEXT_OFFICE)
				.stMaxWords(40).stCanbeNull(true)
				.startForResult(RESULT_REQUEST_SETTEXT);
	}
	/**
	 * 点击公司简介跳转到多行文本输入界面
	 */
	@Click
	void memo() {
		SettingMLTextActivity_
				.intent(this)
				.stTitle(getString(R.string.shifu_verify_memo_title))
				.stHint(getString(R.string.setting_textlen_max400))
				.stValue(curComV.memo).stEditTag(0).stMaxWords(400)
				.stCanbeNull(true).startForResult(RESULT_REQUEST_SETMLTEXT);
	}
	/**
	 * 跳转到服务选择界面
	 */
	@Click
	void servicetype() {
		// Passes the current comma-separated selection so the selection screen can preselect it;
		// the answer comes back under "multisel".
		Intent intent = new Intent(this, H9_ServiceSelActivity.class);
		intent.putExtra("multisel", true);
		intent.putExtra("servicesel", curComV.service);
		startActivityForResult(intent, RESULT_REQUEST_SERVICESEL);
	}
	/**
	 * 点击添加跳转到添加认证界面
	 */
	@Click
	void addcert() {
		H3_1_2_AddCertActivity_.intent(this).startForResult(RESULT_REQUEST_ADDCERT);
	}
	/**
	 * 点击图片放大显示
	 */
	@Click
	void cert1() {
		// Slot n enlarges only when at least n certificates exist; ClickSmallImage reads the
		// ClickImageParam tag set in redrawCerts.
		if (curComV.certs != null && curComV.certs.size() > 0) {
			new ClickSmallImage(this).onClick(cert1img);
		}
	}
	@Click
	void cert2() {
		if (curComV.certs != null && curComV.certs.size() > 1) {
			new ClickSmallImage(this).onClick(cert2img);
		}
	}
	@Click
	void cert3() {
		if (curComV.certs != null && curComV.certs.size() > 2) {
			new ClickSmallImage(this).onClick(cert3img);
		}
	}
	@Click
	void cert4() {
		if (curComV.certs != null && curComV.certs.size() > 3) {
			new ClickSmallImage(this).onClick(cert4img);
		}
	}
	@Click
	void cert5() {
		if (curComV.certs != null && curComV.certs.size() > 4) {
			new ClickSmallImage(this).onClick(cert5img);
		}
	}
	@Click
	void cert6() {
		if (curComV.certs != null && curComV.certs.size() > 5) {
			new ClickSmallImage(this).onClick(cert6img);
		}
	}
	/**
	 * 删除证书
	 * @param idx
	 */
	private void doRemoveOneZhshu(final int idx) {
		// The index is fixed when the dialog opens; on confirm the item is removed, later
		// certificates shift down one slot, and redrawCerts redraws all six slots.
		showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_cert_remove_zs_hint), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				curComV.certs.remove(idx);
				redrawCerts();
				dirty = true;
			}
		}, null);
	}
	/**
	 * Tapping a slot's title offers to delete that certificate, but only when the slot holds one.
	 */
	@Click
	void cert1_title() {
		if (curComV.certs != null && curComV.certs.size() >= 1) {
			doRemoveOneZhshu(0);
		}
	}
	@Click
	void cert2_title() {
		if (curComV.certs != null && curComV.certs.size() >= 2) {
			doRemoveOneZhshu(1);
		}
	}
	@Click
	void cert3_title() {
		if (curComV.certs != null && curComV.certs.size() >= 3) {
			doRemoveOneZhshu(2);
		}
	}
	@Click
	void cert4_title() {
		if (curComV.certs != null && curComV.certs.size() >= 4) {
			doRemoveOneZhshu(3);
		}
	}
	@Click
	void cert5_title() {
		if (curComV.certs != null && curComV.certs.size() >= 5) {
			doRemoveOneZhshu(4);
		}
	}
	@Click
	void cert6_title() {
		if (curComV.certs != null && curComV.certs.size() >= 6) {
			doRemoveOneZhshu(5);
		}
	}
	/**
	 * 有未保存的修改时询问保存或放弃，否则返回
	 */
	@Override
	public void onBackPressed() {
		// Save runs doSubmit, which may stop on a validation toast and keep the screen open;
		// discard closes without saving.
		if (dirty) {
			showDialog(getString(R.string.dlg_title_hint), getString(R.string.common_save_changed_ask), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doSubmit();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, getString(R.string.btn_dialog_save), getString(R.string.btn_dialog_discard));
		} else {
			super.onBackPressed();
		}
	}
	private void doSubmit() {
		// A save needs a non-empty name (name must be non-null here) and a license image that is
		// either local or already uploaded.
		if (curComV.idCert.name.length() == 0) {
			showMiddleToast(R.string.shifu_cert_no_comname);
		} else if ((curComV.idCert.path == null || curComV.idCert.path.length() == 0) 
				&& (curComV.idCert.serverurl == null || curComV.idCert.serverurl.length() == 0)) {
			showMiddleToast(R.string.shifu_cert_no_comimage);
		} else {
			sendVerify();
		}
	}
	@OptionsItem
	void submit() {
		// The menu save only shows a toast when nothing has changed.
		if (!dirty) {
			showMiddleToast(R.string.common_save_notchange_ask);
			return;
		}
		doSubmit();
	}
	/**
	 * 提交认证信息
	 */
	private void sendVerify() {
		// The progress bar stays up across the whole upload chain and is hidden by the first
		// failure or by the final form request.
		showProgressBar(true, getString(R.string.hint_submiting));
		uploadVerify();
	}

	// 依次上传尚未上传的图片，全部上传后再提交文本信息
	private void uploadVerify() {
		ShifuV.Cert findCert = null;
		// Order: the license image first, then certificates in list order. Certificates are only
		// scanned once the license has a server url. Example: license uploaded, certs [A uploaded,
		// B local] → B is uploaded, then the next pass finds nothing and calls uploadText.
		if (curComV.idCert.serverurl.isEmpty()) {
			findCert = curComV.idCert;
		} else {
			if (curComV.certs != null && curComV.certs.size() > 0) {
				for (ShifuV.Cert cert : curComV.certs) {
					if (cert.serverurl.isEmpty()) {
						findCert = cert;
						break;
					}
				}
			}
		}
		if (findCert != null) {
			uploadImage(findCert);
		} else {
			uploadText();
		}
	}

	void uploadImage(final ShifuV.Cert cert) {
		// The local path is uploaded. Only status 1 with a non-empty "data" value counts as
		// success; anything else hides the progress bar and shows a toast. Urls from earlier
		// uploads stay set, so a retry starts at the first image still missing one.
		WebMgr.instance().upload_VerifyImage(cert.path, new WebMgrCompletion() {
			@Override
			public void parseJson(JSONObject json, int error) {
				if (error == 0) {
					int status = json.optInt("status");
					if (status == 1) {
						String imagePath = json.optString("data");
						if (imagePath != null && imagePath.length() > 0) {
							cert.serverurl = imagePath;
							Log.d("[ZOZO]", "uploadImage:name="+cert.name+" serverurl:"+cert.serverurl);
							// The next step is posted as a new message on the handler's thread
							// instead of being called from inside this callback.
							handler.post(new Runnable() {
								@Override
								public void run() {
									uploadVerify();
								}
							});
							// This return skips the failure handling below.
							return;
						}
					}
				}
				showProgressBar(false);
				showMiddleToast(R.string.web_save_failed);
			}

			@Override
			public void done() {
			}
		});
	}

	void uploadText() {
		String certnames = "";
		String certurls = "";
		// Names and urls are joined in the same order, so index i pairs in both lists: [A→a, B→b]
		// gives certnames "A,B" and certurls "a,b".
		if (curComV.certs.size() > 0) {
			for (ShifuV.Cert c : curComV.certs) {
				if (certnames.length() > 0) {
					certnames += ",";
				}
				certnames += c.name;
				if (certurls.length() > 0) {
					certurls += ",";
				}
				certurls += c.serverurl;
			}
		}
		RequestParams params = new RequestParams();
		// The mode picks the request type; only service mode sends the selected service ids.
		if (bComMode)
			params.put("type", "updatecom");
		else {
			params.put("type", "updateservice");
			params.put("service", curComV.service);
		}
		
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		
		params.put("truename", curComV.idCert.name);
		// The license image's server url, which uploadVerify made non-empty before reaching here.
		params.put("yyzz", curComV.idCert.serverurl);
		params.put("time", curComV.time);
		params.put("scale", curComV.scale);
		params.put("money", curComV.money);
		params.put("contact", curComV.contact);
		params.put("telphone", curComV.telephone);
		params.put("office", curComV.office);
		params.put("memo", curComV.memo);
		params.put("certnames", certnames);
		params.put("certurls", certurls);
		
		WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
			@Override
			public void parseJson(JSONObject json, int error) {
				showProgressBar(false);
				if (error == 0) {
					int status = json.optInt("status");
					Log.d("[ZOZO]", "uploadText:"+json.toString());
					if (status == 1) {
						// On success the submitted data is copied into the matching stored record,
						// so the next screen to read ShifuMe sees it before any refresh.
						if (bComMode)
							ShifuMe.instance().getShifuV().comV.fromComV(curComV);
						else
							ShifuMe.instance().getShifuV().serviceV.fromComV(curComV);
						showMiddleToastLong(R.string.shifu_verify_submit_ok);
						finish();
						return;
					}
				}
				// A transport error or any status other than 1 shows a network error and keeps the
				// screen open with dirty still set, so the user can retry.
				showMiddleToast(R.string.error_network_error);
			}
			@Override
			public void done() {
			}
		});
	}
}
