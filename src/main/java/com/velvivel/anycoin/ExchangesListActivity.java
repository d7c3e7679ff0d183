/*
 * Shows the exchanges that trade a currency pair and lets the user pick one of them for a coin.
 * onCreate wires the search bar, the clear and back buttons and the RecyclerView. onResume reads
 * both symbols from the intent, loads the coin's stored exchange and requests the exchange names
 * from the server. The response fills _recylerViewData and the adapter's filtered list, with an
 * "all exchanges" item at the top. Row taps move the check mark through _selectedExchange, and
 * finish() writes that choice to Persistence and then sends a report.
 */
package com.velvivel.anycoin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangesListActivity extends AppCompatActivity {

    /**
     * Full list from the last server response, sorted, with the "all exchanges" item at index 0.
     * It is null until the first response arrives, which is why _searchChange returns early.
     */
    private ArrayList<Exchange> _recylerViewData;
    private ExchangesListAdapter _adapter;
    /**
     * The same list object is handed to the adapter once in onCreate. It is only cleared and
     * refilled, never replaced, so notifyDataSetChanged is enough for the adapter to see new rows.
     */
    private ArrayList<Exchange> _filteredRecylerViewData;
    private EditText _searchBar;
    private ImageButton _searchBarClearBtn;
    private RecyclerView _rv;
    /**
     * Sent as fsym in the request URL and passed to saveExchange with the coin.
     */
    private String _mainCurrencySymbol = "";
    /**
     * Key for Persistence.getCoin and sent as tsym in the request URL.
     */
    private String _currencySymbol = "";
    /**
     * The exchange that carries the check mark. List entries with the same name reuse this very
     * object, so its isChecked flag is what the row shows.
     */
    private Exchange _selectedExchange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme
        SharedPreferences prefs = getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        String theme = prefs.getString("theme_btn", "");
        // Only the two stored values change the style; any other value, including the "" returned
        // for a missing key, keeps the manifest theme. It must run before setContentView so the
        // layout inflates with the chosen style.
        if (theme.equals(ThemeEnum.dark.toString())) setTheme(R.style.AppTheme_Dark);
        else if (theme.equals(ThemeEnum.light.toString())) setTheme(R.style.AppTheme_Light);

        setContentView(R.layout.activity_exchanges_list);

        // The shared queue must exist before onResume calls _loadDataInRecylerView.
        _requestQueue = RequestQueueSingleton.getInstance(this.getBaseContext()).getRequestQueue();

        // Setup listeners
        _searchBar = findViewById(R.id.exchangesListSearchBarID);
        _searchBarClearBtn = findViewById(R.id.exchengesListSearchBarCleartBtnID);

        _searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke refilters the list from the whole field text.
                _searchChange(_searchBar.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        _searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                _onSearchBarEditorAction(v, actionId, event);
                // Returning true consumes every editor action, not only Done.
                return true;
            }
        });

        _searchBarClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickSearchBarClearBtn();
            }
        });

        ImageButton backToConverterBtn = findViewById(R.id.exchangeListBackToConverterBtnID);
        backToConverterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickBackToConverterBtn();
            }
        });

        _rv = findViewById(R.id.exchangesListRecyclerViewID);
        _adapter = new ExchangesListAdapter();

        _rv.setLayoutManager(new LinearLayoutManager(this));
        _rv.setItemAnimator(new DefaultItemAnimator());
        _rv.setAdapter(_adapter);
        // The position passed on indexes _filteredRecylerViewData, which is the list the adapter
        // shows.
        _rv.addOnItemTouchListener(new RecyclerItemClickListener(this, _rv, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, View v) {
                _onClickRowRecylerView(position);
            }

            @Override
            public void onLongItemClick(View view, int position) {}
        }));

        // Allocation memory for working data
        _filteredRecylerViewData = new ArrayList<>();

        // The adapter starts bound to an empty list; rows appear once the response fills it.
        _adapter.setData(_filteredRecylerViewData);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Runs on every resume. Without extras, getExtras() returns null, the call throws, and
            // the catch closes the screen.
            _mainCurrencySymbol = this.getIntent().getExtras().getString("mainCurrencySymbol");
            _currencySymbol = this.getIntent().getExtras().getString("currencySymbol");
        } catch (Exception e) {
            finish();
        }

        // Get selected exchange
        Coin coin = Persistence.getInstance().getCoin(_currencySymbol);
        // A stored non-default exchange is marked checked and labelled with its name, so its row
        // shows checked when the response reuses this object by name. The default one is left to
        // the response handler, which swaps in the "all exchanges" item.
        if (!coin.exchange.name.equals(Exchange.getDefaultName())) {
            coin.exchange.isChecked = true;
            coin.exchange.nameLabel = coin.exchange.name;
        }

        _selectedExchange = coin.exchange;

        // Get data about exchange for pairs Main currency - coin.
        _loadDataInRecylerView();
    }

    @Override
    public void finish() {
        super.finish();

        // The slide animation is set after super.finish() so that it applies to this closing
        // transition.
        overridePendingTransition(
                R.anim.from_left_in,
                R.anim.from_right_out);
        // Saving first lets exchangesReport read the choice that was just stored through
        // Persistence.getExchanges.
        saveSelectedExchange();

        MessageToServer.getInstance().exchangesReport();
    }

    private void _onClickRowRecylerView(int position){
        // Two rows can change (the old check and the new one), so every row is redrawn.
        _changeChecked(position);
        _adapter.notifyDataSetChanged();
    }

    private void _onClickBackToConverterBtn() {
        finish();
    }

    private void saveSelectedExchange() {
        // The selection is written into the stored Coin and also as a separate record for the coin
        // together with the main currency.
        Coin coin = Persistence.getInstance().getCoin(_currencySymbol);
        coin.exchange = _selectedExchange;

        Persistence.getInstance().saveCoin(coin);
        Persistence.getInstance().saveExchange(coin, _mainCurrencySymbol);
    }

    /**
     * If a new exchange is marked, then save the last previous one.
     *
     * @param position position in _filteredRecylerViewData
     */
    private void _changeChecked(int position) {
        // The position refers to the filtered list, so while a search is active it still maps to
        // the tapped item.
        Exchange checkedExchange = _filteredRecylerViewData.get(position);

        // Tapping the row that is already selected keeps it selected. Rows are matched by name,
        // not by object.
        if (checkedExchange.name.equals(_selectedExchange.name)) return;

        // Delete check from previous one
        _selectedExchange.isChecked = false;

        if (checkedExchange.name.equals(_selectedExchange.name)) {
            // reset selected exchange
            _selectedExchange = new Exchange();
        } else {
            // Save a new one
            _selectedExchange = checkedExchange;
            checkedExchange.isChecked = true;
        }
    }

    private void _onClickSearchBarClearBtn() {
        _clearText();
    }

    private void _clearText() {
        _searchBar.setText("");
    }

    private void _showClearBtn() {
        // Skipping the call when the button is already visible avoids a layout request on every
        // keystroke.
        if (_searchBarClearBtn.getVisibility() == View.VISIBLE) return;

        _searchBarClearBtn.setVisibility(View.VISIBLE);
        _searchBarClearBtn.requestLayout();
    }

    private void _hideClearBtn() {
        if (_searchBarClearBtn.getVisibility() == View.INVISIBLE) return;

        // INVISIBLE keeps the button's space, so the search field does not shift.
        _searchBarClearBtn.setVisibility(View.INVISIBLE);
        _searchBarClearBtn.requestLayout();
    }

    /**
     * If a string part appears in the exchange name, leave it in the _filteredRecylerViewData array
     *
     * @param search string part to find in the exchange name
     */
    private void _searchChange(String search) {
        // The clear button is shown only while the field holds text.
        if (search.equals("")) _hideClearBtn();
        else _showClearBtn();

        if (_recylerViewData == null) return;

        _filteredRecylerViewData.clear();

        // Case-insensitive substring match on name, not nameLabel. For example, "ex" keeps "ExA"
        // and "MyEx", and an empty search keeps every item.
        for (Exchange exchange : _recylerViewData)
            if (exchange.name.toLowerCase().contains(search.toLowerCase()))
                _filteredRecylerViewData.add(exchange);

        _adapter.notifyDataSetChanged();
    }

    private void _onSearchBarEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done hides the keyboard and drops focus; other actions do nothing here.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            _dismissSearchBarKeyboard();
            _searchBar.clearFocus();
        }
    }

    private void _showKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void _dismissSearchBarKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_searchBar.getWindowToken(), 0);
    }

    private void _loadDataInRecylerView() {
        // For example, main "USD" and coin "BTC" give "<EXCHANGE_FOR_PAIR_URL>?fsym=USD&tsym=BTC".
        String url = getString(R.string.EXCHANGE_FOR_PAIR_URL) + "?fsym=" + _mainCurrencySymbol + "&tsym=" + _currencySymbol;
        // This local list is captured by the callback and becomes _recylerViewData.
        final ArrayList<Exchange> exchangeList = new ArrayList<>();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Add exchanges for direct pair
                            JSONArray exchangeNames = response.getJSONObject("Data").getJSONArray("forDirectPair");
                            for (int i = 0; i < exchangeNames.length(); i++) {
                                String exchangeName = exchangeNames.get(i).toString();
                                // An entry named like the current selection reuses the selected
                                // object, so its check flag and label carry over.
                                if(exchangeName.equals(ExchangesListActivity.this._selectedExchange.name))
                                    exchangeList.add(ExchangesListActivity.this._selectedExchange);
                                else
                                    exchangeList.add( new Exchange(exchangeName, true) );
                            }

                            // Add exchanges for inverted pair
                            exchangeNames = response.getJSONObject("Data").getJSONArray("forInvertedPair");
                            for (int i = 0; i < exchangeNames.length(); i++) {
                                String exchangeName = exchangeNames.get(i).toString();
                                if(exchangeName.equals(ExchangesListActivity.this._selectedExchange.name))
                                    exchangeList.add(ExchangesListActivity.this._selectedExchange);
                                else
                                    exchangeList.add( new Exchange(exchangeName, false) );
                            }

                            // Add 'All exchanges' item at the beginning and check it
                            _recylerViewData = exchangeList;
                            // Only the server entries are sorted. The "all exchanges" item is
                            // inserted at 0 afterwards, so it stays first whatever its name.
                            // Because exchangeList is the same object as _recylerViewData, that
                            // item is also included when searching.
                            _sortAlphabeticallyRecylerViewData();

                            Exchange allExchange = new Exchange();
                            allExchange.nameLabel = getString(R.string.all_exchanges);
                            // When the stored choice is the default, the new "all exchanges" item
                            // becomes the selected object, so a later tap elsewhere unchecks it.
                            if (ExchangesListActivity.this._selectedExchange.name.equals(Exchange.getDefaultName())) {
                                allExchange.isChecked = true;
                                ExchangesListActivity.this._selectedExchange = allExchange;
                            } else {
                                allExchange.isChecked = false;
                            }
                            exchangeList.add(0, allExchange);

                            _filteredRecylerViewData.clear();
                            // Replaces the contents of the adapter's list in place.
                            _filteredRecylerViewData.addAll(exchangeList);
                            _adapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            // A missing "Data" object or array lands here; the list keeps what it
                            // showed before.
                            MessageToServer.getInstance().errorReport(e.getMessage(), "url=" + url);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {

            @Override
            public Map getHeaders() {
                // Each request carries the app's user-agent string and the Authorization value
                // from the SERVER_AUTH resource.
                HashMap headers = new HashMap();
                headers.put("user-agent", UserAgent.getInstance().getUserAgent());
                headers.put("Authorization", getString(R.string.SERVER_AUTH));
                return headers;
            }
        };

        // The tag groups this request inside the shared queue.
        jsObjRequest.setTag(EXCHANGES_LIST_TAG);
        _requestQueue.add(jsObjRequest);
    }

    /**
     * Sorting alphabetically array _recylerViewData
     */
    private void _sortAlphabeticallyRecylerViewData() {
        if (_recylerViewData == null) return;

        // For example, "beta", "Alpha" and "gamma" sort to "Alpha", "beta", "gamma".
        Collections.sort(_recylerViewData, _exchangeComparator);
    }

    final String EXCHANGES_LIST_TAG = "EXCHANGES_LIST";
    RequestQueue _requestQueue;

    private Comparator<Exchange> _exchangeComparator = new Comparator<Exchange>() {
        @Override
        public int compare(Exchange e1, Exchange e2) {
            // Both names are lowercased, so capitalised names do not all sort ahead of lowercase
            // ones.
            return e1.name.toLowerCase().compareTo(e2.name.toLowerCase());
        }
    };
}
