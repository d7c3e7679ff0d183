/*
 * Keeps the price ratios of a coin list shown in a RecyclerView up to date through Volley HTTP
 * requests, with the main currency taken from a TextView. The online pass builds one request per
 * saved coin on a named exchange, plus one grouped request for coins on the default exchange. It
 * fills a buffer, counts replies down, and then copies the buffer into the shown data. The offline
 * pass fetches ratios for every ordered pair of saved coins into a temporary cache in Persistence
 * and saves it when its count reaches zero. A network error on any request switches AppStatus to
 * offline, cancels everything and loads the cached ratios into the view. onUpdateChangesEnd fires
 * from a pass's count check only when the other pass's ended flag is also set.
 */
package com.velvivel.anycoin;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// Class for updating data in converter main activity: _recylerViewData
public class ConverterActivityDataUpdater {

    /**
     * The caller's list, held by reference; isValidChange, changeRatio and hasExchangeAvailable of
     * its coins are written in place.
     */
    private List<CoinSection> _recylerViewData;
    /**
     * Its text is read as the main currency symbol at the start of each step that needs it; empty
     * text means no main currency is chosen.
     */
    private TextView _mainCurrencySymbolTextView;
    private Context _context;

    private OnEventListener _callback;
    /**
     * Null until a pairs reply with a "Data" object arrives; its keys are "A-B" strings tested by
     * updateHasExchangeAvailableInShowedCoins.
     */
    private JSONObject _pairsWithExchange;

    /**
     * Each pass clears its own flag at its start and sets it when it ends; the end callback in a
     * count check fires only when the other pass's flag is set, so the caller hears once while
     * both run.
     */
    private boolean isUpdateChangesForAppStatusOnlineEnded = true;
    private boolean isUpdateChangesForAppStatusOfflineEnded = true;

    // Request tags
    final String OFFLINE_REQ_TAG = "OFFLINE";
    final String ONLINE_REQ_TAG = "ONLINE";
    final String EXCHANGE_REQ_TAG = "EXCHANGE";

    /**
     * The main currency the buffer was built for; syncChangesFromBufferForMainCurrency copies only
     * when asked for this same symbol.
     */
    private String _changesBufferMainCurrency = "";
    /**
     * Replaced by the persisted coin list on each online pass, minus the main currency; reply
     * handlers write ratios here before they reach the shown data.
     */
    private ArrayList<Coin> _changesBuffer = new ArrayList<>();

    RequestQueue _requestQueue;
    AppStatus appStatus;

    /**
     * Outstanding request counts for the two passes; each reply handler decrements through its
     * check method, and reaching zero or below ends the pass.
     */
    private int _updateChangesForAppStatusOnlineCallCounter;
    private int _updateChangesForAppStatusOfflineCallCounter;

    // Runs the spread-out requests of both passes, so cancelAllRequest can drop those not yet sent.
    private final Handler _handler = new Handler();

    public ConverterActivityDataUpdater(List<CoinSection> dataBase, TextView mainCurrencySymbolTextView, Context context, OnEventListener callback) {

        appStatus = AppStatus.getInstance();

        _updateChangesForAppStatusOnlineCallCounter = 0;
        _updateChangesForAppStatusOfflineCallCounter = 0;

        _recylerViewData = dataBase;
        _mainCurrencySymbolTextView = mainCurrencySymbolTextView;
        _context = context;
        _callback = callback;
        // The queue comes from a singleton built from the context, so tagged cancels here also
        // reach requests added by other users of that queue with the same tags.
        _requestQueue = RequestQueueSingleton.getInstance(context).getRequestQueue();

        // Started at construction, so the pairs may arrive before or after the first pass; until
        // then updateHasExchangeAvailableInShowedCoins does nothing.
        _fetchPairsWithExchange();
    }

    private boolean _isOnline() {
        // Get on-line status
        return AppStatus.getInstance().getNetworkStatus() == AppStatus.NetworkStatus.ONLINE;
    }

    private void _setStatusOnline() {
        // Acts only on an offline-to-online transition, so onOnlineStatus fires once per reconnect
        // rather than on every successful reply.
        if (_isOnline()) return;

        // Set net. status online
        AppStatus.getInstance().setNetworkStatus(AppStatus.NetworkStatus.ONLINE);

        // Reload data
        if (_pairsWithExchange == null) {
            // The pairs are fetched again only if no earlier reply stored them.
            _fetchPairsWithExchange();
        }
        _callback.onOnlineStatus();
    }

    /**
     * Runs on every failed request, not only on a transition, so each network error cancels all
     * work and reloads cached ratios.
     */
    private void _setStatusOffline() {
        // Set net. status offline
        AppStatus.getInstance().setNetworkStatus(AppStatus.NetworkStatus.OFFLINE);

        // Cancelling first also resets both counters and marks both passes ended, so the cached
        // load below is not followed by a late pass end.
        cancelAllRequest();
        _callback.onOfflineStatus();
        // Do callback
        _loadChangesForAppStatusOffline();
    }

    /**
     * Marks each shown coin as tradable when the pairs hold either ordering of it and the main
     * currency; with main USD and coin BTC, it checks "USD-BTC" and then "BTC-USD".
     */
    public void updateHasExchangeAvailableInShowedCoins() {
        if(_pairsWithExchange == null){
            return;
        }
        String mainCurrencySymbol = this._mainCurrencySymbolTextView.getText().toString();
        for(CoinSection coinSection: _recylerViewData){
            for(Coin coin : coinSection.items){
                // Reset first, so a coin that lost its pair under a new main currency shows false.
                coin.hasExchangeAvailable = false;

                String backwardMapping = mainCurrencySymbol + "-" + coin.symbol;
                String forwardMapping = coin.symbol + "-" + mainCurrencySymbol;

                if(_pairsWithExchange.has(backwardMapping) || _pairsWithExchange.has(forwardMapping)){
                    coin.hasExchangeAvailable = true;
                }
            }

        }
    }

    /**
     * This is the only request here that sends the user-agent and Authorization headers. A reply
     * counts as proof of being online, and an error switches to offline.
     */
    private void _fetchPairsWithExchange(){
        String url = this._context.getString(R.string.PAIRS_WITH_EXCHANGE_URL);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                _setStatusOnline();

                try {
                    // A reply without a "Data" object throws here; the error is reported, the old
                    // pairs are kept and no callback fires.
                    _pairsWithExchange = response.getJSONObject("Data");
                    _callback.onPairsWithExchangeAvailable();
                } catch(Exception e){
                    MessageToServer.getInstance().errorReport(e.getMessage(), "url=" + url);
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                _setStatusOffline();
            }
        }){
            /**
             * Passing some request headers
             * */
            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("user-agent", UserAgent.getInstance().getUserAgent());
                headers.put("Authorization", _context.getString(R.string.SERVER_AUTH));
                return headers;
            }
        };

        // Tagged so cancelAllRequest can drop it; online-pass cancels leave it alone.
        request.setTag(EXCHANGE_REQ_TAG);
        // Adding request to volley request queue
        _requestQueue.add(request);
    }

    // Update changes for app status online
    public void updateChangesForAppStatusOnline(){

        // Cleared before the empty check, which sets it back at once when no main currency is
        // chosen.
        isUpdateChangesForAppStatusOnlineEnded = false;

        final String mainCurrency = _mainCurrencySymbolTextView.getText().toString();
        // With no main currency, the pass ends at once with an empty message, and the offline flag
        // is not checked on this path.
        if (mainCurrency.equals("")) {
            isUpdateChangesForAppStatusOnlineEnded = true;
            _callback.onUpdateChangesEnd("");
            return;
        }

        String dataPriceMultiUrl = _context.getString(R.string.DATA_PRICE_MULTI_URL);
        String dataPriceUrl = _context.getString(R.string.DATA_PRICE_URL);

        // Collects default-exchange coins as a comma-led list such as ",BTC,ETH"; the leading
        // comma is cut off when the URL is built.
        String aggregatedSymbols = "";
        // Replies and scheduled requests of an earlier online pass are dropped, so they can't write
        // into this pass's buffer or count against its counter.
        _requestQueue.cancelAll(ONLINE_REQ_TAG);
        _handler.removeCallbacksAndMessages(ONLINE_REQ_TAG);
        // Reset before counting, so leftovers from a cancelled pass don't shift this pass's count.
        _updateChangesForAppStatusOnlineCallCounter = 0;
        // Set main currency symbol
        _changesBufferMainCurrency = mainCurrency;

        // Prepare buffer
        _changesBuffer.clear();
        _changesBuffer = Persistence.getInstance().getCoins();

        // Remove main currency from _changesBuffer
        for(int i=0;i<_changesBuffer.size();i++){
            if(_changesBuffer.get(i).symbol.equals(_changesBufferMainCurrency)){
                _changesBuffer.remove(i);
                break;
            }
        }

        List<String> urls = new ArrayList<String>();


        // Each buffer coin starts invalid, so one whose reply never sets a ratio stays marked
        // invalid after the sync.
        for(Coin coin: _changesBuffer) {

            // Default value for change
            coin.isValidChange = false;

            if (coin.exchange.name.equals(Exchange.getDefaultName())) {
                aggregatedSymbols = aggregatedSymbols + "," + coin.symbol;
                continue;
            }

            String request = "";

            // Direct puts the main currency as the source: main USD, coin BTC on exchange X gives
            // "?fsyms=USD&tsyms=BTC&e=X"; otherwise the order is swapped and the reply is inverted
            // on arrival.
            if (coin.exchange.direct) {
                request = dataPriceMultiUrl + "?fsyms=" + mainCurrency + "&tsyms=" + coin.symbol;
            } else {
                request = dataPriceMultiUrl + "?fsyms=" + coin.symbol + "&tsyms=" + mainCurrency;
            }

            request = request + "&e=" + coin.exchange.name;
            urls.add(request);
        }

        // Plus-1 for aggregatedCurrenciesChanges
        if(aggregatedSymbols.equals("")==false) {
            // The grouped request always uses the main currency as its single source, so its
            // values are taken without inversion; ",BTC,ETH" becomes "tsyms=BTC,ETH".
            String aggregatedUrl = dataPriceUrl + "?fsym=" + mainCurrency + "&tsyms=" + aggregatedSymbols.substring(1);
            _fetchAggregatedCurrenciesChangesForAppStatusOnline(aggregatedUrl);
            // The grouped request counts as one; it is added to the queue at once, while
            // per-exchange requests wait for the scheduler.
            _updateChangesForAppStatusOnlineCallCounter = 1;
        }

        // For example, two default-exchange coins and three on named exchanges give 1 + 3 = 4
        // replies to wait for.
        _updateChangesForAppStatusOnlineCallCounter += urls.size();
        // With only the main currency saved no request is built, so the pass ends here.
        if (_updateChangesForAppStatusOnlineCallCounter == 0) {
            // The check pre-decrements to -1, so the pass syncs the untouched buffer and ends at
            // once.
            _updateChangesForAppStatusOnlineCallCounterCheck();
        }

        for ( final String url: urls ) {
            // Requests are spread out by the scheduler's delay instead of being queued all at
            // once, under the online tag so a later pass can drop them.
            _handler.postAtTime(new Runnable() {
                public void run() {
                    _fetchSpecificCurrenciesChangeForAppStatusOnline(url);
                }
            }, ONLINE_REQ_TAG, SystemClock.uptimeMillis() + ScheduleTime.getInstance().getTimeForNextScheduling());
        }

    }

    /**
     * Fills every buffer coin whose symbol is a key of the reply; the count check runs after the
     * try block, so an error reply or parse failure still counts as one reply.
     */
    private void _fetchAggregatedCurrenciesChangesForAppStatusOnline(final String url) {

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                _setStatusOnline();

                try {
                    // Error
                    if (response.has("Response") && response.get("Response").toString().equals("Error")) {
                        // The API signals failure inside a normal reply with "Response" set to
                        // "Error"; its "Message" is reported and no ratios are set.
                        MessageToServer.getInstance().errorReport(response.get("Message").toString(), "url=" + url);
                    } else {
                        // Correct result
                        // Set result into _changesBuffer for further use
                        for(Coin coin: _changesBuffer){
                            if(response.has(coin.symbol)){
                                coin.isValidChange = true;
                                // Parsed through toString so integer and decimal JSON values both
                                // work; a non-numeric value throws and leaves the remaining coins
                                // unset.
                                coin.changeRatio = Double.parseDouble(response.get(coin.symbol).toString());
                            }
                        }
                    }
                } catch(Exception e){
                    MessageToServer.getInstance().errorReport(e.getMessage(), "url=" + url);
                }

                _updateChangesForAppStatusOnlineCallCounterCheck();



            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The offline switch cancels the pass and zeroes its counter, so this request is
                // not counted down.
                _setStatusOffline();
            }
        });

        request.setTag(ONLINE_REQ_TAG);
        // Adding request to volley request queue
        _requestQueue.add(request);
    }

    /**
     * Reads a reply of the form {FROM: {TO: value}}, using only the first key at each level. A
     * coin that is not direct was the source, so its ratio is inverted: BTC to USD at 50000 gives
     * 0.00002. A direct coin was the target and keeps the value as is.
     */
    private void _fetchSpecificCurrenciesChangeForAppStatusOnline (final String url) {

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                _setStatusOnline();
                try {
                    // Get first key (ie USD)
                    Iterator<String> iterator = response.keys();
                    if (iterator.hasNext()) {
                        // Currency symbol
                        String currencySymbol = iterator.next();

                        // An error reply, whose first value is not an object, fails this cast; the
                        // catch below reports it and still counts the reply.
                        JSONObject currencySymbolWithExchange = (JSONObject) response.get(currencySymbol);

                        // Get second key
                        Iterator<String> iterator2 = currencySymbolWithExchange.keys();
                        if (iterator2.hasNext()) {
                            // Reference (may be) exchange currency symbol
                            String currencyReferenceSymbol = iterator2.next();
                            double tmpChangeRatio = Double.parseDouble(currencySymbolWithExchange.get(currencyReferenceSymbol).toString());

                            // Set result into _changesBuffer for further use
                            for(Coin coin :_changesBuffer){
                                // The break means a reply sets at most one buffer coin, the first
                                // that matches.
                                if(coin.exchange.direct == false && coin.symbol.equals(currencySymbol)){
                                    coin.changeRatio = 1/tmpChangeRatio;
                                    coin.isValidChange = true;
                                    break;
                                }
                                if(coin.exchange.direct == true && coin.symbol.equals(currencyReferenceSymbol)){
                                    coin.changeRatio = tmpChangeRatio;
                                    coin.isValidChange = true;
                                    break;
                                }
                            }

                            // Count this request as done
                            _updateChangesForAppStatusOnlineCallCounterCheck();
                            // Returning here keeps the reply from being counted a second time
                            // below.
                            return;
                        }
                    }
                    // A reply with no ratio in it is counted as done too.
                    _updateChangesForAppStatusOnlineCallCounterCheck();
                }
                catch (Exception e)
                {
                    MessageToServer.getInstance().errorReport(e.getMessage(), "url=" + url);
                    // Count this request as done anyway
                    _updateChangesForAppStatusOnlineCallCounterCheck();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                _setStatusOffline();
            }
        });

        request.setTag(ONLINE_REQ_TAG);
        // Adding request to volley request queue
        _requestQueue.add(request);

    }

    /**
     * Ending syncs the buffer, marks the online pass ended and builds the "updated" message from
     * the current time and date. Using "<= 0" rather than "== 0" lets the no-request path, which
     * starts at zero, still end the pass.
     */
    private void _updateChangesForAppStatusOnlineCallCounterCheck() {
        // Last HTTP request plus-ed
        if(--_updateChangesForAppStatusOnlineCallCounter <=0) {
            // Copy data from _changesBuffer to _recylerViewData
            syncChangesFromBufferForMainCurrency(_changesBufferMainCurrency);
            isUpdateChangesForAppStatusOnlineEnded = true;

            String toastMsg = _getUpdateMsgForAppStatusOnline(_getCurrentDate("\n"));
            if(isUpdateChangesForAppStatusOfflineEnded){
                _callback.onUpdateChangesEnd(toastMsg);
            }
        }
    }

    // Allows to "syncronize" data in RecyclerView with data from _changesBuffer
    public void syncChangesFromBufferForMainCurrency(String requestedMainCurrencySymbol) {
        // Syncronizing change only when bufer changes are for shown main currency

        if(requestedMainCurrencySymbol.equals(_changesBufferMainCurrency) == false){
            // Called with a symbol other than the buffer's own, it returns without copying, so
            // ratios built for one main currency never land on a list shown for another.
            return;
        }

        // Copies by symbol match; a shown coin not found in the buffer, such as the main currency,
        // keeps its earlier values.
        for (CoinSection coinSection: _recylerViewData) {
            for (Coin coin: coinSection.items) {
                for(Coin bufferCoin : _changesBuffer){
                    if(bufferCoin.symbol.equals(coin.symbol)){
                        coin.isValidChange = bufferCoin.isValidChange;
                        coin.changeRatio = bufferCoin.changeRatio;
                        break;
                    }
                }

            }
        }
    }

    // Update changes for app status offline
    private void _updateChangesForAppStatusOfflineCallCounterCheck() {
        // Last HTTP request plus-ed
        if(--_updateChangesForAppStatusOfflineCallCounter <=0) {
            // The temporary cache is saved only here, when the last offline reply is counted; a
            // pass cut short by cancelAllRequest never saves it.
            isUpdateChangesForAppStatusOfflineEnded = true;
            Persistence.getInstance().saveChangeRatiosTmpCache();

            // The message uses the online wording, built from the current time and date rather
            // than a cached timestamp.
            String toastMsg = _getUpdateMsgForAppStatusOnline(_getCurrentDate("\n"));
            if(isUpdateChangesForAppStatusOnlineEnded) {
                _callback.onUpdateChangesEnd(toastMsg);
            }
        }
    }

    /**
     * Covers every ordered pair of distinct saved coins. For each main coin, assets on the default
     * exchange share one grouped request and the others get one request each; three coins all on
     * the default exchange give three grouped requests, one per main coin.
     */
    public void updateChangesForAppStatusOffline(){
        isUpdateChangesForAppStatusOfflineEnded = false;
        String dataPriceUrl = _context.getString(R.string.DATA_PRICE_URL);
        String exchangeName;
        List<RemoteRequset> remoteRequsets = new ArrayList<RemoteRequset>();

        ArrayList<Coin> coins = Persistence.getInstance().getCoins();
        String aggregatedCurrencies;

        // If only one currency is present and offline mode, nothing should be done
        if(coins.size() < 2){
            _updateChangesForAppStatusOfflineCallCounter = 0;
            _updateChangesForAppStatusOfflineCallCounterCheck();
        }

        for (Coin mainAssetCoin : coins) {
            aggregatedCurrencies = "";
            for (Coin assetCoin : coins) {
                if (assetCoin.symbol.equals(mainAssetCoin.symbol)) continue;
                // Set default name for exhange
                exchangeName =  Exchange.getDefaultName();

                // Looked up by (asset, main); a missing entry falls back to the default exchange
                // name.
                Exchange exchange = Persistence.getInstance().getExchange(assetCoin.symbol, mainAssetCoin.symbol);
                // If exchange is set in persistance, replace that
                if(exchange != null){
                    exchangeName = exchange.name;
                }

                if(exchangeName.equals(Exchange.getDefaultName())){
                    aggregatedCurrencies = aggregatedCurrencies + ","+ assetCoin.symbol;
                    continue;
                }

                String url = "";
                RemoteRequset remoteRequset;
                // The exchange is never null here, because both the missing and the default-name
                // cases continued above.
                if(exchange.direct){
                    // Direct puts the main coin as the source; otherwise the asset is the source
                    // and its reply key is the main symbol, which the handler resolves through the
                    // stored asset symbol.
                    url = dataPriceUrl + "?fsym=" + mainAssetCoin.symbol + "&tsyms=" + assetCoin.symbol + "&e=" + exchange.name;
                    remoteRequset = new RemoteRequset(mainAssetCoin.symbol, assetCoin.symbol, url, true);
                }else {
                    url = dataPriceUrl + "?fsym=" + assetCoin.symbol + "&tsyms=" + mainAssetCoin.symbol +"&e=" + exchange.name;
                    remoteRequset = new RemoteRequset(mainAssetCoin.symbol, assetCoin.symbol, url, false);
                }
                remoteRequsets.add(remoteRequset);
            }
            if(aggregatedCurrencies.equals("") == false){
                aggregatedCurrencies = aggregatedCurrencies.substring(1);
                String aggregatedUrl = dataPriceUrl + "?fsym=" + mainAssetCoin.symbol + "&tsyms=" + aggregatedCurrencies;
                // Grouped requests carry an empty asset symbol and count as direct, so each reply
                // key is used as the asset symbol.
                remoteRequsets.add(new RemoteRequset(mainAssetCoin.symbol, "", aggregatedUrl, true));
            }
        }

        // Requests prepared, HTTP requests will follow
        _updateChangesForAppStatusOfflineCallCounter = remoteRequsets.size();

        for ( final RemoteRequset remoteRequset: remoteRequsets ) {
            // Posted without a token, so the online pass's tagged removal leaves these alone; only
            // cancelAllRequest's null removal drops them.
            _handler.postDelayed(new Runnable() {
                public void run() {
                    _fatchAndSaveCurrenciesChangesForAppStatusOffline(remoteRequset);
                }
            }, ScheduleTime.getInstance().getTimeForNextScheduling());
        }
    }

    /**
     * Stores each value of the reply in the temporary cache under the request's main symbol,
     * stamped with the current time and date. Values are stored as read, and the inversion for
     * coins that are not direct happens when the cache is loaded.
     */
    private void _fatchAndSaveCurrenciesChangesForAppStatusOffline(final RemoteRequset remoteRequset) {

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, remoteRequset.url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String lastUpdate = _getCurrentDate("\n");
                    Iterator<String> iterator = response.keys();
                    while (iterator.hasNext()) {
                        String responseKey = iterator.next();
                        String assetSymbolTmp = "";
                        if(remoteRequset.directRequest){
                            assetSymbolTmp = responseKey;
                        }else{
                            assetSymbolTmp = remoteRequset.assetSymbol;
                        }

                        // An error reply's value reads "Error"; its message is reported and
                        // reading stops, but pairs cached before it stay, and the reply still
                        // counts as done.
                        if (response.get(responseKey).toString().equals("Error")) {
                            MessageToServer.getInstance().errorReport(response.get("Message").toString(), "url=" + remoteRequset.url);
                            break;
                        }

                        double changeRatioTmp = Double.parseDouble(response.get(responseKey).toString());
                        PersistenceChangeRatio tmpPCR = new PersistenceChangeRatio(remoteRequset.mainAssetSymbol, assetSymbolTmp, changeRatioTmp, lastUpdate);
                        tmpPCR.coinSymbol = assetSymbolTmp;
                        tmpPCR.changeRatio = changeRatioTmp;

                        Persistence.getInstance().addChangeRatioInTmpCache(tmpPCR);
                    }

                    _updateChangesForAppStatusOfflineCallCounterCheck();
                }catch (Exception e){
                    // If error occures, the rest of this reply is dropped and the request is
                    // counted as done
                    e.printStackTrace();
                    MessageToServer.getInstance().errorReport(e.getMessage(), "url=" + remoteRequset.url);
                    _updateChangesForAppStatusOfflineCallCounterCheck();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error switches to offline, which cancels this pass, so its temporary cache is
                // not saved.
                _setStatusOffline();
            }
        });

        request.setTag(OFFLINE_REQ_TAG);
        // Adding request to volley request queue
        _requestQueue.add(request);
    }

    /**
     * Applies the saved cache to the shown coins for the current main currency. Every shown coin
     * starts invalid, and the matching loop does not break, so when several cached entries match a
     * coin the last one wins. If nothing matches, the callback receives an empty message.
     */
    private void _loadChangesForAppStatusOffline() {
        ArrayList<PersistenceChangeRatio> persistenceChangeRatiosData = Persistence.getInstance().getChangeRatios();
        String mainCurrencySymbol = _mainCurrencySymbolTextView.getText().toString();

        if(mainCurrencySymbol.equals("")){
            _callback.onUpdateChangesEnd("");
            return;
        }

        String toastMsg = "";

        // Copy data to _recylerViewData and for callback
        for (CoinSection coinSection: _recylerViewData) {
            for (Coin coin: coinSection.items) {

                // Default for invalid changes
                coin.isValidChange = false;

                for (PersistenceChangeRatio persistenceChangeRatio: persistenceChangeRatiosData) {
                    if(persistenceChangeRatio.mainCurrencySymbol.equals(mainCurrencySymbol) && persistenceChangeRatio.coinSymbol.equals(coin.symbol)){

                        // A non-direct pair was cached as read (main per coin), so it is inverted
                        // here. A cached ratio of zero is not inverted, avoiding division by zero,
                        // and is marked invalid.
                        if(coin.exchange.direct == false){
                            if(persistenceChangeRatio.changeRatio != 0){
                                coin.changeRatio = 1 / persistenceChangeRatio.changeRatio;
                                coin.isValidChange = true;
                            }else{
                                coin.changeRatio = 0;
                                // Invalid change
                                coin.isValidChange = false;
                            }

                        }else{
                            coin.changeRatio = persistenceChangeRatio.changeRatio;
                            coin.isValidChange = true;
                        }
                        // The timestamp comes from the first matching entry only.
                        if(toastMsg.equals("")){
                            toastMsg = _getUpdateMsgForAppStatusOffline(persistenceChangeRatio.lastUpdate);
                        }

                    }
                }
            }
        }

        // Fires regardless of the ended flags, which the cancel before this call has already set.
        _callback.onUpdateChangesEnd(toastMsg);
    }

    private String _getCurrentDate(String separator){
        // Formatted with the device locale through DateUtils; the result is time, separator, then
        // numeric date with year.
        String time = DateUtils.formatDateTime(_context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        String date = DateUtils.formatDateTime(_context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
        return time + separator + date;
    }

    private String _getUpdateMsgForAppStatusOnline(String dateTime){
        String updatedStr = _context.getString(R.string.updated);
        // Resource text is followed by a newline unless empty, giving for example "Updated", a
        // newline, the time, a newline and the date.
        if (updatedStr.equals("") == false) updatedStr+="\n";
        return updatedStr + dateTime;
    }

    private String _getUpdateMsgForAppStatusOffline(String dateTime){
        String updated_offline = _context.getString(R.string.updated_offline);
        if (updated_offline.equals("") == false) updated_offline+="\n";
        return updated_offline + dateTime;
    }

    /**
     * Both passes are marked ended, so a later pass is not held back by one that was cut off.
     * Requests still waiting for their scheduled time are dropped too.
     */
    public void cancelAllRequest () {
        // A null token removes every pending callback, covering the online requests posted with a
        // tag and the offline ones posted without it.
        _handler.removeCallbacksAndMessages(null);
        _requestQueue.cancelAll(OFFLINE_REQ_TAG);
        _requestQueue.cancelAll(ONLINE_REQ_TAG);
        _requestQueue.cancelAll(EXCHANGE_REQ_TAG);

        // Zeroed so the next pass starts its count from scratch.
        _updateChangesForAppStatusOnlineCallCounter = 0;
        _updateChangesForAppStatusOfflineCallCounter = 0;

        this.isUpdateChangesForAppStatusOnlineEnded = true;
        this.isUpdateChangesForAppStatusOfflineEnded = true;

    }

    /**
     * onOnlineStatus fires on an offline-to-online transition, onOfflineStatus on every request
     * error, onPairsWithExchangeAvailable after the pairs are stored, and onUpdateChangesEnd with
     * a message that is empty when no main currency is chosen or no cached ratio matches.
     */
    public interface OnEventListener {
        public void onOnlineStatus();
        public void onOfflineStatus();
        public void onUpdateChangesEnd(String msg);
        public void onPairsWithExchangeAvailable();
    }


}
