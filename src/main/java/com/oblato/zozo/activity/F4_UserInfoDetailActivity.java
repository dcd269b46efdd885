/*
 * Displays one User's profile, passed in as an extra, as a column of labelled rows plus two tag
 * clouds. After AndroidAnnotations binds the views, initView fills each row's label and value and
 * shows a "no value" string when a field is blank or cannot be resolved. The address and industry
 * rows turn stored codes into text through AddressMgr and IndustryMgr. Supply and need strings are
 * split into separate tags. Tapping the mobile or telephone row opens a menu that calls or copies
 * the number.
 */
package com.oblato.zozo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.external.tagview.Tag;
import com.external.tagview.TagView;
import com.oblato.zozo.R;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.dialog.CustomDialog;
import com.oblato.zozo.manager.AddressMgr;
import com.oblato.zozo.manager.IndustryMgr;
import com.oblato.zozo.model.User;
import com.oblato.zozo.view.AvatarCacheView;

import java.text.SimpleDateFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.f4_activity_user_info_detail)
public class F4_UserInfoDetailActivity extends BackActivity {
	@Extra
	User curUser;

	@ViewById
	AvatarCacheView avatar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@AfterViews
	void initView() {
		// With no user extra, a blank User is used so the rest of the method still has an object
		// to read from.
		if(curUser == null) {
			curUser = new User();
		}
		avatar.setAvatar(curUser.globalkey, curUser.avatar);
		nameTextView.setText(curUser.name);
		
		TextView lv, rv;
		// Each row layout holds two TextViews with ids first and second, used as the label and the
		// value, and every row below follows this pattern.
		lv = (TextView)nameitem.findViewById(R.id.first); 
		rv = (TextView)nameitem.findViewById(R.id.second); 
		lv.setText(getString(R.string.setting_nickname_title));
		rv.setText(curUser.name.length() > 0 ? curUser.name : getString(R.string.setting_novalue));
		
		lv = (TextView)truenameitem.findViewById(R.id.first); 
		rv = (TextView)truenameitem.findViewById(R.id.second); 
		lv.setText(getString(R.string.setting_truename_title));
		rv.setText(curUser.truename.length() > 0 ? curUser.truename : getString(R.string.setting_novalue));
		
		lv = (TextView)sexitem.findViewById(R.id.first); 
		rv = (TextView)sexitem.findViewById(R.id.second); 
		lv.setText(getString(R.string.setting_sex_title));
		// A sex of 0 shows the boy string and any other value shows the girl string.
		rv.setText(curUser.sex == 0 ? getString(R.string.sex_boy) : getString(R.string.sex_girl));
		
		// This fixed date is shown whenever birthday is zero or negative.
		String dateString = "1990-01-01";
		if(curUser.birthday > 0){
			// Multiplying by the long literal 1000L turns seconds into the milliseconds
			// SimpleDateFormat expects, and keeps the product in long range; for example, 86400
			// becomes 86400000, one day after the epoch, formatted in the device's time zone.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// birthday is stored in seconds
			dateString = simpleDateFormat.format(curUser.birthday * 1000L);
		}
		lv = (TextView)birthitem.findViewById(R.id.first); 
		rv = (TextView)birthitem.findViewById(R.id.second); 
		lv.setText(getString(R.string.setting_birth_title));
		rv.setText(dateString);
		
		String area;
		// The location code is resolved to a province and a city joined by a space, and a null
		// lookup falls back to the no-value text.
		AddressMgr.CityMapIndex cmi = AddressMgr.instance(this).queryCity(curUser.location);
		if(cmi != null){
			area = cmi.prov + " " + cmi.city;
		}else{
			area = getString(R.string.setting_novalue);
		}
		lv = (TextView)areaitem.findViewById(R.id.first); 
		rv = (TextView)areaitem.findViewById(R.id.second); 
		lv.setText(getString(R.string.setting_area_title));
		rv.setText(area);
		
		lv = (TextView)hangyeitem.findViewById(R.id.first); 
		rv = (TextView)hangyeitem.findViewById(R.id.second); 
		lv.setText(getString(R.string.setting_industry_title));
		
		// The industry code is looked up, and the entry's second field is the text shown.
		IndustryMgr.HangyeMapIndex hmi = IndustryMgr.instance(this).getData(curUser.industry);
		if(hmi != null){
			rv.setText(hmi.second);
		}else{
			rv.setText(getString(R.string.setting_novalue));
		}
		
		lv = (TextView)companyitem.findViewById(R.id.first); 
		rv = (TextView)companyitem.findViewById(R.id.second); 
		lv.setText(getString(R.string.setting_company_title));
		rv.setText(curUser.company.length() > 0 ? curUser.company : getString(R.string.setting_novalue));
		
		lv = (TextView)jobitem.findViewById(R.id.first); 
		rv = (TextView)jobitem.findViewById(R.id.second); 
		lv.setText(getString(R.string.setting_job_title));
		rv.setText(curUser.job.length() > 0 ? curUser.job : getString(R.string.setting_novalue));
		
		
		// Existing tags are cleared first, so running initView again does not duplicate them.
		tag_supply.removeAllTags();
		if(curUser.supplys != null && curUser.supplys.length() > 0) {
			// Items are separated by the three characters "}@$", with the brace and dollar escaped
			// for the regex; for example, "a}@$b}@$" splits into ["a", "b"] because split drops
			// trailing empty strings, while "}@$a" yields a leading empty string that the length
			// check below skips.
			String[] supplyArray = curUser.supplys.split("\\}@\\$");
			if(supplyArray != null && supplyArray.length > 0) {
	            for (int i = 0 ; i < supplyArray.length; i++) {
	            	if(supplyArray[i].length() == 0){
	            		continue;
	            	}
	                Tag tag = new Tag(supplyArray[i]);
	                // Every tag gets the same outlined, rounded style, a white fill and a
	                // disabled-text colour when pressed.
	                tag.layoutBorderSize = 1.f;
	                tag.radius = 20.f;
	                tag.tagTextColor = getResources().getColor(R.color.menu_sub_color);
	                tag.layoutBorderColor = getResources().getColor(R.color.menu_sub_color);
	                tag.layoutColor = getResources().getColor(R.color.white);
	                tag.layoutColorPress = getResources().getColor(R.color.font_black_content_disabled);
	                tag_supply.addTag(tag);

	            }
			}
		}
		// Visibility depends on how many tags were actually added, so a string made only of
		// separators still shows the no-value text.
		if(tag_supply.getTags().size() > 0) {
			tag_supply.setVisibility(View.VISIBLE);
			supplynovalue.setVisibility(View.GONE);
		} else {
			tag_supply.setVisibility(View.GONE);
			supplynovalue.setVisibility(View.VISIBLE);
		}
		
		// Needs are handled exactly like supplies above, with the same separator, empty-item
		// skipping and styling.
		tag_need.removeAllTags();
		if(curUser.needs != null && curUser.needs.length() > 0) {
			String[] needArray = curUser.needs.split("\\}@\\$");
			if(needArray != null && needArray.length > 0) {
	            for (int i = 0 ; i < needArray.length; i++) {
	            	if(needArray[i].length() == 0){
	            		continue;
	            	}
	                Tag tag = new Tag(needArray[i]);
	                tag.layoutBorderSize = 1.f;
	                tag.radius = 20.f;
	                tag.tagTextColor = getResources().getColor(R.color.menu_sub_color);
	                tag.layoutBorderColor = getResources().getColor(R.color.menu_sub_color);
	                tag.layoutColor = getResources().getColor(R.color.white);
	                tag.layoutColorPress = getResources().getColor(R.color.font_black_content_disabled);
	                tag_need.addTag(tag);

	            }
			}
		}
		if(tag_need.getTags().size() > 0) {
			tag_need.setVisibility(View.VISIBLE);
			neednovalue.setVisibility(View.GONE);
		} else {
			tag_need.setVisibility(View.GONE);
			neednovalue.setVisibility(View.VISIBLE);
		}
		
		lv = (TextView)mbphoneitem.findViewById(R.id.first); 
		rv = (TextView)mbphoneitem.findViewById(R.id.second); 
		lv.setText(getString(R.string.setting_phone_title));
		rv.setText(curUser.phone.length() > 0 ? curUser.phone : getString(R.string.setting_novalue));
		
		lv = (TextView)emailitem.findViewById(R.id.first); 
		rv = (TextView)emailitem.findViewById(R.id.second); 
		lv.setText(getString(R.string.setting_email_title));
		rv.setText(curUser.email.length() > 0 ? curUser.email : getString(R.string.setting_novalue));
		
		lv = (TextView)teleitem.findViewById(R.id.first); 
		rv = (TextView)teleitem.findViewById(R.id.second); 
		lv.setText(getString(R.string.setting_tele_title));
		rv.setText(curUser.telephone.length() > 0 ? curUser.telephone : getString(R.string.setting_novalue));
		
		lv = (TextView)websiteitem.findViewById(R.id.first); 
		rv = (TextView)websiteitem.findViewById(R.id.second); 
		lv.setText(getString(R.string.setting_website_title));
		rv.setText(curUser.website.length() > 0 ? curUser.website : getString(R.string.setting_novalue));
		
		// Tags and interest are plain TextViews rather than two-column rows, so only their value
		// is set.
		tagssecond.setText(curUser.tags.length() > 0 ? curUser.tags : getString(R.string.setting_novalue));
		
		interestsecond.setText(curUser.interest.length() > 0 ? curUser.interest : getString(R.string.setting_novalue));
	}
	
	@ViewById
	TextView nameTextView;
	
	@ViewById
	View nameitem;
	
	@ViewById
	View truenameitem;
	
	@ViewById
	View sexitem;
	
	@ViewById
	View birthitem;
	
	@ViewById
	View areaitem;
	
	@ViewById
	View hangyeitem;
	
	@ViewById
	View companyitem;
	
	@ViewById
	View jobitem;
	
	@ViewById
	TagView tag_supply;
	@ViewById
	TextView supplynovalue;
	
	@ViewById
	TagView tag_need;
	@ViewById
	TextView neednovalue;
	
	@ViewById
	View mbphoneitem;
	
	/**
	 * Bound by name to the mbphoneitem view. A missing number or one shorter than 5 characters
	 * does nothing; otherwise menu item 0 dials the number, and item 1 copies it and shows a
	 * "copied" toast.
	 */
	@Click
	void mbphoneitem() {
		if(curUser == null || curUser.phone == null || curUser.phone.length() < 5){
			return;
		}
		String phoneTitle = curUser.phone + getString(R.string.user_phonenum_menu_title); 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(phoneTitle);
		builder.setItems(R.array.user_phone_pop_menu, new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int which) {
			   if(which == 0) {
				   Helper.callPhone(F4_UserInfoDetailActivity.this, curUser.phone);
			   }else if(which == 1) {
				   Helper.copy(F4_UserInfoDetailActivity.this, curUser.phone);	
				   showButtomToast("已复制");
			   }
		   }
		});
		AlertDialog dialog = builder.show();
		// The title line colour is applied to the dialog returned by show().
		CustomDialog.dialogTitleLineColor(F4_UserInfoDetailActivity.this, dialog);
	}
	
	@ViewById
	View teleitem;
	
	@Click
	void teleitem() {
		if(curUser == null || curUser.telephone == null || curUser.telephone.length() < 5){
			return;
		}
		String phoneTitle = curUser.telephone + getString(R.string.user_phonenum_menu_title); 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(phoneTitle);
		builder.setItems(R.array.user_phone_pop_menu, new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int which) {
			   if(which == 0) {
				   Helper.callPhone(F4_UserInfoDetailActivity.this, curUser.telephone);
			   }else if(which == 1) {
				   Helper.copy(F4_UserInfoDetailActivity.this, curUser.telephone);		
				   showButtomToast("已复制");
			   }	
		   }
		});
		AlertDialog dialog = builder.show();
		CustomDialog.dialogTitleLineColor(F4_UserInfoDetailActivity.this, dialog);
	}
	
	@ViewById
	View emailitem;
	
	@ViewById
	View websiteitem;
	
	@ViewById
	TextView tagssecond;
	
	@ViewById
	TextView interestsecond;
}
