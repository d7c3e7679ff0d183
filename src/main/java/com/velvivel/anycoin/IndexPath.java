/*
 * Holds a boxed section and row pair; the no-argument constructor leaves both null.
 */
package com.velvivel.anycoin;

public class IndexPath {
    public Integer section;
    public Integer row;

    public IndexPath() {}
    public IndexPath(int section, int row) {
        this.section = section;
        this.row = row;
    }
}
