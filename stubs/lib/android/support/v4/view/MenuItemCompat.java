// Stand-in for the support library's android.support.v4.view.MenuItemCompat: expands and
// collapses the item's action view through the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {}

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
