package org.webrtc.aoq;

import android.content.Context;

/**
 * Holds the application context for classes that native code creates without one.
 */
public class ContextUtils {
    /**
     * Null until initialize is called; a later call replaces the earlier context.
     */
    private static Context applicationContext;

    public static void initialize(Context applicationContext) {
        ContextUtils.applicationContext = applicationContext;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
