package com.mivorio.dev622020.app1024791;

import android.content.Context;

/**
 * The app's own title, for texts that name it.
 */
public final class AppNames {
    private AppNames() {
    }

    /**
     * Zero when the manifest label is a plain string rather than a resource.
     */
    public static int getTitleResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleResId) {
        return context.getString(titleResId);
    }
}
