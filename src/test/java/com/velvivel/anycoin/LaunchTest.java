/*
 * Robolectric tests of app start: the launcher hands over to the converter, and a first launch
 * against the local server saves a starting set of coins and runs the tutorial, driven by Next,
 * Done and Skip. The offline case stops the server and restarts it in finally, so later tests find
 * it up.
 */
package com.velvivel.anycoin;

import static com.velvivel.anycoin.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The start and the first launch. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    @Test
    public void launcherOpensConverterAndFinishes() {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // The launcher starts the converter and finishes itself.
        Intent next = shadowOf(launch.get()).getNextStartedActivity();
        assertEquals(ConverterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.get().isFinishing());
    }

    @Test
    public void firstLaunchSavesWelcomePackageAndRunsTutorial() {
        ConverterActivity converter = launch().get();
        View tutorial = converter.getSupportFragmentManager().findFragmentById(R.id.converterFragmentTutorialID).getView();
        assertEquals(View.VISIBLE, tutorial.getVisibility());

        View next = converter.findViewById(R.id.converterTutorialNextID);
        // Waits for Next to show before checking the saved starting state.
        idleUntil(() -> next.getVisibility() == View.VISIBLE);
        assertEquals("USD", text(converter, R.id.mainCurrencySymbolID));
        // The saved set is USD, EUR, GBP, BTC and ETH in that order, with USD as the main currency
        // at amount 1.
        assertEquals(Arrays.asList("USD", "EUR", "GBP", "BTC", "ETH"), Persistence.getInstance().getCoinsSymbols());
        assertFalse(Persistence.getInstance().getSettings().appFirstLaunch);
        assertEquals(1.0, Persistence.getInstance().getSettings().mainCurrencyValue, 0);
        // The refresh button stays hidden while the tutorial runs and shows once it ends.
        assertEquals(View.INVISIBLE, converter.findViewById(R.id.refreshChangeBtnID).getVisibility());

        // Each Next tap, read for 700 ms, moves one slide on: it drops the timed move to slide 1.
        View done = converter.findViewById(R.id.converterTutorialDoneBtnID);
        int slide = _shownSlide(converter);
        // Loops until Done shows, checking that each Next moves exactly one slide.
        while (done.getVisibility() != View.VISIBLE) {
            next.performClick();
            idle(700);
            assertEquals(++slide, _shownSlide(converter));
        }
        done.performClick();
        idle(400);
        assertEquals(View.GONE, tutorial.getVisibility());
        assertEquals(View.VISIBLE, converter.findViewById(R.id.refreshChangeBtnID).getVisibility());
    }

    /**
     * Returns the index of the first visible slide of the six, or -1 if none shows.
     */
    private static int _shownSlide(ConverterActivity converter) {
        int[] slides = {R.id.converterTutorialSlide0ID, R.id.converterTutorialSlide1ID, R.id.converterTutorialSlide2ID,
                R.id.converterTutorialSlide3ID, R.id.converterTutorialSlide4ID, R.id.converterTutorialSlide5ID};
        for (int i = 0; i < slides.length; i++) {
            if (converter.findViewById(slides[i]).getVisibility() == View.VISIBLE) return i;
        }
        return -1;
    }

    @Test
    public void skipEndsTutorial() {
        ConverterActivity converter = launch().get();
        View skip = converter.findViewById(R.id.converterTutorialSkipBtnID);
        idleUntil(() -> skip.getVisibility() == View.VISIBLE);
        // Skip hides the tutorial at once, with no idle before the check.
        skip.performClick();
        assertEquals(View.GONE, converter.getSupportFragmentManager()
                .findFragmentById(R.id.converterFragmentTutorialID).getView().getVisibility());
        assertEquals(View.VISIBLE, converter.findViewById(R.id.refreshChangeBtnID).getVisibility());
    }

    @Test
    public void offlineFirstLaunchSaysNoNetwork() throws Exception {
        stopServer();
        try {
            ConverterActivity converter = launch().get();
            // Without the server the first launch shows the no-network toast and has no main
            // currency.
            idleUntil(() -> converter.getString(R.string.no_network).equals(lastToast()));
            assertEquals("", text(converter, R.id.mainCurrencySymbolID));
        } finally {
            startServer();
        }
    }
}
