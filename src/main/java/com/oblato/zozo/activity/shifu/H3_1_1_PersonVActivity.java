/*
 * Edits a personal verification record and submits it to the server. `updateViews` copies the
 * saved record from `ShifuMe` into the working copy `curPersonV`, and `updateError` marks flagged
 * labels red. Pickers, text-editor sub-activities, camera/gallery pickers and the add-certificate
 * screen then change `curPersonV` and set `dirty` through `onActivityResult` or picker callbacks.
 * Submitting checks the name and both ID images. It then runs a chain: front ID, back ID and each
 * certificate without a server value are uploaded one at a time, each callback posting
 * `uploadVerify` again, and `uploadText` finally sends the form. Only after the server accepts
 * does it copy `curPersonV` back into `ShifuMe` and finish.
 */
package com.oblato.zozo.activity.shifu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.external.pickerview.OptionsPickerView;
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
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * AndroidAnnotations generates a subclass named with a trailing underscore that binds the layout,
 * views, extras, clicks and menu, so the activity must be launched through that generated class.
 */
@EActivity(R.layout.h3_1_1_activity_person_v)
@OptionsMenu(R.menu.menu_common_save)
public class H3_1_1_PersonVActivity extends BackActivity {

	/**
	 * Each request code identifies which sub-activity's result reaches `onActivityResult`, so they
	 * must stay distinct. Camera and gallery share `RESULT_REQUEST_PHOTO`.
	 */
	private final int RESULT_REQUEST_PHOTO = 1005;
	private final int RESULT_REQUEST_SETTEXT = 1007;
	private final int RESULT_REQUEST_SETMLTEXT = 1008;
	private final int RESULT_REQUEST_ADDCERT = 1009;
	private final int RESULT_REQUEST_SERVICESEL = 1010;

	/**
	 * Sent as `stEditTag` to `SettingTextActivity_` and read back from the "edittag" extra, so one
	 * request code can serve both the name and last-company fields.
	 */
	private final int SETTEXT_TRUENAME = 1;
	private final int SETTEXT_LASTCOM = 2;

	@ViewById
	TextView servicetypelefttext;
	@ViewById
	TextView servicetypevalue;

	@ViewById
	TextView truenamelefttext;
	@ViewById
	TextView truenamerighttext;
	@ViewById
	TextView textviewidzheng;
	@ViewById
	ImageView sfzimg;
	@ViewById
	TextView textviewidfan;
	@ViewById
	ImageView sfzfmimg;
	@ViewById
	TextView hasjobrighttext;
	@ViewById
	TextView lastcomlefttext;
	@ViewById
	TextView lastcomrighttext;
	@ViewById
	TextView experiencelefttext;
	@ViewById
	TextView experiencerighttext;
	@ViewById
	TextView memorighttext;

	/**
	 * Read only in `updateViews`, where the value 4 turns the name label red when a name is
	 * present.
	 */
	@Extra
	int personalCode;

	/**
	 * Built in `initViews` before any click handler can call `show()` on them.
	 */
	OptionsPickerView hyjyOptions;
	OptionsPickerView yesnoOptions;

	/**
	 * `camera()` sets this as the capture output target before launching. A gallery result
	 * replaces it with the returned URI, and the photo branch then scales whichever URI it holds.
	 */
	private Uri fileUri;

	/**
	 * Working copy that all edits change. The shared `ShifuMe` record is overwritten from it only
	 * after `uploadText` gets status 1.
	 */
	private ShifuV.PersonV curPersonV = new ShifuV.PersonV();

	PhotoOperate photoOperate = new PhotoOperate(this);
	/**
	 * Set by every edit path. It decides whether back asks to save and whether the save menu item
	 * reports no changes.
	 */
	private boolean dirty = false;

	/**
	 * Used to post `uploadVerify` from upload callbacks, so each next step of the upload chain
	 * starts from the message queue of the thread that created this activity.
	 */
	Handler handler = new Handler();

	@ViewById
	TextView addcertlefttext;

	/**
	 * Six fixed certificate slots. `redrawCerts` maps list index i to slot i+1, and the click
	 * handlers below rely on the same mapping.
	 */
	@ViewById
	View cert1;
	@ViewById
	View cert1_line;
	@ViewById
	TextView cert1_title;
	@ViewById
	ImageView cert1img;

	@ViewById
	View cert2;
	@ViewById
	View cert2_line;
	@ViewById
	TextView cert2_title;
	@ViewById
	ImageView cert2img;

	@ViewById
	View cert3;
	@ViewById
	View cert3_line;
	@ViewById
	TextView cert3_title;
	@ViewById
	ImageView cert3img;

	@ViewById
	View cert4;
	@ViewById
	View cert4_line;
	@ViewById
	TextView cert4_title;
	@ViewById
	ImageView cert4img;

	@ViewById
	View cert5;
	@ViewById
	View cert5_line;
	@ViewById
	TextView cert5_title;
	@ViewById
	ImageView cert5img;

	@ViewById
	View cert6;
	@ViewById
	View cert6_line;
	@ViewById
	TextView cert6_title;
	@ViewById
	ImageView cert6img;
	
	@ViewById
	View addcert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Order matters: the pickers must exist before clicks, and `updateError` runs after
	 * `updateViews` because `updateViews` can reset the name label to the normal color, which
	 * would hide a red flag.
	 */
	@AfterViews
	void initViews() {
		initHyjy();
		initYESNO();

		// A value above 2 shows a one-button notice that just dismisses itself.
		if (ShifuMe.instance().getShifuV().bpersonV > 2)
			showDialog("提示", "标题颜色为红色的需要修改，修改后请按保存重新提交认证。", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}, null, "知道了", "");

		updateViews();

		updateError();
	}

	/**
	 * Every branch acts only on `RESULT_OK`, so cancelled sub-activities leave `curPersonV` and
	 * `dirty` unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_REQUEST_PHOTO) {
			if (resultCode == RESULT_OK) {
				// A gallery pick returns its URI in data. A camera capture given `EXTRA_OUTPUT`
				// may return no data, in which case the URI stored by `camera()` is kept.
				if (data != null && data.getData() != null) {
					fileUri = data.getData();
				}
				try {
					// 进行缩放, 保存到本地
					File file = photoOperate.scal(fileUri);
					if (curSFZ == 0)
						curPersonV.idCert.path = file.getAbsolutePath();
					else
						curPersonV.idCert.fmpath = file.getAbsolutePath();
				} catch (Exception e) {
					showMiddleToast("缩放图片失败");
					Global.errorLog(e);
					return;
				}

				if (curSFZ == 0) {
					String imageurl = "file://" + curPersonV.idCert.path;
					ImageLoader.getInstance().displayImage(imageurl, sfzimg, ImageLoadTool.options);

					ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(imageurl);
					sfzimg.setTag(param);

					// Clearing the server value makes `uploadVerify` upload this new local front
					// image on the next submit, because it uploads when `serverurl` is empty.
					curPersonV.idCert.serverurl = "";
				} else {
					String imageurl = "file://" + curPersonV.idCert.fmpath;
					ImageLoader.getInstance().displayImage(imageurl, sfzfmimg, ImageLoadTool.options);

					ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(imageurl);
					sfzfmimg.setTag(param);

					// Same as the front side: an empty `fmserverurl` forces the back image to be
					// re-uploaded.
					curPersonV.idCert.fmserverurl = "";
				}
				dirty = true;
			}
		} else if (requestCode == RESULT_REQUEST_SETTEXT) {
			if (resultCode == RESULT_OK && data != null) {
				String value = data.getStringExtra("editvalue");
				int edittag = data.getIntExtra("edittag", 0);
				String novalue = getString(R.string.setting_novalue);
				// An "edittag" missing or not 1 or 2 updates no field here, but `dirty` is still
				// set below.
				if (edittag == SETTEXT_TRUENAME) {
					curPersonV.idCert.name = value;
					if (curPersonV.idCert.name != null && curPersonV.idCert.name.length() > 0)
						truenamerighttext.setText(curPersonV.idCert.name);
					else
						truenamerighttext.setText(novalue);
				} else if (edittag == SETTEXT_LASTCOM) {
					curPersonV.lastCom = value;
					if (curPersonV.lastCom != null && curPersonV.lastCom.length() > 0)
						lastcomrighttext.setText(curPersonV.lastCom);
					else
						lastcomrighttext.setText(novalue);
				}
				dirty = true;
			}
		} else if (requestCode == RESULT_REQUEST_SETMLTEXT) {
			if (resultCode == RESULT_OK && data != null) {
				String value = data.getStringExtra("editvalue");
				int edittag = data.getIntExtra("edittag", 0);
				String novalue = getString(R.string.setting_novalue);
				// The multi-line editor serves only the memo, so its tag is not used to pick a
				// field.
				curPersonV.memo = value;
				if (curPersonV.memo != null && curPersonV.memo.length() > 0)
					memorighttext.setText(curPersonV.memo);
				else
					memorighttext.setText(novalue);
				dirty = true;
			}
		} else if (requestCode == RESULT_REQUEST_ADDCERT) {
			if (resultCode == RESULT_OK && data != null) {
				// The add-certificate screen returns the certificate title in "editvalue" and the
				// local image path in "edittag".
				String title = data.getStringExtra("editvalue");
				String image = data.getStringExtra("edittag");

				ShifuV.Cert cert = new ShifuV.Cert();
				cert.name = title;
				cert.path = image;
				Log.d("[ZOZO]", "RESULT_REQUEST_ADDCERT:" + cert.path);
				curPersonV.certs.add(cert);

				redrawCerts();

				dirty = true;
			}
		} else if (requestCode == RESULT_REQUEST_SERVICESEL) {
			if (resultCode == RESULT_OK) {
				// The selector returns the chosen service ids as one comma-separated string, which
				// `showservice` splits again for display.
				String ids = data.getStringExtra("multisel");
				Log.d("[ZOZO]", "onActivityResult IDS:" + ids);
				curPersonV.service=ids;
				dirty = true;
				
				showservice();				
			}
		}
	}	

	/**
	 * Which ID side the next photo result belongs to: 0 for the front, 1 for the back. Set in the
	 * chooser dialogs and read in `onActivityResult`.
	 */
	private int curSFZ = 0;

	/**
	 * Each flag bit in `bpersonV` turns one label red, and any of bits `0x4000` to `0x80000` turns
	 * the certificate label red. For example, `bpersonV` = 12 (4|8) reds the name and front-ID
	 * labels. Colors are never reset to normal here.
	 */
	private void updateError() {

		if ((ShifuMe.instance().getShifuV().bpersonV & 4) == 4)
			truenamelefttext.setTextColor(getResources().getColor(R.color.red));

		if ((ShifuMe.instance().getShifuV().bpersonV & 8) == 8)
			textviewidzheng.setTextColor(getResources().getColor(R.color.red));

		if ((ShifuMe.instance().getShifuV().bpersonV & 16) == 16)
			textviewidfan.setTextColor(getResources().getColor(R.color.red));

		if ((ShifuMe.instance().getShifuV().bpersonV & 32) == 32)
			lastcomlefttext.setTextColor(getResources().getColor(R.color.red));

		if ((ShifuMe.instance().getShifuV().bpersonV & 64) == 64)
			experiencelefttext.setTextColor(getResources().getColor(R.color.red));

		if ((ShifuMe.instance().getShifuV().bpersonV & 128) == 128)
			servicetypelefttext.setTextColor(getResources().getColor(R.color.red));

		if ((ShifuMe.instance().getShifuV().bpersonV & 0x4000) == 0x4000
				|| (ShifuMe.instance().getShifuV().bpersonV & 0x8000) == 0x8000
				|| (ShifuMe.instance().getShifuV().bpersonV & 0x10000) == 0x10000
				|| (ShifuMe.instance().getShifuV().bpersonV & 0x20000) == 0x20000
				|| (ShifuMe.instance().getShifuV().bpersonV & 0x40000) == 0x40000
				|| (ShifuMe.instance().getShifuV().bpersonV & 0x80000) == 0x80000)
			addcertlefttext.setTextColor(getResources().getColor(R.color.red));
	}

	private void updateViews() {
		// A value of 0 leaves `curPersonV` as newly constructed, so the form starts empty.
		if (ShifuMe.instance().getShifuV().bpersonV > 0)
			curPersonV.fromPersonV(ShifuMe.instance().getShifuV().personV);

		Log.e("[ZOZO]", "bpersonV:"+ShifuMe.instance().getShifuV().bpersonV);
		String novalue = getString(R.string.setting_novalue);

		if (curPersonV.idCert.name != null && curPersonV.idCert.name.length() > 0) {
			if (personalCode == 4)
				truenamelefttext.setTextColor(getResources().getColor(R.color.red));
			truenamerighttext.setText(curPersonV.idCert.name);
		} else {
			truenamelefttext.setTextColor(getResources().getColor(R.color.menu_normal_color));
			truenamerighttext.setText(novalue);
		}

		String idurl = "";
		if (curPersonV.idCert.serverurl != null && curPersonV.idCert.serverurl.length() > 0) {
			idurl = WebMgr.instance().composeComZSPath(curPersonV.idCert.serverurl);
		} else if (curPersonV.idCert.path != null && curPersonV.idCert.path.length() > 0) {
			idurl = "file://" + curPersonV.idCert.path;
		}
		if (idurl.length() > 0) {
			ImageLoader.getInstance().displayImage(idurl, sfzimg, ImageLoadTool.options);

			// The tag carries the URL that `ClickSmallImage` opens when the image is tapped.
			ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(idurl);
			sfzimg.setTag(param);
		}

		idurl = "";
		if (curPersonV.idCert.fmserverurl != null && curPersonV.idCert.fmserverurl.length() > 0) {
			idurl = WebMgr.instance().composeComZSPath(curPersonV.idCert.fmserverurl);
		} else if (curPersonV.idCert.fmpath != null && curPersonV.idCert.fmpath.length() > 0) {
			idurl = "file://" + curPersonV.idCert.fmpath;
		}
		if (idurl.length() > 0) {
			ImageLoader.getInstance().displayImage(idurl, sfzfmimg, ImageLoadTool.options);

			ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(idurl);
			sfzfmimg.setTag(param);
		}

		hasjobrighttext.setText(curPersonV.hasjob ? getString(R.string.common_yes) : getString(R.string.common_no));

		if (curPersonV.lastCom != null && curPersonV.lastCom.length() > 0)
			lastcomrighttext.setText(curPersonV.lastCom);
		else
			lastcomrighttext.setText(novalue);

		String[] hyjytype = getResources().getStringArray(R.array.shifu_hyjytype);

		// `hyjy` is a 1-based index into `shifu_hyjytype`. For example, `hyjy` 2 shows
		// `hyjytype[1]`, while 0 or a value past the array's end shows the no-value text.
		if (curPersonV.hyjy >= 1 && curPersonV.hyjy <= hyjytype.length)
			experiencerighttext.setText(hyjytype[curPersonV.hyjy - 1]);
		else
			experiencerighttext.setText(novalue);

		if (curPersonV.memo != null && curPersonV.memo.length() > 0)
			memorighttext.setText(curPersonV.memo);
		else
			memorighttext.setText(novalue);

		showservice();
		
		redrawCerts();
	}

	private void initHyjy() {
		hyjyOptions = new OptionsPickerView(this);
		final String[] hyjytype = getResources().getStringArray(R.array.shifu_hyjytype);
		final ArrayList<String> options1Items = new ArrayList<String>();
		for (int i = 0; i < hyjytype.length; i++)
			options1Items.add(hyjytype[i]);

		hyjyOptions.setPicker(options1Items);
		hyjyOptions.setTitle(getString(R.string.shifu_edit_hyjytype));
		hyjyOptions.setCyclic(false);
		hyjyOptions.setSelectOptions(0);
		hyjyOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				String type = options1Items.get(options1);
				// Stores the row index plus one to keep the 1-based convention `updateViews`
				// reads. Row 0 becomes 1.
				curPersonV.hyjy = options1 + 1;
				experiencerighttext.setText(type);
				dirty = true;
			}
		});
	}

	private void initYESNO() {
		yesnoOptions = new OptionsPickerView(this);
		final String[] hyjytype = getResources().getStringArray(R.array.yesnotype);
		final ArrayList<String> options1Items = new ArrayList<String>();
		for (int i = 0; i < hyjytype.length; i++)
			options1Items.add(hyjytype[i]);

		yesnoOptions.setPicker(options1Items);
		yesnoOptions.setTitle(getString(R.string.shifu_edit_hasjobtype));
		yesnoOptions.setCyclic(false);
		yesnoOptions.setSelectOptions(0);
		yesnoOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				String type = options1Items.get(options1);
				// Row 0 of `yesnotype` means yes and any other row means no, so reordering that
				// array flips the stored value.
				if(options1==0)
					curPersonV.hasjob=true;
				else
					curPersonV.hasjob=false;
				
				hasjobrighttext.setText(type);
				dirty = true;
			}
		});
	}

	// 重置所有证书
	private void redrawCerts() {
		View[] certViews = new View[6];
		View[] certLines = new View[6];
		ImageView[] certImages = new ImageView[6];
		TextView[] certTitles = new TextView[6];
		certViews[0] = cert1;
		certViews[1] = cert2;
		certViews[2] = cert3;
		certViews[3] = cert4;
		certViews[4] = cert5;
		certViews[5] = cert6;
		certLines[0] = cert1_line;
		certLines[1] = cert2_line;
		certLines[2] = cert3_line;
		certLines[3] = cert4_line;
		certLines[4] = cert5_line;
		certLines[5] = cert6_line;
		certImages[0] = cert1img;
		certImages[1] = cert2img;
		certImages[2] = cert3img;
		certImages[3] = cert4img;
		certImages[4] = cert5img;
		certImages[5] = cert6img;
		certTitles[0] = cert1_title;
		certTitles[1] = cert2_title;
		certTitles[2] = cert3_title;
		certTitles[3] = cert4_title;
		certTitles[4] = cert5_title;
		certTitles[5] = cert6_title;

		if (curPersonV.certs != null && curPersonV.certs.size() > 0) {
			int size = curPersonV.certs.size();
			if (size > 6)
				size = 6;

			for (int i = 0; i < 6; i++) {
				if (i < size) {
					ShifuV.Cert cert = curPersonV.certs.get(i);
					String url = "";
					// Server URL is preferred over the local path. If both are empty, no image is
					// loaded and no tag is set for that slot.
					if (cert.serverurl.length() > 0) {
						url = WebMgr.instance().composeComZSPath(cert.serverurl);
						ImageLoader.getInstance().displayImage(url, certImages[i], ImageLoadTool.options);
					} else if (cert.path.length() > 0) {
						url = "file://" + cert.path;
						ImageLoader.getInstance().displayImage(url, certImages[i], ImageLoadTool.options);
					}
					certTitles[i].setText(cert.name);
					certViews[i].setVisibility(View.VISIBLE);
					certLines[i].setVisibility(View.VISIBLE);
					
					if(url.length()>0)
					{
						ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(url);
						certImages[i].setTag(param);
					}
				} else {
					certViews[i].setVisibility(View.GONE);
					certLines[i].setVisibility(View.GONE);
					// Clears the tag of a hidden slot so it no longer carries the URL of a
					// certificate that has shifted or been removed.
					certImages[i].setTag(null);
				}
			}
		} else {
			for (int i = 0; i < 6; i++) {
				certViews[i].setVisibility(View.GONE);
				certLines[i].setVisibility(View.GONE);
			}
		}

		// The add button depends on the new list size, so it is refreshed after every redraw.
		updateAddCertView();
	}
	
	// 如果证书达到6个，就不能添加了
	private void updateAddCertView()
	{
		// Hiding the add button at six keeps the user from adding certificates that would have no
		// slot.
		if(curPersonV.certs!=null&&curPersonV.certs.size()>=6)
			addcert.setVisibility(View.GONE);
		else
			addcert.setVisibility(View.VISIBLE);
	}

	private void camera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The output URI is remembered in `fileUri` because the capture result may not carry it
		// back.
		fileUri = CameraPhotoUtil.getOutputMediaFileUri();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(intent, RESULT_REQUEST_PHOTO);
	}

	private void photo() {
		// The picked image's URI comes back in the result data and replaces `fileUri`.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, RESULT_REQUEST_PHOTO);
	}
	
	private void showservice()
	{
		// Each comma-separated id is converted with `Helper.string2int` and looked up. Ids with no
		// entry are skipped and the rest are joined by commas. For example, "3,7" with no entry
		// for 7 shows only the name for 3. With an empty service string the text is left
		// unchanged.
		if(curPersonV.service!=null&&curPersonV.service.length()>0)
		{
			String[] parts=curPersonV.service.split(",");
			if(parts!=null&&parts.length>0)
			{
				String disp="";
				for(int i=0;i<parts.length;i++)
				{
					int iv=Helper.string2int(parts[i]);
					ShifuServiceTypeMgr.ServiceTypeMapIndex smi=ShifuServiceTypeMgr.instance(this).getData(iv);
					if(smi!=null)
					{
						if(disp.length()>0)
							disp=disp+",";
						disp=disp+smi.second;
					}
				}
				servicetypevalue.setText(disp);
			}
		}
	}

	@Click
	void truename() {
		// Name is limited to 20 and may not be empty, and the result comes back with tag
		// `SETTEXT_TRUENAME`.
		SettingTextActivity_.intent(this).stTitle(getString(R.string.shifu_verify_truename_title))
				.stHint(getString(R.string.setting_textlen_max20)).stValue(curPersonV.idCert.name)
				.stEditTag(SETTEXT_TRUENAME).stMaxWords(20).stCanbeNull(false).startForResult(RESULT_REQUEST_SETTEXT);
	}

	@Click
	void sfzlayout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.shifu_edit_sfzlogo)).setItems(R.array.camera_gallery, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// `curSFZ` is set before launching so the later result is stored as the front
				// image. Choice 0 is the camera and any other choice is the gallery.
				curSFZ = 0;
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

	@Click
	void sfzimg() {
		// Taps open the full image when a front image exists in either form, otherwise they fall
		// back to the same chooser as the row.
		if ((curPersonV.idCert.path != null && curPersonV.idCert.path.length() > 0)
				|| (curPersonV.idCert.serverurl != null && curPersonV.idCert.serverurl.length() > 0)) {
			new ClickSmallImage(this).onClick(sfzimg);
		} else {
			sfzlayout();
		}
	}

	@Click
	void sfzfmlayout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.shifu_edit_sfzlogo)).setItems(R.array.camera_gallery, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Marks the back side before launching the camera or gallery.
				curSFZ = 1;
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

	@Click
	void sfzfmimg() {
		// Same logic as the front image, using the back-side path and server value.
		if ((curPersonV.idCert.fmpath != null && curPersonV.idCert.fmpath.length() > 0)
				|| (curPersonV.idCert.fmserverurl != null && curPersonV.idCert.fmserverurl.length() > 0)) {
			new ClickSmallImage(this).onClick(sfzfmimg);
		} else {
			sfzfmlayout();
		}
	}

	@Click
	void hasjob() {
		yesnoOptions.show();
	}

	@Click
	void lastcom() {
		// Last company allows an empty value, up to 40.
		SettingTextActivity_.intent(this).stTitle(getString(R.string.shifu_verify_lastcom_title))
				.stHint(getString(R.string.setting_textlen_max40)).stValue(curPersonV.lastCom)
				.stEditTag(SETTEXT_LASTCOM).stMaxWords(40).stCanbeNull(true).startForResult(RESULT_REQUEST_SETTEXT);
	}

	@Click
	void experience() {
		hyjyOptions.show();
	}

	@Click
	void memo() {
		// Memo uses the multi-line editor, up to 400, and may be empty.
		SettingMLTextActivity_.intent(this).stTitle(getString(R.string.shifu_verify_memo_title))
				.stHint(getString(R.string.setting_textlen_max400)).stValue(curPersonV.memo).stEditTag(0)
				.stMaxWords(400).stCanbeNull(true).startForResult(RESULT_REQUEST_SETMLTEXT);
	}

	@Click
	void servicetype() {
	        // Passes the current id string under "servicesel" with multi-select enabled. The reply
	        // arrives under `RESULT_REQUEST_SERVICESEL`.
	        Intent intent = new Intent(this,H9_ServiceSelActivity.class);
	        intent.putExtra("multisel", true);
	        intent.putExtra("servicesel", curPersonV.service);
	        startActivityForResult(intent,this.RESULT_REQUEST_SERVICESEL);
	}

	@Click
	void addcert() {
		H3_1_2_AddCertActivity_.intent(this).startForResult(RESULT_REQUEST_ADDCERT);
	}

	@Click
	void cert1() {
		// Each slot opens its image only when the list has a certificate at that index, here index
		// 0. `cert2` to `cert6` check indexes 1 to 5.
		if (curPersonV.certs != null && curPersonV.certs.size() > 0) {
			new ClickSmallImage(this).onClick(cert1img);
		}
	}

	@Click
	void cert2() {
		if (curPersonV.certs != null && curPersonV.certs.size() > 1) {
			new ClickSmallImage(this).onClick(cert2img);
		}
	}

	@Click
	void cert3() {
		if (curPersonV.certs != null && curPersonV.certs.size() > 2) {
			new ClickSmallImage(this).onClick(cert3img);
		}
	}

	@Click
	void cert4() {
		if (curPersonV.certs != null && curPersonV.certs.size() > 3) {
			new ClickSmallImage(this).onClick(cert4img);
		}
	}
	@Click
	void cert5() {
		if (curPersonV.certs != null && curPersonV.certs.size() > 4) {
			new ClickSmallImage(this).onClick(cert5img);
		}
	}
	@Click
	void cert6() {
		if (curPersonV.certs != null && curPersonV.certs.size() > 5) {
			new ClickSmallImage(this).onClick(cert6img);
		}
	}

	// 从显示上删除证书,确认一下
	private void doRemoveOneZhshu(final int idx) {
		// After confirmation, it removes the certificate from the local list only; the server
		// learns of it when the form is next submitted. Later certificates shift down, so all
		// slots are redrawn.
		showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_cert_remove_zs_hint),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						curPersonV.certs.remove(idx);
						redrawCerts();
						dirty = true;
					}
				}, null);
	}

	@Click
	void cert1_title() {
		// Tapping a slot's title asks to delete the certificate at that index, if one exists.
		if (curPersonV.certs != null && curPersonV.certs.size() >= 1) {
			doRemoveOneZhshu(0);
		}
	}

	@Click
	void cert2_title() {
		if (curPersonV.certs != null && curPersonV.certs.size() >= 2) {
			doRemoveOneZhshu(1);
		}
	}

	@Click
	void cert3_title() {
		if (curPersonV.certs != null && curPersonV.certs.size() >= 3) {
			doRemoveOneZhshu(2);
		}
	}

	@Click
	void cert4_title() {
		if (curPersonV.certs != null && curPersonV.certs.size() >= 4) {
			doRemoveOneZhshu(3);
		}
	}

	@Click
	void cert5_title() {
		if (curPersonV.certs != null && curPersonV.certs.size() >= 5) {
			doRemoveOneZhshu(4);
		}
	}

	@Click
	void cert6_title() {
		if (curPersonV.certs != null && curPersonV.certs.size() >= 6) {
			doRemoveOneZhshu(5);
		}
	}

	@Override
	public void onBackPressed() {
		// With unsaved edits, "save" runs `doSubmit` and leaves the screen only if the whole
		// upload chain succeeds, while "discard" finishes without saving.
		if (dirty) {
			showDialog(getString(R.string.dlg_title_hint), getString(R.string.common_save_changed_ask),
					new DialogInterface.OnClickListener() {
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
		} else
			super.onBackPressed();
	}

	/**
	 * Checks run in order and the first failure shows its toast and stops: name, then front image,
	 * then back image. Each image may be either a local path or a server value.
	 */
	private void doSubmit() {

		// 必须有真实姓名，身份证正反面
		if (curPersonV.idCert.name.length() == 0) {	
			showMiddleToast(R.string.shifu_cert_no_truename);
			return;
		}

		
		if ((curPersonV.idCert.path != null && curPersonV.idCert.path.length() > 0)
				|| (curPersonV.idCert.serverurl != null && curPersonV.idCert.serverurl.length() > 0)) {

		} else {
			showMiddleToast(R.string.shifu_cert_no_idimage);
			return;
		}
		
		if ((curPersonV.idCert.fmpath != null && curPersonV.idCert.fmpath.length() > 0)
				|| (curPersonV.idCert.fmserverurl != null && curPersonV.idCert.fmserverurl.length() > 0)) {

		} else {
			showMiddleToast(R.string.shifu_cert_no_idfmimage);
			return;
		}

		sendVerify();
	}

	/**
	 * AndroidAnnotations matches this method to the menu item by its method name.
	 */
	@OptionsItem
	void submit() {
		if (!dirty) {
			showMiddleToast(R.string.common_save_notchange_ask);
		} else {
			doSubmit();
		}
	}

	private void sendVerify() {
		// The progress bar shown here is hidden either by a failing upload callback or by the
		// `uploadText` callback.
		showProgressBar(true, getString(R.string.hint_submiting));
		uploadVerify();
	}

	/**
	 * Each call starts the first upload still needed and returns. Its success callback fills in
	 * the server value and posts this method again, so that item is skipped next time. For
	 * example, with the front ID already on the server and one of two certs lacking a server
	 * value, the calls go: back upload, cert upload, then `uploadText`. Server values gained
	 * before a failure stay in `curPersonV`, so a retry does not upload them again.
	 */
	private void uploadVerify() {
		// 上传身份证正面
		if (curPersonV.idCert.serverurl.isEmpty()) {
			uploadIDImage(curPersonV.idCert, false);
			return;
		}

		// 上传身份证反面
		if (curPersonV.idCert.fmserverurl.isEmpty()) {
			uploadIDImage(curPersonV.idCert, true);
			return;
		}

		if (curPersonV.certs != null && curPersonV.certs.size() > 0) {
			// 异步，需要迭代
			for (ShifuV.Cert cert : curPersonV.certs) {
				if (cert.serverurl.isEmpty()) {
					uploadImage(cert);
					return;
				}
			}
		}

		uploadText();
	}

	/**
	 * Success needs error 0, status 1 and a non-empty "data" path. Any other outcome hides the
	 * progress bar and ends the chain with a toast.
	 */
	void uploadImage(final ShifuV.Cert cert) {
		WebMgr.instance().upload_VerifyImage(cert.path, new WebMgrCompletion() {
			public void parseJson(JSONObject json, int error) {
				if (error == 0) {
					int status = json.optInt("status");
					if (status == 1) {
						String imagePath = json.optString("data");
						if (imagePath != null && imagePath.length() > 0) {
							cert.serverurl = imagePath;
							Log.d("[ZOZO]", "uploadImage:name=" + cert.name + " serverurl:" + cert.serverurl);
							handler.post(new Runnable() {
								@Override
								public void run() {
									uploadVerify();
								}
							});
							return;
						}
					}
				}

				showProgressBar(false);
				showMiddleToast(R.string.web_save_failed);
			}

			public void done() {
			}
		});
	}

	void uploadIDImage(final ShifuV.IDCert cert,final boolean bfm) {
		// `bfm` picks the back-side path for upload and the back-side field for the returned
		// server value.
		String path=cert.path;
		if(bfm==true)
			path=cert.fmpath;
		
		WebMgr.instance().upload_VerifyImage(path, new WebMgrCompletion() {
			public void parseJson(JSONObject json, int error) {
				if (error == 0) {
					int status = json.optInt("status");
					if (status == 1) {
						String imagePath = json.optString("data");
						if (imagePath != null && imagePath.length() > 0) {
							if(bfm==true) {
								cert.fmserverurl = imagePath;
								Log.d("[ZOZO]", "uploadImage:name=" + cert.name + " fmserverurl:" + cert.fmserverurl);
							}else {
								cert.serverurl = imagePath;
								Log.d("[ZOZO]", "uploadImage:name=" + cert.name + " serverurl:" + cert.serverurl);
							}
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									uploadVerify();
								}
							});
							return;
						}
					}
				}

				showProgressBar(false);
				showMiddleToast(R.string.web_save_failed);
			}

			public void done() {
			}
		});
	}

	void uploadText() {
		// Names and URLs are joined in the same list order, so the entries pair by position. For
		// example, certs A and B with URLs u1 and u2 give "A,B" and "u1,u2".
		String certnames = "";
		String certurls = "";
		if (curPersonV.certs.size() > 0) {
			for (ShifuV.Cert cert : curPersonV.certs) {
				if (certnames.length() > 0)
					certnames = certnames + ",";
				certnames = certnames + cert.name;

				if (certurls.length() > 0)
					certurls = certurls + ",";
				certurls = certurls + cert.serverurl;
			}
		}

		RequestParams params = new RequestParams();
		params.put("type", "updateperson");
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("hyjy", curPersonV.hyjy);
		params.put("lastcom", curPersonV.lastCom);
		if (curPersonV.hasjob)
			params.put("hasjob", 1);
		else
			params.put("hasjob", 0);
		params.put("truename", curPersonV.idCert.name);
		params.put("idurl", curPersonV.idCert.serverurl);
		params.put("idbkurl", curPersonV.idCert.fmserverurl);
		params.put("memo", curPersonV.memo);
		params.put("certnames", certnames);
		params.put("certurls", certurls);
		params.put("service", curPersonV.service);

		WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
			public void parseJson(JSONObject json, int error) {
				// The progress bar is hidden before the result is checked, so it ends in both
				// outcomes.
				showProgressBar(false);

				if (error == 0) {
					int status = json.optInt("status");
					Log.d("[ZOZO]", "uploadText:" + json.toString());
					if (status == 1) {
						// Only on status 1 is the shared `ShifuMe` record overwritten from the
						// working copy. Any other result keeps the screen open with an error
						// toast.
						ShifuMe.instance().getShifuV().personV.fromPersonV(curPersonV);
						showMiddleToastLong(R.string.shifu_verify_submit_ok);
						finish();
						return;
					}
				}
				showMiddleToast(R.string.error_network_error);
			}

			public void done() {
			}
		});
	}
}
