/*
 * Runs a six-slide tutorial overlay for the converter screen and tells the host activity when it
 * ends. The host must implement OnEventListener; onAttach checks this and throws otherwise.
 * onCreateView binds the slide, content and header views into three lists that share one index,
 * and leaves the panel hidden until showCover or start is called. start shows slide 0 with Next
 * and Skip, and each advance animates the current header's height toward the next header's, then
 * swaps slides. Reaching the second-to-last slide swaps in the Done button, and reaching the last
 * one ends the tutorial through _exit.
 */
package com.velvivel.anycoin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class ConverterFragmentTutorial extends Fragment {
    //------------------------------------------------------------------------------------------------------------------
    // interfaces
    public interface OnEventListener {
        /**
         * Called after the panel has been hidden, both from Skip and from reaching the last slide.
         */
        void onTutorialEnd();
    }

    private ConstraintLayout _tutorialPnl;
    /**
     * Index i in _slides, _contents and _headers belongs to the same slide; each list holds six
     * entries once _initBindUI has run.
     */
    private ArrayList<ConstraintLayout> _slides = new ArrayList<>();
    private ArrayList<ConstraintLayout> _contents = new ArrayList<>();
    private ArrayList<FrameLayout> _headers = new ArrayList<>();
    private ImageButton _doneBtn;
    private ImageButton _nextBtn;
    private Button _skip;
    /**
     * Set in onAttach from the host context; a context without the interface throws there, so it
     * is not null once attached.
     */
    private OnEventListener _listener;
    /**
     * Index of the shown slide, 0 to 5; start sets it to 0, and it advances only in the
     * animation's end callback, so it still names the outgoing slide while a transition runs.
     */
    private int _currentSlide;
    // Holds the automatic move to slide 1, so a tap that moves on first can drop it.
    private final Handler _autoNextHandler = new Handler();

    //------------------------------------------------------------------------------------------------------------------
    // implemented fragment methods
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Runs before onCreateView, so the listener is in place before any button that can reach
        // _exit exists.
        _initListener(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // false, because the fragment manager adds the returned view to container itself.
        View view = inflater.inflate(R.layout.converter_fragment_tutorial, container, false);
        _initUI(view);

        return view;
    }

    //------------------------------------------------------------------------------------------------------------------
    // init methods
    private void _initListener(Context context) {
        // A host without the interface fails here with ClassCastException rather than later, when
        // _exit calls the listener.
        if (context instanceof OnEventListener)
            _listener = (OnEventListener)context;
        else
            throw new ClassCastException(context.toString() + " must implement ConverterFragmentTutorial.OnEventListener");
    }

    private void _initUI(View view)
    {
        // Binding must come first, because the next step sets click listeners on the bound
        // buttons.
        _initBindUI(view);
        _initListenersUI();
        _initAnimator();
        _initAnimatorListeners();
    }

    private void _initBindUI(View view) {
        _tutorialPnl = view.findViewById(R.id.converterTutorialID);

        _slides.add(view.findViewById(R.id.converterTutorialSlide0ID));
        _slides.add(view.findViewById(R.id.converterTutorialSlide1ID));
        _slides.add(view.findViewById(R.id.converterTutorialSlide2ID));
        _slides.add(view.findViewById(R.id.converterTutorialSlide3ID));
        _slides.add(view.findViewById(R.id.converterTutorialSlide4ID));
        _slides.add(view.findViewById(R.id.converterTutorialSlide5ID));

        _contents.add(view.findViewById(R.id.converterTutorialSlide0ContentID));
        _contents.add(view.findViewById(R.id.converterTutorialSlide1ContentID));
        _contents.add(view.findViewById(R.id.converterTutorialSlide2ContentID));
        _contents.add(view.findViewById(R.id.converterTutorialSlide3ContentID));
        _contents.add(view.findViewById(R.id.converterTutorialSlide4ContentID));
        _contents.add(view.findViewById(R.id.converterTutorialSlide5ContentID));

        _headers.add(view.findViewById(R.id.converterTutorialSlide0HeaderID));
        _headers.add(view.findViewById(R.id.converterTutorialSlide1HeaderID));
        _headers.add(view.findViewById(R.id.converterTutorialSlide2HeaderID));
        _headers.add(view.findViewById(R.id.converterTutorialSlide3HeaderID));
        _headers.add(view.findViewById(R.id.converterTutorialSlide4HeaderID));
        _headers.add(view.findViewById(R.id.converterTutorialSlide5HeaderID));

        _doneBtn = view.findViewById(R.id.converterTutorialDoneBtnID);
        _nextBtn = view.findViewById(R.id.converterTutorialNextID);
        _skip = view.findViewById(R.id.converterTutorialSkipBtnID);

        // The panel starts GONE, so nothing shows until showCover or start is called.
        _hideTutorialPnl();
    }

    private void _initListenersUI() {
        _doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickDoneBtn();
            }
        });

        _nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickNextBtn();
            }
        });

        _skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickSkipBtn();
            }
        });
    }

    private void _initAnimator() {

    }

    private void _initAnimatorListeners() {

    }

    //------------------------------------------------------------------------------------------------------------------
    // listeners
    private void _onClickSkipBtn() {
        _skip();
    }

    private void _onClickDoneBtn() {
        _done();
    }

    private void _onClickNextBtn() {
        // Drops the pending automatic advance posted by start, so one tap moves exactly one slide
        // rather than two.
        _autoNextHandler.removeCallbacksAndMessages(null);
        _nextSlide();
    }

    //------------------------------------------------------------------------------------------------------------------
    // public methods
    public void showCover() {
        // Shows slide 0 as a static cover with every button hidden and no automatic advance;
        // _currentSlide is not reset here.
        _hideAll();
        _hideAllButtons();

        _showTutorialPnl();
        _slides.get(0).setVisibility(View.VISIBLE);
        _contents.get(0).setVisibility(View.VISIBLE);
    }

    public void start() {
        _navigationButtonsStartVisibility();

        _showTutorialPnl();

        // Resets the index so a second call to start begins from the first slide again.
        _currentSlide = 0;

        _hideAll();

        _slides.get(_currentSlide).setVisibility(View.VISIBLE);
        _contents.get(_currentSlide).setVisibility(View.VISIBLE);

        // Moves to slide 1 after 2000 ms without any user input; Next or an exit drops it.
        _autoNextHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _nextSlide();
            }
        }, 2000);
    }

    //------------------------------------------------------------------------------------------------------------------
    // private methods
    private void _hideAll() {
        for (ConstraintLayout slide: _slides)
            slide.setVisibility(View.INVISIBLE);
    }

    private void _done() {
        // Done is shown only on slide 4 (size minus 2); advancing from there reaches slide 5,
        // whose end callback calls _exit.
        _nextSlide();
    }

    private void _exit() {
        // Cancels any automatic advance still queued, so it cannot move slides after the tutorial
        // has ended.
        _autoNextHandler.removeCallbacksAndMessages(null);
        _hideTutorialPnl();
        _listener.onTutorialEnd();
    }

    private void _skip() {
        _exit();
    }

    private void _nextSlide() {
        final int nextSlide = _currentSlide + 1;

        // From the last slide there is no next one: with six headers, index 5 gives nextSlide 6
        // and the call does nothing.
        if (nextSlide == _headers.size())
            return;

        // The current content hides at once, while its slide stays visible until the header
        // animation ends.
        _contents.get(_currentSlide).setVisibility(View.INVISIBLE);

        // Hidden slides are INVISIBLE rather than GONE, so their headers still take part in layout
        // and h2 is a measured height.
        int h1 = _headers.get(_currentSlide).getHeight();
        int h2 = _headers.get(nextSlide).getHeight();

        // Only the current header's layout params change, in place, so it grows or shrinks from h1
        // to h2, for example from 120 to 200 px across 300 ms.
        final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)_headers.get(_currentSlide).getLayoutParams();
        ValueAnimator va = ValueAnimator.ofInt(h1, h2);
        va.setDuration(300); //in millis
        // A null interpolator makes ValueAnimator interpolate linearly.
        va.setInterpolator(null);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {

                mlp.height = (int) animation.getAnimatedValue();

                // _currentSlide still holds the old index during the animation, so each frame
                // resizes the outgoing header.
                _headers.get(_currentSlide).setLayoutParams(mlp);
                _headers.get(_currentSlide).requestLayout();
            }
        });

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                _slides.get(_currentSlide).setVisibility(View.INVISIBLE);
                _slides.get(nextSlide).setVisibility(View.VISIBLE);
                _contents.get(nextSlide).setVisibility(View.VISIBLE);

                // Updated only here, after the new slide is visible, so the next advance starts
                // from this slide.
                _currentSlide = nextSlide;

                // With six slides, arriving at index 4 swaps Next and Skip for Done; arriving at
                // index 5 hides the panel and notifies the host.
                if (_currentSlide == _slides.size() - 2)
                    _navigationButtonsDoneVisibility();

                if (_currentSlide == _slides.size() - 1)
                    _exit();
            }
        });

        va.start();

    }

    //------------------------------------------------------------------------------------------------------------------
    // ui methods

    private void _showTutorialPnl() {
        _tutorialPnl.setVisibility(View.VISIBLE);
    }

    private void _hideTutorialPnl() {
        _tutorialPnl.setVisibility(View.GONE);
    }

    /**
     * Used for the cover, where the tutorial shows without any way to navigate it.
     */
    private void _hideAllButtons() {
        _nextBtn.setVisibility(View.GONE);
        _doneBtn.setVisibility(View.GONE);
        _skip.setVisibility(View.GONE);
    }

    /**
     * Navigation state for every slide before the second-to-last: Next and Skip, without Done.
     */
    private void _navigationButtonsStartVisibility() {
        _nextBtn.setVisibility(View.VISIBLE);
        _doneBtn.setVisibility(View.GONE);
        _skip.setVisibility(View.VISIBLE);
    }

    /**
     * Final navigation state: only Done remains, and pressing it advances to the closing slide.
     */
    private void _navigationButtonsDoneVisibility() {
        _nextBtn.setVisibility(View.GONE);
        _doneBtn.setVisibility(View.VISIBLE);
        _skip.setVisibility(View.GONE);
    }
}
