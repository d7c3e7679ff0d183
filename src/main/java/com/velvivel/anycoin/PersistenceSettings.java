package com.velvivel.anycoin;

/**
 * The plain settings, as read by Persistence.getSettings().
 */
public class PersistenceSettings {
    public String AppUID;
    public boolean appFirstLaunch;
    public String mainCurrencySymbol;
    public double mainCurrencyValue;
    public String decimalDigits;
}
