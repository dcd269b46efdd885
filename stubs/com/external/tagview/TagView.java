/*
 * Stand-in for the vendored TagView library's view (its sources are not in the tree): a small
 * replacement written from the app's callers. Lays its tags out as rounded labels, left to right,
 * wrapping into rows. A tap on a label goes to the OnTagClickListener; a deletable tag shows an
 * "×" whose tap removes the tag and tells the OnTagDeleteListener.
 */
package com.external.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TagView extends ViewGroup {

    private final List<Tag> mTags = new ArrayList<Tag>();
    private OnTagClickListener mClickListener;
    private OnTagDeleteListener mDeleteListener;
    private int mWidth = 0;
    private final int mSpacing;

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpacing = dp(6);
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public void addTag(Tag tag) {
        mTags.add(tag);
        drawTags();
    }

    public void insertTagBeforeLast(Tag tag) {
        mTags.add(Math.max(0, mTags.size() - 1), tag);
        drawTags();
    }

    public void remove(int position) {
        if (position >= 0 && position < mTags.size()) {
            mTags.remove(position);
            drawTags();
        }
    }

    public void removeAllTags() {
        mTags.clear();
        drawTags();
    }

    public void setOnTagClickListener(OnTagClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void setOnTagDeleteListener(OnTagDeleteListener deleteListener) {
        mDeleteListener = deleteListener;
    }

    /** Width the tags are laid out in; 0 until the view is measured or given one. */
    public int getmWidth() {
        return mWidth;
    }

    public void setmWidth(int width) {
        mWidth = width;
        requestLayout();
    }

    private void drawTags() {
        removeAllViews();
        for (int i = 0; i < mTags.size(); i++) {
            addView(makeTagView(mTags.get(i)));
        }
    }

    private View makeTagView(final Tag tag) {
        LinearLayout chip = new LinearLayout(getContext());
        chip.setOrientation(LinearLayout.HORIZONTAL);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(dp(10), dp(4), dp(10), dp(4));
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, shape(tag, tag.layoutColorPress));
        bg.addState(new int[]{}, shape(tag, tag.layoutColor));
        chip.setBackgroundDrawable(bg);

        TextView label = new TextView(getContext());
        label.setText(tag.text);
        label.setTextColor(tag.tagTextColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setSingleLine(true);
        chip.addView(label);

        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mTags.indexOf(tag);
                if (mClickListener != null && position >= 0) {
                    mClickListener.onTagClick(tag, position);
                }
            }
        });

        if (tag.isDeletable) {
            TextView delete = new TextView(getContext());
            delete.setText("×");
            delete.setTextColor(tag.deleteIndicatorColor);
            delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            delete.setPadding(dp(6), 0, 0, 0);
            delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = mTags.indexOf(tag);
                    if (position >= 0) {
                        remove(position);
                        if (mDeleteListener != null) {
                            mDeleteListener.onTagDeleted(tag, position);
                        }
                    }
                }
            });
            chip.addView(delete);
        }
        return chip;
    }

    private GradientDrawable shape(Tag tag, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dpf(tag.radius));
        if (tag.layoutBorderSize > 0) {
            d.setStroke((int) Math.max(1, dpf(tag.layoutBorderSize)), tag.layoutBorderColor);
        }
        return d;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int available = widthMode == MeasureSpec.UNSPECIFIED ? mWidth : MeasureSpec.getSize(widthMeasureSpec);
        int inner = available - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(inner > 0 ? inner : 0,
                    inner > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            if (inner > 0 && x > 0 && x + w > inner) {
                x = 0;
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            x += w + mSpacing;
            widest = Math.max(widest, x - mSpacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
                : (widthMode == MeasureSpec.AT_MOST ? MeasureSpec.getSize(widthMeasureSpec)
                        : widest + getPaddingLeft() + getPaddingRight());
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int inner = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > inner) {
                x = 0;
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + mSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0) {
            mWidth = w;
        }
    }

    private int dp(int v) {
        return (int) (dpf(v) + 0.5f);
    }

    private float dpf(float v) {
        return v * getResources().getDisplayMetrics().density;
    }
}
