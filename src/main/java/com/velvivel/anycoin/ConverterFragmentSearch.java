/*
 * Search bar for the converter that slides in and out by animating its end margin, reports each
 * text change to the host, and filters coin sections by a query. The host context must implement
 * OnEventListener. The bar's geometry is captured on the first showOrHide call, which puts the bar
 * in its closed state with an end margin equal to its own width. Each later toggle animates the
 * margin between that width and the original margin over 200 ms, and _isShown decides which way
 * the next toggle goes. search is a separate helper that copies matching coins from each source
 * section into the same-index section of a list the caller supplies.
 */
package com.velvivel.anycoin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class ConverterFragmentSearch extends SlideSideMenuFragment {

// +++++++++++++++++++++++++++++++++++++++++++++++++ OBJECTS CREATION ++++++++++++++++++++++++++++++++++++++++++++++++++
    private ImageButton _searchBarBtn;
    private ImageButton _searchBarClearBtn;
    private EditText _searchBar;
    private Button _searchBarDismissUpBtn;

    /**
     * True while the bar is open; it flips as soon as an animation starts, not when it ends.
     */
    private boolean _isShown;
    private int _searchBarWidth;
    /**
     * Stays -1 until _initializesLayout records the bar's original end margin, which is the open
     * target.
     */
    private int _searchBarInitialMarginEnd = -1;
    private boolean _isLayoutInitialized = false;

    private OnEventListener _listener;

    public interface OnEventListener {
        void onClickSearchBarBtn();
        void onTextChangedSearchBar(String query);
        void onClickSearchBarDismissBtn();
    }

// +++++++++++++++++++++++++++++++++++++++++++++++++ ON CREATE +++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    @Override
    public void onAttach(@NonNull Context context){
        super.onAttach(context);
        _initListener(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.converter_fragment_search, container, false);

        _initSearch(view);

        return view;
    }

// +++++++++++++++++++++++++++++++++++++++++++++ INITATLIZERS +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private void _initListener(Context context) {
        if (context instanceof OnEventListener) {
            _listener = (OnEventListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement ConverterFragmentSearch.OnEventListener");
        }
    }

    private void _initSearch(View view) {
        _initBindSearchBar(view);
        _initListenersSearchBar();
    }

    private void _initBindSearchBar(View view) {
        _searchBar = view.findViewById(R.id.converterSearchBarID);
        _searchBarBtn = view.findViewById(R.id.converterSearchBarBtnID);
        _searchBarClearBtn = view.findViewById(R.id.converterSearchBarCleartBtnID);
        _searchBarDismissUpBtn = view.findViewById(R.id.converterSearchBarDismissUpBtnID);
    }

    private void _initListenersSearchBar() {
        _searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                _onTextChangedSearchBar();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Returning true consumes every editor action, though only Done toggles the bar.
        _searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                _onSearchBarEditorAction(v, actionId, event);
                return true;
            }
        });

        _searchBarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickSearchBarBtn();
            }
        });

        _searchBarClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickSearchBarClearBtn();
            }
        });

        _searchBarDismissUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickSearchBarDismissBtn();
            }
        });
    }

// +++++++++++++++++++++++++++++++++++++++++++++++ EVENT LISTENERS ++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private void _onClickSearchBarBtn() { _listener.onClickSearchBarBtn(); }

    /**
     * Runs on every text change, including programmatic ones from the clear button and reset. The
     * clear button shows only while there is text, and the host receives every query, empty ones
     * included.
     */
    private void _onTextChangedSearchBar() {
        final String query = _searchBar.getText().toString();
        if (query.equals("")){
            _hideClearBtn();
        } else {
            _showClearBtn();
        }

        _listener.onTextChangedSearchBar(query);
    }

    private void _onClickSearchBarDismissBtn() {
        _listener.onClickSearchBarDismissBtn();
    }

    /**
     * Done on the keyboard closes an open bar or opens a closed one.
     */
    private void _onSearchBarEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            _showOrHideSearchBar();
        }
    }

    private void _onClickSearchBarClearBtn(){
        _clearText();
    }

// +++++++++++++++++++++++++++++++++++++++++++++++++ METHODS ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public void setBtnVisibility(int visibility){
        _searchBarBtn.setVisibility(visibility);
    }

    private void _clearText() {
        _searchBar.setText("");
    }

    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_searchBar.getWindowToken(), 0);
    }

    private void _showKeyBoard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Closing hides the dismiss button and keyboard, drops focus, empties the query and animates
     * the bar out. Opening shows the dismiss button and keyboard, animates the bar in and focuses
     * it.
     */
    private void _showOrHideSearchBar(){
        if (_isShown) {
            _searchBarDismissUpBtn.setVisibility(View.GONE);
            dismissKeyboard();
            _searchBar.clearFocus();
            _searchBarReset();
            _hideSerachBar();
            return;
        }

        _searchBarDismissUpBtn.setVisibility(View.VISIBLE);
        _showKeyBoard();
        _showSearchBar();
        _searchBar.requestFocus();
    }

    /**
     * setText already runs the text watcher, so together with the direct call the host receives
     * the empty query twice and the clear button ends hidden.
     */
    private void _searchBarReset() {
        _searchBar.setText("");
        _onTextChangedSearchBar();
        _hideClearBtn();
    }

    /**
     * Geometry is captured on the first call rather than in onCreateView, because a view reports
     * zero width until it has been laid out; the bar must be laid out before this first call.
     */
    public void showOrHide() {
        if (!_isLayoutInitialized){
            _initializesLayout();
        }
        _showOrHideSearchBar();
    }

// +++++++++++++++++++++++++++++++++++++++++++++++ ANIMATIONS ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private void _showSearchBar() {
        // The bar is made visible before its margin shrinks so the slide can be seen; hiding sets
        // INVISIBLE only when its animation ends.
        _searchBar.setVisibility(View.VISIBLE);
        _animSearchBarMarginEnd(_searchBarWidth, _searchBarInitialMarginEnd, View.VISIBLE);
        _isShown = true;
    }

    private void _hideSerachBar() {
        _animSearchBarMarginEnd(_searchBarInitialMarginEnd, _searchBarWidth, View.INVISIBLE);
        _isShown = false;
    }

    /**
     * Both early returns skip a layout request when the visibility would not change.
     */
    private void _showClearBtn() {
        if (_searchBarClearBtn.getVisibility() == View.VISIBLE) {
            return;
        }
        _searchBarClearBtn.setVisibility(View.VISIBLE);
        _searchBarClearBtn.requestLayout();
    }

    private void _hideClearBtn() {
        if (_searchBarClearBtn.getVisibility() == View.INVISIBLE){
            return;
        }
        _searchBarClearBtn.setVisibility(View.INVISIBLE);
        _searchBarClearBtn.requestLayout();
    }

    public boolean isShown() {
        return _isShown;
    }

    /**
     * Each frame writes the animated margin back into the layout params and requests layout.
     * finalVisibility is applied only when the animation ends. For example, with width 600 and
     * original margin 16, showing runs 600 to 16 and hiding runs 16 to 600.
     */
    private void _animSearchBarMarginEnd(int startValue, int endValue, final int finalVisibility) {
        final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _searchBar.getLayoutParams();

        ValueAnimator animator = ValueAnimator.ofInt(startValue, endValue);
        animator.setDuration(200);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int marginR = (Integer) animation.getAnimatedValue();
                mlp.setMarginEnd(marginR);
                _searchBar.setLayoutParams(mlp);
                _searchBar.requestLayout();
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                _searchBar.setVisibility(finalVisibility);
            }
        });

        animator.start();
    }

// +++++++++++++++++++++++++++++++++++++++++++++++ INITIALIZING THE LAYOUT ++++++++++++++++++++++++++++++++++++++++++++++++++
    private void _initializesLayout() {
        // Records the original margin as the open target, then sets the closed state: an end
        // margin equal to the bar's width, with the bar invisible.
        final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _searchBar.getLayoutParams();
        _searchBarInitialMarginEnd = mlp.getMarginEnd();

        _searchBarWidth = _searchBar.getWidth();
        mlp.setMarginEnd(_searchBarWidth);
        _isShown = false;

        _searchBar.setLayoutParams(mlp);
        _searchBar.requestLayout();
        _searchBar.setVisibility(View.INVISIBLE);

        _isLayoutInitialized = true;
    }

// +++++++++++++++++++++++++++++++++++++++++++++++++ SEARCH ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public void search(ArrayList<CoinSection> coinSections, ArrayList<CoinSection> filteredData, String query) {
        if (coinSections == null){
            return;
        }
        for (int i = 0; i < coinSections.size(); i++) {
            filteredData.get(i).items.clear();

            for (Coin coin : coinSections.get(i).items) {
                final boolean isSymbolMatched = coin.symbol.toLowerCase().contains(query.toLowerCase());
                final boolean isNameMatched = coin.name.toLowerCase().contains(query.toLowerCase());

                if (isSymbolMatched || isNameMatched) {
                    filteredData.get(i).items.add(coin);
                }
            }
        }
    }
}
