package com.velvivel.anycoin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (not a test; the README's start command runs it alone): LaunchActivity under
 * Robolectric against the stand-in server, then what the converter shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        ConverterActivity converter = AppTestSupport.launchWithRates();
        System.out.println("Main currency: " + AppTestSupport.text(converter, R.id.mainCurrencySymbolID)
                + " (" + AppTestSupport.text(converter, R.id.mainCurrencyNameID) + ") "
                + AppTestSupport.text(converter, R.id.calcDisplayID));
        for (String[] row : AppTestSupport.rows(converter)) {
            System.out.println("  " + row[0] + " | " + row[1] + " | " + row[2]);
        }
        System.out.println("Last update: " + AppTestSupport.text(converter, R.id.lastUpdateID).replace('\n', ' '));
        AppTestSupport.stopServer();
    }
}
