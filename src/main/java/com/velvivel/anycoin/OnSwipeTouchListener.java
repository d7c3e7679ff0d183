package com.velvivel.anycoin;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeLeft, onSwipeRight, onSwipeTop or onSwipeBottom on a fling in that direction; each
 * does nothing unless overridden. onTouch takes only the first touch of a gesture, so a plain view
 * such as a side panel receives the rest of it; every later event still goes on to the view's own
 * handling, so a list keeps scrolling and swiping its rows.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private GestureDetector _gestureDetector;
    private boolean _isDownSeen = false;

    public OnSwipeTouchListener(Context context) {
        _gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * A gesture whose first touch went to a child (a list taking it over from a row's button) is
     * not fed to the detector, which would measure it from an old first touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            _isDownSeen = true;
        }
        if (!_isDownSeen) {
            return false;
        }
        boolean handled = _gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            _isDownSeen = false;
        }
        return handled && action == MotionEvent.ACTION_DOWN;
    }

    public void onSwipeLeft() { }

    public void onSwipeRight() { }

    public void onSwipeTop() { }

    public void onSwipeBottom() { }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * The longer of the two moves decides the direction; it must pass both thresholds.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) return false;
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) onSwipeRight(); else onSwipeLeft();
                    return true;
                }
            } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffY > 0) onSwipeBottom(); else onSwipeTop();
                return true;
            }
            return false;
        }
    }

}
