/*
 * Formats doubles two ways. The display formatter uses the device locale's separators and
 * grouping. The value formatter always uses '.' and no grouping, so its output can be parsed
 * again. Both show up to 15 fraction digits and drop trailing zeros. The digits methods lower the
 * limit for one call and then restore it.
 */
package com.velvivel.anycoin;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFormatter {
    private final int MAX_AVAILABLE_DIGITS = 15;
    /**
     * Built with the default locale at construction, so grouping and separators follow the device,
     * for example "1.234,5" in a German locale.
     */
    private final DecimalFormat _numberFormatterForDisplay = new DecimalFormat();
    /**
     * Produces strings like "1234.5" in every locale.
     */
    private final DecimalFormat _numberFormatterForValue = new DecimalFormat();


    public NumberFormatter() {
        // A minimum of zero fraction digits means 2.0 prints as "2".
        _numberFormatterForDisplay.setMinimumFractionDigits(0);
        _numberFormatterForDisplay.setMaximumFractionDigits(MAX_AVAILABLE_DIGITS);

        _numberFormatterForValue.setMinimumFractionDigits(0);
        _numberFormatterForValue.setMaximumFractionDigits(MAX_AVAILABLE_DIGITS);
        _numberFormatterForValue.setDecimalSeparatorAlwaysShown(false);
        _numberFormatterForValue.setGroupingUsed(false);

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        _numberFormatterForValue.setDecimalFormatSymbols(otherSymbols);
    }

    public String getDecimalSeparator() {
        // Reflects the display formatter's locale, for example "," in many European locales.
        return String.valueOf(_numberFormatterForDisplay.getDecimalFormatSymbols().getDecimalSeparator());
    }

    public String formatForDisplay(double number) {
        return _numberFormatterForDisplay.format(number);
    }

    public String formatForValue(double number) {
        return _numberFormatterForValue.format(number);
    }

    public String digitsLocalizedFormatter(double number, int digits) {
        // The limit is changed on the shared formatter and set back to 15 after formatting.
        _numberFormatterForDisplay.setMaximumFractionDigits(digits);
        String formattedNumber = _numberFormatterForDisplay.format(number);
        _numberFormatterForDisplay.setMaximumFractionDigits(MAX_AVAILABLE_DIGITS);
        return formattedNumber;
    }

    public String digitsFormatter(double number, int digits) {
        // For example, digitsFormatter(3.14159, 2) returns "3.14" using DecimalFormat's default
        // half-even rounding, and the limit is then restored to 15.
        _numberFormatterForValue.setMaximumFractionDigits(digits);
        String formattedNumber = _numberFormatterForValue.format(number);
        _numberFormatterForValue.setMaximumFractionDigits(MAX_AVAILABLE_DIGITS);
        return formattedNumber;
    }
}
