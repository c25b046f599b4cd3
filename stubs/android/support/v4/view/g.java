// Small stand-in for the support library class android.support.v4.view.g (MenuItemCompat),
// written for this app, handing on to the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    // Shows the refresh item's progress view.
    public static void b(MenuItem item) {
        item.expandActionView();
    }

    // Hides the refresh item's progress view.
    public static void a(MenuItem item) {
        item.collapseActionView();
    }
}
