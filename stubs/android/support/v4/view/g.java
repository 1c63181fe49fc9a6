package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev622020.app1024791.R;

/**
 * Stand-in for the support library's ProGuard-named menu item helper (g), which no published
 * support library has (GAPS.md decision 3). Written from the app's callers only: it puts an
 * indeterminate progress in place of a menu item and takes it away again.
 */
public class g {

    /** Shows an indeterminate progress (layout refresh_progress) in place of the item. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    /** Takes the progress away, so the item shows again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
