/*
 * Shows the chosen main currency as a symbol, a name and an icon, and swaps all three to new
 * values with out-and-in animations. The host context must implement OnEventListener. It is stored
 * in onAttach and receives symbol clicks and one notice when a swap has finished. set stores the
 * pending values and starts the three out-animations. Each out-animation's end callback writes its
 * value, starts the matching in-animation and records its bit in a shared mask, and the listener
 * fires once all three bits are present. Views and animations exist only after onCreateView, so
 * the public methods need it to have run first.
 */
package com.velvivel.anycoin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

public class ConverterFragmentMainCurrency extends Fragment {

// +++++++++++++++++++++++++++++++++++++++++++++++++ OBJECTS CREATION ++++++++++++++++++++++++++++++++++++++++++++++++++

    private TextView _mainCurrencySymbolTextView;
    private TextView _mainCurrencyNameTextView;
    private ImageView _mainCurrencyImageView;

    private OnEventListener _listener;

    /**
     * Pending values written by set and read only in the out-animation end callbacks, so a second
     * set before those callbacks run replaces what the first one would have shown.
     */
    private String _newSymbol = "";
    private String _newName = "";
    private String _newIconUrl = "";

    private Animation _symbolAnimOut;
    private Animation _symbolAnimIn;
    private Animation _nameAnimOut;
    private Animation _nameAnimIn;
    private Animation _iconAnimOut;
    private Animation _iconAnimIn;

    /**
     * Distinct bits, so each part can be ORed into _completedTasks on its own; ALL is 1|2|4 = 7.
     */
    private final int SYMBOL = 1;
    private final int NAME = 2;
    private final int ICON = 4;
    private final int ALL = SYMBOL | NAME | ICON;

    /**
     * Bit mask of the parts whose out-animation has ended since the last completed swap; it is
     * reset to 0 when it reaches ALL.
     */
    private int _completedTasks = 0;

    public interface OnEventListener {
        void onClickCurrencySymbol();
        void onSetMainCurrencyEnd();
    }

// +++++++++++++++++++++++++++++++++++++++++++++++++ ON CREATE +++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    @Override
    public void onAttach(@NonNull Context context){
        super.onAttach(context);
        // Attaching fails with ClassCastException when the host context does not implement
        // OnEventListener.
        _initListener(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.converter_fragment_main_currency, container, false);

        _initUI(view);

        return view;
    }

// +++++++++++++++++++++++++++++++++++++++++++++ INITIALIZARS ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private void _initListener(Context context) {
        if (context instanceof OnEventListener){
            _listener = (OnEventListener)context;
        } else {
            throw new ClassCastException(context.toString() + " must implement ConverterFragmentMainCurrency.OnEventListener");
        }
    }

    /**
     * Order matters: views must be bound before click listeners are set on them, and animations
     * must be loaded before their listeners are attached.
     */
    private void _initUI(View view) {
        _initBindUI(view);
        _initListenersUI();
        _initAnimator();
        _initAnimatorListeners();
    }

    private void _initBindUI(View view) {
        _mainCurrencySymbolTextView = view.findViewById(R.id.mainCurrencySymbolID);
        _mainCurrencyNameTextView = view.findViewById(R.id.mainCurrencyNameID);
        _mainCurrencyImageView = view.findViewById(R.id.mainCurrencyIconID);
    }

    private void _initListenersUI() {
        _mainCurrencySymbolTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickCurrencySymbolTextView();
            }
        });
    }

    private void _initAnimator() {
        Context context = getContext();

        _symbolAnimOut = AnimationUtils.loadAnimation(context,R.anim.symbol_anim_out);
        _symbolAnimIn = AnimationUtils.loadAnimation(context,R.anim.symbol_anim_in);
        _nameAnimOut = AnimationUtils.loadAnimation(context,R.anim.name_anim_out);
        _nameAnimIn = AnimationUtils.loadAnimation(context,R.anim.name_anim_in);
        _iconAnimOut = AnimationUtils.loadAnimation(context, R.anim.icon_anim_out);
        _iconAnimIn = AnimationUtils.loadAnimation(context, R.anim.icon_anim_in);
    }

    /**
     * Only the three out-animations get listeners; the in-animations just play and report nothing.
     */
    private void _initAnimatorListeners() {
        _nameAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                _onChangeNameAnimEnd();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        _symbolAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                _onChangeSymbolAnimEnd();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        _iconAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                _onChangeIconAnimEnd();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

// +++++++++++++++++++++++++++++++++++++++++++++++ EVENT LISTENERS ++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private void _onClickCurrencySymbolTextView() {
        _listener.onClickCurrencySymbol();
    }

    public TextView getMainCurrencySymbolTextView() {
        return _mainCurrencySymbolTextView;
    }

    /**
     * True once the symbol view shows any text, which first happens when a swap's symbol
     * out-animation ends; this reads the view, not the stored settings.
     */
    public boolean isSet() {
        return !_mainCurrencySymbolTextView.getText().toString().equals("");
    }

    /**
     * Reads the persisted settings instead of the view, so it can be true before any swap has
     * reached the screen; missing settings count as not chosen.
     */
    public boolean isChosen(){
        PersistenceSettings settings = Persistence.getInstance().getSettings();
        if (settings == null){
            return false;
        }
        return !settings.mainCurrencySymbol.equals("");
    }

    public String getSymbol(){
        return _mainCurrencySymbolTextView.getText().toString();
    }

// +++++++++++++++++++++++++++++++++++++++++++++++++ ANIMATIONS ++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public void set(String symbol, String name, String iconUrl) {
        _newSymbol = symbol;
        _newName = name;
        _newIconUrl = iconUrl;

        _changeSymbolAnimStart();
        _changeNameAnimStart();
        _changeIconAnimStart();
    }

    private void _changeNameAnimStart() {
        _mainCurrencyNameTextView.startAnimation(_nameAnimOut);
    }

    /**
     * The new name is set while the view is faded out, then faded back in.
     */
    private void _onChangeNameAnimEnd() {
        _mainCurrencyNameTextView.setText(_newName);
        _mainCurrencyNameTextView.startAnimation(_nameAnimIn);

        _completedTask(NAME);
    }

    private void _changeSymbolAnimStart() {
        _mainCurrencySymbolTextView.startAnimation(_symbolAnimOut);
    }

    private void _onChangeSymbolAnimEnd() {
        _mainCurrencySymbolTextView.setText(_newSymbol);
        _mainCurrencySymbolTextView.startAnimation(_symbolAnimIn);

        _completedTask(SYMBOL);
    }

    private void _changeIconAnimStart() {
        _mainCurrencyImageView.startAnimation(_iconAnimOut);
    }

    /**
     * The icon request carries User-Agent and Authorization headers. Glide loads it
     * asynchronously, so the in-animation can start before the image arrives.
     */
    private void _onChangeIconAnimEnd() {

        GlideUrl urlWithHeaders = new GlideUrl(_newIconUrl,
                new LazyHeaders.Builder()
                        .addHeader("User-Agent", UserAgent.getInstance().getUserAgent())
                        .addHeader("Authorization",getActivity().getString(R.string.SERVER_AUTH))
                        .build());

        Glide.with(getContext()).load(urlWithHeaders).into(_mainCurrencyImageView);
        _mainCurrencyImageView.startAnimation(_iconAnimIn);

        _completedTask(ICON);
    }

    /**
     * OR makes repeated reports of one part harmless. For example NAME then SYMBOL give 2|1 = 3,
     * and ICON then gives 7 = ALL, so the listener is told once and the mask returns to 0 for the
     * next swap.
     */
    private void _completedTask(int task) {
        _completedTasks = _completedTasks | task;

        if (_completedTasks == ALL) {
            _listener.onSetMainCurrencyEnd();
            _completedTasks = 0;
        }
    }
}
