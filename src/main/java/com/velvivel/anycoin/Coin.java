/*
 * A serializable coin record. Symbol, name, image, category, exchange and list position are
 * serialized. The transient value, change and label fields are skipped, and after deserialization
 * they hold false, 0.0 or null because field initializers do not run then. The copy constructor
 * copies every field and gives the copy its own Exchange object.
 */
package com.velvivel.anycoin;

import java.io.Serializable;

public class Coin implements Serializable {

    // MARK: - Stored Properties
    public String symbol;
    public String name;
    public String imageUrl;
    public CoinCategory category;
    public Exchange exchange;
    public int positionInList;

    // MARK: - Transient Properties
    public transient boolean isValidChange = false;
    public transient double changeRatio;
    public transient double value;
    public transient boolean isChecked;
    public transient String changeRatioLabel;
    public transient String valueLabel;
    public transient String exchangeLabel;
    public transient boolean hasExchangeAvailable = false;

    public Coin(Coin aCoin) {

        // MARK: - Stored Properties
        symbol = aCoin.symbol;
        name = aCoin.name;
        imageUrl = aCoin.imageUrl;
        category = aCoin.category;
        // Builds a new Exchange from the source coin's exchange instead of sharing that reference.
        exchange = new Exchange(aCoin.exchange);
        positionInList = aCoin.positionInList;

        // MARK: - Transient Properties
        isValidChange = aCoin.isValidChange;
        changeRatio = aCoin.changeRatio;
        value = aCoin.value;
        isChecked = aCoin.isChecked;
        changeRatioLabel = aCoin.changeRatioLabel;
        valueLabel = aCoin.valueLabel;
        exchangeLabel = aCoin.exchangeLabel;
        hasExchangeAvailable = aCoin.hasExchangeAvailable;
    }

    /**
     * Leaves imageUrl, category and exchange null.
     */
    public Coin(String symbol, String name) {

        // MARK: - Stored Properties
        this.symbol = symbol;
        this.name = name;
    }

    public Coin(String symbol, String name, String imageUrl, boolean isChecked, CoinCategory category) {

        // MARK: - Stored Properties
        this.symbol = symbol;
        this.name = name;
        this.imageUrl = imageUrl;
        this.isChecked = isChecked;
        this.category = category;
        // Starts with an empty Exchange so that exchange is never null here.
        exchange = new Exchange();
    }

}
