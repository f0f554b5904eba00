/*
 * Plain data holder for one promoted app, filled field by field; imageName starts empty and
 * showPopup false, so an entry that leaves them unset gets no popup.
 */
package com.dalvifen.dictbox.model;

/**
 * An app promoted through the "db-more-apps" list of the app config: a drawer row, and an
 * in-house popup when showPopup is set and the image named imageName is on disk.
 */
public class DictEntry {
    public String title;
    public String bundleId;
    public String iconUrl;
    public String description;
    public String imageUrl;
    public String imageName = "";
    public boolean showPopup = false;
    public String targetUrl;
}
