// Stand-in for the Android support library class android.support.v4.view.MenuItemCompat, written for this project.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
