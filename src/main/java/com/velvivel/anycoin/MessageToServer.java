/*
 * A singleton that posts JSON messages to two server URLs: error reports and usage statistics.
 * setContext must be called first. Until then, every public method returns without sending. Each
 * report replaces the shared _postParams with a new object, adds its own fields (statistics
 * reports also add device and locale details through _setStatBaseInfo) and hands it to _send.
 * _send queues a POST whose response is ignored.
 */
package com.velvivel.anycoin;

import android.content.Context;
import android.text.format.DateFormat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages to server
 */
public class MessageToServer {
    private static final MessageToServer ourInstance = new MessageToServer();
    final String POST_TAG = "POSTTAG";
    /**
     * Null until setContext; every public method checks it first.
     */
    private Context _context;
    private String _errorUrl;
    private String _statUrl;
    private String _appID;
    private String _userAgent;
    private JSONObject _postParams;
    RequestQueue _requestQueue;
    private String _authorization;

    public static MessageToServer getInstance() {
        return ourInstance;
    }

    private MessageToServer() {
    }

    /**
     * If _context == null then no messages are sent to the server.
     */
    public void setContext(Context context) {
        _context = context;
        _errorUrl = context.getString(R.string.APP_ERROR_REPORT_URL);
        _statUrl = _context.getString(R.string.USER_STAT_REPORT_URL);
        _authorization = _context.getString(R.string.SERVER_AUTH);

        _requestQueue = RequestQueueSingleton.getInstance(_context).getRequestQueue();
        _initPostParamsObject();
        // The app ID and user agent are read once here, so later changes to them are not picked up
        // until setContext runs again.
        _appID = Persistence.getInstance().getSettings().AppUID;
        _userAgent = UserAgent.getInstance().getUserAgent();
    }

    public void errorReport(String error, String errorSource) {
        if (_context == null) return;

        // Frame 3 of the current stack trace is taken as the method that called errorReport.
        String className = Thread.currentThread().getStackTrace()[3].getClassName();
        // Keeps only the text after the last dot. For example, "a.b.ExchangesListActivity$1"
        // becomes "ExchangesListActivity$1", giving
        // "ExchangesListActivity$1::onResponse(line:312)".
        className = className.substring(className.lastIndexOf(".") + 1, className.length());
        String functionLine = className + "::" + Thread.currentThread().getStackTrace()[3].getMethodName() +
                "(line:" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ")";

        // Error reports carry only these three fields, without the base statistics info.
        _initPostParamsObject();
        try {
            _postParams.put("errorSource", functionLine);
            _postParams.put("errorMsg", error);
            _postParams.put("extraMsg", errorSource);
            _send(_errorUrl, _postParams);
        } catch (Exception ignored) {
        }
    }

    /**
     * Main currency symbol
     */
    public void mainCurrencyReport() {
        if (_context == null) return;

        _initPostParamsObject();
        _setStatBaseInfo();

        try {
            PersistenceSettings settings = Persistence.getInstance().getSettings();
            _postParams.put("mainAsset", settings.mainCurrencySymbol);

            _send(_statUrl, _postParams);
        } catch (Exception ignored) {
        }
    }

    public void exchangesReport() {
        if (_context == null) return;

        _initPostParamsObject();
        _setStatBaseInfo();

        try {
            ArrayList<PersistenceExchange> exchanges = Persistence.getInstance().getExchanges();
            // The value is a JSON array with one object per saved coin/main-currency pair.
            _postParams.put("selectedExchanges", _persistenceExchangesToJSONArray(exchanges));

            _send(_statUrl, _postParams);
        } catch (Exception ex) {
            // Unlike the other reports, this failure is printed rather than ignored silently.
            ex.printStackTrace();
        }
    }

    public void coinsReport() {
        if (_context == null) return;

        _initPostParamsObject();
        _setStatBaseInfo();

        try {
            ArrayList<String> symbols = Persistence.getInstance().getCoinsSymbols();
            _postParams.put("selectedAssets", new JSONArray(symbols));

            _send(_statUrl, _postParams);
        } catch (Exception ignored) {
        }
    }

    public void startAppReport() {
        if (_context == null) return;

        _initPostParamsObject();
        _setStatBaseInfo();

        try {
            _postParams.put("action", "start app");

            _send(_statUrl, _postParams);
        } catch (Exception ignored) {
        }
    }

    public void closeAppReport() {
        if (_context == null) return;

        _initPostParamsObject();
        _setStatBaseInfo();

        try {
            _postParams.put("action", "close app");

            _send(_statUrl, _postParams);
        } catch (Exception ignored) {
        }
    }

    //
    // PRIVATE
    //

    private void _setStatBaseInfo() {
        try {
            _postParams.put("appID", _appID);
            _postParams.put("app", _userAgent);
            _postParams.put("device", UserAgent.getInstance().getDevice());
            _postParams.put("model", UserAgent.getInstance().getModel());
            _postParams.put("oS", UserAgent.getInstance().getOs());
            _postParams.put("osVer", UserAgent.getInstance().getOsVer());
            // Local time as text, for example "2020-01-31 13:05:09", alongside the default time
            // zone ID and the language code of the default locale.
            _postParams.put("localTime", DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()));
            _postParams.put("language", Locale.getDefault().getLanguage());
            _postParams.put("localTimeZone", TimeZone.getDefault().getID());
        } catch (Exception ignored) {
        }
    }

    /**
     * @param url  json post request url
     * @param jObj body of message
     */
    private void _send(String url, JSONObject jObj) {

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, jObj, null, null) {

            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("user-agent", _userAgent);
                headers.put("Authorization", _authorization);
                return headers;
            }
        };

        // The tag groups these posts inside the shared queue.
        jsObjRequest.setTag(POST_TAG);
        _requestQueue.add(jsObjRequest);
    }

    private JSONArray _persistenceExchangesToJSONArray(ArrayList<PersistenceExchange> exchanges) {
        JSONArray postParams = new JSONArray();

        try {
            // An exception ends the loop, so the array holds the entries converted before the
            // failing one.
            for (PersistenceExchange exchange : exchanges) {
                JSONObject obj = new JSONObject();
                obj.put("assetSymbol", exchange.coinSymbol);
                obj.put("mainAssetSymbol", exchange.mainCurrencySymbol);
                obj.put("exchangeName", exchange.coinExchange.name);
                obj.put("exchangeDirect", exchange.coinExchange.direct);
                postParams.put(obj);
            }
        } catch (Exception ignored) {
        }

        return postParams;
    }

    private void _initPostParamsObject() {
        // A new object per report keeps fields from an earlier report out of the next one.
        _postParams = new JSONObject();
    }
}
