package org.webrtc.aoq;

import android.content.Context;

/**
 * Holds the application context for classes that native code creates without one.
 */
public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Application context cannot be null");
        }
        ContextUtils.applicationContext = applicationContext;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
