/*
 * Shows the user's selected coins as a sectioned RecyclerView list, each row priced against a main
 * currency, and reports user actions to a host activity that must implement OnEventListener
 * (checked in onAttach). It holds two section lists, the full data and a filtered copy that the
 * adapter displays, and every insert or removal is applied to both. Setting a new main currency
 * runs a fixed chain: changeRowsForMainCurrencySet stores the swap state, the tapped row fades
 * out, is removed, and the old main coin is read back from Persistence and appended. When that new
 * row attaches it animates in, and _completedTask then tells the listener. Deleting a row can
 * offer a three-second undo button that puts the coin back in both lists and in storage.
 */
package com.velvivel.anycoin;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class ConverterFragmentSelectedCurrencies extends Fragment  implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {
    /**
     * Host activity, set in onAttach; every user action and the end of a main-currency swap are
     * reported through it.
     */
    private OnEventListener                         _listener;

    private RecyclerView                            _rv;
    private ConverterAdapter                        _adapter;
    /**
     * Item animator used for header collapse/expand and row deletes; main-currency swaps set the
     * animator to null instead.
     */
    private RecyclerView.ItemAnimator               _collapseExpandAnim;
    /**
     * Built in _initAnimatorListeners and added only while a re-added main-currency row is
     * expected to appear; it removes itself once that row attaches.
     */
    private RecyclerView.OnChildAttachStateChangeListener _childAttachStateChangeListener;
    private Animation                               _tableRowAnimOut;
    private Animation                               _tableRowInAnim;
    private Animation                               _undoDeleteRowBtnAnimOut;
    private Animation                               _undoDeleteRowBtnAnimIn;
    private Button                                  _addMoreCurrenciesBtn;
    private ClipboardManager                        _clipboard;
    private NumberFormatter                         _numberFormatter;

    /**
     * State of the main-currency swap in progress, written by changeRowsForMainCurrencySet and
     * read by the animation callbacks that follow it.
     */
    private IndexPath                               _indexPathNewMainCurrency;
    private int                                     _positionNewMainCurrency;
    private String                                  _oldMainCurrencySymbol;
    private String                                  _oldCalcDisplayValue;
    /**
     * Section the old main currency goes back into; it takes the previous _mainCurrencySection,
     * which is 0 before the first swap.
     */
    private int                                     _oldMainCurrencySection;
    private int                                     _mainCurrencySection;


    /**
     * Undo state for the last deleted coin; _hideUndoDeleteBtn sets the position to -1 and the
     * index path to null, which makes a later undo a no-op.
     */
    private Coin                                    _lastDeletedCoin;
    private int                                     _lastDeletedCoinPosition;
    private IndexPath                               _lastDeletedCoinIndexPath;
    /**
     * Index of the deleted coin in the full list, which can differ from its filtered row while a
     * search narrows the list.
     */
    private int                                     _lastDeletedCoinFullRow;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment; it
     * runs the timer that hides the undo button.
     */
    private Handler                                 _handlerPostDelayedUndoDismiss = new Handler();
    private Runnable                                _lastUndoDismissRunnable;
    private ImageButton                             _undoDeleteRowBtn;

    /**
     * Both lists are replaced by reference in setDataSource, so edits made here also change the
     * caller's lists.
     */
    private ArrayList<CoinSection>                  _recylerViewData = new ArrayList<CoinSection>();
    private ArrayList<CoinSection>                  _recylerViewFilteredData = new ArrayList<CoinSection>();

    /**
     * Bit flags for _completedTask; with ROW as the only task, ALL equals 1 and the first
     * completion finishes the swap.
     */
    final private int                               ROW = 1;
    final private int                               ALL = ROW;
    private int                                     _completedTasks = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException here, before any view exists, if the host does not implement
        // OnEventListener.
        _initListener(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView  = inflater.inflate(R.layout.converter_fragment_selected_currencies, container, false);
        _initUI(rootView);
        return rootView;
    }
//_______________________________________________________________________
//                               INIT
//_______________________________________________________________________
    private void _initListener(Context context) {
        if (context instanceof ConverterFragmentSelectedCurrencies.OnEventListener) {
            _listener = (ConverterFragmentSelectedCurrencies.OnEventListener) context;
        }
        else {
            throw new ClassCastException(context.toString()
                    + " must implement ConverterFragmentSelectedCurrencies.OnEventListener");
        }
    }
    private void _initUI(View rootView) {
        // Order matters: views must be bound before the adapter is set, and animations must be
        // loaded before listeners are attached to them.
        _initBindUI(rootView);
        _initStartStateUI();
        _initAnimator();
        _initListenersUI();
        _initAnimatorListeners();
    }
    private void _initBindUI(View rootView) {
        _rv = rootView.findViewById(R.id.recyclerViewID);
        // getActivity() is non-null here because this runs from onCreateView, after onAttach.
        _clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        _numberFormatter = new NumberFormatter();
        _addMoreCurrenciesBtn = rootView.findViewById(R.id.addMoreCurrenciesBtnID);
        _undoDeleteRowBtn = rootView.findViewById(R.id.converterUndoDeleteRowBtnID);
    }

    private void _initStartStateUI() {
        // RecyclerView init
        _rv.setLayoutManager(new LinearLayoutManager(getContext()));
        _adapter = new ConverterAdapter();
        _rv.setAdapter(_adapter);
        // The adapter starts on a read-only view of the empty filtered list; setDataSource later
        // hands it the caller's list directly.
        _adapter.setDataSource(Collections.unmodifiableList(_recylerViewFilteredData));
    }
    private void _initListenersUI() {
        // Recylerview row onClick on this fragment
        _rv.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), _rv, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, View v) {
                _onRecylerViewItemClick(view, position, v);
            }
            @Override
            public void onLongItemClick(View view, int position) {
                _onLongItemClickRecylerView(position);
            }
        })
        );
        // Recylerview row swipe This fragment
        RecyclerItemTouchHelper simpleItemTouchCallback = new RecyclerItemTouchHelper(0,
                ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(_rv);

        // Recylerview swipes on this fragment
        _rv.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public void onSwipeLeft() {
                _onSwipeLeftRecylerView();
            }
            @Override
            public void onSwipeRight() {
                _onSwipeRightRecylerView();
            }
            @Override
            public void onSwipeTop() {
                _onSwipeTopRecylerView();
            }
            @Override
            public void onSwipeBottom() {
                _onSwipeBottomRecylerView();
            }
        });

        // Add more currencies button
        _addMoreCurrenciesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickAddMoreCurrenciesBtn();
            }
        });

        // Undo delete button
        _undoDeleteRowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickUndoDeleteRowBtn();
            }
        });
    }
    private void _initAnimator() {
        _collapseExpandAnim = new FadeInDownAnimator();
        _tableRowAnimOut = AnimationUtils.loadAnimation(getContext(),
                R.anim.table_row_anim_out);
        _tableRowInAnim = AnimationUtils.loadAnimation(getContext(),
                R.anim.table_row_anim_in);

        // The undo button animations are loaded with the activity's base context, while the row
        // animations use getContext().
        _undoDeleteRowBtnAnimOut = AnimationUtils.loadAnimation(getActivity().getBaseContext(),
                R.anim.undo_btn_anim_out);
        _undoDeleteRowBtnAnimIn = AnimationUtils.loadAnimation(getActivity().getBaseContext(),
                R.anim.undo_btn_anim_in);
    }
    private void _initAnimatorListeners() {
        // The end of the out-animation drives the next step of the main-currency swap, removing
        // the row and re-adding the old main coin.
        _tableRowAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {}
            @Override
            public void onAnimationEnd(Animation anim) {
                _onTableRowAnimOutEnd();
            }

            @Override
            public void onAnimationRepeat(Animation anim) {}
        });
        // The end of the in-animation completes the swap through _onTableRowAnimInEnd.
        _tableRowInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {}
            @Override
            public void onAnimationEnd(Animation anim) {
                _onTableRowAnimInEnd();
            }

            @Override
            public void onAnimationRepeat(Animation anim) {}

        });
        _childAttachStateChangeListener = new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                _onTableRowAttached(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

            }
        };
        // The button is set to GONE only after its exit animation finishes, so it stays visible
        // while it fades.
        _undoDeleteRowBtnAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _onUndoDeleteRowBtnAnimOutEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
//_______________________________________________________________________
//                               RECYCLER VIEW - EVENTS
//_______________________________________________________________________
    // Called from the onclick items listener
    private void _onRecylerViewItemClick(View clickedView, int position, View rowView) {
        // header is looked up in the row, while the buttons are looked up in the view that was
        // tapped; findViewById also matches the view itself, so a tap on the button finds it.
        View header = rowView.findViewById(R.id.converterHeaderID);
        View exchangeBtn = null;
        View deleteBtn = null;
        if (clickedView != null) {
            exchangeBtn = clickedView.findViewById(R.id.exchangeBtnID);
            deleteBtn = clickedView.findViewById(R.id.converterRowDeleteBtnID);
        }
        View foreground = rowView.findViewById(R.id.converterRowContentForegroundID);
        if (header != null) _onClickRecylerViewHeader(position);
        if (exchangeBtn != null) { _onClickRecylerViewExchangeBtn(position); }
        if (deleteBtn != null) { _onClickRecylerViewRowDeleteBtn(position); }
        // A tap on the exchange button also lands inside the row foreground, so the row action is
        // skipped whenever the exchange button was hit.
        if (foreground != null && exchangeBtn == null) _onClickRecylerViewRow(position);

    }
    // The Recylerview swipe listener
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // Only forwards the swiped position; nothing is removed here, so the listener decides
        // whether to call deleteRow.
        _listener.onSwipeRecylerViewRow(position);
    }
    @Override
    public void onViewMoved(int oldPosition, int newPosition) {}

    // Recylerview events
    private void _onClickRecylerViewHeader(int position) {
        // Puts the fade-down animator back, because a main-currency swap may have left the
        // animator set to null.
        _rv.setItemAnimator(_collapseExpandAnim);
        _adapter.headerAction(position);
    }
    private void _onClickRecylerViewRow(int position) {
        _listener.onClickRecylerViewRow(position);
    }
    private void _onLongItemClickRecylerView(int position) {
        _copyCurrencyValue(position);
    }
    private void _onClickRecylerViewExchangeBtn(int position) {
        _listener.onClickRecylerViewExchangeBtn(position);
    }
    private void _onClickRecylerViewRowDeleteBtn(int position) {
    }
    private void _onClickAddMoreCurrenciesBtn() {
        _listener.onClickAddMoreCurrenciesBtn();
    }
    private void _onClickUndoDeleteRowBtn() {
        undoDeleteRow();
    }
    // Recylerview row swipe events
    private void _onSwipeLeftRecylerView() {
    }
    private void _onSwipeRightRecylerView() {
    }
    private void _onSwipeTopRecylerView() {
    }
    private void _onSwipeBottomRecylerView() {
        _listener.onSwipeRecylerViewBottom();
    }

    private void _copyCurrencyValue(int position) {
        IndexPath indexPath = _adapter.positionToIndexPath(position);
        // A position whose IndexPath has no row has no coin behind it, so there is nothing to
        // copy.
        if (indexPath.row == null) return;

        // Reads from the filtered list, because adapter positions map onto the displayed, filtered
        // sections.
        ClipData clip = ClipData.newPlainText("value", String.valueOf(_recylerViewFilteredData.get(indexPath.section).items.get(indexPath.row).value));
        // Set it as primary clip data to copy text to system clipboard
        _clipboard.setPrimaryClip(clip);
        // The listener receives the same ClipData, for example to confirm the copy to the user.
        _listener.onCopyRecylerViewRowValue(clip);
    }

    /**
     * Removes the coin at an adapter position from both lists and from Persistence, and keeps
     * enough state to put it back at the same filtered and full positions.
     */
    public void deleteRow(int position, boolean undo) {
        IndexPath indexPath = _adapter.positionToIndexPath(position);
        if (indexPath.row == null) return;
        // Shown before the removal; _showUndoDeleteBtn returns early if the button is already
        // visible after an earlier delete.
        if (undo)_showUndoDeleteBtn();
        _rv.setItemAnimator(_collapseExpandAnim);
        _lastDeletedCoinPosition   = position;
        _lastDeletedCoinIndexPath  = indexPath;
        _lastDeletedCoin           = _recylerViewFilteredData.get(indexPath.section).items.get(indexPath.row);
        String deletedCoinSymbol  = _lastDeletedCoin.symbol;
        // The full list's row differs from the filtered one while a search is on.
        _lastDeletedCoinFullRow    = _recylerViewData.get(indexPath.section).items.indexOf(_lastDeletedCoin);
        _removeRecylerViewData(indexPath);
        Persistence.getInstance().deleteCoin(deletedCoinSymbol);
        _adapter.notifyItemRemoved(position);


        if (undo == false) {
            undoDeleteRow();
        } else {
            // Clean last postdelayed
            _handlerPostDelayedUndoDismiss.removeCallbacks(_lastUndoDismissRunnable);
            // Set postdelayed runnable kill switch
            _lastUndoDismissRunnable = new Runnable() {
                @Override
                public void run() {
                    _hideUndoDeleteBtn();
                }
            };
            // Run postdelayed
            _handlerPostDelayedUndoDismiss.postDelayed(_lastUndoDismissRunnable, 3000);
            // Undo animation skipper
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Half a second later a full rebind makes all rows reflect the shifted
                    // positions once the remove animation has started.
                    _adapter.notifyDataSetChanged();
                }
            }, 500);
        }
    }
    private void undoDeleteRow() {
        // Returns early if nothing was deleted, or if _hideUndoDeleteBtn has already cleared the
        // position and index path after the undo window closed.
        if (_lastDeletedCoin == null) return;
        if (_lastDeletedCoinPosition < 0) return;
        if (_lastDeletedCoinIndexPath == null) return;

        // The coin goes back at its old filtered row and at its saved full-list row, so a
        // search-filtered list and the full list both regain their original order.
        _recylerViewFilteredData.get(_lastDeletedCoinIndexPath.section).items.add(_lastDeletedCoinIndexPath.row, _lastDeletedCoin);
        _recylerViewData.get(_lastDeletedCoinIndexPath.section).items.add(_lastDeletedCoinFullRow, _lastDeletedCoin);
        // The saved adapter position is reused, which assumes the rows before it have not changed
        // since the delete.
        _adapter.notifyItemInserted(_lastDeletedCoinPosition);
        Persistence.getInstance().saveCoin(_lastDeletedCoin);

        // Undo animation skipper
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _adapter.notifyDataSetChanged();
            }
        }, 500);

        // Also cancels the pending dismiss timer and clears the undo state, so a second undo tap
        // does nothing.
        _hideUndoDeleteBtn();
    }


    private void _hideUndoDeleteBtn() {
        // Returns early if the button is already GONE, so a dismissal that has finished is not
        // repeated.
        if (_undoDeleteRowBtn.getVisibility() == View.GONE) return;
        // Stop runnable
        _handlerPostDelayedUndoDismiss.removeCallbacks(_lastUndoDismissRunnable);
        // Play output animation
        _undoDeleteRowBtn.startAnimation(_undoDeleteRowBtnAnimOut);
        // Reset status data
        _lastDeletedCoinIndexPath = null;
        _lastDeletedCoinPosition = -1;
    }
    private void _showUndoDeleteBtn() {
        if (_undoDeleteRowBtn.getVisibility() == View.VISIBLE ) return;
        // Made VISIBLE before the animation starts, because an animation on a GONE view is not
        // shown.
        _undoDeleteRowBtn.setVisibility(View.VISIBLE);
        _undoDeleteRowBtn.startAnimation(_undoDeleteRowBtnAnimIn);
    }
    private void _onUndoDeleteRowBtnAnimOutEnd() {
        _undoDeleteRowBtn.setVisibility(View.GONE);
    }

//_______________________________________________________________________
//                               RECYCLER VIEW - DATA
//_______________________________________________________________________
    public int getItemsInSectionsCount(){ return _adapter.getItemsInSectionsCount(); }
    /**
     * Both lists are stored by reference and the adapter receives the filtered list itself, so
     * later edits here are seen by the caller and the adapter alike.
     */
    public void setDataSource(ArrayList<CoinSection> sectionData, ArrayList<CoinSection> filteredSectionData){
        _recylerViewData = sectionData;
        _recylerViewFilteredData = filteredSectionData;
        _adapter.setDataSource(filteredSectionData);}
    public Integer getPositionFromSymbol(String symbol){ return _adapter.getPositionFromSymbol(symbol); }
    public void notifyDataSetChanged(){ _adapter.notifyDataSetChanged(); }
    /**
     * Removes the coin from the filtered list by index, then by symbol from the full list.
     * Example: deleting BTC at filtered (1,0) also drops the first BTC found in each full section;
     * the break ends only the inner loop, so one match per section is removed.
     */
    public void _removeRecylerViewData(IndexPath indexPath) {
        String deletedCoinSymbol = _recylerViewFilteredData.get(indexPath.section).items.get(indexPath.row).symbol;
        _recylerViewFilteredData.get(indexPath.section).items.remove((int) indexPath.row);
        for (int i = 0 ; i < _recylerViewData.size() ; i++ ) {
            for (int j = 0 ; j < _recylerViewData.get(i).items.size() ; j++) {
                if (_recylerViewData.get(i).items.get(j).symbol.equals(deletedCoinSymbol)) {
                    _recylerViewData.get(i).items.remove(j);
                    break;
                }
            }
        }
    }

    public IndexPath positionToIndexPath (int position) { return _adapter.positionToIndexPath(position); }
    /**
     * Recomputes the value, quote and exchange labels of every coin in the full list for a new
     * main-currency amount; the filtered list is expected to share these Coin objects, so the
     * displayed rows change too.
     */
    public void showCoinsConversions(String symbolMainCurrency, double valueMainCurrency) {
        String exchangeNameStr;
        // The stored digit count is a string; Integer.parseInt throws NumberFormatException if it
        // is not a whole number.
        int digits = Integer.parseInt(Persistence.getInstance().getUserDigits());
        String allExchanges, exchangeTitle, textNotAvailableValue;
        double coinValue;
        // If the fragment is detached, the labels are built with empty prefixes instead of the
        // string resources.
        if(getActivity() != null) {
            allExchanges = getActivity().getString(R.string.all_exchanges);
            exchangeTitle = getActivity().getString(R.string.exchange);
            textNotAvailableValue = getActivity().getString(R.string.not_available_value);
        } else {
            allExchanges = "";
            exchangeTitle = "";
            textNotAvailableValue = "";
        }

        for (CoinSection section : _recylerViewData) {
            for (Coin coin : section.items) {
                if (coin.isValidChange) {
                    // Field coin Value
                    coinValue       = coin.changeRatio * valueMainCurrency;
                    coin.value      =  Double.parseDouble(_numberFormatter.digitsFormatter(coinValue, digits));
                    coin.valueLabel = _numberFormatter.digitsLocalizedFormatter(coin.value, digits) + " "  + coin.symbol;

                    // Field coin Qoute
                    coin.changeRatioLabel = "1 " + symbolMainCurrency + " = " + _numberFormatter.digitsLocalizedFormatter(coin.changeRatio, digits) +" "+ coin.symbol;

                } else {
                    // A coin without a valid rate keeps its old value and shows only the
                    // not-available text with its symbol.
                    coin.valueLabel = textNotAvailableValue + " " + coin.symbol;
                    coin.changeRatioLabel = textNotAvailableValue;
                }

                // The default exchange name is shown as the all-exchanges string; any other
                // exchange is shown by its own name.
                if (coin.exchange.name.equals(Exchange.getDefaultName())){exchangeNameStr = allExchanges;}
                else {exchangeNameStr = coin.exchange.name;}
                coin.exchangeLabel = exchangeTitle + ": "+ exchangeNameStr;
            }
        }

        _adapter.notifyDataSetChanged();
    }
//_______________________________________________________________________
//                               RECYCLER VIEW - USER ACTIONS
//_______________________________________________________________________

    public void changeRowsForMainCurrencySet(int clickedPosition, String oldMainCurrencySymbol, String oldMainCurrencyValue) {
        // Disables the item animator so the swap uses only the fragment's own row animations;
        // header clicks and deletes set the fade-down animator back.
        _rv.setItemAnimator(null);
        // The chained assignment keeps the index path both locally and in the field that
        // _onTableRowAnimOutEnd reads after the animation.
        IndexPath clickedIndexPath    = _indexPathNewMainCurrency = _adapter.positionToIndexPath(clickedPosition);
        _positionNewMainCurrency      = clickedPosition;
        _oldMainCurrencySymbol        = oldMainCurrencySymbol;
        _oldCalcDisplayValue          = oldMainCurrencyValue;
        // The section of the current main currency becomes the section the old one is re-added to,
        // and the tapped row's section becomes the new main section.
        _oldMainCurrencySection       = _mainCurrencySection;
        _mainCurrencySection          = clickedIndexPath.section;

        _changeRowAnimStart();
    }
//_______________________________________________________________________
//                               RECYCLER VIEW - ACTION TO SET NEW MAIN CURRENCY
//_______________________________________________________________________
    private void _changeRowAnimStart() {
        RecyclerView.ViewHolder holder = _rv.findViewHolderForAdapterPosition(_positionNewMainCurrency);
        // There is no holder when the row is not laid out, so nothing can be animated. The
        // out-animation's end runs at once: the row is removed and the old main currency re-added.
        if (holder == null) {
            _onTableRowAnimOutEnd();
        } else {
            View view = holder.itemView;
            if (view != null) {
                // The listener set in _initAnimatorListeners calls _onTableRowAnimOutEnd when this
                // animation ends, so both branches reach the same step.
                view.startAnimation(_tableRowAnimOut);
            } else {
                _onTableRowAnimOutEnd();
            }
        }
    }

    /**
     * Second step of the swap: removes the tapped row, then appends the previous main currency as
     * the last row of its section, and animates it only when it would be on screen.
     */
    private void _onTableRowAnimOutEnd() {
        // Event called at _changeRowAnimStart
        _removeRecylerViewData(_indexPathNewMainCurrency);
        _adapter.notifyItemRemoved(_positionNewMainCurrency);

        // recover of db the main currency switched
        Coin coin = Persistence.getInstance().getCoin(_oldMainCurrencySymbol);
        // With no stored coin there is no row to re-add, so the swap completes at once with just
        // the removal.
        if (coin == null) {
            _completedTask(ROW);
            return;}

        // format Coin labels
        coin.valueLabel = coin.name + " - " + coin.symbol;
        coin.changeRatioLabel = "-";
        coin.exchangeLabel = getActivity().getString(R.string.exchange) + ": ";

        // add the old main currency to memory
        _recylerViewFilteredData.get(_oldMainCurrencySection).items.add(coin);
        _recylerViewData.get(_oldMainCurrencySection).items.add(coin);

        // value
        coin.value = Double.parseDouble(_oldCalcDisplayValue);

        // Add in recylerview
        // find position: the coin appended above is the last row of its section
        int position = _adapter.indexPathToPosition(new IndexPath(_oldMainCurrencySection,
                _recylerViewFilteredData.get(_oldMainCurrencySection).items.size() - 1));

        // Calc visible items on screen
        LinearLayoutManager layoutManager = (LinearLayoutManager) _rv.getLayoutManager();
        // Index of the last adapter item, as the adapter reports it now that the coin has been
        // appended to its data.
        int totalItemCount = _adapter.getItemCount() - 1;
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // Calc positions to avoid animators with "invisible" inserts items
        boolean isAfterVisibles = position >= lastVisibleItemPosition && lastVisibleItemPosition == totalItemCount;
        boolean isVisible = position >= firstVisibleItemPosition && position <= lastVisibleItemPosition;
        boolean isVisibleOrBeforeVisibles = isAfterVisibles || isVisible;

        // Only animate if fit in visible positions
        if (isVisibleOrBeforeVisibles) {
            // Listens for the new row attaching so its in-animation can start; _onTableRowAttached
            // removes the listener once it matches.
            _rv.addOnChildAttachStateChangeListener(_childAttachStateChangeListener);
            // The judgement above reads the layout from before the tapped row left. When the next
            // layout leaves the re-added row off screen after all, no child matches, so the task is
            // completed there instead.
            _rv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so this check runs only for the next layout pass.
                    _rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (_rv.findViewHolderForAdapterPosition(position) == null) {
                        _rv.removeOnChildAttachStateChangeListener(_childAttachStateChangeListener);
                        _completedTask(ROW);
                    }
                }
            });
            // Inserting after both listeners are in place means the attach event of the new row
            // cannot be missed.
            _adapter.notifyItemInserted(position);}
        else {
            // An off-screen insert is not animated; the swap completes at once, and the adapter is
            // not told of the insert here.
            _completedTask(ROW);
        }
    }
    /**
     * Matches the attached row by its symbol text against the old main currency, because attach
     * events arrive for every row that comes on screen.
     */
    private void _onTableRowAttached(View view) {
        TextView coinSymbolLabel = view.findViewById(R.id.currenciesListCurrencySymbolTextID);
        if (coinSymbolLabel != null) {
            String coinSymbolValue = coinSymbolLabel.getText().toString();
            if (coinSymbolValue.equals(_oldMainCurrencySymbol)) {
                view.startAnimation(_tableRowInAnim);
                // Removed after the first match, so rows attached later do not replay the
                // animation.
                _rv.removeOnChildAttachStateChangeListener(_childAttachStateChangeListener);}
        }
    }
    private void _onTableRowAnimInEnd() {
        // Event called at _onTableRowAttached
        _completedTask(ROW);
    }
    /**
     * ORs the task bit into _completedTasks and, once all bits in ALL are set, resets to 0 before
     * notifying, so the next swap starts clean.
     */
    private void _completedTask(int task) {
        _completedTasks = _completedTasks | task;
        if (_completedTasks == ALL) {
            _completedTasks = 0;
            _listener.onChangeRowsForMainCurrencySet();
        }
    }

//_______________________________________________________________________
//                               EVENT SYSTEM
//_______________________________________________________________________
    public interface OnEventListener {
        /**
         * Called once per main-currency swap, after the re-added row has animated in or the swap
         * completed without animating.
         */
        void onChangeRowsForMainCurrencySet();
        /**
         * Receives the adapter position of the row whose exchange button was tapped.
         */
        void onClickRecylerViewExchangeBtn(int position);
        /**
         * Called for a tap on a row's foreground outside the exchange button.
         */
        void onClickRecylerViewRow(int position);
        /**
         * Called when the add-more-currencies button is tapped.
         */
        void onClickAddMoreCurrenciesBtn();

        /**
         * Receives the adapter position of a row swiped left; the fragment does not remove it
         * itself.
         */
        void onSwipeRecylerViewRow(int position);
        /**
         * Called for a downward swipe anywhere on the list.
         */
        void onSwipeRecylerViewBottom();
        /**
         * Receives the clip just placed on the system clipboard by a long press.
         */
        void onCopyRecylerViewRowValue(ClipData clip);
    }
}
