/*
 * Right-hand slide-out settings menu with a dark/light theme choice, an alphabetical sort toggle
 * and a seek bar for the number of decimal digits. The host context must implement
 * OnEventListener; it is stored in onAttach and receives dismiss, theme and sort events.
 * onCreateView binds the views, attaches listeners and then fills the start state from stored
 * preferences. The setProgress call in that start state goes back through the seek bar listener
 * and rewrites the digits label. The label text is what gets persisted, on a theme click or when
 * the menu hides.
 */
package com.velvivel.anycoin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class ConverterFragmentRgtSideMnu extends SlideSideMenuFragment {

// +++++++++++++++++++++++++++++++++++++++++++++++++ OBJECTS CREATION ++++++++++++++++++++++++++++++++++++++++++++++++++
    private OnEventListener _listener;
    private Button _themeDarkBtn;
    private Button _themeLightBtn;

    private ImageView _sortAzIcon;
    private ImageView _sortZaIcon;

    private TextView _decimalDigitsPnl;
    private SeekBar _decimalDigitsSeek;

    /**
     * Root of the menu panel; the seek bar handler also checks it to see whether the panel is
     * bound.
     */
    private View _mnuView;

    public interface OnEventListener {
        void onDismissRgtSideMnu();
        void onChangeTheme(ThemeEnum theme);
        void onClickRgtSideMnuSortAZBtn();
        void onClickRgtSideMnuSortZABtn();
    }

// +++++++++++++++++++++++++++++++++++++++++++++++++ ON CREATE +++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    @Override
    public void onAttach(@NonNull Context context){
        super.onAttach(context);
        _initListener(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.converter_fragment_rgt_side_mnu, container, false);

        _initUI(view);

        return view;
    }

// +++++++++++++++++++++++++++++++++++++++++++++ INITATLIZERS +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private void _initUI(View view) {
        _mnuView = view.findViewById(R.id.rgtSideMnuID);
        // A right swipe on the panel and a tap on the dismiss area both ask the host to dismiss
        // the menu; the fragment does not hide itself here.
        _mnuView.setOnTouchListener(new OnSwipeTouchListener(_mnuView.getContext()){
            @Override
            public void onSwipeRight(){
                _onSwipeRight();
            }
        });

        FrameLayout dismissFrame = view.findViewById(R.id.rgtSideMnuDismissAreaID);
        dismissFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickDismissFrame();
            }
        });

        _initPayLoadUI(view);
    }

    private void _initListener(Context context) {
        if (context instanceof OnEventListener) {
            _listener = (OnEventListener) context;
            return;
        }
        throw new ClassCastException(context.toString() + " must implement ConverterFragmentRgtSideMnu.OnEventListener");
    }

    /**
     * Binding, then listeners, then start state: the start state calls setProgress, and the label
     * is derived from progress because the seek listener is already attached by then.
     */
    private void _initPayLoadUI(View view) {
        _initBindPayLoadUI(view);
        _initListenersPayLoadUI(view);
        _initStartStatePayLoadUI();
    }

    private void _initBindPayLoadUI(View view) {
        _initBindDecimalDigitsUI(view);
        _initBindThemeUI(view);
        _initBindSortUI(view);
    }

    void _initListenersPayLoadUI(View view) {
        _initListenersDecimalDigitsUI();
        _initListenersThemeUI();
        _initListenersSortUI(view);
    }

    private void _initStartStatePayLoadUI() {
        _setThemeFromCache();
        _setDecimalDigitsFromPreference();
    }

// +++++++++++++++++++++++++++++++++++++++++++++++ EVENT LISTENERS ++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private void _onSwipeRight() {
        _listener.onDismissRgtSideMnu();
    }

    private void _onClickDismissFrame() {
        _listener.onDismissRgtSideMnu();
    }

    /**
     * Saves the decimal digits before the base class hides the menu, so every hide through this
     * method persists the current label.
     */
    @Override
    public void hide() {
        _savePreferences();
        super.hide();
    }

// Sorting Btn
    private void _initBindSortUI(View view) {
        _sortAzIcon = view.findViewById(R.id.converterSortAzIconID);
        _sortZaIcon = view.findViewById(R.id.converterSortZaIconID);
    }

    private void _initListenersSortUI(View view) {
        Button btn = view.findViewById(R.id.conveterSortAlphabeticallyBtnID);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickConveterSortAlphabeticallyBtn();
            }
        });
    }

    /**
     * Two-state toggle driven by which icon is visible. With A-Z showing, the host gets the A-Z
     * event and the Z-A icon appears; the next tap does the reverse. If neither icon is visible,
     * the tap does nothing.
     */
    private void _onClickConveterSortAlphabeticallyBtn() {
        if (_sortAzIcon.getVisibility() == View.VISIBLE) {
            _sortAzIcon.setVisibility(View.INVISIBLE);
            _sortZaIcon.setVisibility(View.VISIBLE);

            _listener.onClickRgtSideMnuSortAZBtn();

            return;
        }
        if (_sortZaIcon.getVisibility() == View.VISIBLE) {
            _sortZaIcon.setVisibility(View.INVISIBLE);
            _sortAzIcon.setVisibility(View.VISIBLE);

            _listener.onClickRgtSideMnuSortZABtn();
        }
    }


// DecimalDigits Seek

    private void _initBindDecimalDigitsUI(View view) {
        _decimalDigitsPnl = view.findViewById(R.id.decimalDigitsPnlID);
        _decimalDigitsSeek = view.findViewById(R.id.decimalDigitsSeekID);
    }

    private void _initListenersDecimalDigitsUI() {
        _decimalDigitsSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _onProgressChangedDecimalDigitSeek(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    private void _onProgressChangedDecimalDigitSeek(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores progress events that arrive before the panel view has been bound.
        if (_mnuView == null){
            return;
        }

        _changeDecimalDigitsForProgress(progress);
    }

    /**
     * Maps progress 0..100 linearly onto the min..max range from string resources and rounds to
     * the nearest digit count. For example, with min 0 and max 8, progress 50 gives round(0.08 *
     * 50) = 4. Both resources must parse as integers.
     */
    private void _changeDecimalDigitsForProgress(int progress) {
        String maxDecimalDigits = getActivity().getString(R.string.MAX_USER_DECIMAL_DIGITS);
        int maxDecimalDigitsNumb = Integer.parseInt(maxDecimalDigits);

        String minDecimalDigits = getActivity().getString(R.string.MIN_USER_DECIMAL_DIGITS);
        int minDecimalDigitsNumb = Integer.parseInt(minDecimalDigits);

        int newValueNumb = Math.round((maxDecimalDigitsNumb - minDecimalDigitsNumb) / 100F * progress + minDecimalDigitsNumb);
        String newValue = Integer.toString(newValueNumb);

        _decimalDigitsPnl.setText(newValue);
    }

    /**
     * Without stored settings the label and seek bar keep their layout defaults. A null or empty
     * stored value falls back to the default resource, and like a stored value it must parse as an
     * integer.
     */
    private void _setDecimalDigitsFromPreference() {
        PersistenceSettings settings = Persistence.getInstance().getSettings();
        if (settings == null) {
            return;
        }

        String decimalDigits = settings.decimalDigits;
        if (decimalDigits == null || decimalDigits.equals("")) {
            decimalDigits = getActivity().getString(R.string.DEFAULT_USER_DECIMAL_DIGITS);
        }

        _decimalDigitsPnl.setText(decimalDigits);

        String maxDecimalDigits = getContext().getString(R.string.MAX_USER_DECIMAL_DIGITS);
        int maxDecimalDigitsNumb = Integer.parseInt(maxDecimalDigits);

        String minDecimalDigits = getContext().getString(R.string.MIN_USER_DECIMAL_DIGITS);
        int minDecimalDigitsNumb = Integer.parseInt(minDecimalDigits);

        // Reverses the progress mapping in integer arithmetic. For example, with min 0, max 8 and
        // a stored 3: 100 / 8 = 12, 12 * 3 = 36, and the listener maps 36 back to round(2.88) = 3
        // on the label.
        int maxValue = maxDecimalDigitsNumb - minDecimalDigitsNumb;
        int selectedValue = Integer.parseInt(decimalDigits) - minDecimalDigitsNumb;
        int progressValue = 100 / maxValue * selectedValue;

        _decimalDigitsSeek.setProgress(progressValue);
    }


// Theme Btn
    private void _initBindThemeUI(View view) {
        _themeDarkBtn = view.findViewById(R.id.themeDarkBtnID);
        _themeLightBtn = view.findViewById(R.id.themeLightBtnID);
    }

    private void _initListenersThemeUI() {
        _themeDarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickThemeDarkBtn();
            }
        });

        _themeLightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickThemeLigtBtn();
            }
        });

    }

// Theme Preferences
    private void _setThemeFromCache() {
        SharedPreferences mySettings = getActivity().getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        String currentTheme = mySettings.getString("theme_btn",ThemeEnum.dark.toString());

        if (currentTheme.equals(ThemeEnum.dark.toString()) || currentTheme.equals("")) {
            _selectThemeDarkBtn();
            return;
        }
        if (currentTheme.equals(ThemeEnum.light.toString())) {
            _selectThemeLightBtn();
        }
    }

    /**
     * Selects the button, saves the digits, then notifies the host; the theme value itself is not
     * written here.
     */
    private void _onClickThemeDarkBtn() {
        _selectThemeDarkBtn();
        _savePreferences();
        _listener.onChangeTheme(ThemeEnum.dark);
    }

    private void _onClickThemeLigtBtn() {
        _selectThemeLightBtn();
        _savePreferences();
        _listener.onChangeTheme(ThemeEnum.light);
    }

    /**
     * Keeps exactly one theme button selected.
     */
    private void _selectThemeDarkBtn() {
        _themeDarkBtn.setSelected(true);
        _themeLightBtn.setSelected(false);
    }

    private void _selectThemeLightBtn() {
        _themeDarkBtn.setSelected(false);
        _themeLightBtn.setSelected(true);
    }

    /**
     * Persists the label text, not the raw seek progress.
     */
    private void _savePreferences() {
        Persistence.getInstance().saveDecimalDigits(_decimalDigitsPnl.getText().toString());
    }
}
