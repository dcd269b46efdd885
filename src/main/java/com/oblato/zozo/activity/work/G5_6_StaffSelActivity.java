/*
 * Lets the user pick a staff member by browsing the company's department tree. It opens at the
 * department given in EXTRA_FID and lists that department's subdepartments and then its staff,
 * with a breadcrumb from the root down to the current department. Tapping a department or a
 * breadcrumb item goes through breadNav2Depart, which rebuilds both lists in place. Tapping a
 * staff member returns that member's globalkey under EXTRA_GLOBALKEY with RESULT_OK and finishes.
 */
package com.oblato.zozo.activity.work;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.external.horizontallistview.HorizontalListView;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.BaseActivity;
import com.oblato.zozo.adapter.G5_BreadAdapter;
import com.oblato.zozo.adapter.G5_OrgAdapter;
import com.oblato.zozo.comdb.entity.TDepart;
import com.oblato.zozo.comdb.entity.TStaff;
import com.oblato.zozo.interf.OrgBreadListener;
import com.oblato.zozo.interf.OrgViewListener;
import com.oblato.zozo.model.Login;

import java.util.ArrayList;
import java.util.List;

public class G5_6_StaffSelActivity extends BaseActivity implements OrgViewListener, OrgBreadListener {
	public static final String EXTRA_FID = "fid";
	public static final String EXTRA_GLOBALKEY = "globalkey";

	/**
	 * The did of the department on screen; it is 0 when the intent has no EXTRA_FID.
	 */
	private int curFid;

	private HorizontalListView hlvList;
	private View emptyView;
	private ListView listView;

	private G5_OrgAdapter adapter;
	private G5_BreadAdapter breadAdapter;

	private TDepart tDepart;
	private List<Object> orgList = new ArrayList<Object>();
	private List<G5_BreadAdapter.BreadItem> breadSource = new ArrayList<G5_BreadAdapter.BreadItem>();
	/**
	 * Position of the last department in orgList, or 0 when there is none. It is handed to
	 * G5_OrgAdapter with the list.
	 */
	private int lastdepartidx = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g5_6_activity_staff_sel);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 设置Actionbar能点击
		
		Intent intent = getIntent();
		curFid = intent.getIntExtra(EXTRA_FID, 0);

		initView();
		initData();
	}

	private void initView() {
		hlvList = (HorizontalListView) findViewById(R.id.hlvList);
		emptyView = findViewById(R.id.layout_org_empty);
		listView = (ListView) findViewById(R.id.listView);

	}

	private void initData() {
		buildData();

		buildBread(tDepart);

		adapter = new G5_OrgAdapter(this, this, orgList, lastdepartidx, false);
		listView.setAdapter(adapter);

		breadAdapter = new G5_BreadAdapter(this, this, breadSource);
		hlvList.setAdapter(breadAdapter);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if ( item.getItemId() == android.R.id.home ) {
			finish();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Falls back to the first entry of departsList when no did matches curFid. The list is built
	 * as a "" placeholder, then the subdepartments, then a second "" only if departments were
	 * added, then the staff. For example, 2 departments and 3 staff give ["",d1,d2,"",s1,s2,s3]
	 * with lastdepartidx 2, while staff alone give ["",s1,...] with lastdepartidx 0.
	 */
	private void buildData() {

		tDepart = null;
		orgList.clear();
		lastdepartidx = 0;

		List<TDepart> departsList = Login.instance().getCompany().departsList();

		for (TDepart d : departsList) {
			if (d.getDid() == curFid) {
				tDepart = d;
				break;
			}
		}

		if (tDepart == null) {
			tDepart = departsList.get(0);
		}

		int total = 0;
		if (tDepart.departs != null && tDepart.departs.size() > 0) {
			total += tDepart.departs.size();
		}
		if (tDepart.staffs != null && tDepart.staffs.size() > 0) {
			total += tDepart.staffs.size();
		}

		if (total > 0) {
			orgList.add("");
			lastdepartidx = 0;
			if (tDepart.departs != null && tDepart.departs.size() > 0) {
				orgList.addAll(tDepart.departs);
				if (orgList.size() > 1) {
					lastdepartidx = orgList.size() - 1; // 最后一个部门
				}
			}
			if (tDepart.staffs != null && tDepart.staffs.size() > 0) {
				if (orgList.size() > 1) {
					orgList.add("");
				}
				orgList.addAll(tDepart.staffs);
			}

			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Walks up through getFid, searching the department list for each parent. Each item is
	 * inserted at the front, so the breadcrumb runs from the root to the given department. The
	 * walk stops when no department's did equals the fid, and did 0 is labelled with the root
	 * string.
	 */
	private void buildBread(TDepart tDepart) {

		TDepart loop = tDepart;
		breadSource.clear();
		do {

			String name = loop.getName();
			if (loop.getDid() == 0) {
				name = getString(R.string.company_org_root);
			}

			String msg = "buildBread:" + loop.getName() + " did:" + loop.getDid();
			Log.d("[ZOZO]", msg);

			G5_BreadAdapter.BreadItem bi = new G5_BreadAdapter.BreadItem(loop.getDid(), name);
			breadSource.add(0, bi);

			int fid = loop.getFid();
			loop = null;
			List<TDepart> departList = Login.instance().getCompany().departsList();
			for (TDepart d1 : departList) {
				if (d1.getDid() == fid) {
					loop = d1;
					break;
				}
			}

		} while (loop != null);
	}

	////////////////////////////////////////
	// Bread Listener
	////////////////////////////////////////
	@Override
	public void breadNav2Depart(int did) {
		// Tapping the department already shown does nothing. Otherwise both lists are rebuilt and
		// pushed to their adapters.
		if (curFid != did) {
			curFid = did;
			buildData();
			buildBread(tDepart);

			breadAdapter.resetData(breadSource);
			breadAdapter.notifyDataSetChanged();

			adapter.resetData(orgList, lastdepartidx);
			adapter.notifyDataSetChanged();
		}
	}

	////////////////////////////////////////
	// View Listener
	////////////////////////////////////////
	@Override
	public void onDepartPressed(TDepart tDepart) {
		breadNav2Depart(tDepart.getDid());
	}

	@Override
	public void onDepartLongPressed(TDepart tDepart) {

	}

	/**
	 * Hands the chosen member's globalkey back to the caller.
	 */
	@Override
	public void onStaffPressed(TStaff tStaff) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_GLOBALKEY, tStaff.getGlobalkey());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onStaffLongPressed(TStaff tStaff) {

	}
}
