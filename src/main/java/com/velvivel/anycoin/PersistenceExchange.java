/*
 * Serializable, so Persistence can write these records into the exchanges list it saves to a file;
 * it finds one by matching both symbols and stores and returns copies of coinExchange.
 */
package com.velvivel.anycoin;

import java.io.Serializable;

/**
 * The exchange chosen for the pair coinSymbol - mainCurrencySymbol.
 */
public class PersistenceExchange implements Serializable {
    public String coinSymbol;
    public String mainCurrencySymbol;
    public Exchange coinExchange;

    public PersistenceExchange(String coinSymbol, String mainCurrencySymbol, Exchange coinExchange) {
        this.coinSymbol = coinSymbol;
        this.mainCurrencySymbol = mainCurrencySymbol;
        this.coinExchange = coinExchange;
    }
}
