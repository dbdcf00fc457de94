package com.velledex.cacheengine.manager;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * The local proxy's address and the foreground app, for which the proxy may be paused.
 */
public class ProxyManager {
    /** The loopback address the local proxy listener binds. */
    public static final String PROXY_ADDRESS = "127.0.0.1";

    /**
     * @return the package (process name) of the app in the foreground, or null if none is known
     */
    public static String getForegroundApp(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return process.processName;
                }
            }
        }
        return null;
    }
}
