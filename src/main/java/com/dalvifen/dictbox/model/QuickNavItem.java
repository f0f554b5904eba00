/*
 * Pairs the title shown in the dialog with the id of the dictionary it stands for.
 */
package com.dalvifen.dictbox.model;

/**
 * A dictionary of the current result, as listed by the quick navigation dialog.
 */
public class QuickNavItem {
    public String title;
    public String dictId;

    public QuickNavItem(String title, String dictId) {
        this.title = title;
        this.dictId = dictId;
    }
}
