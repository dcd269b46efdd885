/*
 * Edits two lists of short text tags, supply and need, which arrive as string-array extras and are
 * shown in two TagViews, each ending with a "+添加" tag that opens the add flow. Tapping the add tag
 * starts SettingTextActivity_ for a result, capped by company certification, and onActivityResult
 * inserts the returned text just before that add tag. Removing or adding any tag sets isdirth,
 * which enables the save menu item and makes a back press ask whether to save. submit packs every
 * tag except the last into a result intent, passing opTag back unchanged.
 */
package com.oblato.zozo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.external.tagview.OnTagClickListener;
import com.external.tagview.OnTagDeleteListener;
import com.external.tagview.Tag;
import com.external.tagview.TagView;
import com.oblato.zozo.R;
import com.oblato.zozo.model.Login;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_businees_op)
@OptionsMenu(R.menu.menu_common_save)
public class BusineesOPActivity extends BackActivity {

    /**
     * The tag list here is kept with the add tag last: initView appends it after the data, and new
     * tags go in before it.
     */
    @ViewById
    TagView tag_supply;

    @ViewById
    TagView tag_need;

    /**
     * May be null; empty entries are skipped when building tags.
     */
    @Extra
    String[] supplys;

    @Extra
    String[] needs;

    /**
     * Not read here except to be copied unchanged into the result, so the caller can tell which
     * item was edited.
     */
    @Extra
    int opTag;

    public static final String EXTRA_NEEDS  = "needs";
    public static final String EXTRA_SUPPLYS  = "supplys";
    public static final String EXTRA_OPTAG  = "opTag";

    /**
     * Stays null until onCreateOptionsMenu runs, so enableSaveButton checks for null first.
     */
    MenuItem mMenuSave;

    /**
     * Lets onActivityResult pick out the reply from SettingTextActivity_.
     */
    private final int RESULT_REQUEST_ADDTAG = 1006;

    /**
     * Sent to the editor as stEditTag and read back as "edittag" to decide which list gets the new
     * tag.
     */
    public final int ADDTYPE_SUPPLY = 1;
    public final int ADDTYPE_NEED = 2;

    /**
     * Set by every add or remove and never cleared, so once set, save stays enabled and back
     * always prompts.
     */
    boolean isdirth = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // initView runs during onCreate, before the menu exists, so its updateSaveButton calls do
        // nothing; this call brings the button in line with isdirth, disabled if nothing changed.
        mMenuSave = menu.findItem(R.id.submit);
        updateSaveButton();
        return super.onCreateOptionsMenu(menu);
    }

    @AfterViews
    void initView(){
        // Each non-empty entry becomes a deletable tag. For example, {""}, which submit returns
        // for an empty list, yields no tags.
        if(supplys != null && supplys.length > 0){
            for(int i = 0; i < supplys.length; i++){
                if(supplys[i].length() != 0){
                    Tag tag = new Tag(supplys[i]);
                    tag.layoutBorderSize = 1f;
                    tag.radius = 20f;
                    tag.tagTextColor = getResources().getColor(R.color.tag_supply_textColor);
                    tag.layoutBorderColor = getResources().getColor(R.color.tag_supply_textColor);
                    tag.layoutColor = getResources().getColor(R.color.white);
                    tag.layoutColorPress = getResources().getColor(R.color.font_black_content_disabled);
                    tag.deleteIndicatorColor = getResources().getColor(R.color.font_black_6);
                    tag.isDeletable = true;
                    tag_supply.addTag(tag);
                }
            }
        }

        if(needs != null && needs.length > 0){
            for(int i = 0; i < needs.length; i++){
                if(needs[i].length() != 0){
                    Tag tag = new Tag(needs[i]);
                    tag.layoutBorderSize = 1f;
                    tag.radius = 20f;
                    tag.tagTextColor = getResources().getColor(R.color.tag_need_textColor);
                    tag.layoutBorderColor = getResources().getColor(R.color.tag_need_borderColor);
                    tag.layoutColor = getResources().getColor(R.color.white);
                    tag.layoutColorPress = getResources().getColor(R.color.font_black_content_disabled);
                    tag.deleteIndicatorColor = getResources().getColor(R.color.font_black_6);
                    tag.isDeletable = true;
                    tag_need.addTag(tag);
                }
            }
        }

        // Added after the data tags so it is last; both click handlers treat the last position as
        // the add action.
        Tag tag = new Tag("+添加");
        tag.radius = 20f;
        tag_supply.addTag(tag);

        Tag tag2 = new Tag("+添加");
        tag2.radius = 20f;
        tag_need.addTag(tag2);

        tag_supply.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int position) {
                // With tags [A, B, +] the size is 3: position 2 opens the editor, while position 0
                // or 1 removes that tag at once.
                if(position == tag_supply.getTags().size()-1){
                    action_new_tag(ADDTYPE_SUPPLY);
                }
                else {
                    tag_supply.remove(position);
                    isdirth = true;
                    updateSaveButton();
                    Log.d("[ZOZO]","OnTagClickListener " + position);
                }
            }
        });

        // A removal through the delete indicator only needs to be marked dirty and reflected on
        // the save button.
        tag_supply.setOnTagDeleteListener(new OnTagDeleteListener() {
            @Override
            public void onTagDeleted(final Tag tag, int position) {
                isdirth = true;
                updateSaveButton();
                Log.d("[ZOZO]","OnTagDeleteListener " + position);
            }
        });

        tag_need.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int position) {
                if(position == tag_need.getTags().size()-1){

                    action_new_tag(ADDTYPE_NEED);
                }
                else {

                    tag_need.remove(position);
                    isdirth = true;
                    updateSaveButton();


                }
            }
        });

        tag_need.setOnTagDeleteListener(new OnTagDeleteListener() {
            @Override
            public void onTagDeleted(final Tag tag, int position) {

                isdirth = true;
                updateSaveButton();
            }
        });
    }

    @OptionsItem
    void submit(){

        String[] outsupplys;
        int i;
        // The trailing add tag is left out. [A, B, +] gives {A, B}, while a null list or one
        // holding only the add tag gives {""} rather than an empty array.
        List<Tag> supplylist = tag_supply.getTags();
        if(supplylist != null && supplylist.size() > 1){
            outsupplys = new String[supplylist.size()-1];
            for(i = 0; i < supplylist.size()-1; i++){
                Tag tag = supplylist.get(i);
                outsupplys[i] = tag.text;
            }
        }
        else {
            outsupplys = new String[]{""};
        }

        String[] outneeds;
        List<Tag> needlist = tag_need.getTags();
        if(needlist != null && needlist.size() > 1){
            outneeds = new String[needlist.size()-1];
            for(i = 0; i < needlist.size()-1; i++){
                Tag tag = needlist.get(i);
                outneeds[i] = tag.text;
            }
        }
        else {
            outneeds =  new String[]{""};
        }

        // opTag is echoed so the caller can match this result to the item it opened.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SUPPLYS, outsupplys);
        intent.putExtra(EXTRA_NEEDS, outneeds);
        intent.putExtra(EXTRA_OPTAG, opTag);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Mirrors isdirth onto the save item. It is safe to call before the menu exists.
     */
    private void updateSaveButton(){

        if(isdirth){
            enableSaveButton(true);
        }
        else {
            enableSaveButton(false);
        }
    }

    private void enableSaveButton(boolean enable) {
        if (mMenuSave != null) {
            if (enable) {
                mMenuSave.setEnabled(true);
            } else {
                mMenuSave.setEnabled(false);
            }
        }
    }

    public void action_new_tag(int addtype){

        // The higher limit applies only when the company has a positive comid and is certificated.
        boolean bMax8 = false;

        if(Login.instance().getCompany().comid > 0 && Login.instance().getCompany().isCertificated()){
            bMax8 = true;
        }

        if(addtype == ADDTYPE_SUPPLY){

            // The limit counts the add tag, so 3 allows 2 real tags and 9 allows 8, matching the
            // max_2 and max_8 hints. For example, [A, B, +] has size 3, which is at least 3, so
            // the hint is shown and the editor is not opened.
            int maxcount = 3;
            if(bMax8){
                maxcount = 9;
            }

            if(tag_supply.getTags().size() >= maxcount){
               String pophint;
               if(bMax8){
                   pophint = getString(R.string.business_op_max_8);
               }
               else {
                   pophint = getString(R.string.business_op_max_2);
               }

               showMiddleToast(pophint);
               return;
            }
        }
        else if(addtype == ADDTYPE_NEED){

            int maxcount = 3;
            if (bMax8){
                maxcount = 9;
            }

            if(tag_need.getTags().size() >= maxcount){
                String pophint;

                if(bMax8){
                    pophint = getString(R.string.business_op_max_8);
                }
                else {
                    pophint = getString(R.string.business_op_max_2);
                }

                showMiddleToast(pophint);
                return;
            }
        }
        else {
            // Any other addtype does nothing.
            return;
        }

        // The editor opens empty with a 15-word limit and echoes addtype back as "edittag", which
        // tells onActivityResult which list to update.
        SettingTextActivity_.intent(this).stTitle(getString(R.string.business_op_input_title))
                .stHint(getString(R.string.business_op_input_hint)).stValue("").stEditTag(addtype).stMaxWords(15)
                .startForResult(RESULT_REQUEST_ADDTAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or data-less replies change nothing. An unknown edittag returns before the
        // dirty flag is set.
        if(requestCode == RESULT_REQUEST_ADDTAG){
            if(resultCode == RESULT_OK && data != null){
                String value = data.getStringExtra("editvalue");
                int  edittag = data.getIntExtra("edittag", 0);
                if(edittag == ADDTYPE_SUPPLY){
                    Tag tag = new Tag(value);
                    tag.layoutBorderSize = 1f;
                    tag.radius = 20f;
                    tag.tagTextColor = getResources().getColor(R.color.tag_supply_textColor);
                    tag.layoutBorderColor = getResources().getColor(R.color.tag_supply_textColor);
                    tag.layoutColor = getResources().getColor(R.color.white);
                    tag.layoutColorPress = getResources().getColor(R.color.font_black_content_disabled);
                    tag.deleteIndicatorColor = getResources().getColor(R.color.font_black_6);
                    tag.isDeletable = true;
                    // insertTagBeforeLast keeps the add tag at the end, so the last-position
                    // checks in the click handlers stay correct.
                    tag_supply.insertTagBeforeLast(tag);
                }
                else if(edittag == ADDTYPE_NEED){
                    Tag tag = new Tag(value);
                    tag.layoutBorderSize = 1f;
                    tag.radius = 20f;
                    tag.tagTextColor = getResources().getColor(R.color.tag_need_textColor);
                    tag.layoutBorderColor = getResources().getColor(R.color.tag_need_borderColor);
                    tag.layoutColor = getResources().getColor(R.color.white);
                    tag.layoutColorPress = getResources().getColor(R.color.font_black_content_disabled);
                    tag.deleteIndicatorColor = getResources().getColor(R.color.font_black_6);
                    tag.isDeletable = true;
                    tag_need.insertTagBeforeLast(tag);
                }
                else {
                    return;
                }

                // Reached only after a tag was actually inserted.
                isdirth = true;
                updateSaveButton();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // 显示对话框提示是否保存

        if(isdirth){
            // With unsaved changes, Save runs submit, which returns RESULT_OK with the current
            // tags, and Discard returns RESULT_CANCELED. Without changes, back behaves as usual.
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.business_op_save_hint),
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
                    getString(R.string.btn_dialog_save), getString(R.string.btn_dialog_discard));

        }
        else {
            super.onBackPressed();
        }
    }

}
