/*
 * Holds one settings row: the SettingKey that identifies it, the view type that picks its layout,
 * and its title and description, all set by the constructor.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.ui.SettingsAdapter.SettingKey;

/**
 * One row of the settings list. viewType 0 is a text row, 1 a switch row and 2 a seek bar row.
 */
public class SettingItem {
    public SettingKey key;
    public int viewType;
    public String title;
    public String description;

    public SettingItem(SettingKey key, int viewType, String title, String description) {
        this.key = key;
        this.viewType = viewType;
        this.title = title;
        this.description = description;
    }
}
