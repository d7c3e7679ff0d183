package com.velvivel.anycoin;

import static com.velvivel.anycoin.AppTestSupport.*;
import static org.junit.Assert.*;

import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Reports to the app's server and what survives a restart. */
@RunWith(RobolectricTestRunner.class)
public class ReportsAndMemoryTest {

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    @Test
    public void startCloseMainCurrencyAndErrorsAreReported() throws Exception {
        ActivityController<ConverterActivity> controller = launch();
        waitForRates(controller.get());
        idleUntil(() -> reported("action", "start app") && reported("mainAsset", "USD") && reported("oS", "Android"));

        // GBP on an exchange that doesn't trade USD-GBP: the rates API answers an error.
        Coin gbp = Persistence.getInstance().getCoin("GBP");
        gbp.exchange = new Exchange("Alpha", true);
        Persistence.getInstance().saveCoin(gbp);
        Persistence.getInstance().saveExchange(gbp, "USD");
        controller.pause();
        idleUntil(() -> reported("action", "close app"));
        controller.resume();
        idleUntil(() -> reported("extraMsg", "fsyms=USD&tsyms=GBP&e=Alpha"));
    }

    @Test
    public void settingsCoinsAndCachesSurviveARestart() {
        ActivityController<ConverterActivity> first = launch();
        ConverterActivity converter = waitForRates(first.get());
        String appID = Persistence.getInstance().getSettings().AppUID;
        pasteAmount(converter, "12.5");
        converter.findViewById(R.id.rgtSideMenuBtnID).performClick();
        idle(300);
        ((SeekBar) converter.findViewById(R.id.decimalDigitsSeekID)).setProgress(50);
        converter.findViewById(R.id.rgtSideMnuDismissAreaID).performClick();
        idle(300);
        Coin btc = Persistence.getInstance().getCoin("BTC");
        btc.exchange = new Exchange("Coinhall", true);
        Persistence.getInstance().saveExchange(btc, "USD");
        first.pause().stop().destroy();

        ConverterActivity restarted = launchWithRates();
        assertEquals(appID, Persistence.getInstance().getSettings().AppUID);
        assertEquals("USD", text(restarted, R.id.mainCurrencySymbolID));
        assertEquals("12.5", text(restarted, R.id.calcDisplayID));
        assertEquals("5", Persistence.getInstance().getUserDigits());
        assertEquals(List.of("USD", "EUR", "GBP", "BTC", "ETH"), Persistence.getInstance().getCoinsSymbols());
        // 12.5 / 1.08 EUR with five decimal digits.
        assertEquals("11.57407 EUR", row(restarted, "EUR")[1]);
        assertEquals("Coinhall", Persistence.getInstance().getExchange("BTC", "USD").name);
        assertEquals(20, Persistence.getInstance().getChangeRatios().size());
    }
}
