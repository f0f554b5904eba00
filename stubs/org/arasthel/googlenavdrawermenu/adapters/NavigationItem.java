// Stand-in for the item class of the fork of the GoogleNavigationDrawerMenu library
// (org.arasthel.googlenavdrawermenu, not on Maven Central) that the app was built with: one row of
// the drawer menu. Types: 0 header with the logo, 1 menu item, 2 another app (bundleId, targetUrl),
// 3 space under the header, 4 separator.
package org.arasthel.googlenavdrawermenu.adapters;

public class NavigationItem {
    public int id;
    public int type;
    public String title;
    public String iconUrl;
    public int iconRes;
    public String bundleId;
    public String targetUrl;

    public NavigationItem(int id, int type, String title, String iconUrl, int iconRes) {
        this(id, type, title, iconUrl, iconRes, null, null);
    }

    public NavigationItem(int id, int type, String title, String iconUrl, int iconRes, String bundleId, String targetUrl) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.iconUrl = iconUrl;
        this.iconRes = iconRes;
        this.bundleId = bundleId;
        this.targetUrl = targetUrl;
    }
}
