/*
 * Contact picker that lists ordinary contacts from MsgMgr in alphabetical sections. The user can
 * jump to a letter with the side bar or filter with the action-bar search, and after confirming a
 * choice, the contact's globalkey is returned under CONTACT_SEL with RESULT_OK. dataSource is a
 * flat list that mixes String section headers with XTContact rows, where blastone marks the last
 * row of each section; searchItem builds dispSource in the same shape. onCreate loads the contacts
 * before the adapter is built over dataSource.
 */
package com.oblato.zozo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.adapter.D0_ContactAdapter;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.interf.ContactCellDelegate;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.message.TContactSortByPinyin;
import com.oblato.zozo.message.XTContact;
import com.oblato.zozo.view.SortSideBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class D5_ContactSelActivity extends BaseActivity implements ContactCellDelegate, SortSideBar.OnTouchingLetterChangedListener {

	public final static String CONTACT_SEL = "contact";
	
	protected SortSideBar sortSideBar;
	protected ListView contactListView;
	protected TextView toast;
	
	protected D0_ContactAdapter contactAdapter;
	/**
	 * Unfiltered rows; dispSource holds the filtered rows while a search is active.
	 */
	protected ArrayList<Object> dataSource = new ArrayList<Object>();
	protected ArrayList<Object> dispSource = new ArrayList<Object>();
    protected int totalFriends;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.d5_activity_contact_sel);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		doLoadContactsByGroup(0);
		initView();
	}
	
	void initView() {
		initRes();
		initAdapter();
	}
	
	protected void initRes() {
		sortSideBar = (SortSideBar) findViewById(R.id.sidrbar);
		contactListView = (ListView)findViewById(R.id.contact_list);
		toast = (TextView)findViewById(R.id.toast);
		sortSideBar.setTextView(toast);
		sortSideBar.setOnTouchingLetterChangedListener(this);
		contactListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
	}
	
	private void initAdapter() {
		contactAdapter = new D0_ContactAdapter(this, this, dataSource);
		contactListView.setAdapter(contactAdapter);
	}
	
	@Override
	public void onTouchingLetterChanged(String s) {
		// A negative position means the letter has no section, and then the list is not moved.
		if (contactAdapter != null && dataSource.size() != 0) {
            int pos = contactAdapter.getPositionForSection(s);
            if (pos >= 0) {
            	contactListView.setSelection(pos);
            }
        }
	}
	
    /**
     * Returns false and leaves dataSource unchanged while MsgMgr has not finished initialising. A
     * group of 0 includes every ordinary contact with real type 2.
     */
    public boolean doLoadContactsByGroup(int group) {
		MsgMgr mgr = MsgMgr.instance(this);
		if (mgr._bHasInited) {
			ArrayList<Object> indexList = new ArrayList<Object>();
			
			totalFriends = 0;
			ArrayList<TContact> sortArray = new ArrayList<TContact>();
			
			for (TContact c : mgr._contactsDict.values()) {
				if (c != null && c.getRealCType() == 2) {
					// 普通联系人
					if (group > 0) {
						short dispGT = c.getGtype();
						// Any gtype from 40 to 240 counts as group 5 for filtering; for example, a
						// contact with gtype 100 appears when group is 5.
						if (c.getGtype() >= 40 && c.getGtype() <= 240) {
							dispGT = 5;
						}
						if (group != dispGT) continue;
					}
					// Contacts in protected groups, gtype 40 to 240, are listed only when their
					// gtype is a key in _deProtectGroupDict.
					if (c.getGtype() >= 40 && c.getGtype() <= 240) {
						if (!mgr._deProtectGroupDict.containsKey(c.getGtype())) {
							continue;
						}
					}
					sortArray.add(c);
				}
			}
            totalFriends = sortArray.size();
            
            if (totalFriends > 0) {
				if (sortArray.size() > 1)
					Collections.sort(sortArray, new TContactSortByPinyin());
				
				char alpha = 0;
				ArrayList<TContact> data = null;
				for (int i = 0; i < sortArray.size(); i++) {
					TContact t = sortArray.get(i);
					char compare = 0;
					if (t.getPinyin() != null && t.getPinyin().length() > 0) {
						compare = t.getPinyin().charAt(0);
					}
					// An empty pinyin, or a first letter outside uppercase A to Z, files the
					// contact under '#'.
					if (compare < 'A' || compare > 'Z') compare = '#';
					// Because the contacts are sorted, a new section map starts each time the
					// first letter changes, and data then points at that section's list.
					if (alpha != compare) {
						alpha = compare;
						
						Map<String, Object> dict = new HashMap<String, Object>();
						
						data = new ArrayList<TContact>();
						
						String ak = String.format("%c", alpha);
						
						dict.put("index", ak);
						dict.put("data", data);
						
						indexList.add(dict);
					}
					if (data != null) {
						data.add(t);
					}
				}
			}
            
            // # 放在最后
            for (int i = 0; i < indexList.size(); i++) {
            	Map<String, Object> dict = (Map<String, Object>)indexList.get(i); 
				if (dict != null) {
					String s = (String)dict.get("index");
					if (s != null && s.equals("#")) {
						// Removing the entry and adding it again moves the '#' section to the end;
						// the loop breaks at once because it changed the list it is indexing.
						indexList.remove(dict);
						indexList.add(dict);
						break;
					}
				}
			}
            
            // The sections are flattened into header-then-rows order; for example, A:[An, Ai] and
            // B:[Bo] become "A", An, Ai(last), "B", Bo(last).
            dataSource.clear();
            if (indexList.size() > 0) {
				for (Object obj : indexList) {
					Map<String, Object> dict = (Map<String, Object>)obj;
					String index = (String)dict.get("index");
					ArrayList<TContact> contacts = (ArrayList<TContact>)dict.get("data");
					
					if (contacts != null) {
						dataSource.add(index);
						for (int k = 0; k < contacts.size(); k++) {
							TContact t = contacts.get(k);
							XTContact xt = new XTContact();
							xt.t = t;
							if (k == contacts.size() - 1) {
								xt.blastone = true;
							}else {
								xt.blastone = false;
							}
							dataSource.add(xt);
						}
					}
				}
			}
			
			return true;
		}
		return false;
	}

	@Override
	public void needPopMenu(TContact c, View cellView) {
	}

	@Override
	public void didClicked(final TContact c, View cellView) {
		Log.d("[ZOZO]", "didClicked " + c.getName());
		
		// Nothing is returned until the user confirms; the second listener closes the dialog and
		// keeps the picker open.
		showDialog("确定发给：", c.getDispName() + "", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();  
				intent.putExtra(CONTACT_SEL, c.getGlobalkey());  
				setResult(RESULT_OK, intent);  
				finish(); 
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_sel_contact, menu);
		
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		
		SearchView.SearchAutoComplete text = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		// Makes the query text white.
		text.setTextColor(0xFFFFFFFF);
		
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String s) {
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String s) {
				// Filters on every keystroke; submitting is consumed and does nothing more.
				searchItem(s);
				return true;
			}
		});
		
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean ret = false;
		
		int itemid = item.getItemId();
		if (itemid == android.R.id.home) {
			onBackPressed();
			ret = true;
		}else {
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}

	
	/**
	 * Reloads the contacts and then applies the current filter again, so a search in progress
	 * survives a refresh.
	 */
	public void refreshUI(){
		doLoadContactsByGroup(0);
		
		if(searchString != null && searchString.length() > 0){
			searchItem(searchString);
		}else{
			if (contactAdapter != null) {
				contactAdapter.resetContactsArray(dataSource);
				contactAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Holds the trimmed, uppercased query while a filter is active, and null otherwise.
	 */
	public String searchString = null;
	
	private void searchItem(String s){
		
		Log.d("[ZOZO]", "search string = " + s);
		
		// Name and memo are uppercased before matching but phone is not; for example "li" becomes
		// "LI" and matches the name "Lily".
		String s1 = s.trim().toUpperCase();
		
		if(s1.length() == 0){
			//复位
			searchString = null;
			contactAdapter.resetContactsArray(dataSource);
		}else{
			searchString = s1;
			dispSource.clear();
			
			char lastindex = 0;
			
			for(Object obj : dataSource){
				if(obj instanceof XTContact){
					XTContact xt = (XTContact)obj;
					TContact t = xt.t;
					if(t.getName().toUpperCase().contains(s1) || t.getPhone().contains(s1) || t.getMemo().toUpperCase().contains(s1)){
						// contacts without pinyin fall under '#', as when loading
						char compare = (t.getPinyin() != null && t.getPinyin().length() > 0) ? t.getPinyin().charAt(0) : '#';
						if (compare < 'A' || compare > 'Z') compare = '#';
						// dataSource is already in section order, so matches with the same letter
						// follow one another and share one header, and a new header is added when
						// the letter changes.
						if(compare == lastindex){
							XTContact newxt = new XTContact();
							newxt.t = t;
							newxt.blastone = false;
							dispSource.add(newxt);
							
						}else{
							String sidx = String.format("%c", compare);
							lastindex = compare;
							dispSource.add(sidx);
							
							XTContact newxt = new XTContact();
							newxt.t = t;
							newxt.blastone = false;
							dispSource.add(newxt);
						}
						
					}
				}
			}
			
			// Second pass: a row is marked last when it ends the list or the next entry is a
			// header, which copies the blastone rule used for dataSource.
			if(dispSource.size() > 0){
				for(int i = 0;  i < dispSource.size(); i++){
					Object o = dispSource.get(i);
					if(o instanceof XTContact){
						XTContact xt = (XTContact)o;
						if(i == dispSource.size()-1){
							xt.blastone = true;
						}else{
							Object x = dispSource.get(i+1);
							if(x instanceof String){
								xt.blastone = true;
							}
						}
					}
				}
			}
			
			// The adapter now shows dispSource; clearing the query points it back at dataSource.
			contactAdapter.resetContactsArray(dispSource);
		}
		contactAdapter.notifyDataSetChanged();
	}
}
