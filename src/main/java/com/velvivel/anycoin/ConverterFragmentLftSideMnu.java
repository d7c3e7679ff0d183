/*
 * Side menu fragment that forwards every user action to its host activity, which must implement
 * OnEventListener or attaching throws a ClassCastException. A left swipe on the menu panel and a
 * tap on the area to its right both ask the host to dismiss the menu. The about, share and rate
 * buttons each report their own callback. It keeps no state of its own besides the listener and
 * the menu view.
 */
package com.velvivel.anycoin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public class ConverterFragmentLftSideMnu extends SlideSideMenuFragment {

    private OnEventListener _listener;
    private View _mnuView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _initListener(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View targetView = inflater.inflate(R.layout.converter_fragment_lft_side_mnu, container, false);
        _initUI(targetView);
        return targetView;
    }

    /**************************************** INITS ******************************************/

    private void _initListener(Context context) {
        if (context instanceof OnEventListener) {
            _listener = (OnEventListener) context;
        }
        else {
            // Throwing at attach means the forwarding methods below can call _listener without
            // checking for null.
            throw new ClassCastException(context.toString()
                    + " must implement ConverterFragmentLftSideMnu.OnEventListener");
        }
    }

    /**
     * The menu view is looked up first because _initDisimss attaches its swipe listener to it.
     */
    private void _initUI(View targetView){
        _mnuView = targetView.findViewById(R.id.lftSideMnuID);
        _initDisimss(targetView);
        _initAboutUI(targetView);
        _initRateAppUI(targetView);
        _initShareAppUI(targetView);
    }

    private void _initDisimss(View targetView) {
        // Swipe detection is bound to the menu panel itself, while dismissal taps come from a
        // separate frame beside it.
        _mnuView.setOnTouchListener(new OnSwipeTouchListener(_mnuView.getContext()){
            @Override
            public void onSwipeLeft() {
                _onSwipeLeft();
            }
        });
        FrameLayout areaToRightForDismiss = targetView.findViewById(R.id.lftSideMnuDismissAreaID);
        areaToRightForDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _onClickDismissFrame();
            }
        });
    }

    private void _initAboutUI(View targetView) {
        Button aboutBtn = targetView.findViewById(R.id.aboutBtnID);
        aboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _onClickAboutBtn();
            }
        });
    }

    private void _initShareAppUI(View targetView) {
        Button shareAppBtn = targetView.findViewById(R.id.shareBtnID);
        shareAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _onClickShareAppBtn();
            }
        });
    }

    private void _initRateAppUI(View targetView) {
        Button rateAppBtn = targetView.findViewById(R.id.rateAppBtnID);
        rateAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _onClickRateAppBtn();
            }
        });
    }

    /**
     * The swipe and the dismiss-area tap lead to the same host callback.
     */
    private void _onSwipeLeft() {
        _listener.onDismissLftSideMnu();
    }

    private void _onClickDismissFrame() {
        _listener.onDismissLftSideMnu();
    }

    private void _onClickAboutBtn() {
        _listener.onClickAboutBtn();
    }

    private void _onClickShareAppBtn() {
        _listener.onClickShareAppBtn();
    }

    private void _onClickRateAppBtn() {
        _listener.onClickRateAppBtn();
    }


    /**
     * Callbacks the host activity implements; onDismissLftSideMnu is shared by the swipe and the
     * dismiss-area tap.
     */
    public interface OnEventListener {
        public void onDismissLftSideMnu();
        public void onClickAboutBtn();
        public void onClickShareAppBtn();
        public void onClickRateAppBtn();
    }
}
