/*
 * Shows the contact groups the user may pick, with a header row for creating a new group, and
 * returns the picked group to the caller as an activity result. The adapter keeps the selected row
 * index; submit reads the group at that index and sends back its gtype, name and row together with
 * the caller's edittag. Creating a group goes from the header click to a text-entry screen, then
 * onActivityResult checks the name, addNewGroup asks the server for a gtype, and the group is
 * saved locally before refreshUI reloads the shared dataSource list into the adapter.
 */
package com.oblato.zozo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.db.entity.TContactsGroup;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.d3_2_activity_group_sel)
@OptionsMenu(R.menu.menu_common_ok)
public class D3_2_GroupSelActivity extends BackActivity {

    @ViewById
    ListView groupListView;
    private View listHeaderView;

    /**
     * Row index that starts out selected; it goes straight into the adapter as its curIdx.
     */
    @Extra
    int curSel;
    
    /**
     * Caller-supplied tag that submit hands back unchanged, so the caller can tell which item the
     * picked group is for.
     */
    @Extra
    long edittag;
    
    public static final String EXTRA_ROWVALUE = "row";
    public static final String EXTRA_EDITTAGVALUE = "edittag";
    public static final String SEL_GTYPE = "gtype";
    public static final String SEL_GTYPENAME = "gname";
    
    /**
     * Request code for the text-entry screen; onActivityResult ignores results that carry any
     * other code.
     */
    private final int RESULT_REQUEST_NEW_GROUP = 1001;
    /**
     * Edit tag sent to the text-entry screen and checked against the "edittag" extra of its
     * result.
     */
    private final int EDITFLAG_NEWGROUP = 1;
    
    private ContactsGroupAdapter adapter;
    /**
     * Filled by MsgMgr and read by the duplicate-name check; the adapter holds its own copy, so a
     * reload only shows after resetData.
     */
    private ArrayList<TContactsGroup> dataSource = new ArrayList<TContactsGroup>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initView(){
        listHeaderView = mInflater.inflate(R.layout.d3_2_groupsel_list_head, null, false);
        // The header is added before setAdapter, an order that older ListView versions require.
        groupListView.addHeaderView(listHeaderView);
        View addgroupView = listHeaderView.findViewById(R.id.addgroup);
        addgroupView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The screen takes at most 10 and cannot return an empty value; its result comes
                // back through onActivityResult under RESULT_REQUEST_NEW_GROUP.
                SettingTextActivity_.intent(D3_2_GroupSelActivity.this)
                .stTitle(getString(R.string.cgm_newgroup))
                .stHint(getString(R.string.setting_textlen_max10))
                .stValue("")
                .stEditTag(EDITFLAG_NEWGROUP)
                .stMaxWords(10)
                .stCanbeNull(false)
                .startForResult(RESULT_REQUEST_NEW_GROUP);
            }
        });
        // The list must be loaded first, because the adapter constructor copies it once.
        loadDataSource();
        adapter = new ContactsGroupAdapter(this, dataSource, curSel);
        groupListView.setAdapter(adapter);
    }
    
    @OptionsItem
    void submit(){
        // A gtype of 0 means curIdx is not a valid row (for example curSel 5 with three groups),
        // so the screen stays open and nothing is returned.
        short gtype = adapter.getSelGtype();
        if(gtype!=0){//只要是自定义分组都可以
            Intent intent = new Intent();
            
            intent.putExtra(SEL_GTYPE, gtype);
            intent.putExtra(EXTRA_EDITTAGVALUE, edittag);
            // This is the adapter index, which does not count the header row.
            intent.putExtra(EXTRA_ROWVALUE, adapter.getCurIdx());
            intent.putExtra(SEL_GTYPENAME,adapter.getSelGtypeName());
            setResult(RESULT_OK, intent);
            finish();
        }

    }
    
    private void loadDataSource(){
        // Clearing first means the list holds only what this load adds, so repeated refreshes do
        // not stack copies.
        dataSource.clear();
        MsgMgr.instance(this).loadCanSelectContactsGroup(dataSource);
    }
    
    private void refreshUI(){
        // The order matters: reload the shared list, copy it into the adapter, then redraw.
        loadDataSource();
        adapter.resetData(dataSource);
        adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if(requestCode == RESULT_REQUEST_NEW_GROUP && resultCode == RESULT_OK){
            if(data!=null){
                String value = data.getStringExtra("editvalue");
                int editType = data.getIntExtra("edittag", 0);
                if(editType == EDITFLAG_NEWGROUP){
                    // Trimming makes " work " and "work" the same name; a name of only spaces
                    // becomes empty and is dropped silently.
                    value = value.trim();
                    if( value.length()>0){  //不能为空
                        //判断是否重名
                        for(TContactsGroup tg:dataSource){
                            // The match is exact and case-sensitive against the local list; a
                            // match shows a toast and sends no server request.
                            if(tg.getName().equals(value)){
                                showMiddleToast(R.string.cgm_hint_samename); //重名，提示后直接返回
                                return;
                            }
                        }
                        //直接在服务器上添加分组，服务器返回gtype
                        addNewGroup(value); 
                    }
                }
            }
        }
    }
    
    //添加新分组
    private void addNewGroup(final String gname){
        // The progress bar shown here is hidden again on each outcome below, either directly or in
        // the database callback.
        showProgressBar(true,R.string.cgm_adding_newgroup);   
        RequestParams params = new RequestParams();
        params.put("type", "addgroup"); 
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("groupname", gname);
        params.put("isprivate", 0);
        
        WebMgr.instance().request_ContactsGroupAction(params, new WebMgrCompletion() {
            
            @Override
            public void parseJson(JSONObject json, int error) {
                boolean bShowError = false;
                if(error == 0){
                    int status = json.optInt("status");
                    if(status == 1){
                        // The int from "data" is narrowed to short, so a value such as 40000 wraps
                        // to -25536, fails the gtype>0 test and is reported as a failure.
                        final short gtype = (short)json.optInt("data"); //return全都是gtype
                        //添加到SQLite中
                        if(gtype>0){
                            TContactsGroup tg = new TContactsGroup();
                            tg.setGtype(gtype);
                            tg.setName(gname);
                            tg.setMemo("");
                            tg.setVer(1);
                            MsgMgr.instance(D3_2_GroupSelActivity.this).addAContactGroup(tg, new DBMgrCompletion(){
                                @Override
                                public void DBMgrCompletionHandler(
                                        DBCompletionResultType result, Object msgobj,
                                        int error) {
                                    // The progress bar is hidden only after the local insert
                                    // finishes, so the refresh already includes the new group.
                                    showProgressBar(false);
                                    refreshUI();
                                }
                            });
                        }
                        else{
                            bShowError = true;
                        }
                    }
                    else if(status == 110){  //110 分组个数达到最大值
                        showProgressBar(false);
                        showMiddleToast(R.string.cgm_error_maxgroup);
                    }
                    else if(status == 113){  //113 同名
                        showProgressBar(false);
                        showMiddleToast(R.string.cgm_error_samename);
                    }
                    else{
                        bShowError = true;
                    }

                }
                else{
                    bShowError = true;
                }
                
                // Every failure path sets this flag, so the bar is hidden and the one generic
                // toast is shown in a single place.
                if(bShowError){
                    showProgressBar(false);
                    showMiddleToast(R.string.web_submit_failed);
                }                
            }
 
            @Override
            public void done() {
                
            }
        });
    }
    
    private void onSelChanged(int idx)
    {
        // This redraws every visible row, so the check mark moves from the old selection to the
        // new curIdx.
        adapter.notifyDataSetChanged();                                    
    }
    
    
    /**
     * Holds a row's views, cached in the row's tag so recycled rows skip findViewById.
     */
    static class CGViewHolder{
        public TextView name;
        public ImageView checkbox;
    }
    
    
    /**
     * The selection is kept as an index, so after resetData it stays on the same row number even
     * when the groups have changed.
     */
    private class ContactsGroupAdapter extends BaseAdapter{
        private LayoutInflater mLayoutInflater = null;
        private ArrayList<TContactsGroup> tgdataSource = new ArrayList<TContactsGroup>();
        private int curIdx = 0;
  
        public ContactsGroupAdapter(Context context, List<TContactsGroup> cglist, int selidx) {
            super();
            mLayoutInflater = LayoutInflater.from(context);
            curIdx = selidx;
            // A null or empty list leaves the copy empty, and getCount then returns 0.
            if(cglist!=null && cglist.size()>0){
                tgdataSource.clear();
                tgdataSource.addAll(cglist);
            }
        }
        
        public void resetData(List<TContactsGroup> cglist){
            tgdataSource.clear();
            if(cglist!=null && cglist.size()>0){
                tgdataSource.addAll(cglist);
            }            
        }
        
        /**
         * Gives 0 when curIdx is not a valid index into the list.
         */
        public short getSelGtype(){
            TContactsGroup tg = (TContactsGroup)getItem(curIdx);
            return tg!=null?tg.getGtype():0;
        }
        public String getSelGtypeName()
        {
        	 TContactsGroup tg = tgdataSource.get(curIdx);
             return tg!=null?tg.getName():"";
        }

        public int getCurIdx(){
            return curIdx;
        }
        
        @Override
        public int getCount() {
            return tgdataSource==null?0:tgdataSource.size();
        }

        @Override
        public Object getItem(int position) {
            // An index below 0 or at or beyond the count gives null rather than an exception, and
            // getSelGtype turns that into 0.
            return position<getCount()&&position>=0?tgdataSource.get(position):null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TContactsGroup tg = tgdataSource.get(position);
            
            CGViewHolder vh;
  
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_1_text_check, parent, false);
  
                vh = new CGViewHolder();
                vh.name = (TextView) convertView.findViewById(R.id.title);
                vh.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
                convertView.setTag(vh);
            } else {
                vh = (CGViewHolder) convertView.getTag();
            }
            vh.name.setText(tg.getName());
                        
            // INVISIBLE rather than GONE keeps the check mark's space, so names stay aligned
            // whether or not a row is selected.
            if(curIdx==position){
                vh.checkbox.setVisibility(View.VISIBLE);
            }
            else{
                vh.checkbox.setVisibility(View.INVISIBLE);
            }

            // The listener is set again on each bind because recycled views would otherwise keep
            // the previous position.
            final int fidx = position;
            convertView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    curIdx = fidx;
                    onSelChanged(curIdx);
                }
                
            });
  
            return convertView;
        }
        
    }
}
