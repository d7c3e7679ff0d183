/*
 * Two coin categories, each carrying a display text that toString returns; toInt maps crypto to 0
 * and regular to 1.
 */
package com.velvivel.anycoin;

import java.io.Serializable;

public enum CoinCategory implements Serializable {
    regular("Currency"), crypto("Cryptocurrency");

    private final String text;

    CoinCategory(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Maps by display text: "Cryptocurrency" gives 0 and "Currency" gives 1.
     */
    public int toInt() {

        if (text.equals("Cryptocurrency")) {
            return 0;
        } else if (text.equals("Currency")) {
            return 1;
        }

        // Defaut
        return 0;

    }

}
