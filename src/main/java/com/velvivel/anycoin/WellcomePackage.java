/*
 * Fetches a startup JSON package from the server with Volley, saves each listed regular and crypto
 * coin through Persistence, then hands the main currency to the listener. The request carries
 * user-agent and authorization headers and is tagged so it can be found in the shared queue. A
 * network error calls onOfflineError. A parse failure is reported to the server and calls neither
 * listener method.
 */
package com.velvivel.anycoin;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WellcomePackage {

    /**
     * Exactly one method is called for a network failure or a fully parsed response. A parse
     * failure calls neither.
     */
    public interface OnEventListener {
        void onOfflineError();

        void onWellcomePackageLoad(String mainCurrency);
    }

    /**
     * Tag set on the request so it can be identified in the shared request queue.
     */
    final String WELLCOME_TAG = "WELLCOME";
    RequestQueue _requestQueue;

    private Context _context;
    private OnEventListener _callback;

    public WellcomePackage(Context context, OnEventListener callback) {
        _context = context;
        _callback = callback;
        _requestQueue = RequestQueueSingleton.getInstance(_context).getRequestQueue();
    }

    public void loadInSelectedCoins() {

        // Final so the response and error callbacks can use it, including in the error report.
        final String url = _context.getString(R.string.WELLCOME_PACKAGE_URL);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String baseUrl = response.getString("ServerImageUrl") +
                                     response.getString("BaseImageUrl");

                            String mainCurrency = response.getString("MainCurrency");

                            // regular coin array parsing
                            JSONArray regularCoinsArray = response.getJSONArray("RegularCoinsList");
                            // Each entry is turned into a Coin with the regular category and the
                            // boolean argument false, then saved straight away.
                            for (int regularIndex = 0; regularIndex < regularCoinsArray.length(); regularIndex++) {
                                JSONObject coinsObject;
                                coinsObject = regularCoinsArray.getJSONObject(regularIndex);

                                Coin coin = new Coin(
                                        coinsObject.get("Symbol").toString(),
                                        coinsObject.get("CoinName").toString(),
                                        baseUrl + coinsObject.get("ImageUrl").toString(),
                                        false,
                                        CoinCategory.regular);

                                // Saving happens inside the loop, so coins stored before a later
                                // parse error stay saved.
                                _addCoin(coin);
                            }

                            // crypto arrays parsing
                            JSONArray cryptoCoinsArray = response.getJSONArray("CryptoCoinsList");
                            // Same mapping as the regular list, but each coin gets the crypto
                            // category.
                            for (int cryptoIndex = 0; cryptoIndex < cryptoCoinsArray.length(); cryptoIndex++) {
                                JSONObject coinsObject;
                                coinsObject = cryptoCoinsArray.getJSONObject(cryptoIndex);
                                Coin coin = new Coin(
                                        coinsObject.get("Symbol").toString(),
                                        coinsObject.get("CoinName").toString(),
                                        baseUrl + coinsObject.get("ImageUrl").toString(),
                                        false,
                                        CoinCategory.crypto);

                                _addCoin(coin);
                            }

                            // Reached only when both arrays parsed without an exception, so the
                            // listener gets the main currency after every coin has been saved.
                            _callback.onWellcomePackageLoad(mainCurrency);

                        } catch (Exception e) {
                            // A missing key or wrong type in the JSON ends up here. The message
                            // and URL are reported, and the listener is not told.
                            MessageToServer.getInstance().errorReport(e.getMessage(),
                                    "url=" + url);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure, such as no connection or an error status, is passed
                        // on as an offline error.
                        _callback.onOfflineError();
                    }
                }
        ) {

            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() {
                // Headers are rebuilt for each send, using the user agent that
                // UserAgent.setContext has already built.
                HashMap headers = new HashMap();
                headers.put("user-agent", UserAgent.getInstance().getUserAgent());
                headers.put("Authorization", _context.getString(R.string.SERVER_AUTH));
                return headers;
            }
        };

        // Adding request to the queue
        request.setTag(WELLCOME_TAG);
        // The request runs in the background; the listeners above are called later with the
        // result.
        _requestQueue.add(request);

    }

    private void _addCoin(Coin coin) {
        Persistence.getInstance().saveCoin(coin);
    }


}
