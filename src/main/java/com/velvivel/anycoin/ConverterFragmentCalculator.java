/*
 * Runs a calculator panel for entering a currency value, with the arithmetic and both displays
 * handled by a Calc object built on the two display views. The host activity must implement
 * OnEventListener or attaching throws; button, display and paste events are forwarded to it.
 * showOrHide fades the number panel in or out over 100 ms by driving its alpha from two
 * ValueAnimators, and sets it GONE once it has fully faded out. changeValueForMainCurrencySet
 * plays an out animation on the main display and swaps in the stored value when it ends. It then
 * plays an in animation and reports completion through a task bitmask.
 */
package com.velvivel.anycoin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;

public class ConverterFragmentCalculator extends Fragment {

    //UI
    private ImageButton _btnShow;
    private Button _btnDone;
    private View _calcNumPnl;
    private TextView _mainDisplay;
    private TextView _subDisplay;

    //Display Animations
    private Animation _displayAnimOut;
    private Animation _displayAnimIn;

    /**
     * Whether the number panel counts as shown; it flips as soon as show or hide starts, not when
     * the fade ends.
     */
    private boolean _isShown = false;
    private ValueAnimator _animatorShow;
    private ValueAnimator _animatorHide;

    private OnEventListener _listener;
    private Calc _calc;
    /**
     * Value held from changeValueForMainCurrencySet until the display's out animation ends.
     */
    private double _newMainCurrencyValue;
    private String _localizedDecimalSeparator;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _initListener(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View targetView = inflater.inflate(R.layout.converter_fragment_calc, container, false);
        _initUI(targetView);
        return targetView;
    }

    /**************************************** INITS ******************************************/

    private void _initListener(Context context) {
        if (context instanceof OnEventListener) {
            _listener = (OnEventListener) context;
        }
        else {
            // Fails at attach, so later listener calls can assume a host is present.
            throw new ClassCastException(context.toString()
                    + " must implement ConverterFragmentCalculator.OnEventListener");
        }
    }

    /**
     * Order matters: the views and Calc are bound before anything reads them, and _initAnimator
     * loads the display animations before _initAnimatorListener attaches a listener to one of
     * them.
     */
    private void _initUI(View targetView){
        _initBindUI(targetView);
        _initStartStateUI();
        _initListenersUI();
        _initAnimator();
        _initAnimatorListener();
        _initLocalizeUI(targetView);
    }

    void _initBindUI(View targetView){
        _btnShow = targetView.findViewById(R.id.calcBtnID);
        _btnDone = targetView.findViewById(R.id.calcBtnDoneID);
        _calcNumPnl = targetView.findViewById(R.id.calcPnlID);
        _mainDisplay = targetView.findViewById(R.id.calcDisplayID);
        _subDisplay = targetView.findViewById(R.id.calcDisplaySubID);
        // Calc writes to the main and sub displays directly.
        _calc = new Calc(_mainDisplay, _subDisplay);
    }

    void _initStartStateUI(){
        // The initial shown state comes from the panel's alpha in the inflated layout: fully
        // opaque counts as shown.
        _isShown = _calcNumPnl.getAlpha() == 1f;
    }

    void _initListenersUI(){
        _btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _onClickCalcBtnOn();
            }
        });
        _mainDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _onClickCalcDisplay();
            }
        });
        _mainDisplay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                _onLongClickCalcDisplay();
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        _btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _onClickCalcBtnDone();
            }
        });
    }

    private void _initLocalizeUI(View targetView){
        // Decimal separator of the default locale, for example ',' in a German locale, shown on
        // the decimal button.
        _localizedDecimalSeparator = String.valueOf((new DecimalFormat()).getDecimalFormatSymbols().getDecimalSeparator());
        Button buttonDecimalSeparator = targetView.findViewById(R.id.calcBtnDotID);
        buttonDecimalSeparator.setText(_localizedDecimalSeparator);
    }

    private void _initAnimator(){
        _displayAnimOut = AnimationUtils.loadAnimation(getContext(), R.anim.display_anim_out);
        _displayAnimIn = AnimationUtils.loadAnimation(getContext(), R.anim.display_anim_in);

        _initAnimatorShow();
        _initAnimatorHide();
    }

    private void _initAnimatorListener() {
        _displayAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _onChangeValueAnimEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void _initAnimatorShow(){
        _animatorShow = ValueAnimator.ofFloat(0f, 1f);
        // Both fades run over 100 ms, 0 to 1 here and 1 to 0 for hiding, and feed each value to
        // _onAnimationUpdate.
        _animatorShow.setDuration(100);
        _animatorShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _onAnimationUpdate(animation);
            }
        });
    }

    private void _initAnimatorHide(){
        _animatorHide = ValueAnimator.ofFloat(1f, 0f);
        _animatorHide.setDuration(100);
        _animatorHide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _onAnimationUpdate(animation);
            }
        });
        _animatorHide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                _onHideAnimationEnd();
            }
        });
    }

    private void _onClickCalcBtnOn() {
        _listener.onClickCalcBtn();
    }
    private void _onClickCalcDisplay() {
        _listener.onClickCalcDisplay();
    }
    private void _onClickCalcBtnDone() {
        _listener.onClickCalcBtnDone();
    }
    private void _onLongClickCalcDisplay() {
        _pasteOnCalcCurrencyValue();
    }

    /**
     * Public entry for calculator key presses; Calc works out which key was pressed from the
     * passed view.
     */
    public void buttonPress(View view){
        _calc.calcBtnClicked(view);
    }

    private void _onAnimationUpdate(ValueAnimator animation){
        float alphaValue = (float) animation.getAnimatedValue();
        _calcNumPnl.setAlpha(alphaValue);
        _calcNumPnl.requestLayout();
    }

    private void _onHideAnimationEnd(){
        // Only a panel that reached alpha 0 is removed from layout; _show sets it VISIBLE again.
        if (_calcNumPnl.getAlpha() == 0f){
            _calcNumPnl.setVisibility(View.GONE);
        }
    }

    public double getValue(){
        return _calc.getValue();
    }

    public void setContentTypeForNewAssetValue(){
        _calc.setContentTypeForNewAssetValue();
    }

    private void _pasteOnCalcCurrencyValue(){
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null){
            return;
        }
        if (clipboard.hasPrimaryClip() == false){
            return;
        }
        if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) == false){
            return;
        }
        // Reads only the first clip item, as text.
        String stringClipboard = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        double copiedValue = 0.0;
        // Only '.' decimals with an optional leading '-' are accepted: "12.5" gives 12.5. Anything
        // else, such as "1,5", "1e3" or grouped digits, is ignored.
        if (stringClipboard.matches("-?\\d+(\\.\\d+)?"))  // match a decimal number
        {
            copiedValue = Double.parseDouble(stringClipboard);
        } else {
            return;
        }
        // With the panel hidden, the pasted number replaces the value and the host is told through
        // onCalcHidePaste. With it shown, the number goes into the entry in progress through
        // pasteValue.
        if (_isShown == false){
            _calc.setValue(copiedValue);
            _listener.onCalcHidePaste();
        } else {
            _calc.pasteValue(copiedValue);
        }
    }

    /**
     * Calc's content type is switched before the fade starts: done content when hiding, new asset
     * value content when showing.
     */
    public void showOrHide(){
        if (_isShown == true){
            _calc.setContentTypeForDone();
            _hide();
        } else {
            _calc.setContentTypeForNewAssetValue();
            _show();
        }
    }

    private void _hide(){
        // Re-applies Calc's current value through setValue before the panel fades out.
        _calc.setValue(_calc.getValue());
        _animatorHide.start();
        _isShown = false;
    }

    private void _show(){
        // Must come before the fade because a finished hide leaves the panel GONE.
        _calcNumPnl.setVisibility(View.VISIBLE);
        _animatorShow.start();
        _isShown = true;
    }

    public boolean isShown(){
        return _isShown;
    }

    /**
     * newMainCurrencySymbol is not read here; only the value is kept for _onChangeValueAnimEnd.
     */
    public void changeValueForMainCurrencySet(double newMainCurrencyValue, String newMainCurrencySymbol) {
        _newMainCurrencyValue = newMainCurrencyValue;
        _changeValueAnimStart();
    }

    private void _changeValueAnimStart(){
        _mainDisplay.startAnimation(_displayAnimOut);
    }

    private void _onChangeValueAnimEnd(){
        _calc.setValue(_newMainCurrencyValue);
        _mainDisplay.startAnimation(_displayAnimIn);
        _completedTask(VALUE);
    }

    /**
     * Each task is one bit and ALL is the union of those required; with VALUE as the only task,
     * ALL is 1.
     */
    private final int VALUE = 1;
    private final int ALL = VALUE;
    private int _completedTasks = 0;

    /**
     * ORs the task bit into _completedTasks and, once all required bits are set, resets the mask
     * to 0 and notifies the host. Example: 0 | 1 = 1 equals ALL, so the first VALUE completion
     * fires onChangeValueForMainCurrencySet at once. Repeating a task before all are done leaves
     * the mask unchanged.
     */
    private void _completedTask(int task) {
        _completedTasks = _completedTasks|task;
        if (_completedTasks == ALL) {
            _completedTasks = 0;
            _listener.onChangeValueForMainCurrencySet();
        }
    }


    /**
     * Callbacks the host activity must provide; onChangeValueForMainCurrencySet fires after the
     * new main value has been set and its in animation started.
     */
    public interface OnEventListener {
        public void onChangeValueForMainCurrencySet();
        public void onClickCalcBtn();
        public void onClickCalcDisplay();
        public void onClickCalcBtnDone();
        public void onCalcHidePaste();
    }
}
