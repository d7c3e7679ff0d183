/*
 * Drives the converter end to end under Robolectric against the local server that startServer
 * brings up, and reads what the list rows and the last-update label show. One test checks the
 * first rates and that both the refresh button and a downward swipe on the list rewrite the label.
 * The other fills the offline cache while online, then stops the server and checks the cached
 * rates, the pasted amount and a single no-network toast.
 */
package com.velvivel.anycoin;

import static com.velvivel.anycoin.AppTestSupport.*;
import static org.junit.Assert.*;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Rates from the rates API and from the offline cache. */
@RunWith(RobolectricTestRunner.class)
public class RatesTest {

    @Before
    public void setUp() throws Exception {
        // startServer returns at once when a server is already up, so each test can call it safely
        // before running.
        startServer();
    }

    @Test
    public void startShowsEachCoinConvertedAndRefreshReloads() {
        ConverterActivity converter = launchWithRates();
        // 1 USD is 1 / 1.08 EUR and 1 / 1.27 GBP in the stand-in's data.
        assertArrayEquals(new String[] {"EUR", "0.93 EUR", "1 USD = 0.93 EUR"}, row(converter, "EUR"));
        assertArrayEquals(new String[] {"GBP", "0.79 GBP", "1 USD = 0.79 GBP"}, row(converter, "GBP"));
        assertTrue(text(converter, R.id.lastUpdateID).startsWith(converter.getString(R.string.updated) + "\n"));

        TextView lastUpdate = converter.findViewById(R.id.lastUpdateID);
        // Clearing the label first makes the wait below detect a new write, not the text left by
        // the first load.
        lastUpdate.setText("");
        converter.findViewById(R.id.refreshChangeBtnID).performClick();
        idleUntil(() -> lastUpdate.getText().toString().startsWith(converter.getString(R.string.updated)));

        // A swipe down on the list refreshes too.
        idleUntilIdle();
        lastUpdate.setText("");
        View list = converter.findViewById(R.id.recyclerViewID);
        // A 300 px drag downward from near the top of the list, with no hold, in five moves and
        // then a release.
        touch(list, list.getWidth() / 2f, 20, list.getWidth() / 2f, 320, 0);
        idleUntil(() -> lastUpdate.getText().toString().startsWith(converter.getString(R.string.updated)));
    }

    @Test
    public void offlineShowsCachedRatesAndSaysNoNetworkOnce() throws Exception {
        ActivityController<ConverterActivity> online = launch();
        // The wait covers cached ratios as well as the idle state, because the offline launch
        // below relies on those ratios.
        idleUntil(() -> !Persistence.getInstance().getChangeRatios().isEmpty()
                && AppStatus.getInstance().getWorkStatus() == AppStatus.WorkStatus.IDLE);
        online.pause().stop().destroy();
        // Every ordered pair of the five saved coins is cached.
        assertEquals(20, Persistence.getInstance().getChangeRatios().size());

        // BTC on Bitfront, which quotes BTC-USD (inverted), for an amount of 1000000 USD.
        Coin btc = Persistence.getInstance().getCoin("BTC");
        btc.exchange = new Exchange("Bitfront", false);
        Persistence.getInstance().saveCoin(btc);
        // Both the coin and the chosen exchange of the BTC-USD pair are saved, so the relaunch
        // uses Bitfront for BTC.
        Persistence.getInstance().saveExchange(btc, "USD");
        ActivityController<ConverterActivity> again = launch();
        waitForRates(again.get());
        pasteAmount(again.get(), "1000000");
        assertEquals("25.13 BTC", row(again.get(), "BTC")[1]);
        again.pause().stop().destroy();

        stopServer();
        try {
            ConverterActivity converter = launch().get();
            idleUntil(() -> text(converter, R.id.lastUpdateID).startsWith(converter.getString(R.string.updated_offline)));
            idleUntilIdle();
            assertEquals(converter.getString(R.string.no_network), lastToast());
            // The amount pasted in the previous launch carries over: 1000000 / 1.08 =
            // 925,925.925..., shown as 925,925.93.
            assertArrayEquals(new String[] {"EUR", "925,925.93 EUR", "1 USD = 0.93 EUR"}, row(converter, "EUR"));
            assertEquals("25.13 BTC", row(converter, "BTC")[1]);

            int toasts = ShadowToast.shownToastCount();
            converter.findViewById(R.id.refreshChangeBtnID).performClick();
            idleUntilIdle();
            // An unchanged toast count shows that a second failing refresh does not repeat the
            // no-network message.
            assertEquals(toasts, ShadowToast.shownToastCount());

            // A failed refresh drops BTC's request still waiting for its turn, so the cached rates
            // are loaded once, not again when that request would have failed too.
            TextView lastUpdate = converter.findViewById(R.id.lastUpdateID);
            List<CharSequence> labels = new ArrayList<>();
            lastUpdate.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { labels.add(s); }
                public void afterTextChanged(Editable s) { }
            });
            converter.findViewById(R.id.refreshChangeBtnID).performClick();
            // 40 steps of 200 ms give every queued request time to fail before the label changes
            // are counted.
            idleSteps(40, 200);
            assertEquals(1, labels.size());
        } finally {
            // Restarting in finally leaves the server up for later tests even when an assertion
            // above fails.
            startServer();
        }
    }
}
