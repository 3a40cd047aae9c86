/*
 * Checks whether a permission is granted to the running process, asking the context with this
 * process's own pid and uid.
 */
package org.webrtc.aoq.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionUtil {
    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
