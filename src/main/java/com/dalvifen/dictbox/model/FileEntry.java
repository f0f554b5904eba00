/*
 * Holds one file's title, save name, type and position, along with a JSON object that mirrors the
 * title and save name. The field constructors build a new object and fill it through saveToJson.
 * The JSON constructor reads those two keys back and keeps the given object.
 */
package com.dalvifen.dictbox.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FileEntry {
    public int type;
    public String fileName;
    public String title;
    public boolean selected = false;
    public int position;

    public JSONObject json;

    public FileEntry(String title, String fileName, int type) {
        this.title = title;
        this.fileName = fileName;
        this.type = type;
        this.position = 0;
        this.json = new JSONObject();
        saveToJson();
    }

    public FileEntry(String title, String fileName, int type, int position) {
        this.title = title;
        this.fileName = fileName;
        this.type = type;
        this.position = position;
        this.json = new JSONObject();
        saveToJson();
    }

    /**
     * Writes only title and fileName, the latter under "fileNameSave"; later field changes reach
     * json only when this runs again.
     */
    public void saveToJson() {
        try {
            json.put("title", title);
            json.put("fileNameSave", fileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type is set to 2 whatever the object holds, and position is not read, so it stays 0.
     */
    public FileEntry(JSONObject json) {
        this.title = json.optString("title");
        this.fileName = json.optString("fileNameSave");
        this.type = 2;
        this.json = json;
    }
}
