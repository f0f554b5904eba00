/*
 * Holds one translator row. The identity fields come from the constructor, while state, status and
 * result start at 0, 0 and null and are set as a request runs.
 */
package com.dalvifen.dictbox.model;

/**
 * One translator's entry in the result list: its name, service id and icon, with the state of
 * the current request (state 2 running, 1 done), its status (1 success, 2 failure) and the result
 * text.
 */
public class TranslationItem {
    public String name;
    public int serviceId;
    public int iconResId;
    public int state;
    public int status;
    public String result;

    public TranslationItem(String name, int serviceId, int iconResId) {
        this.name = name;
        this.serviceId = serviceId;
        this.iconResId = iconResId;
    }
}
