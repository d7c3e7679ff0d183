/*
 * Robolectric tests of the converter's side menus, the About and terms screens and Back handling,
 * each starting from a converter launched with rates from the local server. Started activities are
 * read back from the shadow's recorded Intents; after checkActivities(true), Robolectric instead
 * throws when no activity resolves an Intent, and the tests use this to check the fallbacks.
 * Settings are checked both on screen and in Persistence or SharedPreferences.
 */
package com.velvivel.anycoin;

import static com.velvivel.anycoin.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Right menu, left menu, About and Back. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    private ConverterActivity _converter;

    @Before
    public void setUp() throws Exception {
        startServer();
        _converter = launchWithRates();
    }

    private View _fragmentView(int id) {
        return _converter.getSupportFragmentManager().findFragmentById(id).getView();
    }

    @Test
    public void rightMenuSortsSetsDigitsAndTheme() {
        _converter.findViewById(R.id.rgtSideMenuBtnID).performClick();
        idle(300);
        assertEquals(View.VISIBLE, _fragmentView(R.id.converterFragmentRgtSideMnuID).getVisibility());

        View sort = _converter.findViewById(R.id.conveterSortAlphabeticallyBtnID);
        // The first tap sorts each section A to Z, and the second reverses the order within each
        // section; the sections keep their order both times.
        sort.performClick();
        assertEquals(List.of("BTC", "ETH", "EUR", "GBP"), symbols(_converter));
        sort.performClick();
        assertEquals(List.of("ETH", "BTC", "GBP", "EUR"), symbols(_converter));

        ((SeekBar) _converter.findViewById(R.id.decimalDigitsSeekID)).setProgress(100);
        // Full progress maps to the 8-digit maximum, shown in the panel.
        assertEquals("8", text(_converter, R.id.decimalDigitsPnlID));
        _converter.findViewById(R.id.rgtSideMnuDismissAreaID).performClick();
        idle(300);
        assertEquals(View.GONE, _fragmentView(R.id.converterFragmentRgtSideMnuID).getVisibility());
        // 1 / 1.08 = 0.925925925... rounded to 8 digits, and the digits are saved as the string
        // "8".
        assertEquals("0.92592593 EUR", row(_converter, "EUR")[1]);
        assertEquals("8", Persistence.getInstance().getUserDigits());

        // Back closes the menu as the outside tap does, and the rows take the new digits.
        _converter.findViewById(R.id.rgtSideMenuBtnID).performClick();
        idle(300);
        ((SeekBar) _converter.findViewById(R.id.decimalDigitsSeekID)).setProgress(0);
        _converter.onBackPressed();
        idle(300);
        // Progress 0 gives two digits, hence 0.93.
        assertEquals("0.93 EUR", row(_converter, "EUR")[1]);

        _converter.findViewById(R.id.themeDarkBtnID).performClick();
        idle(300);
        // The theme choice is kept in the AppSettings preferences under theme_btn, as
        // ThemeEnum.dark's string.
        assertEquals(ThemeEnum.dark.toString(), _converter.getSharedPreferences("AppSettings", 0).getString("theme_btn", ""));
        ConverterActivity again = launch().get();
        // A new launch applies the dark theme; getThemeResId is called through ReflectionHelpers.
        assertEquals(R.style.AppTheme_Dark, (int) ReflectionHelpers.callInstanceMethod(again, "getThemeResId"));
        assertTrue(again.findViewById(R.id.themeDarkBtnID).isSelected());
    }

    @Test
    public void leftMenuOpensAboutSharesAndRates() {
        _converter.findViewById(R.id.lftSideMenuBtnID).performClick();
        idle(300);
        assertEquals(View.VISIBLE, _fragmentView(R.id.converterFragmentLftSideMnuID).getVisibility());

        _converter.findViewById(R.id.aboutBtnID).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(_converter).getNextStartedActivity().getComponent().getClassName());

        _converter.findViewById(R.id.shareBtnID).performClick();
        Intent chooser = shadowOf(_converter).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(_converter.getString(R.string.share_app_msg), share.getStringExtra(Intent.EXTRA_TEXT));

        _converter.findViewById(R.id.rateAppBtnID).performClick();
        // With activity checks off, the market Intent is recorded as it is.
        assertEquals(Uri.parse("market://details?id=com.velvivel.anycoin"), shadowOf(_converter).getNextStartedActivity().getData());

        // Without a market app the web page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.velvivel.anycoin");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(_converter.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        _converter.findViewById(R.id.rateAppBtnID).performClick();
        assertEquals(web, shadowOf(_converter).getNextStartedActivity().getData());
    }

    @Test
    public void aboutShowsVersionSourcesContactAndTerms() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(text(about, R.id.aboutAppVerID).contains("5.3.7"));

        View sources = about.findViewById(R.id.aboutSource1ID);
        assertEquals(View.GONE, sources.getVisibility());
        about.findViewById(R.id.aboutSourceBtnID).performClick();
        // The sources button toggles the section on each tap.
        assertEquals(View.VISIBLE, sources.getVisibility());
        about.findViewById(R.id.aboutSourceBtnID).performClick();
        assertEquals(View.GONE, sources.getVisibility());

        about.findViewById(R.id.aboutContactMeBtnID).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + about.getString(R.string.CONTACT_ME_EMAIL), mail.getDataString());
        // Without a mail app the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The mail Intent now resolves to no activity, and the click must leave About open.
        about.findViewById(R.id.aboutContactMeBtnID).performClick();
        assertFalse(about.isFinishing());

        about.findViewById(R.id.tosBtnID).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(TosActivity.class.getName(), terms.getComponent().getClassName());
        // The terms screen is built from the recorded Intent, and its back button finishes it.
        TosActivity tos = Robolectric.buildActivity(TosActivity.class, terms).setup().get();
        tos.findViewById(R.id.tosBackBtnID).performClick();
        assertTrue(tos.isFinishing());

        about.findViewById(R.id.aboutBackToConverterBtnID).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void backClosesMenuAndCalculatorThenNeedsTwoPressesWithinTwoSeconds() {
        _converter.findViewById(R.id.lftSideMenuBtnID).performClick();
        idle(300);
        // The first Back closes the open menu instead of starting the exit.
        _converter.onBackPressed();
        idle(300);
        assertEquals(View.GONE, _fragmentView(R.id.converterFragmentLftSideMnuID).getVisibility());

        _converter.findViewById(R.id.calcBtnID).performClick();
        idle(300);
        _converter.onBackPressed();
        idle(300);
        // Back also closes the calculator panel, and the activity stays open.
        assertEquals(View.GONE, _converter.findViewById(R.id.calcPnlID).getVisibility());
        assertFalse(_converter.isFinishing());

        _converter.onBackPressed();
        // With nothing open, Back only warns. 2.1 s later the warning has expired, so the next
        // press warns again, and a press 1 s after that exits.
        assertEquals(_converter.getString(R.string.press_back_again_to_exit), lastToast());
        idle(2100);
        _converter.onBackPressed();
        assertFalse(_converter.isFinishing());
        idle(1000);
        _converter.onBackPressed();
        assertTrue(_converter.isFinishing());
    }
}
