/*
 * Unit tests of Calc's key rules under Robolectric, with plain Android views: press feeds keys by
 * reusing one Button, setting its tag to the key before handing it to calcBtnClicked, and each
 * check reads the numeric value and the main and sub TextViews. The default locale is pinned to US
 * for each test and restored afterwards, because labels such as 1,234.5 depend on it.
 */
package com.velvivel.anycoin;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The calculator's rules, driven through its keys as the layout tags them. */
@RunWith(RobolectricTestRunner.class)
public class CalcRulesTest {

    private Locale _savedLocale;
    private TextView _main;
    private TextView _sub;
    private Button _key;
    private Calc _calc;

    @Before
    public void setUp() {
        _savedLocale = Locale.getDefault();
        // Number labels use the default locale's grouping and decimal marks, and US makes 1234.5
        // show as "1,234.5".
        Locale.setDefault(Locale.US);
        _main = new TextView(RuntimeEnvironment.getApplication());
        _sub = new TextView(RuntimeEnvironment.getApplication());
        _key = new Button(RuntimeEnvironment.getApplication());
        _calc = new Calc(_main, _sub);
    }

    @After
    public void tearDown() {
        // Locale.setDefault is JVM-wide, so restoring it keeps later tests from inheriting US.
        Locale.setDefault(_savedLocale);
    }

    /** Presses the space-separated keys in order. */
    private void press(String keys) {
        for (String key : keys.split(" ")) {
            _key.setTag(key);
            _calc.calcBtnClicked(_key);
        }
    }

    private void assertShows(double value, String label) {
        // The label is checked apart from the value because the two can differ, as "12.50" does
        // for 12.5.
        assertEquals(value, _calc.getValue(), 1e-9);
        assertEquals(label, _main.getText().toString());
    }

    @Test
    public void precedenceAndRepeatedEquals() {
        press("2 + 3 x 4 =");
        assertShows(14, "14");
        assertEquals("2 + 3 x 4", _sub.getText().toString());

        press("C 8 - 3 + 1 =");
        assertShows(6, "6");

        press("C 2 + 3 +");
        assertShows(5, "5");
        press("4 =");
        assertShows(9, "9");

        // A second = repeats the last operation on the result: 5 + 3 = 8.
        press("C 2 + 3 = =");
        assertShows(8, "8");
        assertEquals("5 + 3", _sub.getText().toString());

        press("C 2 + =");
        assertShows(2, "2");
    }

    @Test
    public void operatorAfterOperatorIsIgnored() {
        press("2 + x 3 =");
        assertShows(5, "5");
        assertEquals("2 + 3", _sub.getText().toString());

        // The x after 3 is kept and the - right after it is dropped, giving 2 + 3 x 4 = 14.
        press("C 2 + 3 x - 4 =");
        assertShows(14, "14");

        // A typed 0 is an operand like any other.
        press("C 2 + 0 x 5 =");
        assertShows(2, "2");
        press("+ x 1 =");
        assertShows(3, "3");
    }

    @Test
    public void divisionAndDisplayFormat() {
        press("9 \u00F7 4 =");
        assertShows(2.25, "2.25");

        // Operators of the same precedence run left to right: (8 ÷ 2) ÷ 2 = 2, not 8 ÷ 1.
        press("C 8 \u00F7 2 \u00F7 2 =");
        assertShows(2, "2");

        press("C 1 2 3 4 . 5");
        assertShows(1234.5, "1,234.5");

        // Division by zero leaves 0, and the next digit starts a new entry with the expression
        // line cleared.
        press("C 5 \u00F7 0 =");
        assertEquals(0.0, _calc.getValue(), 0);
        press("3");
        assertShows(3, "3");
        assertEquals("", _sub.getText().toString());
    }

    @Test
    public void deleteAndDot() {
        press("1 2 3 \u232b");
        assertShows(12, "12");
        press("\u232b \u232b");
        assertShows(0, "0");

        press("1 2 .");
        assertEquals("12.", _main.getText().toString());
        press("\u232b");
        assertShows(12, "12");

        // Dots after the first are ignored, and a typed trailing zero stays in the label while the
        // value is unchanged.
        press(". . 5 .");
        assertShows(12.5, "12.5");
        press("0");
        assertShows(12.5, "12.50");

        // Delete on a result trims it like an entry, 12 to 1, and clears the expression, so = no
        // longer repeats + 6.
        press("C 6 + 6 = \u232b");
        assertShows(1, "1");
        assertEquals("", _sub.getText().toString());
        press("=");
        assertShows(1, "1");
        press("+ 4 =");
        assertShows(5, "5");

        press("C . 5");
        assertShows(0.5, "0.5");
        press("+ . 5 =");
        assertShows(1, "1");
        press(". 2 5");
        assertShows(0.25, "0.25");
    }

    @Test
    public void pasteAndDone() {
        press("2 +");
        _calc.pasteValue(3.5);
        assertShows(3.5, "3.5");
        press("=");
        assertShows(5.5, "5.5");
        press("C 1 -");
        _calc.pasteValue(-5);
        press("=");
        assertShows(6, "6");

        press("C 2 + 3");
        _calc.setContentTypeForDone();
        assertShows(5, "5");
        _calc.setContentTypeForDone();
        assertShows(5, "5");

        // After setValue and Done, a digit appends to 7 instead of replacing it.
        _calc.setValue(7);
        _calc.setContentTypeForDone();
        assertShows(7, "7");
        press("1");
        assertShows(71, "71");
    }
}
