/*
 * Theme choices whose toString gives the text compared with the saved theme setting.
 */
package com.velvivel.anycoin;

public enum ThemeEnum {

    dark("Dark"),
    light("Light");

    private final String text;

    private ThemeEnum(String text) {
        this.text = text;
    }

    @Override
    public String toString(){
        return this.text;
    }
}
