/*
 * Holds one menu entry's label, numeric action code and target dictionary id, all set once by the
 * constructor; the codes are listed on the class.
 */
package com.dalvifen.dictbox.model;

/**
 * One entry of the dictionary-title menu: 1 move to first, 2 move up, 3 move down, 4 manage,
 * 6 share. dictId is the dictionary the menu was opened on.
 */
public class DictOption {
    public String label;
    public int action;
    public String dictId;

    public DictOption(String label, int action, String dictId) {
        this.label = label;
        this.action = action;
        this.dictId = dictId;
    }
}
