/*
 * Shows an order's work sheet: the check-in location, the description and two photo grids, the
 * first filled from imagesA and the second from imagesB. After the views are bound it wires both
 * grids, draws the still-unfilled sheet and then fetches the sheet for curTid; the reply fills
 * workSheet, and the same refresh method redraws everything. The two string lists are shared with
 * their adapters, so a refresh refills them in place and notifies. A tap on a photo opens a pager
 * over that grid's photos with editing off.
 */
package com.oblato.zozo.activity.shifu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.activity.ImagePagerActivity_;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Shifu;
import com.oblato.zozo.model.ShifuWorkSheet;
import com.oblato.zozo.view.AutoHeightGridView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * Read-only view of an order's work sheet (check-in, description, photos before and after the
 * work), for the publisher. H2_2_WorkDetailActivity is the worker's editor of the same sheet.
 */
@EActivity(R.layout.h2_3_activity_work_sheet)
public class H2_3_WorkSheetActivity extends BackActivity {

    @Extra int curTid;
    @Extra Shifu shifu;

    @ViewById TextView checkindata;
    @ViewById TextView contentview;
    @ViewById AutoHeightGridView gridViewA;
    @ViewById AutoHeightGridView gridViewB;
    @ViewById TextView emptyview;

    /**
     * Handed to the adapters by reference; change their content, never the list objects, or the
     * grids stop seeing updates.
     */
    private ArrayList<String> mDataA = new ArrayList<String>();
    private ArrayList<String> mDataB = new ArrayList<String>();
    private SheetImageAdapter gridAdapterA;
    private SheetImageAdapter gridAdapterB;

    /**
     * Starts unfilled, so the first updateSheetValue shows an empty sheet until the reply arrives.
     */
    private ShifuWorkSheet workSheet = new ShifuWorkSheet();
    /**
     * True while a getsheet request is pending, so a second call to webUpdate does nothing.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initView() {
        if (shifu != null) {
            getSupportActionBar().setSubtitle(shifu.title);
        }
        gridAdapterA = new SheetImageAdapter(this, mDataA);
        gridViewA.setAdapter(gridAdapterA);
        gridViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showImages(mDataA, position);
            }
        });

        gridAdapterB = new SheetImageAdapter(this, mDataB);
        gridViewB.setAdapter(gridAdapterB);
        gridViewB.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showImages(mDataB, position);
            }
        });

        // The adapters must exist before this call, because it notifies both of them.
        updateSheetValue();
        webUpdate();
    }

    private void showImages(ArrayList<String> images, int position) {
        Intent intent = new Intent(this, ImagePagerActivity_.class);
        // A copy, so the pager gets the photos as they are now even if a later reply refills the
        // list.
        ArrayList<String> arrayUri = new ArrayList<String>();
        arrayUri.addAll(images);
        intent.putExtra("mArrayUri", arrayUri);
        intent.putExtra("mPagerPosition", position);
        intent.putExtra("needEdit", false);
        startActivity(intent);
    }

    private void updateSheetValue() {
        checkindata.setText(workSheet.getLocationString());
        contentview.setText(workSheet.content);

        // Each stored image name goes through WebMgr.composeShifuPath to get the string given to
        // the image loader; a null list leaves the grid empty.
        mDataA.clear();
        if (workSheet.imagesA != null) {
            for (String item : workSheet.imagesA) {
                mDataA.add(WebMgr.composeShifuPath(item));
            }
        }
        gridAdapterA.notifyDataSetChanged();

        mDataB.clear();
        if (workSheet.imagesB != null) {
            for (String item : workSheet.imagesB) {
                mDataB.add(WebMgr.composeShifuPath(item));
            }
        }
        gridAdapterB.notifyDataSetChanged();
    }

    private void webUpdate() {
        if (!isLoading) {
            isLoading = true;
            showProgressBar(true, R.string.loading);
            RequestParams params = new RequestParams();
            params.put("type", "getsheet");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("tid", curTid);

            WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    isLoading = false;
                    showProgressBar(false);
                    if (0 == error) {
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "H2_3 getsheet:" + json.toString());
                        // Status 1 with data redraws and hides the empty view; status 1 without
                        // data changes nothing and shows no toast.
                        if (1 == status) {
                            JSONObject sheetObject = json.optJSONObject("data");
                            if (sheetObject != null) {
                                workSheet.fromJson(sheetObject);
                                updateSheetValue();
                                emptyview.setVisibility(View.GONE);
                            }
                            return;
                        } else if (463 == status) {
                            emptyview.setVisibility(View.VISIBLE);
                            emptyview.setText(R.string.shifu_worksheet_no_data);
                            return;
                        }
                    }
                    // Reached on a transport error or on any status other than 1 and 463.
                    showMiddleToast(R.string.shifu_error_worksheet_update_error);
                }

                @Override
                public void done() {
                }
            });
        }
    }

    /**
     * Square image cells for one grid, reading the caller's list directly rather than a copy.
     */
    private static class SheetImageAdapter extends BaseAdapter {
        private Context mContext;
        private List<String> dataSource;
        /**
         * Width and height of each cell: the screen width in pixels divided by 3, so a 1080-pixel
         * screen gives 360.
         */
        private int itemWidth;

        public SheetImageAdapter(Context context, List<String> list) {
            mContext = context;
            dataSource = list;
            // Three pictures per row, like the editor's grids.
            itemWidth = context.getResources().getDisplayMetrics().widthPixels / 3;
        }

        @Override
        public int getCount() {
            return dataSource.size();
        }

        @Override
        public Object getItem(int position) {
            return dataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A new cell is built only when there is no view to recycle; a recycled one keeps its
            // size and crop settings.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
            } else {
                imageView = (ImageView) convertView;
            }
            // Runs for recycled cells as well, so the loader replaces whatever photo the view
            // showed before.
            ImageLoader.getInstance().displayImage(dataSource.get(position), imageView, ImageLoadTool.optionsImage);
            return imageView;
        }
    }
}
