/*
 * Pairs a new string with an old one in public fields, which the constructor sets and callers may
 * overwrite later.
 */
package com.garbenia.verbox.core.notif.struct;

public class StructTokenNewOld {

    public String
            sNew,
            sOld;

    public StructTokenNewOld(String sNew, String sOld) {
        this.sNew = sNew;
        this.sOld = sOld;
    }
}
