/*
 * Stand-in for the vendored DynamicGrid library's view (its sources are not in the tree): a small
 * GridView written from the app's callers. In edit mode a finger dragged from one item over others
 * moves that item there through the adapter's DynamicGridAdapterInterface.reorderItems, and the
 * OnDragListener hears the start and every change of position.
 */
package com.external.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private boolean mEditMode = false;
    private int mDragPosition = INVALID_POSITION;
    private OnDragListener mDragListener;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDragListener(OnDragListener dragListener) {
        mDragListener = dragListener;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /** Edit mode; the drag starts when the user puts a finger on an item. */
    public void startEditMode() {
        startEditMode(INVALID_POSITION);
    }

    /** Edit mode, dragging the item at position (the one under the finger right now). */
    public void startEditMode(int position) {
        mEditMode = true;
        if (position != INVALID_POSITION) {
            startDrag(position);
        }
    }

    public void stopEditMode() {
        mEditMode = false;
        endDrag();
    }

    private void startDrag(int position) {
        if (!canReorder(position)) {
            return;
        }
        mDragPosition = position;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        markDragged();
        if (mDragListener != null) {
            mDragListener.onDragStarted(position);
        }
    }

    private void endDrag() {
        mDragPosition = INVALID_POSITION;
        markDragged();
    }

    private boolean canReorder(int position) {
        ListAdapter adapter = getAdapter();
        if (position == INVALID_POSITION || !(adapter instanceof DynamicGridAdapterInterface)) {
            return false;
        }
        return ((DynamicGridAdapterInterface) adapter).canReorder(position);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mEditMode) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mEditMode) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mDragPosition == INVALID_POSITION) {
                    startDrag(pointToPosition(x, y));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragPosition != INVALID_POSITION) {
                    int target = pointToPosition(x, y);
                    if (target != INVALID_POSITION && target != mDragPosition && canReorder(target)) {
                        moveDragged(target);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Started from a long press, the grid's own touch handling still holds the press; end it.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    private void moveDragged(int target) {
        int from = mDragPosition;
        ListAdapter adapter = getAdapter();
        ((DynamicGridAdapterInterface) adapter).reorderItems(from, target);
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
        mDragPosition = target;
        if (mDragListener != null) {
            mDragListener.onDragPositionsChanged(from, target);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        markDragged();
    }

    /** The dragged item is shown faded, the others normally. */
    private void markDragged() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setAlpha(first + i == mDragPosition ? 0.5f : 1f);
        }
    }
}
