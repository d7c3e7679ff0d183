/*
 * Lets the user check extra currencies to add from a searchable list that leaves out coins already
 * saved. The first resume that has no list loads one, either from the stored copy or from the
 * server, chosen by comparing a version string; onCreate separately fetches a top-volume list that
 * feeds the Popular filter. _recylerViewData holds the full list and _filteredRecylerViewData the
 * visible subset given to the adapter; both hold the same Coin objects, so a check made through
 * the subset shows in the full list. Search text and the three filter buttons each rebuild the
 * subset, and swipes step between filters. finish saves and reports the checked coins.
 */
package com.velvivel.anycoin;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrenciesListActivity extends AppCompatActivity {

    /**
     * Every request made here carries this tag, so finish can cancel all pending ones with one
     * call.
     */
    final String CURRENCIES_LIST_TAG = "CURRENCIES_LIST";

    private RecyclerView _rv;
    private CurrenciesListAdapter _adapter;
    /**
     * Loaded coins minus those already saved; null until a load succeeds, and several methods
     * return early while it is null.
     */
    private ArrayList<Coin> _recylerViewData;
    /**
     * The adapter holds this same list; the filter and search methods clear and refill it in place
     * so that reference stays valid, while the load methods replace it and then call setData
     * again.
     */
    private ArrayList<Coin> _filteredRecylerViewData;
    /**
     * Ranked top-volume coins holding only symbol and name; empty until its reply arrives.
     */
    private ArrayList<Coin> _topVolume;

    RequestQueue _requestQueue;

    private EditText _searchBar;
    private ImageButton _searchBarClearBtn;
    private Button _searchFilterPopular;
    private Button _searchFilterCrypto;
    private Button _searchFilterRegular;

    private TextView _popUpMsgTextView;
    private Toast _popUpMsg;

    /**
     * Coins checked during this visit, added to the stored count when the selection limit is
     * enforced.
     */
    private int _selectedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to an empty string; if it matches neither theme name, the theme from the
        // manifest stays. setTheme has to run before setContentView for the layout to use it.
        String theme_btn = getSharedPreferences("AppSettings" , MODE_PRIVATE).getString("theme_btn", "");

        if (theme_btn.equals(ThemeEnum.dark.toString())) {
            setTheme(R.style.AppTheme_Dark);
        }
        else if (theme_btn.equals(ThemeEnum.light.toString())) {
            setTheme(R.style.AppTheme_Light);
        }

        setContentView(R.layout.activity_currencies_list);


        // A queue shared through a singleton rather than one per activity.
        _requestQueue = RequestQueueSingleton.getInstance(this.getBaseContext()).getRequestQueue();

        _searchBar =  findViewById(R.id.currenciesListSearchBarID);
        _searchBarClearBtn = findViewById(R.id.currenciesListSearchBarCleartBtnID);
        _searchFilterPopular = findViewById(R.id.curreniesListSearchPopularD);
        _searchFilterCrypto = findViewById(R.id.curreniesListSearchFilterCryptoID);
        _searchFilterRegular = findViewById(R.id.curreniesListSearchFilterRegularID);

        // Starts before the main list loads in onResume; until its reply lands, choosing Popular
        // yields an empty list.
        _featchTopVolume();

        _searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field rather than the changed span, so every edit filters from
                // scratch.
                _onTextChangedSearchBar(_searchBar.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        _searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                _onSearchBarEditorAction(v, actionId, event);
                // Returns true for every action id, so IME actions other than Done are consumed as
                // well.
                return true;
            }
        });

        // No filter starts marked, so the full list shows once it loads.
        _deselectAllSearchFilter();

        _searchFilterRegular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _onClickSearchFilterRegular();
            }
        });

        _searchFilterCrypto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _onClickSearchFilterCrypto();
            }
        });

        _searchFilterPopular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _onClickSearchFilterPopular();
            }
        });

        _searchBarClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickSearchBarClearBtn();
            }
        });

        ImageButton backToConverterBtn = findViewById(R.id.currenciesListBackToConverterBtnID);
        backToConverterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickBackToConverterBtn();
            }
        });

        ImageButton doneBtn = findViewById(R.id.currenciesListDoneBtnID);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickDoneBtn();
            }
        });

        _rv = findViewById(R.id.currenciesListRecyclerViewID);
        _adapter = new CurrenciesListAdapter();
        _rv.setLayoutManager(new LinearLayoutManager(this));
        _rv.setItemAnimator(new DefaultItemAnimator());
        _rv.setAdapter(_adapter);

        _rv.addOnItemTouchListener(new RecyclerItemClickListener(this, _rv, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, View childView) {
                // position indexes the filtered list, which is what the adapter displays.
                _changeChecked(position);
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));

        // Swipes on the list move between the Popular, Crypto and Regular filters.
        _rv.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                _onSwipeRightRecylerView();
            }

            @Override
            public void onSwipeLeft() {
                _onSwipeLeftRecylerView();
            }
        });

        // One Toast is built once and reused; each message only swaps its text.
        _initPopUpMsg();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs until a list has loaded; a list already shown keeps its checks when the screen
        // comes back.
        if (_recylerViewData == null) _loadDataInRecylerView();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation has to be set right after super.finish to replace the default
        // transition.
        overridePendingTransition(R.anim.from_left_in, R.anim.from_right_out);
        // Replies still pending would only fill a screen that is closing.
        _requestQueue.cancelAll(CURRENCIES_LIST_TAG);
        // Both the back and done buttons end here, so either one saves the checks.
        saveSelectedCoins();

        //Report selected coins to server
        MessageToServer.getInstance().coinsReport();
    }

    private void _onClickBackToConverterBtn() {
        finish();
    }

    private void _onClickDoneBtn() {
        finish();
    }

    private void saveSelectedCoins() {
        // Passes null if no list ever loaded; otherwise the checked coins from the full list,
        // including any hidden by the current search or filter.
        Persistence.getInstance().addCoins(_getSelectedCurrencies());

    }

    /**
     * Cycles Popular, Crypto, Regular, back to Popular; with no filter marked (after typing a
     * search) it goes to Popular.
     */
    private void _onSwipeRightRecylerView() {
        if (_searchFilterPopular.isSelected()) {
            _onClickSearchFilterCrypto();
        }
        else if (_searchFilterCrypto.isSelected()) {
            _onClickSearchFilterRegular();
        }
        else if (_searchFilterRegular.isSelected()){
            _onClickSearchFilterPopular();
        }

        else {
            _onClickSearchFilterPopular();
        }
    }

    /**
     * The reverse cycle: Popular, Regular, Crypto, back to Popular; again Popular when none is
     * marked.
     */
    private void _onSwipeLeftRecylerView() {
        if (_searchFilterPopular.isSelected()) {
            _onClickSearchFilterRegular();
        }
        else if (_searchFilterCrypto.isSelected()) {
            _onClickSearchFilterPopular();
        }
        else if (_searchFilterRegular.isSelected()){
            _onClickSearchFilterCrypto();
        }

        else {
            _onClickSearchFilterPopular();
        }
    }

    private void _onClickSearchFilterPopular() {
        // Clearing all three first leaves exactly one button marked.
        _deselectAllSearchFilter();
        _searchFilterPopular.setSelected(true);
        _searchApplyFilterPopular();
    }

    private void _onClickSearchFilterCrypto() {
        _deselectAllSearchFilter();
        _searchFilterCrypto.setSelected(true);
        _searchApplyFilterCrypto();
    }

    private void _onClickSearchFilterRegular() {
        _deselectAllSearchFilter();
        _searchFilterRegular.setSelected(true);
        _searchApplyFilterRegular();
    }

    private void _changeChecked(int position) {

        // Read from a string resource; -1 means no limit. Example with 10: 7 coins saved and 3
        // checked now gives 10 >= 10, so a fourth check shows the message instead.
        int maxSelectable = Integer.parseInt(getString(R.string.MAX_SELECTABLE_ASSETS));

        if (_filteredRecylerViewData.get(position).isChecked) {
            // Unchecking is always allowed and frees a slot under the limit.
            _filteredRecylerViewData.get(position).isChecked = false;
            _selectedCount--;
            _adapter.notifyDataSetChanged();
        }

        else if (Persistence.getInstance().countCoins() + _selectedCount  >= maxSelectable  && maxSelectable != -1) {
            _popUpShowMsg(getString(R.string.no_add_more_msg));
        }
        else {
            // Marks the shared Coin object, so _getSelectedCurrencies finds it in the full list
            // even after the filter changes.
            _filteredRecylerViewData.get(position).isChecked = true;
            _selectedCount++;
            _adapter.notifyDataSetChanged();
        }
    }

    private void _onTextChangedSearchBar(String searchText) {
        // Typing before the list has loaded changes nothing.
        if (_recylerViewData == null)
            return;

        _filteredRecylerViewData.clear();

        if (searchText.equals("")) {
           _hideClearBtn();
        }
        else {
            _showClearBtn();
        }

        // contains("") is true for every coin, so emptying the field restores the full list; the
        // match ignores case and hits the symbol or the name, e.g. "bit" finds a coin named
        // "Bitcoin".
        for (Coin c : _recylerViewData) {

            boolean foundSymbol = c.symbol.toLowerCase().contains(searchText.toLowerCase());
            boolean foundName =  c.name.toLowerCase().contains(searchText.toLowerCase());

            if (foundSymbol || foundName){
                _filteredRecylerViewData.add(c);
            }
        }

        // Only non-empty text clears the filter marks; a filter method emptying the field keeps
        // the button it just marked.
        if (!searchText.equals("")) {
            _deselectAllSearchFilter();
        }
        _adapter.notifyDataSetChanged();
    }

    private void _onClickSearchBarClearBtn() {
        _clearText();
    }

    private void _clearText() {
        _searchBar.setText("");
    }

    private void _searchApplyFilterRegular() {
        if (_recylerViewData == null)
            return;

        // Emptying the field runs the search handler first, and its full-list rebuild is then
        // replaced below by the category subset.
        _searchBar.setText("");
        _filteredRecylerViewData.clear();

        for (Coin c : _recylerViewData) {
            if (c.category == CoinCategory.regular)
                _filteredRecylerViewData.add(c);
        }

        _adapter.notifyDataSetChanged();
    }

    private void _searchApplyFilterCrypto() {
        _searchBar.setText("");

        if (_recylerViewData == null)
            return;

        _filteredRecylerViewData.clear();

        for (Coin c : _recylerViewData) {
            if (c.category == CoinCategory.crypto)
                _filteredRecylerViewData.add(c);
        }

        _adapter.notifyDataSetChanged();
    }

    private void _searchApplyFilterPopular() {
        _searchBar.setText("");

        if (_recylerViewData == null)
            return;

        _filteredRecylerViewData.clear();

        // The outer loop over the ranking keeps the result in top-volume order; the break takes
        // the first coin per symbol, and ranked symbols missing from the list, such as coins
        // already saved, are skipped.
        for (Coin v : _topVolume) {
            for (Coin c : _recylerViewData) {
                if (c.symbol.equals(v.symbol)) {
                    _filteredRecylerViewData.add(c);
                    break;
                }
            }
        }

        _adapter.notifyDataSetChanged();
    }

    private void _deselectAllSearchFilter() {
        _searchFilterRegular.setSelected(false);
        _searchFilterCrypto.setSelected(false);
        _searchFilterPopular.setSelected(false);
    }

    private void _onSearchBarEditorAction(TextView v, int actionId, KeyEvent event){

        // Only Done is handled: it hides the keyboard and drops focus from the field.
        switch (actionId){
            case EditorInfo.IME_ACTION_DONE:
                _dismissSearchBarKeyboard();
                _searchBar.clearFocus();
                break;
        }

    }

    private void _showKeyBoard() {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

    private void _dismissSearchBarKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_searchBar.getWindowToken(), 0);
    }

    private void _showClearBtn() {
        // Returning early when already visible avoids a relayout on every keystroke.
        if (_searchBarClearBtn.getVisibility() == View.VISIBLE)
            return;

        _searchBarClearBtn.setVisibility(View.VISIBLE);
        _searchBarClearBtn.requestLayout();
    }

    private void _hideClearBtn() {
        if (_searchBarClearBtn.getVisibility() == View.INVISIBLE)
            return;

        // INVISIBLE rather than GONE keeps the button's space, so the search field does not shift.
        _searchBarClearBtn.setVisibility(View.INVISIBLE);
        _searchBarClearBtn.requestLayout();
    }

    private void _loadDataInRecylerView() {

        // Offline skips the version check and uses the stored list, which itself falls back to the
        // server when nothing is stored.
        if (AppStatus.getInstance().getNetworkStatus() == AppStatus.NetworkStatus.OFFLINE) {
            _showCurrenciesListFromCache();
            return;
        }

        // Held in a final local so the response callback can compare against it.
        final String local_coinlistver = Persistence.getInstance().getCoinListVer();
        final String url = getString(R.string.COIN_LIST_VER_URL);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String server_coinlistver = response.getString("Ver");

                    // Matching versions mean the stored list is current; a differing version
                    // downloads a fresh one.
                    if (server_coinlistver.equals(local_coinlistver)) {
                        _showCurrenciesListFromCache();
                    }
                    else {
                        _showCurrenciesListFromServer();
                    }

                } catch (Exception error) {
                    // A reply without "Ver" is reported and nothing is shown; the list stays null,
                    // so the next onResume tries again.
                    MessageToServer.getInstance().errorReport(error.getMessage(), "url=" + url);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or HTTP error falls back to the stored list.
                _showCurrenciesListFromCache();
            }
        }) {
            @Override
            public Map getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("user-agent", UserAgent.getInstance().getUserAgent());
                headers.put("Authorization", getString(R.string.SERVER_AUTH));
                return headers;
            }
        };


        // Tagged so finish can cancel it while still pending.
        request.setTag(CURRENCIES_LIST_TAG);
        _requestQueue.add(request);
    }

    private void _showCurrenciesListFromCache() {
        // Null when nothing has been stored yet, which sends the load to the server instead.
        ArrayList<Coin> coinList = Persistence.getInstance().getCoinList();

        if (coinList != null) {
            // Saved coins are removed before display so they cannot be picked twice.
            _removeSelectedCurrenciesFrom(coinList);
            _recylerViewData = coinList;
            // A new list holding the same Coin references as the full list.
            _filteredRecylerViewData = new ArrayList<Coin>(_recylerViewData);

            _adapter.setData(_filteredRecylerViewData);
        }

        else {
            _showCurrenciesListFromServer();
        }

    }

    private void _showCurrenciesListFromServer() {
         // Final so the response listener can fill it.
         final ArrayList<Coin> coinlist = new ArrayList<Coin>();

         final String url = getString(R.string.COIN_LIST_URL);

         JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

             @Override
             public void onResponse(JSONObject response) {
                 try {
                     // Each coin's image address is this joined prefix followed by its own
                     // ImageUrl.
                     String imgUrlBase = response.getString("ServerImageUrl") + response.getString("BaseImageUrl");

                     JSONObject data = response.getJSONObject("Data");

                     // Regular coins are added before crypto coins, so the unfiltered list shows
                     // them in that order.
                     JSONArray regularCoinsList = data.getJSONArray("RegularCoinsList");
                     for (int i = 0; i < regularCoinsList.length(); i++) {

                         JSONObject coinDetail = regularCoinsList.getJSONObject(i);
                         String symbol = coinDetail.get("Symbol").toString();
                         String name = coinDetail.get("CoinName").toString();
                         String imgUrl = imgUrlBase + coinDetail.get("ImageUrl").toString();

                         Coin c = new Coin(symbol, name, imgUrl, false, CoinCategory.regular);
                         coinlist.add(c);
                     }

                     JSONArray cryptoCoinsList = data.getJSONArray("CryptoCoinsList");
                     for (int i = 0; i < cryptoCoinsList.length(); i++) {

                         JSONObject coinDetail = cryptoCoinsList.getJSONObject(i);
                         String symbol = coinDetail.get("Symbol").toString();
                         String name = coinDetail.get("CoinName").toString();
                         String imgUrl = imgUrlBase + coinDetail.get("ImageUrl").toString();

                         Coin c = new Coin(symbol, name, imgUrl, false, CoinCategory.crypto);
                         coinlist.add(c);
                     }

                     final String coinListVer = response.getString("Ver");
                     // Stored with its version before saved coins are removed, so the stored list
                     // keeps the whole catalogue and later stored loads filter again.
                     Persistence.getInstance().saveCoinList(coinlist, coinListVer);

                     _removeSelectedCurrenciesFrom(coinlist);

                     _recylerViewData = coinlist;
                     _filteredRecylerViewData = new ArrayList<Coin>(_recylerViewData);

                     _adapter.setData(_filteredRecylerViewData);

                 } catch (Exception error) {
                     // A missing key stops parsing and is reported; the list stays null, so the
                     // next onResume retries.
                     MessageToServer.getInstance().errorReport(error.getMessage(), "url=" + url);

                 }
             }
         }, new Response.ErrorListener() {
             @Override
             public void onErrorResponse(VolleyError error) {
             }
         }) {
             @Override
             public Map getHeaders() {
                 HashMap<String, String> headers = new HashMap<String, String>();
                 headers.put("user-agent", UserAgent.getInstance().getUserAgent());
                 headers.put("Authorization", getString(R.string.SERVER_AUTH));
                 return headers;
             }
         };

         request.setTag(CURRENCIES_LIST_TAG);
         _requestQueue.add(request);
     }

    private void _removeSelectedCurrenciesFrom(ArrayList<Coin> list) {
        // Coins saved on earlier visits; null returns the list untouched.
        ArrayList<Coin> selectedCoins = Persistence.getInstance().getCoins();

        if (selectedCoins == null)
            return;

        for (Coin selectedCoin : selectedCoins) {
            for (int index = 0; index < list.size(); index++) {
                // Matching is by symbol. The break after removal means each saved symbol removes
                // at most one entry, and scanning never continues past a shifted index.
                if (selectedCoin.symbol.equals(list.get(index).symbol)) {
                    list.remove(index);
                    break;
                }
            }
        }
    }

    private ArrayList<Coin> _getSelectedCurrencies() {
        // Null signals that no list was loaded, as opposed to an empty selection.
        if (_recylerViewData == null)
            return null;

        ArrayList<Coin> checkedCoins = new ArrayList<Coin>();

        for (Coin c : _recylerViewData) {
            if (c.isChecked) {
                checkedCoins.add(c);
            }
        }

        return checkedCoins;
    }

    private void _featchTopVolume() {
        final String url = getString(R.string.TOP_VOLUME_OVER_USD);

        // A fresh list each call, filled in place by the callback once the reply arrives.
        _topVolume = new ArrayList<Coin>();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                        JSONArray data = response.getJSONArray("Data");
                        for (int i = 0; i < data.length(); i++) {

                            JSONObject itemList = data.getJSONObject(i);

                            JSONObject coinInfo = itemList.getJSONObject("CoinInfo");
                            String symbol = coinInfo.get("Name").toString();
                            String coinName = coinInfo.get("FullName").toString();

                            // Only symbol and name are kept; the Popular filter matches on symbol
                            // alone.
                            Coin vol = new Coin(symbol, coinName);
                            _topVolume.add(vol);
                        }


                } catch (Exception error) {
                        MessageToServer.getInstance().errorReport(error.getMessage(), "url=" + url);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        request.setTag(CURRENCIES_LIST_TAG);
        _requestQueue.add(request);
    }

    private void _initPopUpMsg() {
        // Inflated without a parent because a Toast's view is not attached to this activity's
        // hierarchy.
        View toastLayout = LayoutInflater.from(this).inflate(R.layout.toast_layout, null);
        _popUpMsg = new Toast(this);
        _popUpMsg.setView(toastLayout);
        _popUpMsg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        _popUpMsg.setDuration(Toast.LENGTH_SHORT);
        _popUpMsgTextView = toastLayout.findViewById(R.id.toastTextViewID);
    }

    private void _popUpShowMsg(String inputMsg) {
        _popUpMsgTextView.setText(inputMsg);
        _popUpMsg.show();
    }

    private void _popUpMsgHide(){
        _popUpMsg.cancel();
    }
}
