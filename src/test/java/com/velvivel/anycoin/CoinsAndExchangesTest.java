/*
 * Robolectric tests of the coin picker and the exchange picker reached from the converter, against
 * the local server that setUp starts before launching the converter and waiting for its rates.
 * Robolectric records started activities instead of opening them, so each test takes the recorded
 * Intent, builds the next activity from it and waits for its RecyclerView to fill. Choices are
 * checked on both sides: in Persistence right after the picker closes, and on the converter rows
 * after a pause and resume.
 */
package com.velvivel.anycoin;

import static com.velvivel.anycoin.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Adding coins and choosing an exchange for a pair. */
@RunWith(RobolectricTestRunner.class)
public class CoinsAndExchangesTest {

    private ActivityController<ConverterActivity> _controller;
    private ConverterActivity _converter;
    private ActivityController<CurrenciesListActivity> _coinListController;

    @Before
    public void setUp() throws Exception {
        startServer();
        _controller = launch();
        _converter = waitForRates(_controller.get());
    }

    private CurrenciesListActivity _openCoinList() {
        _converter.findViewById(R.id.addMoreCurrenciesBtnID).performClick();
        // The click only records the Intent, and building the activity from that Intent passes its
        // extras on.
        Intent intent = shadowOf(_converter).getNextStartedActivity();
        assertEquals(CurrenciesListActivity.class.getName(), intent.getComponent().getClassName());
        _coinListController = Robolectric.buildActivity(CurrenciesListActivity.class, intent).setup();
        CurrenciesListActivity coins = _coinListController.get();
        RecyclerView list = coins.findViewById(R.id.currenciesListRecyclerViewID);
        // The list fills after its load, so the helper waits for a first item before anything is
        // counted.
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        return coins;
    }

    private List<String> _coinSymbols(CurrenciesListActivity coins) {
        return texts(coins.findViewById(R.id.currenciesListRecyclerViewID), R.id.currenciesListCurrencySymbolTextID);
    }

    @Test
    public void coinListFiltersChecksAndDoneAddsToConverter() {
        CurrenciesListActivity coins = _openCoinList();
        RecyclerView list = coins.findViewById(R.id.currenciesListRecyclerViewID);
        // The saved five are left out of the 24 coins.
        assertEquals(19, list.getAdapter().getItemCount());
        assertFalse(_coinSymbols(coins).contains("BTC"));

        coins.findViewById(R.id.curreniesListSearchPopularD).performClick();
        assertTrue(coins.findViewById(R.id.curreniesListSearchPopularD).isSelected());
        assertEquals(List.of("SOL", "XRP", "DOGE"), _coinSymbols(coins).subList(0, 3));

        // A swipe left goes from Popular to Regular, a swipe right back to Popular.
        touch(list, list.getWidth() * 0.9f, 100, list.getWidth() * 0.1f, 100, 0);
        // A drag from 90% to 10% of the list's width with the same y is the left swipe, and the
        // next drag reverses it.
        assertTrue(coins.findViewById(R.id.curreniesListSearchFilterRegularID).isSelected());
        assertEquals(9, _coinSymbols(coins).size());
        touch(list, list.getWidth() * 0.1f, 100, list.getWidth() * 0.9f, 100, 0);
        assertTrue(coins.findViewById(R.id.curreniesListSearchPopularD).isSelected());
        coins.findViewById(R.id.curreniesListSearchFilterCryptoID).performClick();
        assertEquals(10, _coinSymbols(coins).size());

        ((EditText) coins.findViewById(R.id.currenciesListSearchBarID)).setText("litecoin");
        // "litecoin" matches by name, not symbol, and leaves only LTC.
        assertEquals(List.of("LTC"), _coinSymbols(coins));
        tapIn(list, itemView(list, 0), 0);
        assertEquals(View.VISIBLE, itemView(list, 0).findViewById(R.id.currenciesListCurrencyCheckedID).getVisibility());
        coins.findViewById(R.id.currenciesListDoneBtnID).performClick();
        assertTrue(coins.isFinishing());
        assertTrue(Persistence.getInstance().getCoinsSymbols().contains("LTC"));
        // Waits until the support helper has seen LTC reported under selectedAssets.
        idleUntil(() -> reported("selectedAssets", "LTC"));

        // After a pause and resume the converter lists LTC, priced at 0.01 LTC per USD.
        _controller.pause().resume();
        idleUntil(() -> row(_converter, "LTC") != null && row(_converter, "LTC")[2].equals("1 USD = 0.01 LTC"));
    }

    @Test
    public void coinListStopsAtTheLimit() throws Exception {
        CurrenciesListActivity coins = _openCoinList();
        RecyclerView list = coins.findViewById(R.id.currenciesListRecyclerViewID);
        // Five coins are saved and MAX_SELECTABLE_ASSETS is 10: five more can be checked, and the
        // checks made before the screen went to the background still count when it comes back.
        for (int i = 0; i < 6; i++) {
            // The third tap comes after the screen goes through stop and restart, so the two
            // earlier checks must survive it for the sixth tap to reach the limit.
            if (i == 2) {
                _coinListController.pause().stop().restart().start().resume();
                idleSteps(20, 50);
            }
            tapIn(list, itemView(list, i), 0);
        }
        // The first five taps fill the five free places, and the sixth is refused with this
        // message.
        assertEquals(coins.getString(R.string.no_add_more_msg), lastToast());
        coins.findViewById(R.id.currenciesListBackToConverterBtnID).performClick();
        // Going back also saves the checks: 5 saved plus 5 checked is 10.
        assertEquals(10, Persistence.getInstance().countCoins());
    }

    @Test
    public void coinListIsCachedAndReloadedOnlyForANewVersion() {
        _openCoinList().finish();
        // The first open stored the server's list together with a non-empty version.
        String ver = Persistence.getInstance().getCoinListVer();
        assertFalse(ver.isEmpty());

        // Another version on the server side loads the list again.
        List<Coin> cached = Persistence.getInstance().getCoinList();
        cached.remove(cached.size() - 1);
        // Saving a shortened list as version "old" makes the cache differ from the server, so the
        // reopen loads again: 19 coins and the server's version come back.
        Persistence.getInstance().saveCoinList(new java.util.ArrayList<>(cached), "old");
        assertEquals(19, _openCoinList().<RecyclerView>findViewById(R.id.currenciesListRecyclerViewID).getAdapter().getItemCount());
        assertEquals(ver, Persistence.getInstance().getCoinListVer());

        // Without the server the cached list shows.
        stopServer();
        try {
            assertEquals(19, _openCoinList().<RecyclerView>findViewById(R.id.currenciesListRecyclerViewID).getAdapter().getItemCount());
        } finally {
            // startServer throws a checked Exception that this test does not declare, so it is
            // rethrown as an AssertionError.
            try {
                startServer();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void chosenExchangeIsSavedForThePairAndItsRateUsed() {
        pasteAmount(_converter, "1000000");
        // 1,000,000 USD showing 25 BTC puts the default rate at 40000 USD per BTC.
        assertEquals("25 BTC", row(_converter, "BTC")[1]);
        RecyclerView converterList = _converter.findViewById(R.id.recyclerViewID);
        View exchangeBtn = rowView(_converter, "BTC").findViewById(R.id.exchangeBtnID);
        assertEquals(View.VISIBLE, exchangeBtn.getVisibility());
        // The exchange button opens the exchange list for the row's coin, passed as the
        // currencySymbol extra.
        tapIn(converterList, exchangeBtn, 0);
        Intent intent = shadowOf(_converter).getNextStartedActivity();
        assertEquals("BTC", intent.getStringExtra("currencySymbol"));

        ExchangesListActivity exchanges = Robolectric.buildActivity(ExchangesListActivity.class, intent).setup().get();
        RecyclerView list = exchanges.findViewById(R.id.exchangesListRecyclerViewID);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // Direct (USD-BTC) and inverted (BTC-USD) exchanges, sorted after "All exchanges".
        assertEquals(List.of(exchanges.getString(R.string.all_exchanges), "Alpha", "Alpha", "Bitfront", "Coinhall"),
                texts(list, R.id.exchangesListExchangeNameID));
        EditText search = exchanges.findViewById(R.id.exchangesListSearchBarID);
        search.setText("bit");
        // The search matches part of a name regardless of case, leaving a single exchange.
        assertEquals(List.of("Bitfront"), texts(list, R.id.exchangesListExchangeNameID));
        tapIn(list, itemView(list, 0), 0);
        exchanges.findViewById(R.id.exchangeListBackToConverterBtnID).performClick();
        assertTrue(exchanges.isFinishing());
        Exchange saved = Persistence.getInstance().getExchange("BTC", "USD");
        assertEquals("Bitfront", saved.name);
        // direct is false because the chosen quote is the inverted BTC-USD pair.
        assertFalse(saved.direct);
        idleUntil(() -> reported("selectedExchanges", "Bitfront"));

        // ETH on Bitfront too, which quotes USD-ETH (direct).
        Coin eth = Persistence.getInstance().getCoin("ETH");
        // ETH's choice is written straight to Persistence, both on the coin and as the exchange
        // for its USD pair, without going through the picker.
        eth.exchange = new Exchange("Bitfront", true);
        Persistence.getInstance().saveCoin(eth);
        Persistence.getInstance().saveExchange(eth, "USD");

        // Bitfront quotes BTC-USD at 40000 x 0.995, so 1000000 USD is 25.13 BTC, and USD-ETH at
        // 1 / 2500 x 0.995, so 398 ETH.
        _controller.pause().resume();
        idleUntil(() -> "25.13 BTC".equals(row(_converter, "BTC")[1]) && "398 ETH".equals(row(_converter, "ETH")[1]));
    }
}
