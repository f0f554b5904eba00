// Stand-in for GoogleNavigationDrawerAdapter of the fork of the GoogleNavigationDrawerMenu library
// (org.arasthel.googlenavdrawermenu, not on Maven Central): shows the NavigationItems as the drawer's
// rows, by type (see NavigationItem). Only menu items and other apps can be clicked. A row's icon is
// its iconRes (iconUrl is not fetched).
package org.arasthel.googlenavdrawermenu.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class GoogleNavigationDrawerAdapter extends ArrayAdapter<NavigationItem> {
    public GoogleNavigationDrawerAdapter(Context context, List<NavigationItem> items) {
        super(context, 0, items);
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        int type = getItem(position).type;
        return type >= 0 && type < 5 ? type : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int type = getItemViewType(position);
        return type == 1 || type == 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavigationItem item = getItem(position);
        int type = getItemViewType(position);
        if (type == 3 || type == 4) {
            View space = convertView != null ? convertView : new View(getContext());
            space.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp(type == 4 ? 1 : 8)));
            if (type == 4) space.setBackgroundColor(0x1F000000);
            return space;
        }
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(type == 0 ? 24 : 12), dp(16), dp(type == 0 ? 24 : 12));
            int iconSize = dp(type == 0 ? 48 : 24);
            row.addView(new ImageView(getContext()), new LinearLayout.LayoutParams(iconSize, iconSize));
            TextView title = new TextView(getContext());
            title.setTextColor(0xDE000000);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, type == 0 ? 20 : 15);
            if (type == 0) title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(dp(type == 0 ? 16 : 32), 0, 0, 0);
            row.addView(title);
            if (type == 0) row.setBackgroundColor(0xFFE3F2FD);
        }
        ((ImageView) row.getChildAt(0)).setImageResource(item.iconRes);
        ((TextView) row.getChildAt(1)).setText(item.title);
        return row;
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
