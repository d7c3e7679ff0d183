/*
 * Slides the fragment's root view horizontally into place and back out over 200 ms, setting its
 * visibility when each slide ends. show captures the view's starting X offset in _translationX and
 * hide animates back to that offset, then resets it to zero. _mnuView is only assigned in onStart,
 * so show and hide must not be called before then.
 */
package com.velvivel.anycoin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.fragment.app.Fragment;

public class SlideSideMenuFragment extends Fragment {

    private int _translationX;
    private boolean _isShow;
    private View _mnuView;

    @Override
    public void onStart() {
        super.onStart();

        _mnuView = getView();
    }

    /**
     * Proceeds only while _translationX is zero, which holds before the first show and after each
     * hide. For example, a view at -300 slides from -300 to 0 and -300 is stored.
     */
    public void show() {
        if (_translationX != 0) {
            return;
        }

        _translationX = (int) _mnuView.getTranslationX();
        // Made visible before animating so the view can be seen sliding in.
        _mnuView.setVisibility(View.VISIBLE);
        _animSideMnu(_mnuView, _translationX, 0, View.VISIBLE);
        _isShow = true;
    }

    public void hide() {
        // Slides from 0 back to the stored offset and sets GONE only at the end, so the view stays
        // visible while it slides out.
        _animSideMnu(_mnuView, 0, _translationX, View.GONE);
        _translationX = 0;
        _isShow = false;
    }

    public boolean isShow() {
        return _isShow;
    }

    private void _animSideMnu(final View sideMnu, int from, int to, final int onEndTask) {
        ValueAnimator sideSlideObserver = ValueAnimator.ofInt(from, to);
        sideSlideObserver.setDuration(200);
        sideSlideObserver.start();
        sideSlideObserver.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animProgress = ((Integer) animation.getAnimatedValue()).intValue();
                sideMnu.setTranslationX(animProgress);
                sideMnu.requestLayout();
            }
        });
        sideSlideObserver.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                sideMnu.setVisibility(onEndTask);
            }
        });

    }

}
