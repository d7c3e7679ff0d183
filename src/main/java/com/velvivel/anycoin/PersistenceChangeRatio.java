package com.velvivel.anycoin;

import java.io.Serializable;

/**
 * A change ratio cached for offline use: 1 mainCurrencySymbol = changeRatio coinSymbol, as read at
 * lastUpdate.
 */
public class PersistenceChangeRatio implements Serializable {
    public String mainCurrencySymbol;
    public String coinSymbol;
    public double changeRatio;
    public String lastUpdate;

    public PersistenceChangeRatio(String mainCurrencySymbol, String coinSymbol, double changeRatio, String lastUpdate) {
        this.mainCurrencySymbol = mainCurrencySymbol;
        this.coinSymbol = coinSymbol;
        this.changeRatio = changeRatio;
        this.lastUpdate = lastUpdate;
    }
}
