/*
 * Holds an exchange name and a direct flag for serialization, plus a check state and display label
 * that are transient and so come back as false and null after deserializing. The no-argument
 * constructor gives the default named by getDefaultName, with direct set to true.
 */
package com.velvivel.anycoin;

import java.io.Serializable;

public class Exchange implements Serializable {
    public String name;
    public boolean direct;
    public transient boolean isChecked;
    public transient String nameLabel;

    private  static  transient String _defaultName = "ALL";

    public Exchange(){
        resetToDefaultValue();
    }

    /**
     * Copies all four fields, including the transient ones a serialized copy would lose.
     */
    public Exchange(Exchange exchangeObj){
        this.name = exchangeObj.name;
        this.direct = exchangeObj.direct;
        this.isChecked = exchangeObj.isChecked;
        this.nameLabel = exchangeObj.nameLabel;
    }

    public Exchange(String name, boolean direct) {
        isChecked = false;
        this.name = name;
        this.direct = direct;
        this.nameLabel = name;
    }

    public void resetToDefaultValue() {
        this.name = _defaultName;
        this.direct = true;
        this.nameLabel = _defaultName;
    }

    public static String getDefaultName() {
        return _defaultName;
    }

}
