/*
 * Lets the user turn each removable work-grid app on or off and writes the choice back to the
 * saved grid on leaving. initViews builds one row for each entry of WorkGridSetting.WGIDEFAULTS
 * and marks it valid when an item of the same type is already in the saved gridList. The adapter's
 * buttons flip valid on those same WorkGridItem objects. On back, submit adds newly valid items to
 * gridList and removes invalidated ones, then renumbers idx, saves the setting and sets RESULT_OK
 * before the activity finishes.
 */
package com.oblato.zozo.activity.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.model.Home.WorkGridItem;
import com.oblato.zozo.model.Setting.WorkGridSetting;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.b6_activity_app_manager)
public class B6_AppManagerActivity extends BackActivity {
    private AppAdapter adapter;

    @ViewById
    ListView listView;


    // data
    private List<WorkGridItem> wgiList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initViews() {
        // The saved grid; if it is null or empty, every row starts off.
        List<WorkGridItem> wgis = SettingMgr.instance(this).workGridSetting().gridList;
        for (int i = 0; i < WorkGridSetting.WGIDEFAULTS.length; i++) {
            // A fresh item is made from each default, so rows follow the order of the defaults,
            // not the saved order; only the valid flag comes from the saved list, matched by type.
            WorkGridItem wgi = new WorkGridItem(WorkGridSetting.WGIDEFAULTS[i]);
            boolean bfound = false;
            if (wgis != null && wgis.size() > 0)
            {
                for (WorkGridItem s : wgis)
                {
                    if (s.type == wgi.type)
                    {
                        bfound = true;
                        break;
                    }
                }
            }
            if (bfound)
            {
                wgi.valid = true;
            }
            else
            {
                wgi.valid = false;
            }
            wgiList.add(wgi);
        }
        adapter = new AppAdapter(this, wgiList);
        listView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Saves before super.onBackPressed finishes the activity, so that the result is set before
        // the activity closes.
        submit();
        super.onBackPressed();
    }

    void submit()
    {
        // Edited in place and then saved; any item added here is the row object from wgiList
        // itself.
        List<WorkGridItem> wgis = SettingMgr.instance(this).workGridSetting().gridList;
        //判断增加和删除
        for (WorkGridItem w : wgiList)
        {
            boolean bfound = false;
            WorkGridItem remove = null;
            // Looks for the saved item of the same type, if there is one.
            for (WorkGridItem o : wgis)
            {
                if (w.type == o.type)
                {
                    bfound = true;
                    remove = o;
                    break;
                }
            }
            // Four cases: on and absent means appended at the end; on and present means kept; off
            // and present means removed; off and absent means nothing changes.
            if (w.valid)
            {
                if (!bfound)
                {
                    wgis.add(w);
                }
            }
            else
            {
                if (bfound && remove != null)
                {
                    wgis.remove(remove);
                }
            }
        }
        //更新列表
        for (int i = 0; i < wgis.size(); i++)
        {
            // Renumbers idx to match list positions after the adds and removes. For example,
            // removing the second of three items leaves idx 0 and 1.
            WorkGridItem r = wgis.get(i);
            r.idx = i;
        }

        // Saved only after idx is renumbered, so the stored order matches the list.
        SettingMgr.instance(this).saveWorkGridSetting();

        Intent intent = new Intent();
        // An empty intent; RESULT_OK only tells the caller that the grid may have changed.
        setResult(RESULT_OK, intent);
    }


    /**
     * Its list holds the same WorkGridItem objects as wgiList, so a button toggle changes the item
     * that submit reads later.
     */
    private class AppAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater = null;
        private ArrayList<WorkGridItem> dataSource = new ArrayList<>();

        public AppAdapter(Context context, List<WorkGridItem> dataList) {
            mLayoutInflater = LayoutInflater.from(context);
            dataSource.addAll(dataList);
        }

        @Override
        public int getCount() {
            return dataSource == null ? 0 : dataSource.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            return position < getCount() && position >= 0 ? dataSource
                    .get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final WorkGridItem wgi = dataSource.get(position);
            AppViewHolder vh;
            // Inflates a row only when no recycled view is given, and caches its child views in
            // the holder set as the tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.b6_app_item,
                        parent, false);
                vh = new AppViewHolder();

                vh.icon = (ImageView) convertView.findViewById(R.id.icon);
                vh.name = (TextView) convertView.findViewById(R.id.name);
                vh.content = (TextView) convertView.findViewById(R.id.content);
                vh.onoffBtn = (Button) convertView.findViewById(R.id.onoffBtn);
                convertView.setTag(vh);
            } else {
                vh = (AppViewHolder) convertView.getTag();
            }

            vh.icon.setImageResource(wgi.imageid);
            vh.name.setText(getString(wgi.titleid));
            // A hint id of 0 or less means no hint, shown as empty text.
            int hintid = WorkGridSetting.getAppHintStringId(wgi.type);
            String hint = "";
            if (hintid > 0)
            {
                hint = getString(hintid);
            }
            vh.content.setText(hint);

            // Rows whose type canRemove rejects get a hidden button with no listener, so their
            // valid flag never changes here.
            if (WorkGridSetting.canRemove(wgi.type))
            {
                if (wgi.valid)
                {
                    vh.onoffBtn.setBackgroundResource(R.drawable.button_round_white);
                    vh.onoffBtn.setTextColor(getResources().getColor(R.color.font_black_content));
                    vh.onoffBtn.setText(getString(R.string.txt_common_remove));
                }
                else
                {
                    vh.onoffBtn.setBackgroundResource(R.drawable.button_round_green);
                    vh.onoffBtn.setTextColor(getResources().getColor(R.color.white));
                    vh.onoffBtn.setText(getString(R.string.txt_common_add));
                }


                // A final copy for the inner listener, which restyles this button directly instead
                // of redrawing the list.
                final Button fbtn = vh.onoffBtn;
                vh.onoffBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wgi.valid = !wgi.valid;
                        if (wgi.valid)
                        {
                            fbtn.setBackgroundResource(R.drawable.button_round_white);
                            fbtn.setTextColor(getResources().getColor(R.color.font_black_content));
                            fbtn.setText(getString(R.string.txt_common_remove));
                        }
                        else
                        {
                            fbtn.setBackgroundResource(R.drawable.button_round_green);
                            fbtn.setTextColor(getResources().getColor(R.color.white));
                            fbtn.setText(getString(R.string.txt_common_add));
                        }
                    }
                });
                vh.onoffBtn.setVisibility(View.VISIBLE);
            }
            else
            {
                // Clears any listener a recycled row may still carry from a removable item.
                vh.onoffBtn.setOnClickListener(null);
                vh.onoffBtn.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Child views of one row, kept as the row's tag so that findViewById is not repeated for
     * recycled rows.
     */
    static class AppViewHolder {
        ImageView icon;
        TextView name;
        TextView content;
        Button onoffBtn;
    }

}
