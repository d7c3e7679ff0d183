/*
 * Groups coins under a category title with a collapsed flag; the list is stored as passed in, not
 * copied.
 */
package com.velvivel.anycoin;

import java.util.ArrayList;

public class CoinSection {

    public String category;
    public ArrayList<Coin> items;
    /**
     * Boxed Boolean, so this field may be null.
     */
    public Boolean collapsed;

    public CoinSection(String category, ArrayList<Coin> items, Boolean collapsed) {
        this.category = category;
        this.items = items;
        this.collapsed = collapsed;
    }

}
