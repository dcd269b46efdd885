/*
 * Stand-in for the JazzyListView library (not served by any registry): a small replacement written
 * from the app's callers. A ListView that lets its JazzyEffect animate each row that scrolls into
 * view for the first time in the current scroll.
 */
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class JazzyListView extends ListView {

    private static final int DURATION = 600;

    private JazzyEffect mEffect;
    private OnScrollListener mOuterListener;
    private int mFirstVisible = -1;
    private int mLastVisible = -1;

    public JazzyListView(Context context) {
        super(context);
        init();
    }

    public JazzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JazzyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOuterListener != null) {
                    mOuterListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                animateNewRows(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
                if (mOuterListener != null) {
                    mOuterListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /**
     * Only an effect object is taken here; the library also accepts its built-in effect constants.
     */
    public void setTransitionEffect(JazzyEffect effect) {
        mEffect = effect;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mFirstVisible = -1;
        mLastVisible = -1;
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOuterListener = l;
    }

    private void animateNewRows(int first, int last) {
        if (mEffect == null || getChildCount() == 0) {
            return;
        }
        // Rows shown on the first layout are not animated; only rows that a scroll brings in.
        if (mFirstVisible >= 0 && mLastVisible >= 0) {
            if (first < mFirstVisible) {
                for (int p = first; p < Math.min(mFirstVisible, last + 1); p++) {
                    animateRow(p, first, -1);
                }
            }
            if (last > mLastVisible) {
                for (int p = Math.max(mLastVisible + 1, first); p <= last; p++) {
                    animateRow(p, first, 1);
                }
            }
        }
        mFirstVisible = first;
        mLastVisible = last;
    }

    private void animateRow(int position, int first, int direction) {
        View item = getChildAt(position - first);
        if (item == null) {
            return;
        }
        item.animate().cancel();
        mEffect.initView(item, position, direction);
        ViewPropertyAnimator animator = item.animate().setDuration(DURATION);
        mEffect.setupAnimation(item, position, direction, animator);
        animator.start();
    }
}
