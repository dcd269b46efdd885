/*
 * Lets the user pick one department from the company tree and returns its id. initViews builds the
 * tree from Login's department list. The entry with did 0 becomes the root, its children are the
 * entries whose fid is 0, and each deeper level comes from a department's own departs list. Every
 * node view registers its check image in fid2CheckList. Tapping a selector repaints all registered
 * images and updates curFid, which submit returns under EXTRA_SELDEPART.
 */
package com.oblato.zozo.activity.work;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.comdb.entity.TDepart;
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

@EActivity(R.layout.g5_1_activity_depart_sel)
@OptionsMenu(R.menu.menu_common_ok)
public class G5_1_DepartSelActivity extends BackActivity {
    
    @ViewById ViewGroup container;
    private AndroidTreeView tView;
    
    /**
     * Check images created by the node holder, paired with department ids; changeSelFid walks this
     * list so only the chosen id shows as checked.
     */
    private List<Fid2Check> fid2CheckList = new ArrayList<Fid2Check>();
    
    public static final String EXTRA_SELDEPART = "depart";
    
    /**
     * The department id marked when the screen opens; it changes as the user taps selectors, and
     * submit returns it.
     */
    @Extra int curFid;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @AfterViews
    void initViews() {
        List<TDepart> departList = Login.instance().getCompany().departsList();
        
        // fork depart list
        List<TDepart> departs = new ArrayList<TDepart>();
        // Working on a copy means removing the company entry below leaves Login's list untouched.
        departs.addAll(departList);

        // build tree node
        TDepart company = null;
        // The first entry with did 0 is taken as the company root; if there is none, no tree is
        // shown.
        for (TDepart t : departs) {
            if (t.getDid() == 0) { // company
                company = t;
                break;
            }
        }
        if (company != null) {
            departs.remove(company);
            
            TreeNode root = TreeNode.root();
            TreeNode s1 = new TreeNode(company).setViewHolder(new SelectableItemHolder(this));
            // Starting with fid 0 attaches the departments that sit directly under the company.
            loopAddSons(s1, departs, 0);
            setCheckValue(s1, company.getDid());
            root.addChildren(s1);
            
            tView = new AndroidTreeView(this, root);
            tView.setDefaultAnimation(true);
            tView.setDefaultContainerStyle(R.style.TreeNodeStyle);
            container.addView(tView.getView());
            
            tView.expandAll();
        }
        
    }
    
    /**
     * Marks the node selected only when its id equals the current choice; this is tree-node state,
     * separate from the check images drawn by the holder.
     */
    private void setCheckValue(TreeNode node, int did) {
        if (did == curFid) {
            node.setSelected(true);
        } else {
            node.setSelected(false);
        }
    }
    
    /**
     * Adds as children of root each department whose fid equals the given id, then recurses into
     * that department's own departs list using its did as the new parent id. For example, with fid
     * 0 a department with did 5 and fid 0 is added, and its sub-list is then searched for entries
     * with fid 5.
     */
    private void loopAddSons(TreeNode root, List<TDepart> departs, int fid) {
        if (departs == null || departs.size() == 0) {
            return;
        }
        for (TDepart t : departs) {
            if (t.getFid() == fid) {
                TreeNode s1 = new TreeNode(t).setViewHolder(new SelectableItemHolder(this));
                loopAddSons(s1, t.departs, t.getDid());
                setCheckValue(s1, t.getDid());
                root.addChild(s1);
            }
        }
    }
    
    private static class Fid2Check {
        
        int fid;
        ImageView checkImage;
        
        public Fid2Check(int ifid, ImageView iv) {
            fid = ifid;
            checkImage = iv;
        }
        
    }
    
    /**
     * Sets every registered image to checked when its id equals fid and to unchecked otherwise,
     * then records fid as the choice.
     */
    private void changeSelFid(int fid) {
        for (Fid2Check fc : fid2CheckList) {
            if (fid == fc.fid) {
                fc.checkImage.setImageResource(R.drawable.checkbox_circle_checked);
            } else {
                fc.checkImage.setImageResource(R.drawable.checkbox_circle_unchecked);
            }
        }
        
        curFid = fid;
    }
    
    private class SelectableItemHolder extends TreeNode.BaseNodeViewHolder<TDepart> {
        
        private TextView tvValue;
        
        private ImageView group_indicator;
        
        private ImageView nodeSelector;
        
        public SelectableItemHolder(Context context) {
            super(context);
        }
        
        @Override
        public View createNodeView(final TreeNode node, final TDepart tDepart) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.g5_1_depart_selcheck_item, null, false);
            
            tvValue = (TextView) view.findViewById(R.id.node_value);
            tvValue.setText(tDepart.getName());
            
            group_indicator = (ImageView) view.findViewById(R.id.group_indicator);
            if (node.isLeaf()) {
                group_indicator.setVisibility(View.GONE);
            } else if (node.isExpanded()) {
                group_indicator.setImageResource(R.drawable.indicator_expanded);
            } else {
                group_indicator.setImageResource(R.drawable.indicator_unexpanded);
            }
            
            nodeSelector = (ImageView) view.findViewById(R.id.node_selector);
            // The initial image follows curFid, so it matches the choice at the moment the view is
            // built.
            if (tDepart.getDid() == curFid) {
                nodeSelector.setImageResource(R.drawable.checkbox_circle_checked);
            } else {
                nodeSelector.setImageResource(R.drawable.checkbox_circle_unchecked);
            }
            nodeSelector.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    changeSelFid(tDepart.getDid());
                }
            });
            fid2CheckList.add(new Fid2Check(tDepart.getDid(), nodeSelector));
            
            return view;
        }
        
        /**
         * Swaps the expand indicator as the node opens or closes.
         */
        @Override
        public void toggle(boolean active) {
            if (active) {
                group_indicator.setImageResource(R.drawable.indicator_expanded);
            } else {
                group_indicator.setImageResource(R.drawable.indicator_unexpanded);
            }
        }
    }
    
    @OptionsItem
     void submit() {
        
        Intent intent = new Intent();
        // curFid is returned even if the user changed nothing, so the caller then gets back the id
        // it passed in.
        intent.putExtra(EXTRA_SELDEPART, curFid);
        setResult(RESULT_OK, intent);
        finish();
    }
    
}
