// Stand-in for GoogleNavigationDrawer of the fork of the GoogleNavigationDrawerMenu library
// (org.arasthel.googlenavdrawermenu, not on Maven Central) that the app was built with: a
// DrawerLayout, usable in a layout with the screen's content as its child, which adds its own menu
// list sliding in from the start edge. A click on a row tells the listener (onSectionSelected, then
// onNavigationItemSelected with the clicked item) and closes the drawer.
package org.arasthel.googlenavdrawermenu.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.arasthel.googlenavdrawermenu.adapters.GoogleNavigationDrawerAdapter;
import org.arasthel.googlenavdrawermenu.adapters.NavigationItem;

public class GoogleNavigationDrawer extends DrawerLayout {
    public interface OnNavigationSectionSelected {
        void onSectionSelected(View view, int position, long id);

        void onNavigationItemSelected(NavigationItem item);
    }

    private final ListView menuList;
    private OnNavigationSectionSelected sectionSelectedListener;

    public GoogleNavigationDrawer(Context context, AttributeSet attrs) {
        // The layout's attributes reach only DrawerLayout. The library's own view also reads its
        // drawer attributes from the layout, such as the sections, their icons and the list's
        // width. This one gets its rows only from setCustomAdapter and sets the width itself in
        // onFinishInflate.
        super(context, attrs);
        menuList = new ListView(context);
        menuList.setBackgroundColor(0xFFFFFFFF);
        menuList.setDivider(null);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (sectionSelectedListener != null) {
                    sectionSelectedListener.onSectionSelected(view, position, id);
                    sectionSelectedListener.onNavigationItemSelected((NavigationItem) parent.getItemAtPosition(position));
                }
                closeDrawerMenu();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added after the content from the layout, so the menu is drawn above it.
        float density = getResources().getDisplayMetrics().density;
        int width = Math.min(Math.round(320 * density), getResources().getDisplayMetrics().widthPixels - Math.round(56 * density));
        addView(menuList, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
    }

    public void setCustomAdapter(GoogleNavigationDrawerAdapter adapter) {
        menuList.setAdapter(adapter);
    }

    public void setOnNavigationSectionSelected(OnNavigationSectionSelected listener) {
        this.sectionSelectedListener = listener;
    }

    public boolean isDrawerMenuOpen() {
        return isDrawerOpen(menuList);
    }

    // Opened and closed without the slide, so the menu is open or closed at once, also where
    // nothing draws animation frames (as under Robolectric).
    public void openDrawerMenu() {
        openDrawer(menuList, false);
    }

    public void closeDrawerMenu() {
        closeDrawer(menuList, false);
    }
}
