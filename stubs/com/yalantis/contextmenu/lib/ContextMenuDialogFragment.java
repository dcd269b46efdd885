/*
 * Stand-in for the Yalantis context-menu library (not served by any registry): a small replacement
 * written from the app's callers. A dialog fragment at the top right that lists the menu rows
 * (title and icon) and tells the listener the position of the row tapped.
 */
package com.yalantis.contextmenu.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.util.List;

public class ContextMenuDialogFragment extends DialogFragment {

    private MenuParams mMenuParams;
    private OnMenuItemClickListener mItemClickListener;

    public static ContextMenuDialogFragment newInstance(MenuParams menuParams) {
        ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
        // The params live only in a field here, not in the fragment's arguments as in the library,
        // so a fragment the system re-creates has none, which onCreate handles.
        fragment.mMenuParams = menuParams;
        return fragment;
    }

    public void setItemClickListener(OnMenuItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mMenuParams == null) {
            // Re-created by the system without its params: nothing to show.
            setShowsDialog(false);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mMenuParams == null) {
            return dialog;
        }

        float density = context.getResources().getDisplayMetrics().density;
        int rowHeight = mMenuParams.getActionBarSize() > 0 ? mMenuParams.getActionBarSize() : (int) (56 * density);
        int pad = (int) (12 * density);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        column.setClipToPadding(mMenuParams.isClipToPadding());

        List<MenuObject> objects = mMenuParams.getMenuObjects();
        for (int i = 0; objects != null && i < objects.size(); i++) {
            MenuObject mo = objects.get(i);
            final int position = i;

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            row.setPadding(pad, 0, 0, 0);
            if (mo.getBgResource() != 0) {
                row.setBackgroundResource(mo.getBgResource());
            }

            TextView title = new TextView(context);
            title.setText(mo.getTitle());
            title.setTextColor(Color.DKGRAY);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setPadding(0, 0, pad, 0);
            row.addView(title);

            ImageView icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            if (mo.getResource() != 0) {
                icon.setImageResource(mo.getResource());
            }
            row.addView(icon, new LinearLayout.LayoutParams(rowHeight, rowHeight));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        mItemClickListener.onMenuItemClick(v, position);
                    }
                    dismiss();
                }
            });
            column.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));

            if (i < objects.size() - 1 && mo.getDividerColor() != Integer.MAX_VALUE) {
                View divider = new View(context);
                divider.setBackgroundColor(mo.getDividerColor());
                column.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }

            // Rows here only fade in, each starting one animation duration after the row above it,
            // instead of the library's flip-in animation.
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(mMenuParams.getAnimationDuration());
            fade.setStartOffset(mMenuParams.getAnimationDuration() * i);
            row.startAnimation(fade);
        }

        dialog.setContentView(column);
        dialog.setCanceledOnTouchOutside(mMenuParams.isClosableOutside());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }
}
