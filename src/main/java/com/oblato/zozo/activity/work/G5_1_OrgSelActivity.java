/*
 * Shows the company's departments as an expandable checkbox tree and returns the ids the user
 * ticks as one comma-separated string. initViews seeds selDids from the incoming didlist. It takes
 * the entry with did 0 as the top node and builds the levels below it by recursing into each
 * department's own child list. Each row's checkbox listener adds or removes its id in selDids.
 * submit then checks how many ids are held, and doSubmit joins them into the result.
 */
package com.oblato.zozo.activity.work;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.comdb.entity.TDepart;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.model.Login;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.g5_1_activity_org_sel)
@OptionsMenu({R.menu.menu_common_ok})
public class G5_1_OrgSelActivity extends BackActivity {
	// Result extra key under which doSubmit returns the selected ids, e.g. "3,7".
	public static final String  EXTRA_SELORGLIST = "orglist";
	@ViewById
	ViewGroup container;
	// Comma-separated department ids to show pre-ticked; null or empty means none.
	@Extra
	String didlist;
	private AndroidTreeView tView;
	// Current selection, shared by initViews, the checkbox listeners and doSubmit; ids keep the
	// order in which they were pre-set or ticked.
	private List<Integer>
			selDids = new ArrayList<Integer>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@AfterViews
	void initViews(){
		// Each piece goes through Helper.string2int, so "3,7" gives selDids [3, 7].
		if (didlist!=null&&didlist.length()>0){
			String []sdids = didlist.split(",");
			if (sdids!=null&&sdids.length>0){
				for (int i=0;i<sdids.length;i++){
					int did = Helper.string2int(sdids[i]);
					selDids.add(did);
				}
			}
		}
		List<TDepart> departList = Login.instance().getCompany().departsList();
		// Works on a copy, so removing the company entry below leaves the company's own list
		// unchanged.
		List<TDepart> departs = new ArrayList<>();
		departs.addAll(departList);

		// 找到root
		TDepart company = null;
		for (TDepart t:departs){
			if (t.getDid()==0){ // 公司
				company = t;
				break;
			}
		}
		// Without an entry whose did is 0 no tree is built and the container stays empty, though
		// submit still returns the pre-set ids.
		if (company!=null){
			departs.remove(company);
			TreeNode root = TreeNode.root();
			TreeNode companyNode = new TreeNode(company).setViewHolder(new SelectableItemHolder(this));
			// Only entries whose fid is 0 hang directly under the company; deeper levels come from
			// each department's own departs list.
			loopAddSons(companyNode,departs,0);
			setCheckValue(companyNode,company.getDid());
			root.addChildren(companyNode);
			tView = new AndroidTreeView(this, root);
			tView.setDefaultAnimation(true);
			tView.setDefaultContainerStyle(R.style.TreeNodeStyle);
			container.addView(tView.getView());
			tView.expandAll();
		}
	}

	// Marks the node selected when did appears in selDids; it runs on every node as it is built,
	// so pre-set ids show ticked.
	private void setCheckValue(TreeNode node,int did){
		for (int i=0;i<selDids.size();i++){
			if (did==selDids.get(i)){
				node.setSelected(true);
				break;
			}
		}
	}
	// Adds under root a node for each entry of departs whose fid equals fid, then recurses into
	// that entry's own departs list with its did as the next fid; a null or empty list ends the
	// branch.
	private void loopAddSons(TreeNode root,List<TDepart> departs,int fid){
		if (departs==null||departs.size()==0) return;
		for (TDepart t:departs){
			if (t.getFid()==fid){
				TreeNode departNode = new TreeNode(t).setViewHolder(new SelectableItemHolder(this));
				loopAddSons(departNode,t.departs,t.getDid());
				setCheckValue(departNode,t.getDid());
				root.addChild(departNode);
			}
		}
	}
	private class SelectableItemHolder extends TreeNode.BaseNodeViewHolder<TDepart> {

		private TextView tvValue;
		private ImageView group_indicator;
		private CheckBox nodeSelector;

		public SelectableItemHolder(Context context) {
			super(context);
		}

		@Override
		public View createNodeView(final TreeNode node, final TDepart tDepart) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View view = inflater.inflate(R.layout.g5_1_org_selcheck_item, null, false);
			tvValue = (TextView) view.findViewById(R.id.node_value);
			tvValue.setText(tDepart.getName());
			group_indicator = (ImageView) view.findViewById(R.id.group_indicator);
			// 设置展开状态icon
			if (node.isLeaf()) {
				group_indicator.setVisibility(View.GONE);
			} else {
				if (node.isExpanded()){
					group_indicator.setImageResource(R.drawable.indicator_expanded);
				}else {
					group_indicator.setImageResource(R.drawable.indicator_unexpanded);
				}
			}
			nodeSelector = (CheckBox) view.findViewById(R.id.node_selector);
			// Attached before setChecked below, so if that call changes the box the listener runs
			// and selDids stays in step with the node.
			nodeSelector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					node.setSelected(isChecked);
					// find in list
					boolean found = false;
					// The Integer is unboxed here, so ids compare by value.
					for (Integer i:selDids){
						if (i==tDepart.getDid()){
							found = true;
							break;
						}
					}
					if (isChecked){
						if (!found){
							selDids.add(tDepart.getDid());
						}
					}else {
						if (found){
							// The cast makes this remove by value; remove(int) would take out the
							// element at that index instead.
							selDids.remove((Integer)tDepart.getDid());
						}
					}
				}
			});
			nodeSelector.setChecked(node.isSelected());
			// The company row (did 0) gets no checkbox, so it can't be ticked from the tree.
			if (tDepart.getDid()==0){ // 根节点不可选
				nodeSelector.setVisibility(View.GONE);
			}else {
				nodeSelector.setVisibility(View.VISIBLE);
			}
			return view;
		}

		@Override
		public void toggle(boolean active) {
			if (active){
				group_indicator.setImageResource(R.drawable.indicator_expanded);
			}else {
				group_indicator.setImageResource(R.drawable.indicator_unexpanded);
			}
		}

		@Override
		public void toggleSelectionMode(boolean editModeEnabled) {
			// Re-syncs the checkbox from the selected flag of the node held by the base holder.
			nodeSelector.setChecked(mNode.isSelected());
		}

	}
	@OptionsItem
	void submit(){
		// Allows at most 10 ids: 10 goes through, while 11 shows a toast and nothing is returned.
		if (selDids.size()>10){
			showMiddleToast(R.string.company_org_sel_depart_max10);
			return;
		}
		// With nothing ticked the user must confirm in a dialog; only the positive button goes on
		// to doSubmit.
		if (selDids.size()==0){ // not check
			showDialog(getString(R.string.dlg_title_hint), getString(R.string.company_org_sel_depart_not),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doSubmit();
						}
					}, null);
		}else {
			doSubmit();
		}
		}

	private void doSubmit(){
		// result
		String dids = "";
		// Joins ids in list order with commas, e.g. [3, 7] gives "3,7"; an empty selection gives
		// an empty string.
		for (int i=0;i<selDids.size();i++){
			if (i>0) dids+= ",";
			dids += String.valueOf(selDids.get(i));
		}
		Intent intent = new Intent();
		intent.putExtra(EXTRA_SELORGLIST,dids);
		setResult(RESULT_OK,intent);
		finish();
	}
}
