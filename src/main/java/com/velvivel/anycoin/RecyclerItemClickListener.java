package com.velvivel.anycoin;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap on a row with onItemClick(clicked, position, row), where clicked is the visible
 * clickable view inside the row under the finger (null when there is none), and a long press on a
 * row with onLongItemClick(row, position).
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position, View childView);

        void onLongItemClick(View view, int position);
    }

    private OnItemClickListener _listener;
    private GestureDetector _gestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        _listener = listener;
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (row == null || _listener == null) return;
                int position = recyclerView.getChildAdapterPosition(row);
                if (position != RecyclerView.NO_POSITION) {
                    _listener.onLongItemClick(row, position);
                }
            }
        });
    }

    // MARK: - OnItemTouchListener

    /**
     * Every event goes through the gesture detector; only the end of a tap on a row is taken.
     */
    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        boolean isTap = _gestureDetector.onTouchEvent(e);
        View row = view.findChildViewUnder(e.getX(), e.getY());
        if (!isTap || row == null || _listener == null) {
            return false;
        }
        int position = view.getChildAdapterPosition(row);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        View clicked = null;
        if (row instanceof ViewGroup) {
            clicked = _findClickableChildUnder((ViewGroup) row,
                                               e.getX() - row.getLeft() - row.getTranslationX(),
                                               e.getY() - row.getTop() - row.getTranslationY());
        }
        _listener.onItemClick(clicked, position, row);
        return true;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) { }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

    // MARK: - Hit test

    /**
     * x and y are in the group's own coordinates. Like touch dispatch, children are tried from the
     * top one down, and a view that is not clickable lets the touch through to what lies below.
     */
    private View _findClickableChildUnder(ViewGroup group, float x, float y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            float childX = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
            float childY = y + group.getScrollY() - child.getTop() - child.getTranslationY();
            if (childX < 0 || childY < 0 || childX >= child.getWidth() || childY >= child.getHeight()) continue;
            if (child instanceof ViewGroup) {
                View found = _findClickableChildUnder((ViewGroup) child, childX, childY);
                if (found != null) return found;
            }
            if (child.isClickable()) return child;
        }
        return null;
    }

}
