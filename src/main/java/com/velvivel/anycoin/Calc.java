/*
 * Runs a calculator display. Button taps pass through calcBtnClicked to one handler per key. The
 * handlers build two parallel forms: raw dot-decimal strings used for parsing, and the localized
 * label texts shown on screen. A DisplayContentType state decides whether a digit starts a new
 * number, whether an operator first evaluates the expression so far, and how a repeated "="
 * reapplies the last step. Evaluation splits the expression string on spaces and passes the tokens
 * through MathExpressionParser's infix-to-RPN conversion. setValue, pasteValue and the
 * setContentType methods let the host screen inject values and finish entry.
 */
package com.velvivel.anycoin;

import android.view.View;
import android.widget.TextView;

public class Calc {

    private TextView _mainDisplayLabel;
    private TextView _subDisplayLabel;
    /**
     * Raw main value, always with "." as decimal point; getValue parses it, while the label holds
     * the localized text.
     */
    private String _mainDisplayValue = "0";
    /**
     * Expression so far, with operators padded by single spaces, e.g. "12 + 3 x ", so splitting on
     * spaces yields number and operator tokens.
     */
    private String _subDisplayValue = "";
    /**
     * Last operator including its spaces, reapplied when "=" is pressed again.
     */
    private String _lastOperation = "";
    private String _lastEntry = ""; // a number
    private DisplayContentType _displayContentType = DisplayContentType.initial;
    private final NumberFormatter _numberFormatter;
    /**
     * Appended to the label when a dot is typed, so the shown separator matches the formatter's
     * output.
     */
    private String _localizedDecimalSeparator;
    /**
     * Set and cleared around each dispatch, so a tap that arrives mid-dispatch is dropped.
     */
    private boolean _isBusy = false;

    /**
     * initial is before any input, firstEntry is the first operand being typed, entry is a later
     * operand, subTotal is right after an operator, total is after "=", and assetValue is after
     * setValue.
     */
    private enum DisplayContentType {
        initial,
        firstEntry,
        entry,
        total,
        subTotal,
        assetValue
    }

    public Calc(TextView mainLabel, TextView subLabel) {

        _mainDisplayLabel = mainLabel;
        _subDisplayLabel = subLabel;

        _numberFormatter = new NumberFormatter();
        _localizedDecimalSeparator = _numberFormatter.getDecimalSeparator();

        _displayReset();
        _subDisplayReset();

    }

    // MARK: - Data interface

    public void setValue(double aValue) {
        // Clears the expression and shows the value. The assetValue state makes a following digit
        // append to it, while an operator starts a new expression with it.
        _subDisplayReset();
        _setDisplay(aValue);
        _displayContentType = DisplayContentType.assetValue;
    }

    public double getValue() {
        // Returns 0.0 while the raw value is not a complete number, e.g. "12." with a pending dot.
        if (_isNumeric(_mainDisplayValue)) {
            return Double.parseDouble(_mainDisplayValue);
        }
        return 0.0;
    }

    // MARK: - Display Manager

    private void _displayReset() {
        _mainDisplayValue = "0";
        _mainDisplayLabel.setText("0");
    }

    private void _subDisplayReset() {
        _subDisplayValue = "";
        _subDisplayLabel.setText("");
    }

    private void _setDisplay(double aValue) {
        // Stores a parse-friendly form of the value and shows a separately formatted label.
        _mainDisplayValue = _numberFormatter.formatForValue(aValue);
        _mainDisplayLabel.setText(_numberFormatter.formatForDisplay(aValue));
    }

    private void _setDisplay(String aValue) {
        _setDisplay(Double.parseDouble(aValue));
    }

    // MARK: -

    public void pasteValue(double pasteValue) {
        // A typed "0" moves the state as a digit does; the pasted value, negative too, then
        // replaces the display.
        _number("0");
        _setDisplay(pasteValue);
    }

    /**
     * Dispatches clicks on the Calc's button views to the appropriates private methods
     *
     * @param  viewCalcButton a calculator button
     */
    public void calcBtnClicked(View viewCalcButton) {

        if (_isBusy) {
            return;
        }

        _isBusy = true;

        // The view's tag names the key: C, ⌫, ., +, -, x, ÷ and =. Any other tag is treated as a
        // digit.
        String keyID = viewCalcButton.getTag().toString();

        if (keyID.equals("C")) {
            _canc();
        } else if (keyID.equals("\u232b")) {// del
            _del();
        } else if (keyID.equals(".")) {
            _dot();
        } else if (keyID.equals("+")) {
            _plus();
        } else if (keyID.equals("-")) {
            _minus();
        } else if (keyID.equals("x")) {
            _cross();
        } else if (keyID.equals("\u00F7")) {
            _division();
        } else if (keyID.equals("=")) {
            _equal();
        } else {
            _number(keyID); // numbers 0-9
        }

        _isBusy = false;

    }

    private void _del() {

        int displayLength = _mainDisplayValue.length();

        // Relies on the raw value never being empty; resets always leave "0".
        String lastChar = _mainDisplayValue.substring(displayLength - 1);
        System.out.println("isNumber=" + _isNumeric(_mainDisplayValue) + " lastChar=" + lastChar);

        // Deleting is allowed only on a complete number or on one ending in a pending separator
        // such as "12.".
        if (!_isNumeric(_mainDisplayValue) && !(lastChar.equals(".") || lastChar.equals(","))) {
            return;
        }

        // Example: "125" becomes "12" and is reformatted. A single character such as "5" resets to
        // "0". "-5" becomes "-", which fails to parse and also resets.
        if (displayLength > 1) {
            _mainDisplayValue = _mainDisplayValue.substring(0, displayLength - 1);

            double myDoubleNumber;
            try {
                myDoubleNumber = Double.parseDouble(_mainDisplayValue);
            } catch (NumberFormatException e) {
                _displayReset();
                return;
            }

            if (_mainDisplayValue.contains(".")) {
                if ((myDoubleNumber - ((int) myDoubleNumber)) == 0) {
                    // using setText to avoid default "." or ",".
                    String str = _mainDisplayLabel.getText().toString();
                    str = str.substring(0, displayLength - 1);

                    _mainDisplayValue = _mainDisplayValue.substring(0, displayLength - 1);
                    _mainDisplayLabel.setText(str);
                }
            }

            _setDisplay(_mainDisplayValue);
        } else {
            _displayReset();
        }

        // Editing a result drops the finished expression and the repeat state, so later keys start
        // a fresh entry.
        if (_displayContentType == DisplayContentType.total) {
            _displayContentType = DisplayContentType.entry;
            _lastOperation = "";
            _lastEntry = "";
            _subDisplayReset();
        }

    }

    private void _canc() {
        _displayReset();
        _subDisplayReset();
        // Moves to entry rather than initial.
        _displayContentType = DisplayContentType.entry;
        _lastOperation = "";
        _lastEntry = "";
    }

    private void _plus() {
        _addOperation(" + ");
    }

    private void _minus() {
        _addOperation(" - ");
    }

    private void _cross() {
        _addOperation(" x ");
    }

    private void _division() {
        _addOperation(" \u00F7 ");
    }

    private void _dot() {

        // no dot after operation
        if (!_isNumeric(_mainDisplayValue)) {
            return;
        }

        // A dot that starts a number clears the display as a first digit does.
        if (_displayContentType == DisplayContentType.initial
                || _displayContentType == DisplayContentType.subTotal
                || _displayContentType == DisplayContentType.total) {
            _number("0");
        }

        // prevents more than one dot.
        if (_mainDisplayValue.contains(".")) {
            return;
        }

        // The raw value gets "." while the label gets the localized separator. Until a digit
        // follows, the raw value ("12.") fails _isNumeric, so operators and "=" ignore it.
        _mainDisplayValue += ".";

        // using setText to avoid default "." or ",".
        String str = _mainDisplayLabel.getText().toString();
        str = str + _localizedDecimalSeparator;

        _mainDisplayLabel.setText(str);
    }

    private void _equal() {

        // no "=" without operation
        if (_subDisplayValue.equals("")) {
            return;
        }

        // no "=" after operation
        if (!_isNumeric(_mainDisplayValue)) {
            return;
        }

        // Right after an operator the operand defaults to 0: "12 + =" evaluates "12 + 0" and shows
        // 12.
        if (_displayContentType == DisplayContentType.subTotal) {
            _displayReset();
        }

        // Repeated "=": "2 + 3 =" shows 5. Pressing "=" again rebuilds the expression as "5 + ",
        // shows 3, and evaluates "5 + 3" to give 8.
        if (_displayContentType == DisplayContentType.total) {
            _addOperation(_lastOperation);
            _setDisplay(_lastEntry);
        }

        _subDisplayValue += _mainDisplayValue;

        // using setText to avoid default " + ", " - ", " \u00f7 " , " x "
        String str = _subDisplayLabel.getText().toString();
        str += _mainDisplayLabel.getText().toString();
        _subDisplayLabel.setText(str);

        // Remembered so that a later "=" can reuse this operand.
        _lastEntry = _mainDisplayValue;

        _displayTotal();

        _displayContentType = DisplayContentType.total;

        // If the formatted result does not match the numeric pattern, the state returns to initial
        // so the next key starts over.
        if (!_isNumeric(_mainDisplayValue)) {
            _displayContentType = DisplayContentType.initial;
        }

    }

    private void _displayTotal() {

        int length = _subDisplayValue.length();
        String split;
        // Drops a trailing three-character operator, so "12 + 3 x " is evaluated as "12 + 3".
        if (_isTheLastEntryAnOperation()) {
            split = _subDisplayValue.substring(0, length - 3);
        } else {
            split = _subDisplayValue;
        }

        double total = MathExpressionParser.RPNtoDouble(MathExpressionParser.infixToRPN(split.split(" ", -1)));
        _setDisplay(total);
    }

    private boolean _isTheLastEntryAnOperation() {

        int length = _subDisplayValue.length();
        String str = "";
        // Strings of three characters or fewer count as having no trailing operator, so " + "
        // alone returns false.
        if (length > 3) {
            str = _subDisplayValue.substring(length - 3);
        }

        if (str.equals(" + ") || str.equals(" - ") || str.equals(" x ") || str.equals(" \u00F7 ")) {
            return true;
        }

        return false;
    }

    private void _number(String keyID) {

        // initial and total clear both displays, subTotal clears only the main one, and assetValue
        // keeps the shown value so digits append to it.
        if (_displayContentType == DisplayContentType.initial) {
            _displayReset();
            _subDisplayReset();
            _displayContentType = DisplayContentType.firstEntry;
        } else if (_displayContentType == DisplayContentType.total) {
            _displayReset();
            _subDisplayReset();
            _displayContentType = DisplayContentType.entry;
        } else if (_displayContentType == DisplayContentType.subTotal) {
            _displayReset();
            _displayContentType = DisplayContentType.entry;
        } else if (_displayContentType == DisplayContentType.assetValue) {
            _displayContentType = DisplayContentType.entry;
        }

        // With a dot present, digits are added to the label text as typed, so "1.50" keeps its
        // zero. Otherwise the value is reformatted, which also drops the leading zero: "0" plus
        // "7" shows 7.
        if (_mainDisplayValue.contains(".")) {
            _mainDisplayValue += keyID;

            // using setText to avoid default "." or ","
            String str = _mainDisplayLabel.getText().toString();
            str = str + keyID;
            _mainDisplayLabel.setText(str);
        } else {
            _mainDisplayValue += keyID;
            _setDisplay(_mainDisplayValue);
        }

    }

    private void _addOperation(String aOperation) {

        // Ignores a second operator pressed right after one.
        if (_displayContentType == DisplayContentType.subTotal && _isTheLastEntryAnOperation()) {
            return;
        }

        // An operator after a pending dot, such as "12.", is ignored.
        if (!_isNumeric(_mainDisplayValue)) {
            return;
        }

        // After "=", the expression restarts with the shown result as its first operand.
        if (_displayContentType == DisplayContentType.total) {
            _subDisplayReset();
        }

        _subDisplayValue += _mainDisplayValue + aOperation;

        // using setText to avoid default " + ", " - ", " \u00f7 " , " x "
        String str = _subDisplayLabel.getText().toString();
        str = str + _mainDisplayLabel.getText().toString();
        str = str + aOperation;
        _subDisplayLabel.setText(str);

        // After the first operand the display clears for the next one.
        if (_displayContentType == DisplayContentType.initial
                || _displayContentType == DisplayContentType.firstEntry
                || _displayContentType == DisplayContentType.assetValue) {
            _displayReset();
            _displayContentType = DisplayContentType.subTotal;
        } else if (_displayContentType == DisplayContentType.entry
                || _displayContentType == DisplayContentType.subTotal) {
            // With an expression already pending, the running result is shown: "2 + 3" followed by
            // x shows 5.
            _displayTotal();
            _displayContentType = DisplayContentType.subTotal;
        }

        _lastOperation = aOperation;

        if (_displayContentType != DisplayContentType.total) {
            _lastEntry = _mainDisplayValue;
        }

        // Only reached from the repeated "=": the display is cleared and the state set to
        // subTotal, so _equal can place the last operand.
        if (_displayContentType == DisplayContentType.total) {
            _displayReset();
            _displayContentType = DisplayContentType.subTotal;
        }

    }

    private boolean _isNumeric(String str) {
        // Rejects "12.", ".5", "-" and exponent forms.
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }


    // MARK: - Manage the dialog interaction for the Calc

    public void setContentTypeForNewAssetValue() {
        // Lets the next digit append to the injected value while dropping the old expression.
        _displayContentType = DisplayContentType.assetValue;
        _subDisplayReset();
    }

    /**
     * Clears only the expression and leaves the state unchanged.
     */
    public void setContentTypeNewAssetValue() {
        _subDisplayReset();
    }

    /**
     * Finishing evaluates any pending expression. _equal itself returns early when no expression
     * exists.
     */
    public void setContentTypeForDone() {
        if (_displayContentType != DisplayContentType.total) {
            _equal();
        }
    }

}
