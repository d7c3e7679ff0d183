/*
 * Robolectric tests of the converter screen against the local server, started with rates already
 * loaded; most steps click real views and then idle so timed changes settle before the checks.
 * Amounts are read through row, whose second and third texts hold the row's amount and pair rate
 * as the asserts use them, and through Persistence for what was saved. The asserts fix the rates:
 * 1 EUR is 1.08 USD, and 1 USD shows 0.79 GBP.
 */
package com.velvivel.anycoin;

import static com.velvivel.anycoin.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The converter screen: calculator, main currency, list rows, search. */
@RunWith(RobolectricTestRunner.class)
public class ConverterScreenTest {

    private ConverterActivity _converter;
    private RecyclerView _list;

    @Before
    public void setUp() throws Exception {
        startServer();
        _converter = launchWithRates();
        _list = _converter.findViewById(R.id.recyclerViewID);
    }

    private void _pad(String... keys) {
        // Keys are looked up by tag inside the calculator fragment's view.
        View calc = _converter.getSupportFragmentManager().findFragmentById(R.id.converterFragmentCalcID).getView();
        for (String key : keys) {
            calc.findViewWithTag(key).performClick();
        }
    }

    @Test
    public void calculatorComputesAmountAndDoneConvertsAndSaves() {
        _converter.findViewById(R.id.calcBtnID).performClick();
        // Every opening and closing of the pad is followed by an idle before its visibility is
        // checked.
        idle(300);
        assertEquals(View.VISIBLE, _converter.findViewById(R.id.calcPnlID).getVisibility());
        _pad("C", "2", "x", "3", "=");
        assertEquals("6", text(_converter, R.id.calcDisplayID));

        _converter.findViewById(R.id.calcBtnDoneID).performClick();
        idle(300);
        assertEquals(View.GONE, _converter.findViewById(R.id.calcPnlID).getVisibility());
        // Done converts the pad's 6 at 1 / 1.08, so 5.5556 rounds to 5.56 EUR, and 6 becomes the
        // saved amount.
        assertEquals("5.56 EUR", row(_converter, "EUR")[1]);
        assertEquals(6.0, Persistence.getInstance().getSettings().mainCurrencyValue, 0);

        pasteAmount(_converter, "12.5");
        assertEquals("12.5", text(_converter, R.id.calcDisplayID));
        // 12.5 / 1.08 = 11.574, shown as 11.57.
        assertEquals("11.57 EUR", row(_converter, "EUR")[1]);

        // A tap on the main currency's symbol closes the pad as Done does.
        _converter.findViewById(R.id.calcBtnID).performClick();
        idle(300);
        _pad("C", "5", "0");
        _converter.findViewById(R.id.mainCurrencySymbolID).performClick();
        idle(300);
        assertEquals(View.GONE, _converter.findViewById(R.id.calcPnlID).getVisibility());
        // 50 / 1.08 = 46.296 shows as 46.3, with the trailing zero of 46.30 dropped.
        assertEquals("46.3 EUR", row(_converter, "EUR")[1]);
        assertEquals(50.0, Persistence.getInstance().getSettings().mainCurrencyValue, 0);
    }

    @Test
    public void tappingRowMakesItMainCurrency() {
        tapIn(_list, rowView(_converter, "EUR"), 0);
        idleUntil(() -> "EUR".equals(text(_converter, R.id.mainCurrencySymbolID)));
        idleUntilIdle();
        assertEquals("Euro", text(_converter, R.id.mainCurrencyNameID));
        assertEquals("EUR", Persistence.getInstance().getSettings().mainCurrencySymbol);
        // The new main currency no longer has a row of its own.
        assertNull(row(_converter, "EUR"));
        // The old main coin is back in its section, converted at the new pair's rate.
        idleUntil(() -> row(_converter, "USD") != null && row(_converter, "USD")[2].equals("1 EUR = 1.08 USD"));
    }

    @Test
    public void tappingLastRowMakesItMainCurrencyWhenTheOldComesBackInItsPlace() {
        // USD comes back at GBP's own position, which the short list judges on screen.
        tapIn(_list, rowView(_converter, "GBP"), 0);
        idleUntil(() -> "GBP".equals(text(_converter, R.id.mainCurrencySymbolID)));
        // 0.79 GBP x 1.27 = 1.003, which shows as 1 USD.
        idleUntil(() -> row(_converter, "USD") != null && row(_converter, "USD")[2].equals("1 GBP = 1.27 USD"));
        assertEquals("1 USD", row(_converter, "USD")[1]);
    }

    @Test
    public void rowsCopyDeleteWithUndoAndCollapse() {
        View gbp = rowView(_converter, "GBP");
        // A 700 ms hold copies the row's amount, 0.79, and confirms with a toast.
        tapIn(_list, gbp, 700);
        ClipboardManager clipboard = (ClipboardManager) _converter.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0.79", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(_converter.getString(R.string.copied), lastToast());

        _swipeLeft("BTC");
        View undo = _converter.findViewById(R.id.converterUndoDeleteRowBtnID);
        assertEquals(View.VISIBLE, undo.getVisibility());
        // The swipe removes BTC from Persistence at once, and undo puts it back both in the list
        // and in storage.
        assertFalse(Persistence.getInstance().getCoinsSymbols().contains("BTC"));
        undo.performClick();
        idle(600);
        assertTrue(symbols(_converter).contains("BTC"));
        assertTrue(Persistence.getInstance().getCoinsSymbols().contains("BTC"));

        // The header of the crypto section collapses and expands it.
        tapIn(_list, itemView(_list, 0), 0);
        idle(500);
        assertFalse(symbols(_converter).contains("BTC"));
        tapIn(_list, itemView(_list, 0), 0);
        idle(500);
        assertTrue(symbols(_converter).contains("BTC"));
    }

    @Test
    public void deleteIsRefusedWhenTooFewCoinsWouldRemain() {
        // While the search shows one coin, the count still covers every selected coin.
        _converter.findViewById(R.id.converterSearchBarBtnID).performClick();
        idle(300);
        ((EditText) _converter.findViewById(R.id.converterSearchBarID)).setText("coin");
        // The search leaves BTC as the only visible row.
        assertEquals(List.of("BTC"), symbols(_converter));
        _swipeLeft("BTC");
        assertEquals(View.VISIBLE, _converter.findViewById(R.id.converterUndoDeleteRowBtnID).getVisibility());
        assertFalse(Persistence.getInstance().getCoinsSymbols().contains("BTC"));
        _converter.findViewById(R.id.converterSearchBarCleartBtnID).performClick();
        idle(3500);

        for (String symbol : new String[] {"ETH", "GBP"}) {
            _swipeLeft(symbol);
            idle(3500);
            assertFalse(Persistence.getInstance().getCoinsSymbols().contains(symbol));
        }
        // Of the five saved coins only USD, now the main currency, and EUR remain, so deleting EUR
        // is refused with a toast and its row comes back.
        _swipeLeft("EUR");
        assertEquals(_converter.getString(R.string.no_delete_row_msg), lastToast());
        idle(600);
        assertTrue(symbols(_converter).contains("EUR"));
        assertTrue(Persistence.getInstance().getCoinsSymbols().contains("EUR"));
    }

    private void _swipeLeft(String symbol) {
        View row = rowView(_converter, symbol);
        float y = row.getTop() + row.getHeight() / 2f;
        // Drags from 90% to 5% of the row's width at its vertical middle, then waits 600 ms.
        touch(_list, row.getWidth() * 0.9f, y, row.getWidth() * 0.05f, y, 0);
        idle(600);
    }

    @Test
    public void searchFiltersBySymbolOrNameAndClears() {
        _converter.findViewById(R.id.converterSearchBarBtnID).performClick();
        idle(300);
        View dismiss = _converter.findViewById(R.id.converterSearchBarDismissUpBtnID);
        assertEquals(View.VISIBLE, dismiss.getVisibility());
        EditText bar = _converter.findViewById(R.id.converterSearchBarID);

        bar.setText("eur");
        // "eur" matches a symbol and "pound" matches a name, both regardless of case.
        assertEquals(List.of("EUR"), symbols(_converter));
        bar.setText("pound");
        assertEquals(List.of("GBP"), symbols(_converter));
        _converter.findViewById(R.id.converterSearchBarCleartBtnID).performClick();
        // Clearing brings back all four rows; USD, the main currency, has no row.
        assertEquals(4, symbols(_converter).size());

        bar.setText("eth");
        // Dismissing the bar also drops the "eth" filter.
        dismiss.performClick();
        idle(300);
        assertEquals(View.GONE, dismiss.getVisibility());
        assertEquals(4, symbols(_converter).size());
    }
}
