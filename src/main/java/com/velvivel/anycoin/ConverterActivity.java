/*
 * Runs the currency converter screen. It finds its fragments, acts as their event listener, and
 * keeps two section lists that the selected-currencies fragment displays: every selected coin, and
 * a search-filtered view of them. On each resume it either runs the first-launch welcome load and
 * tutorial, or merges cached coins into the lists, applies offline rates and, when a main currency
 * is already set, starts an online refresh through ConverterActivityDataUpdater, whose callbacks
 * return here. A busy/idle status kept in AppStatus blocks row taps and drives the spinning,
 * dimmed refresh button. Switching the main currency finishes only after three separate completion
 * callbacks have all arrived, tracked by three flags.
 */
package com.velvivel.anycoin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

/**
 * Implements every fragment's listener interface, so each fragment reports user actions back to
 * this activity, which then updates the shared lists and calls the other fragments.
 */
public class ConverterActivity extends AppCompatActivity implements ConverterFragmentLftSideMnu.OnEventListener,
                                                                    ConverterFragmentRgtSideMnu.OnEventListener,
                                                                    ConverterFragmentCalculator.OnEventListener,
                                                                    ConverterFragmentMainCurrency.OnEventListener,
                                                                    ConverterFragmentSelectedCurrencies.OnEventListener,
                                                                    ConverterFragmentSearch.OnEventListener,
                                                                    ConverterFragmentTutorial.OnEventListener {

    /**
     * Sections shown in the list. Row positions from the list fragment are turned into section/row
     * pairs that index this list. Its sections are separate lists, but each holds the same Coin
     * objects as the unfiltered data, so changing a coin's fields shows in both.
     */
    private final ArrayList<CoinSection> _selectedCurrenciesFilteredData = new ArrayList<>();
    /**
     * Every selected coin except the main currency, grouped in sections whose index is
     * CoinCategory.toInt(). Search results are rebuilt from this list.
     */
    private final ArrayList<CoinSection> _selectedCurrenciesData = new ArrayList<>();

    private ConverterFragmentLftSideMnu _lftSideMnu;
    private ConverterFragmentRgtSideMnu _rgtSideMnu;
    private ConverterFragmentCalculator _calc;
    private ConverterFragmentMainCurrency _mainCurrency;
    private ConverterFragmentSelectedCurrencies _selectedCurrenciesList;
    private ConverterFragmentSearch _searchBar;
    private ConverterFragmentTutorial _tutorial;

    /**
     * Fetches offline and online rates for the coins in _selectedCurrenciesData and reports back
     * through the listener built in _initUpdate.
     */
    private ConverterActivityDataUpdater _dataUpdater;

    private ImageButton _lftSideMnuBtn;
    private ImageButton _rgtSideMnuBtn;
    private ImageButton _updateBtn;


    private Toast _popUpMsg;
    private TextView _popUpMsgTextView;

    private ObjectAnimator _updateBtnAnimator;
    private TextView _lastUpdate;

    private Intent _intentExchangesList;
    private Intent _intentCurrenciesList;
    private Intent _intentAbout;

    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later. A second press
     * inside that window exits.
     */
    private boolean _backAgainForExit = false; // per uscire premi indietro due volte

    /**
     * Orders coins by symbol with case-sensitive String.compareTo, so "ADA" < "BTC" < "ETH", and
     * any uppercase symbol sorts before a lowercase one.
     */
    private Comparator<Coin> _coinComparator = new Comparator<Coin>() {
        @Override
        public int compare(Coin p1, Coin p2) {
            return p1.symbol.compareTo(p2.symbol);
        }
    };

    /**
     * Keeps the no-network toast from repeating on every offline callback until an online callback
     * clears it.
     */
    private Boolean _isOfflineMsgShown = false;

    /**
     * Applies each frame of the fade animation to the refresh button's alpha.
     */
    private ValueAnimator.AnimatorUpdateListener _updateBtnAlphaAnimListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            float value = (float) animator.getAnimatedValue();
            _updateBtn.setAlpha(value);
        }
    };

    /**
     * Pauses the endless rotation once a fade ends and the status is no longer busy. This is the
     * only place the spinner stops, so it keeps turning until the fade back to opaque is done.
     */
    private AnimatorListenerAdapter _updateBtnAnimationListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (!_isBusy()) {
                _updateBtnAnimator.pause();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // imposto il tema giusto prima che si carichi la view
        SharedPreferences settings = getSharedPreferences("AppSettings", MODE_PRIVATE);
        // An empty default means no theme has been stored yet. That case falls to the last branch,
        // which stores light so later launches read it.
        String theme = settings.getString("theme_btn", "");
        if (theme.equals(ThemeEnum.dark.toString())) {
            setTheme(R.style.AppTheme_Dark);
        } else if (theme.equals(ThemeEnum.light.toString())) {
            setTheme(R.style.AppTheme_Light);
        } else {
            _setThemeInSharedPreferences(ThemeEnum.light.toString());
            setTheme(R.style.AppTheme_Light);
        }

        // Persistence needs the application context before any other call to it, including the
        // getSettings call in the init sequence below.
        Persistence.getInstance().setAppContext(getApplicationContext());

        setContentView(R.layout.activity_converter);

        _lftSideMnu = (ConverterFragmentLftSideMnu) getSupportFragmentManager().findFragmentById(R.id.converterFragmentLftSideMnuID);
        _rgtSideMnu = (ConverterFragmentRgtSideMnu) getSupportFragmentManager().findFragmentById(R.id.converterFragmentRgtSideMnuID);
        _calc = (ConverterFragmentCalculator) getSupportFragmentManager().findFragmentById(R.id.converterFragmentCalcID);
        _mainCurrency = (ConverterFragmentMainCurrency) getSupportFragmentManager().findFragmentById(R.id.converterFragmentMainCurrencyID);
        _selectedCurrenciesList = (ConverterFragmentSelectedCurrencies) getSupportFragmentManager().findFragmentById(R.id.converterFragmentSelectedCurrenciesID);

        // The fragment gets references to both lists, not copies. In-place changes made here
        // appear after notifyDataSetChanged.
        _selectedCurrenciesList.setDataSource(_selectedCurrenciesData, _selectedCurrenciesFilteredData);

        _searchBar = (ConverterFragmentSearch) getSupportFragmentManager().findFragmentById(R.id.converterFragmentSearchID);

        _tutorial = (ConverterFragmentTutorial) getSupportFragmentManager().findFragmentById(R.id.converterFragmentTutorialID);

        // Order matters: the list sections must exist before onResume loads coins into them, and
        // _initUpdate must run after the fragments are found, because it reads the main currency's
        // text view.
        _initAppID(Persistence.getInstance().getSettings());
        _initUserAgent();
        _initMessageToServer();
        _initLftSideMnuBtn();
        _initRgtSideMnuBtn();
        _initData();
        _initPopUpMsg();

        _initIntent();
        _initUpdate();
    }


    /**
     * Creates the crypto and regular sections in both lists. add(index, …) on the filtered list
     * works only if crypto maps to 0 and regular to 1, and later lookups with
     * get(category.toInt()) rely on the same mapping. The filtered sections start as separate
     * empty lists, so every later insertion must go into both.
     */
    private void _initData() {

        ArrayList<Coin> cryptoList = new ArrayList<>();
        ArrayList<Coin> regularList = new ArrayList<>();

        String cryptoTitle = getString(R.string.crypto_currency);
        String regularTitle = getString(R.string.currency);

        _selectedCurrenciesData.add(new CoinSection(cryptoTitle, cryptoList, false));
        _selectedCurrenciesData.add(new CoinSection(regularTitle, regularList, false));

        _selectedCurrenciesFilteredData.add(CoinCategory.crypto.toInt(),
                                            new CoinSection(cryptoTitle, new ArrayList<>(cryptoList), false));
        _selectedCurrenciesFilteredData.add(CoinCategory.regular.toInt(),
                                            new CoinSection(regularTitle, new ArrayList<>(regularList), false));
    }


    /**
     * Merges the cached coins into the lists on every resume. The main currency is skipped. A new
     * symbol is appended to its section in both lists, and a symbol already present only gets its
     * exchange refreshed. For example, with main "EUR" and cache [EUR, BTC], the first call adds
     * BTC once, and later calls only update BTC's exchange.
     */
    private void _loadSelectedCurrenciesList() {

        String mainSymbol = _mainCurrency.getSymbol();

        ArrayList<Coin> cachedCoins = Persistence.getInstance().getCoins();

        for (Coin coin: cachedCoins) {
            if (coin.symbol.equals(mainSymbol)) {
                continue;
            }
            // Looks in the unfiltered data, so a coin hidden by an active search is still found
            // and is not added twice.
            Coin alreadyInCoin = _getCoinFromRecylerViewData(coin.symbol);
            if (alreadyInCoin == null) {
                _selectedCurrenciesData.get(coin.category.toInt()).items.add(coin);
                _selectedCurrenciesFilteredData.get(coin.category.toInt()).items.add(coin);
                _iniCoin(coin);
            } else {
                alreadyInCoin.exchange = coin.exchange;
                _iniCoin(alreadyInCoin);
            }
        }
    }


    /**
     * Linear scan over all sections that returns the first coin with this symbol, or null when
     * none matches.
     */
    private Coin _getCoinFromRecylerViewData(String symbol) {
        for (CoinSection section: _selectedCurrenciesData) {
            for (Coin coin: section.items) {
                if (coin.symbol.equals(symbol)) {
                    return coin;
                }
            }
        }
        return null;
    }


    private void _iniCoin(Coin coin)
    {
        // A coin without a valid rate shows "-" as its change ratio and its own name in place of a
        // value.
        if (!coin.isValidChange) {
            coin.changeRatioLabel = "-";
            coin.valueLabel = coin.name;
        }
        // The default exchange name is shown as the localized "all exchanges" text. Any other name
        // is shown as it is, after the localized "exchange" label and a colon.
        String exchangeNameStr = (coin.exchange.name.equals(Exchange.getDefaultName()) ? getString(R.string.all_exchanges) : coin.exchange.name);
        coin.exchangeLabel = getString(R.string.exchange) + ": " + exchangeNameStr;
    }


    private void _initUpdate()
    {
        _updateBtn = findViewById(R.id.refreshChangeBtnID);
        _lastUpdate =  findViewById(R.id.lastUpdateID);

        _updateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickUpdateBtn();
            }
        });

        // One turn every 2000 ms, repeated forever at a constant speed. It is started and then
        // paused at once, because resume() in _updateBtnAnimForCurrentStatus only has an effect on
        // an animator that has been started.
        _updateBtnAnimator = ObjectAnimator.ofFloat(_updateBtn, "rotation", 0f, 360f);
        _updateBtnAnimator.setDuration(2000);
        _updateBtnAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        _updateBtnAnimator.setRepeatMode(ObjectAnimator.RESTART);
        _updateBtnAnimator.setInterpolator(new LinearInterpolator());
        _updateBtnAnimator.start();
        _updateBtnAnimator.pause();

        // The updater works on the unfiltered list and the main currency's symbol view. Each
        // callback below is forwarded to the matching method of this activity.
        _dataUpdater = new ConverterActivityDataUpdater(_selectedCurrenciesData,
                                                        _mainCurrency.getMainCurrencySymbolTextView(),
                                                        getBaseContext(),
                                                        new ConverterActivityDataUpdater.OnEventListener() {
                                                            @Override
                                                            public void onUpdateChangesEnd(String lastUpdateTime) {
                                                                onUpdateChangesForAppStatusOnlineEnd(lastUpdateTime);
                                                            }
                                                            @Override
                                                            public void onPairsWithExchangeAvailable() {
                                                                ConverterActivity.this.onPairsWithExchangeAvailable();
                                                            }
                                                            @Override
                                                            public void onOfflineStatus() {
                                                                _onOfflineStatus();
                                                            }
                                                            @Override
                                                            public void onOnlineStatus() {
                                                                _onOnlineStatus();
                                                            }
        });
    }


    public void onClickUpdateBtn() {
        // Rates are quoted against the main currency, so a refresh without one is ignored.
        if (!_mainCurrency.isSet()) {
            return;
        }
        _updateChanges();
    }


    /**
     * Ends a refresh: the activity goes idle, the time text from the updater is shown, and every
     * row is recomputed from the current calculator amount.
     */
    public void onUpdateChangesForAppStatusOnlineEnd(String lastUpdate) {
        _setIdleStatus();
        _lastUpdate.setText(lastUpdate);
        _showCoinsConversions();
    }


    public void onPairsWithExchangeAvailable() {
        // Recomputes which shown coins have an exchange pair available, then redraws the rows.
        _dataUpdater.updateHasExchangeAvailableInShowedCoins();
        _selectedCurrenciesList.notifyDataSetChanged();
    }


    private void _updateChanges() {
        // Going busy first disables the refresh button and blocks row taps until the updater
        // reports the end.
        _setBusyStatus();
        _dataUpdater.updateChangesForAppStatusOnline();
    }


    private void _showCoinsConversions() {
        _selectedCurrenciesList.showCoinsConversions(_mainCurrency.getSymbol(), _calc.getValue());
    }


    public void onAppFirstLaunch() {
        _tutorial.showCover();
        _loadWellcomePackage();
    }


    /**
     * Marks the activity busy and asks WellcomePackage to load a starter set of selected coins. It
     * reports either the main currency to use or an offline error.
     */
    private void _loadWellcomePackage()
    {
        _setBusyStatus();
        WellcomePackage wp = new WellcomePackage(getBaseContext(),
                                                new WellcomePackage.OnEventListener() {
                                                    @Override
                                                    public void onWellcomePackageLoad(String mainCurrencySymbol) {
                                                        _onLoadWellcomePackage(mainCurrencySymbol);
                                                    }
                                                    @Override
                                                    public void onOfflineError() {
                                                        _onOfflineErrorFromLoadWellcomePackage();
                                                    }
                                                });
        wp.loadInSelectedCoins();
    }


    /**
     * The welcome load stores the first-launch flag, the main symbol and the default amount parsed
     * from a string resource. _resumeInit then loads the coins and, because the main currency is
     * chosen but not yet set, applies it. The tutorial starts last and hides the controls.
     */
    private void _onLoadWellcomePackage(String mainCurrencySymbol)
    {
        _setIdleStatus();
        Persistence.getInstance().saveAppFirstLaunch(false);
        Persistence.getInstance().saveMainCurrencySymbol(mainCurrencySymbol);
        Persistence.getInstance().saveMainCurrencyValue(Double.parseDouble(getString(R.string.DEFAULT_MAIN_CURRENCY_VALUE)));

        _resumeInit();

        _startTutorial();
    }


    private void _onOfflineErrorFromLoadWellcomePackage()
    {
        _setIdleStatus();
        // The first-launch flag is cleared even on failure, so the next resume goes through
        // _resumeInit instead of retrying the welcome load.
        Persistence.getInstance().saveAppFirstLaunch(false);
        _onOfflineStatus();
    }


    @Override
    public void onTutorialEnd() {
        _showUIForTutorial();
    }


    private void _startTutorial() {
        _hideUIForTutorial();
        _tutorial.start();
    }


    private void _hideUIForTutorial() {
        _setUIVisibilityForTutorial(View.INVISIBLE);
    }


    private void _showUIForTutorial() {
        _setUIVisibilityForTutorial(View.VISIBLE);
    }


    /**
     * Hides or shows the header controls together, so the tutorial can appear over them and they
     * come back when it ends.
     */
    private void _setUIVisibilityForTutorial(int visibility) {
        _updateBtn.setVisibility(visibility);
        _lastUpdate.setVisibility(visibility);
        _lftSideMnuBtn.setVisibility(visibility);
        _rgtSideMnuBtn.setVisibility(visibility);
        _searchBar.setBtnVisibility(visibility);
    }


    private void _initUserAgent() {
        UserAgent.getInstance().setContext(getApplicationContext());
    }


    private void _initAppID(PersistenceSettings settings)
    {
        // Creates the app ID only when the stored one is empty. Later launches keep the saved
        // UUID.
        if (settings.AppUID.equals("")) {
            Persistence.getInstance().saveAppUID(UUID.randomUUID().toString());
        }
    }


    private void _initMessageToServer() {
        MessageToServer.getInstance().setContext(getApplicationContext());
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saving the calculator amount here lets _resumeInit restore it into the main currency's
        // row on the next resume.
        double mainCurrencyValue = _calc.getValue();
        Persistence.getInstance().saveMainCurrencyValue(mainCurrencyValue);
        // Closes the report that onResume opens with startAppReport.
        MessageToServer.getInstance().closeAppReport();
    }


    @Override
    protected void onStop() {
        super.onStop();
        _searchBar.dismissKeyboard();
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.from_left_in, R.anim.from_right_out);
    }


    @Override
    public void onBackPressed() {
        // se visibile, si puo' nascondere
        if (_lftSideMnu.isShow()) {
            _lftSideMnu.hide();
        } else if (_rgtSideMnu.isShow()) {
            // Goes through onDismissRgtSideMnu so the conversions are recomputed as the menu
            // closes.
            onDismissRgtSideMnu();
        } else if (_calc.isShown()) {
            _calc.showOrHide();
            // showOrHide toggles, so conversions are recomputed only if the calculator really
            // closed.
            if (!_calc.isShown()) {
                _showCoinsConversions();
            }
        } else if (!_backAgainForExit) {
            _popUpShowMsg(getString(R.string.press_back_again_to_exit));
            _backAgainForExit = true;
            // Example: a press at 0 s shows the hint; a second press at 1.5 s exits; a press at
            // 2.5 s shows the hint again, because the flag was cleared at 2 s.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _backAgainForExit = false;
                }
            }, 2000);
        } else {
            _popUpMsgHide();
            super.onBackPressed();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        overridePendingTransition(R.anim.none_rgt, R.anim.from_right_out);

        // Settings are read again on every resume, so values saved by other screens or by onPause
        // are picked up.
        PersistenceSettings settings = Persistence.getInstance().getSettings();

        MessageToServer.getInstance().startAppReport();

        Boolean isAppFirstLaunch = settings.appFirstLaunch;
        // The first-launch path returns early. _resumeInit runs later from the welcome-package
        // callback instead.
        if (isAppFirstLaunch) {
            onAppFirstLaunch();
            return;
        }

        _resumeInit();
    }


    /**
     * Shared by every normal resume and by the end of the first launch. It loads and redraws the
     * coins, copies buffered rates for the main symbol, and applies offline rates. It then checks
     * whether a main currency can and should be restored.
     */
    private void _resumeInit() {

        PersistenceSettings settings = Persistence.getInstance().getSettings();

        _loadSelectedCurrenciesList();
        _selectedCurrenciesList.notifyDataSetChanged();

        _dataUpdater.syncChangesFromBufferForMainCurrency(_mainCurrency.getSymbol());

        _setBusyStatus();
        _dataUpdater.updateChangesForAppStatusOffline();

        // These three values are read before any change below, so isMainCurrencySet still means
        // "was already set when this method began".
        boolean isMainCurrencySettable = _isMainCurrencySettable();
        boolean isMainCurrencySet = _mainCurrency.isSet();
        boolean isMainCurrencyChosen = _mainCurrency.isChosen();

        // With fewer than two coins in total, including the main one, a main currency makes no
        // sense, so the stored one is removed.
        if (!isMainCurrencySettable) {
            Persistence.getInstance().deleteMainCurrency();
        }

        // Null when the stored main symbol is not among the listed rows.
        Integer position = _selectedCurrenciesList.getPositionFromSymbol(settings.mainCurrencySymbol);
        // Restores a stored main currency that the fragment has not applied yet, for example after
        // first launch or a theme recreate. The saved amount is written into the row and marked
        // valid, so _setMainCurrency uses it instead of the default.
        if (isMainCurrencySettable && isMainCurrencyChosen && position != null && !isMainCurrencySet) {
            IndexPath indexPath = _selectedCurrenciesList.positionToIndexPath(position);
            _selectedCurrenciesData.get(indexPath.section)
                                    .items.get(indexPath.row)
                                    .value = settings.mainCurrencyValue;
            _selectedCurrenciesData.get(indexPath.section)
                                    .items.get(indexPath.row)
                                    .isValidChange = true;
            _setMainCurrency(position);
        }

        // Only a main currency already set at entry triggers the online refresh here. After a
        // restore, the refresh comes from _onSetMainCurrencyEnd once the three completion
        // callbacks arrive.
        if (isMainCurrencySet) {
            _setBusyStatus();
            _dataUpdater.updateChangesForAppStatusOnline();
            _dataUpdater.updateHasExchangeAvailableInShowedCoins();
        }
    }


    /**
     * Every activity launched from here, including the share chooser and the store page, opens
     * with the slide-in transition.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.from_right_in, R.anim.none);
    }


    @Override
    public void onClickSearchBarBtn() {
        _searchBar.showOrHide();
    }


    @Override
    public void onTextChangedSearchBar(String text) {
        // Rebuilds the filtered sections from the full data to match the text, then redraws.
        _searchBar.search(_selectedCurrenciesData, _selectedCurrenciesFilteredData, text);
        _selectedCurrenciesList.notifyDataSetChanged();
    }


    @Override
    public void onClickSearchBarDismissBtn() {
        _searchBar.showOrHide();
    }


    private void _initLftSideMnuBtn() {
        _lftSideMnuBtn = findViewById(R.id.lftSideMenuBtnID);
        _lftSideMnuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickLftSideMnuBtn();
            }
        });
    }


    public void onClickLftSideMnuBtn() {
        _lftSideMnu.show();
    }



    @Override
    public void onDismissLftSideMnu() {
        _lftSideMnu.hide();
    }


    @Override
    public void onClickAboutBtn() {
        _launchAboutActivity();
    }


    @Override
    public void onClickShareAppBtn() {
        _launchShareApp();
    }


    @Override
    public void onClickRateAppBtn() {
        _launchRateApp();
    }


    private void _initRgtSideMnuBtn() {
        _rgtSideMnuBtn = findViewById(R.id.rgtSideMenuBtnID);
        _rgtSideMnuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickRgtSideMnuBtn();
            }
        });
    }


    public void onClickRgtSideMnuBtn() {
        _rgtSideMnu.show();
    }


    @Override
    public void onDismissRgtSideMnu() {
        // Closing the right menu recomputes the conversions, so any changes made while it was open
        // are reflected.
        _rgtSideMnu.hide();
        _showCoinsConversions();
    }


    @Override
    public void onClickRgtSideMnuSortAZBtn() {
        // Both lists are sorted so the shown rows and the full data keep the same order after a
        // search ends.
        for (CoinSection section: _selectedCurrenciesData) {
            _sort(section.items);
        }
        for (CoinSection section: _selectedCurrenciesFilteredData) {
            _sort(section.items);
        }
        _selectedCurrenciesList.notifyDataSetChanged();
    }


    @Override
    public void onClickRgtSideMnuSortZABtn() {
        // Example: [ETH, ADA, BTC] becomes [ADA, BTC, ETH] after _sort and [ETH, BTC, ADA] after
        // the reverse.
        for (CoinSection section: _selectedCurrenciesData) {
            _sortReverse(section.items);
        }
        for (CoinSection section: _selectedCurrenciesFilteredData) {
            _sortReverse(section.items);
        }
        _selectedCurrenciesList.notifyDataSetChanged();
    }


    @Override
    public void onChangeTheme(ThemeEnum theme) {
        // Theme values other than dark and light are ignored.
        if (theme == ThemeEnum.dark) {
            _changeTheme(ThemeEnum.dark.toString());
        } else if (theme == ThemeEnum.light) {
            _changeTheme(ThemeEnum.light.toString());
        }
    }


    /**
     * Returns early when the stored theme already matches, which avoids a needless recreate.
     * recreate() runs onCreate again, and that reads the new key before the layout is set.
     */
    private void _changeTheme(String themeStr) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppSettings", MODE_PRIVATE);
        String theme = sharedPreferences.getString("theme_btn", "");
        if (themeStr.equals(theme)) {
            return;
        }

        _setThemeInSharedPreferences(themeStr);
        recreate();

    }


    /**
     * apply() writes to disk in the background, but the in-memory value is updated at once, so the
     * recreated activity reads the new theme.
     */
    private void _setThemeInSharedPreferences(String theme)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("AppSettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("theme_btn", theme);
        editor.apply();
    }


    private void _sort(ArrayList<Coin> list) {
        Collections.sort(list, _coinComparator);
    }


    private void _sortReverse(ArrayList<Coin> list) {
        _sort(list);
        Collections.reverse(list);
    }


    /**
     * A single toast with a custom layout is built once. Its text view is kept so each message
     * only needs new text.
     */
    private void _initPopUpMsg() {
        View view = LayoutInflater.from(this).inflate(R.layout.toast_layout, null);
        _popUpMsg = new Toast(this);
        _popUpMsg.setView(view);
        _popUpMsg.setGravity(Gravity.CENTER_VERTICAL, 0, 0); // centra
        _popUpMsg.setDuration(Toast.LENGTH_SHORT);
        _popUpMsgTextView = view.findViewById(R.id.toastTextViewID);
    }


    private void _popUpShowMsg(String msg) {
        _popUpMsgTextView.setText(msg);
        _popUpMsg.show();
    }


    /**
     * Cancels the pending toast so the exit hint does not stay on screen after leaving.
     */
    private void _popUpMsgHide() {
        _popUpMsg.cancel();
    }


    /**
     * The intents are built once and reused. The exchanges intent gets its extras overwritten on
     * each launch.
     */
    private void _initIntent() {
        _intentExchangesList = new Intent(this, ExchangesListActivity.class);
        _intentCurrenciesList = new Intent(this, CurrenciesListActivity.class);
        _intentAbout = new Intent(this, AboutActivity.class);
    }


    private void _launchAboutActivity() {
        startActivity(_intentAbout);
    }


    private void _launchCurrenciesListActivity() {
        startActivity(_intentCurrenciesList);
    }


    private void _launchExchangesListActivity(String mainCurrencySymbol, String newCoinSymbol) {
        _intentExchangesList.putExtra("mainCurrencySymbol", mainCurrencySymbol);

        _intentExchangesList.putExtra("currencySymbol", newCoinSymbol);
        startActivity(_intentExchangesList);
    }


    private void _launchRateApp() {
        // Opens the store app's page for this package. The flags keep that page out of this task's
        // history, and ActivityNotFoundException falls back to the web page for devices without
        // the store app.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }


    private void _launchShareApp() {

        String shareMsg = getString(R.string.share_app_msg);

        // Plain-text share of a localized message through the system chooser, which has an empty
        // title.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
        startActivity(Intent.createChooser(shareIntent, ""));
    }


    @Override
    public void onClickCalcBtn() {
        _calcShowOrHide();
    }


    @Override
    public void onClickCalcDisplay() {
        _calcShowOrHide();
    }


    @Override
    public void onClickCalcBtnDone() {
        _calcShowOrHide();
    }




    @Override
    public void onCalcHidePaste() {
        _showCoinsConversions();
    }


    /**
     * Passes the pressed keypad view to the calculator, which reads the key from it.
     */
    public void onClickCalcPadBtn(View view) {
        _calc.buttonPress(view);
    }


    /**
     * Always toggles the calculator. Only when a main currency is set and the calculator has just
     * closed are the conversions recomputed and the new amount saved. Opening it, or closing it
     * with no main currency, changes nothing else.
     */
    private void _calcShowOrHide() {
        _calc.showOrHide();

        if (!_mainCurrency.isSet()) {
            return;
        }

        if (!_calc.isShown()) {
            _showCoinsConversions();
            Persistence.getInstance().saveMainCurrencyValue(_calc.getValue());
        }

    }


    private void _onOfflineStatus() {
        if (_isOfflineMsgShown) {
            return;
        }
        _popUpShowMsg(getString(R.string.no_network));
        _isOfflineMsgShown = true;
    }


    private void _onOnlineStatus() {
        _isOfflineMsgShown = false;
    }


    /**
     * Acts only on an idle-to-busy change, so repeated calls don't restart the button animation.
     */
    private void _setBusyStatus() {
        if (!_isBusy()) {
            AppStatus.getInstance().setWorkStatus(AppStatus.WorkStatus.BUSY);
            _updateBtn.setClickable(false);
            _updateBtnAnimForCurrentStatus();
        }
    }


    /**
     * Acts only on a busy-to-idle change. Pausing the spin is left to the fade's end listener.
     */
    private void _setIdleStatus() {
        if (_isBusy()) {
            AppStatus.getInstance().setWorkStatus(AppStatus.WorkStatus.IDLE);
            _updateBtn.setClickable(true);
            _updateBtnAnimForCurrentStatus();
        }
    }


    private boolean _isBusy() {
        return AppStatus.getInstance().getWorkStatus() == AppStatus.WorkStatus.BUSY;
    }


    /**
     * Fades the button from its current alpha to 0.5 when busy or 1 when idle over 200 ms, and
     * resumes the rotation when busy. A new ValueAnimator has no listeners, so both shared
     * listeners are attached to each new fade.
     */
    private void _updateBtnAnimForCurrentStatus() {

        float alphaFrom = _updateBtn.getAlpha();
        float alphaTo = 1; // opaco

        if (_isBusy()) {
            _updateBtnAnimator.resume(); // riattivo l'animazione
            alphaTo = 0.5f; // mezzo trasparente
        }

        ValueAnimator updateBtnAlphaAnim = ValueAnimator.ofFloat(alphaFrom, alphaTo);
        updateBtnAlphaAnim.setDuration(200);

        if (updateBtnAlphaAnim.getListeners() == null) {
            updateBtnAlphaAnim.addUpdateListener(_updateBtnAlphaAnimListener);
            updateBtnAlphaAnim.addListener(_updateBtnAnimationListener);
        }


        updateBtnAlphaAnim.start();

    }


    @Override
    public void onClickAddMoreCurrenciesBtn() {

        // A limit of -1 turns the check off. Otherwise, for example with a limit of 10 and 10
        // coins stored, the message is shown and nothing opens.
        int maxSelectableCurrencies = Integer.parseInt(getString(R.string.MAX_SELECTABLE_ASSETS));
        int actualSelectedCurrencies = Persistence.getInstance().countCoins();
        if (actualSelectedCurrencies >= maxSelectableCurrencies &&
                maxSelectableCurrencies != -1) {
            _popUpShowMsg(getString(R.string.no_add_more_msg));
            return;
        }

        if (_searchBar.isShown()) {
            _searchBar.showOrHide(); // chiudo la ricerca se aperta
        }

        // Pending rate requests are cancelled before leaving for the currency list.
        _dataUpdater.cancelAllRequest();

        _launchCurrenciesListActivity();
    }


    @Override
    public void onClickRecylerViewExchangeBtn(int position) {

        _dataUpdater.cancelAllRequest();

        String mainCurrencySymbol = _mainCurrency.getSymbol();

        IndexPath indexPath = _selectedCurrenciesList.positionToIndexPath(position);
        // The position refers to a shown row, so the symbol is read from the filtered data.
        String coinSymbol = _selectedCurrenciesFilteredData.get(indexPath.section).items.get(indexPath.row).symbol;

        if (!mainCurrencySymbol.equals("")) {
            _launchExchangesListActivity(mainCurrencySymbol, coinSymbol);
        }
    }


    @Override
    public void onClickRecylerViewRow(int position) {

        // Order of guards: no switch while a refresh runs, none for a negative position, and none
        // when fewer than two coins would exist.
        if (_isBusy()) {
            return;
        }

        if (position < 0) {
            return;
        }

        if (!_isMainCurrencySettable()) {
            return;
        }

        _setMainCurrency(position);

    }


    @Override
    public void onSwipeRecylerViewBottom() {
        // Pulling past the bottom of the list acts like the refresh button.
        onClickUpdateBtn();
    }


    @Override
    public void onSwipeRecylerViewRow(int position) {
        boolean isRowDeletable = _isRowDeletable();
        // The fragment gets the decision and handles the row. A message explains why the row stays
        // when it may not be removed.
        _selectedCurrenciesList.deleteRow(position, isRowDeletable);
        if (!isRowDeletable) {
            _popUpShowMsg(getString(R.string.no_delete_row_msg));
        }
    }


    @Override
    public void onCopyRecylerViewRowValue(ClipData clip) {
        _popUpShowMsg(getString(R.string.copied));
    }


    /**
     * Counts listed coins plus the main currency. Deletion needs more than two, so at least two
     * remain afterwards. Example: main plus 2 rows = 3, so one can go. Main plus 1 row = 2, so
     * none can.
     */
    private boolean _isRowDeletable() {
        int itemsCount = 0;
        for (CoinSection section: _selectedCurrenciesData) {
            itemsCount += section.items.size();
        }
        if (_mainCurrency.isSet()) {
            ++itemsCount;
        }
        return (itemsCount > 2);
    }


    /**
     * True when the list fragment's row count plus the main currency, if set, is at least two.
     * Example: no main and 2 rows gives 2, so a row can become main.
     */
    public boolean _isMainCurrencySettable() {
        int itemsCount = _selectedCurrenciesList.getItemsInSectionsCount();
        if (_mainCurrency.isSet()) {
            ++itemsCount;
        }
        return (itemsCount >= 2);
    }


    /**
     * Switching the main currency finishes only after the list, the main-currency view and the
     * calculator have each reported back, in any order.
     */
    private boolean _onChangeRowsForMainCurrencySetCompleted = false;
    private boolean _onSetMainCurrencyEndCompleted = false;
    private boolean _onChangeValueForMainCurrencySetCompleted = false;


    private boolean _isCompletedMainCurrencySet() {
        return  _onChangeRowsForMainCurrencySetCompleted &&
                _onSetMainCurrencyEndCompleted &&
                _onChangeValueForMainCurrencySetCompleted;
    }


    private void resetMainCurrencySetCompletedFlag() {
        _onChangeRowsForMainCurrencySetCompleted = false;
        _onSetMainCurrencyEndCompleted = false;
        _onChangeValueForMainCurrencySetCompleted = false;
    }


    private void _updateDataIfCompletedMainCurrencySet() {
        // Flags are cleared before the follow-up work, so the next switch starts counting from
        // zero.
        if (_isCompletedMainCurrencySet()) {
            resetMainCurrencySetCompletedFlag();
            _onSetMainCurrencyEnd();
        }
    }


    @Override
    public void onChangeRowsForMainCurrencySet() {
        _onChangeRowsForMainCurrencySetCompleted = true;
        _updateDataIfCompletedMainCurrencySet();
    }


    @Override
    public void onSetMainCurrencyEnd() {
        _onSetMainCurrencyEndCompleted = true;
        _updateDataIfCompletedMainCurrencySet();
    }


    @Override
    public void onChangeValueForMainCurrencySet() {
        _onChangeValueForMainCurrencySetCompleted = true;
        _updateDataIfCompletedMainCurrencySet();
    }


    @Override
    public void onClickCurrencySymbol() {
        _calcShowOrHide();
    }


    /**
     * Runs once a switch is complete. For each shown coin it loads the saved exchange pair against
     * the new main symbol, or resets to the default exchange. It rebuilds the label, clears the
     * stale change ratio and updates the temporary cache. The cache is saved once after the loop,
     * and then an online refresh starts.
     */
    private void _onSetMainCurrencyEnd() {

        if (_searchBar.isShown()) {
            _searchBar.showOrHide(); // chiudo la ricerca se aperta
        }

        String mainCurrencySymbol = _mainCurrency.getSymbol();

        MessageToServer.getInstance().mainCurrencyReport();
        _calc.setContentTypeForNewAssetValue();

        for (CoinSection section: _selectedCurrenciesFilteredData) {
            for (Coin coin: section.items) {
                Exchange exchange = Persistence.getInstance().getExchange(coin.symbol, mainCurrencySymbol);
                if (exchange != null) {
                    coin.exchange.name = exchange.name;
                    coin.exchange.direct = exchange.direct;
                }
                else
                {
                    coin.exchange.resetToDefaultValue();
                }

                String exchangeNameStr = (coin.exchange.name.equals(Exchange.getDefaultName())) ? getString(R.string.all_exchanges) : coin.exchange.name;
                coin.exchangeLabel = getString(R.string.exchange) + ": " + exchangeNameStr;
                coin.changeRatioLabel = "";

                Persistence.getInstance().updateCoinExchangeInTmpCache(coin);
            }
        }

        Persistence.getInstance().saveCoinTmpCache();

        _dataUpdater.updateHasExchangeAvailableInShowedCoins();
        _selectedCurrenciesList.notifyDataSetChanged();
        _setBusyStatus();
        _dataUpdater.updateChangesForAppStatusOnline();
    }


    /**
     * The new symbol and amount are saved before the fragments change. The amount is the row's
     * value when its rate is valid, otherwise the default from resources. The old symbol and
     * amount go to the list so the old main currency can become a row again. The switch is
     * finished in _onSetMainCurrencyEnd after the three completion callbacks.
     */
    private void _setMainCurrency(int position) {

        String oldSymbol = _mainCurrency.getSymbol();
        // Captured before the calculator gets the new value; passed as text to the list fragment.
        String oldMainCurrencyValue = String.valueOf(_calc.getValue());

        IndexPath indexPath = _selectedCurrenciesList.positionToIndexPath(position);
        Coin newCoin = _selectedCurrenciesFilteredData.get(indexPath.section).items.get(indexPath.row);
        String newSymbol = newCoin.symbol;
        String newLabel = newCoin.name;
        String newImageUrl = newCoin.imageUrl;

        double newValue;
        if (newCoin.isValidChange) {
            newValue = newCoin.value;
        } else {
            newValue = Double.parseDouble(getString(R.string.DEFAULT_MAIN_CURRENCY_VALUE));
        }

        Persistence.getInstance().saveMainCurrencySymbol(newSymbol);
        Persistence.getInstance().saveMainCurrencyValue(newValue);


        _mainCurrency.set(newSymbol, newLabel, newImageUrl);
        _selectedCurrenciesList.changeRowsForMainCurrencySet(position, oldSymbol, oldMainCurrencyValue);

        _calc.changeValueForMainCurrencySet(newValue, newSymbol);

    }


}
