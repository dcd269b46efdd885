/*
 * A click listener for image thumbnails that reads a ClickImageParam from the tapped view's tag
 * and starts the image pager with that param's url list, start position and edit flag as extras.
 * Views whose tag is anything else are ignored. A listener built from a Fragment starts the pager
 * through that fragment. Otherwise it uses the stored context, or the view's own context, adding a
 * new-task flag when that context is not an Activity.
 */
package com.oblato.zozo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.oblato.zozo.activity.ImagePagerActivity_;

import java.util.ArrayList;

/**
 * Tap on a thumbnail: opens the full-screen image pager with what the view's tag
 * (a ClickImageParam) names.
 */
public class ClickSmallImage implements View.OnClickListener {

    private Context mContext;
    private Fragment mFragment;

    public ClickSmallImage(Context context) {
        mContext = context;
    }

    public ClickSmallImage(Fragment fragment) {
        mFragment = fragment;
        // getActivity() is null while the fragment is not attached, so mContext may stay null
        // here.
        mContext = fragment.getActivity();
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (!(tag instanceof ClickImageParam)) {
            return;
        }
        ClickImageParam param = (ClickImageParam) tag;
        // Falls back to the view's context when none was stored, e.g. the fragment had no activity
        // yet when this listener was built.
        Context context = mContext != null ? mContext : v.getContext();
        Intent intent = new Intent(context, ImagePagerActivity_.class);
        intent.putExtra("mArrayUri", param.urls);
        intent.putExtra("mPagerPosition", param.pos);
        intent.putExtra("needEdit", param.needEdit);
        if (mFragment != null) {
            mFragment.startActivity(intent);
        } else {
            if (!(context instanceof Activity)) {
                // Starting an activity from a non-Activity context, such as the application, needs
                // FLAG_ACTIVITY_NEW_TASK or the platform throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    public static class ClickImageParam {
        public ArrayList<String> urls;
        public int pos;
        public boolean needEdit;

        public ClickImageParam(ArrayList<String> urls, int pos, boolean needEdit) {
            this.urls = urls;
            this.pos = pos;
            this.needEdit = needEdit;
        }

        /**
         * A single picture gives a one-element list opened at position 0 and not editable.
         */
        public ClickImageParam(String url) {
            this.urls = new ArrayList<String>();
            this.urls.add(url);
            this.pos = 0;
            this.needEdit = false;
        }
    }
}
