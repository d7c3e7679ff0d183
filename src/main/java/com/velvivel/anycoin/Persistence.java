package com.velvivel.anycoin;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The app's memory. The plain settings live in SharedPreferences; the coins, the exchanges per
 * pair, the cached change ratios and the coin list are Java-serialized lists in files of the
 * app's own storage. Coins, exchanges and ratios are also kept in memory, loaded by
 * setAppContext. Coins go in and come out as copies, so callers can edit what they get.
 */
public class Persistence {

    private static final Persistence ourInstance = new Persistence();
    private Context _context;

    private static final String PREFS_NAME = "Persistence";
    private static final String APP_UID_KEY = "AppUID";
    private static final String APP_FIRST_LAUNCH_KEY = "appFirstLaunch";
    private static final String MAIN_CURRENCY_SYMBOL_KEY = "mainCurrencySymbol";
    private static final String MAIN_CURRENCY_VALUE_KEY = "mainCurrencyValue";
    private static final String DECIMAL_DIGITS_KEY = "decimalDigits";
    private static final String COIN_LIST_VER_KEY = "coinListVer";

    private static final String COINS_FILE = "coins.ser";
    private static final String EXCHANGES_FILE = "exchanges.ser";
    private static final String CHANGE_RATIOS_FILE = "change_ratios.ser";
    private static final String COIN_LIST_FILE = "coin_list.ser";

    private ArrayList<Coin> _coins = new ArrayList<>();
    private ArrayList<PersistenceExchange> _exchanges = new ArrayList<>();
    private ArrayList<PersistenceChangeRatio> _changeRatios = new ArrayList<>();

    public static Persistence getInstance() {
        return ourInstance;
    }

    private Persistence() { }

    /**
     * Must be called before any other method. Loads the stored coins, exchanges and ratios.
     */
    public void setAppContext(Context context) {
        _context = context;
        _coins = _orEmpty(_readList(COINS_FILE));
        _exchanges = _orEmpty(_readList(EXCHANGES_FILE));
        _changeRatios = _orEmpty(_readList(CHANGE_RATIOS_FILE));
    }

    // MARK: - Settings

    /**
     * Null while no context is set.
     */
    public PersistenceSettings getSettings() {
        if (_context == null) {
            return null;
        }
        SharedPreferences prefs = _prefs();
        PersistenceSettings settings = new PersistenceSettings();
        settings.AppUID = prefs.getString(APP_UID_KEY, "");
        settings.appFirstLaunch = prefs.getBoolean(APP_FIRST_LAUNCH_KEY, true);
        settings.mainCurrencySymbol = prefs.getString(MAIN_CURRENCY_SYMBOL_KEY, "");
        settings.mainCurrencyValue = Double.longBitsToDouble(prefs.getLong(MAIN_CURRENCY_VALUE_KEY, 0));
        settings.decimalDigits = prefs.getString(DECIMAL_DIGITS_KEY, "");
        return settings;
    }

    public void saveAppUID(String appUID) {
        _prefs().edit().putString(APP_UID_KEY, appUID).commit();
    }

    public void saveAppFirstLaunch(boolean appFirstLaunch) {
        _prefs().edit().putBoolean(APP_FIRST_LAUNCH_KEY, appFirstLaunch).commit();
    }

    public void saveMainCurrencySymbol(String symbol) {
        _prefs().edit().putString(MAIN_CURRENCY_SYMBOL_KEY, symbol).commit();
    }

    public void saveMainCurrencyValue(double value) {
        _prefs().edit().putLong(MAIN_CURRENCY_VALUE_KEY, Double.doubleToLongBits(value)).commit();
    }

    public void deleteMainCurrency() {
        _prefs().edit().remove(MAIN_CURRENCY_SYMBOL_KEY).remove(MAIN_CURRENCY_VALUE_KEY).commit();
    }

    public void saveDecimalDigits(String decimalDigits) {
        _prefs().edit().putString(DECIMAL_DIGITS_KEY, decimalDigits).commit();
    }

    /**
     * The saved decimal digits, or DEFAULT_USER_DECIMAL_DIGITS when none were saved.
     */
    public String getUserDigits() {
        String decimalDigits = _prefs().getString(DECIMAL_DIGITS_KEY, "");
        if (decimalDigits.equals("")) {
            return _context.getString(R.string.DEFAULT_USER_DECIMAL_DIGITS);
        }
        return decimalDigits;
    }

    // MARK: - Coins

    public ArrayList<Coin> getCoins() {
        ArrayList<Coin> coins = new ArrayList<>();
        for (Coin coin : _coins) {
            coins.add(new Coin(coin));
        }
        return coins;
    }

    public Coin getCoin(String symbol) {
        int index = _indexOfCoin(symbol);
        return (index == -1) ? null : new Coin(_coins.get(index));
    }

    public ArrayList<String> getCoinsSymbols() {
        ArrayList<String> symbols = new ArrayList<>();
        for (Coin coin : _coins) {
            symbols.add(coin.symbol);
        }
        return symbols;
    }

    public int countCoins() {
        return _coins.size();
    }

    /**
     * Replaces the coin with the same symbol, or appends it.
     */
    public void saveCoin(Coin coin) {
        _putCoin(coin);
        saveCoinTmpCache();
    }

    /**
     * A null list (the coin list never loaded) adds nothing.
     */
    public void addCoins(ArrayList<Coin> coins) {
        if (coins == null) {
            return;
        }
        for (Coin coin : coins) {
            _putCoin(coin);
        }
        saveCoinTmpCache();
    }

    public void deleteCoin(String symbol) {
        int index = _indexOfCoin(symbol);
        if (index == -1) {
            return;
        }
        _coins.remove(index);
        saveCoinTmpCache();
    }

    /**
     * Changes the kept coin's exchange in memory only; saveCoinTmpCache writes it.
     */
    public void updateCoinExchangeInTmpCache(Coin coin) {
        int index = _indexOfCoin(coin.symbol);
        if (index != -1) {
            _coins.get(index).exchange = new Exchange(coin.exchange);
        }
    }

    public void saveCoinTmpCache() {
        _writeList(COINS_FILE, _coins);
    }

    private void _putCoin(Coin coin) {
        int index = _indexOfCoin(coin.symbol);
        if (index == -1) {
            _coins.add(new Coin(coin));
        } else {
            _coins.set(index, new Coin(coin));
        }
    }

    private int _indexOfCoin(String symbol) {
        for (int i = 0; i < _coins.size(); i++) {
            if (_coins.get(i).symbol.equals(symbol)) {
                return i;
            }
        }
        return -1;
    }

    // MARK: - Exchanges

    /**
     * Keeps the coin's exchange as the one chosen for the pair coin - main currency.
     */
    public void saveExchange(Coin coin, String mainCurrencySymbol) {
        PersistenceExchange persistenceExchange = new PersistenceExchange(coin.symbol, mainCurrencySymbol, new Exchange(coin.exchange));
        int index = _indexOfExchange(coin.symbol, mainCurrencySymbol);
        if (index == -1) {
            _exchanges.add(persistenceExchange);
        } else {
            _exchanges.set(index, persistenceExchange);
        }
        _writeList(EXCHANGES_FILE, _exchanges);
    }

    /**
     * A copy of the exchange chosen for the pair, or null when none was chosen.
     */
    public Exchange getExchange(String coinSymbol, String mainCurrencySymbol) {
        int index = _indexOfExchange(coinSymbol, mainCurrencySymbol);
        return (index == -1) ? null : new Exchange(_exchanges.get(index).coinExchange);
    }

    public ArrayList<PersistenceExchange> getExchanges() {
        return new ArrayList<>(_exchanges);
    }

    private int _indexOfExchange(String coinSymbol, String mainCurrencySymbol) {
        for (int i = 0; i < _exchanges.size(); i++) {
            PersistenceExchange exchange = _exchanges.get(i);
            if (exchange.coinSymbol.equals(coinSymbol) && exchange.mainCurrencySymbol.equals(mainCurrencySymbol)) {
                return i;
            }
        }
        return -1;
    }

    // MARK: - Change ratios

    /**
     * Replaces the ratio of the same pair or adds it, in memory only; saveChangeRatiosTmpCache
     * writes them.
     */
    public void addChangeRatioInTmpCache(PersistenceChangeRatio changeRatio) {
        for (int i = 0; i < _changeRatios.size(); i++) {
            PersistenceChangeRatio kept = _changeRatios.get(i);
            if (kept.mainCurrencySymbol.equals(changeRatio.mainCurrencySymbol) && kept.coinSymbol.equals(changeRatio.coinSymbol)) {
                _changeRatios.set(i, changeRatio);
                return;
            }
        }
        _changeRatios.add(changeRatio);
    }

    public void saveChangeRatiosTmpCache() {
        _writeList(CHANGE_RATIOS_FILE, _changeRatios);
    }

    public ArrayList<PersistenceChangeRatio> getChangeRatios() {
        return new ArrayList<>(_changeRatios);
    }

    // MARK: - Coin list

    public void saveCoinList(ArrayList<Coin> coinList, String coinListVer) {
        _writeList(COIN_LIST_FILE, coinList);
        _prefs().edit().putString(COIN_LIST_VER_KEY, coinListVer).commit();
    }

    /**
     * Read from the file each time, so the coins are new objects. Null when no list was saved.
     */
    public ArrayList<Coin> getCoinList() {
        return _readList(COIN_LIST_FILE);
    }

    public String getCoinListVer() {
        return _prefs().getString(COIN_LIST_VER_KEY, "");
    }

    // MARK: - Storage

    private SharedPreferences _prefs() {
        return _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void _writeList(String fileName, ArrayList<?> list) {
        try (ObjectOutputStream out = new ObjectOutputStream(_context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when the file does not exist yet or cannot be read.
     */
    @SuppressWarnings("unchecked")
    private <T> ArrayList<T> _readList(String fileName) {
        if (!_context.getFileStreamPath(fileName).exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(_context.openFileInput(fileName))) {
            return (ArrayList<T>) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private <T> ArrayList<T> _orEmpty(ArrayList<T> list) {
        return (list != null) ? list : new ArrayList<T>();
    }

}
