/*
 * Routes system broadcasts (connectivity, boot, package upgrade, user present, shutdown) and
 * start/stop commands to handlers that toggle the proxy and call the subclass's startCaching or
 * stopCaching. Proxy control is done only by broadcasting integer commands on the cache engine's
 * command action. Connection type, subtype, connected flag and service state are static, so every
 * instance and every static getter sees the same values. Connection refreshes always run in the
 * order type, then subtype, then setGlobalVars, which pushes them to the console manager,
 * CacheEngine and the notification state. Pause and resume touch the proxy only after
 * setServiceState has set the state to 4.
 */
package com.velledex.cacheengine.manager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import com.velledex.cache.CacheEngine;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.WifiUtilities;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.statistics.ManagementConsoleManager;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velverex.agent.messaging.model.ConnectionType;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class ServiceManager extends BroadcastReceiver {


    /**
     * showForegroundNotification passes this id to startForeground.
     */
    public static final int CACHE_SERVICE_NOTIFICATION_ID = 1;
    public static final int WIFI_PRIVACY_NOTIFICATION_ID = 2;
    /**
     * Volatile because receivers and services may read these statics from different threads;
     * getActiveNetwork is the writer of isConnected.
     */
    protected static volatile boolean isConnected = false;
    protected static volatile ConnectionType connectionType;
    protected static volatile String connectionSubType;
    /**
     * Named after the runtime subclass, so each subclass logs under its own name.
     */
    protected final Logger LOGGER = MoboLogger.INSTANCE.getLogger(getClass().getName());
    protected boolean isRoaming = false;
    /**
     * Stays null if the reflective lookup fails; onConnectionChange then catches the resulting
     * exception and treats hotspot mode as off.
     */
    protected Method isWifiAPEnabledMethod;
    // Service state management
    protected static int serviceState = 1;

    public ServiceManager() {
        try {
            isWifiAPEnabledMethod = WifiManager.class.getMethod("isWifiApEnabled");
        } catch (NoSuchMethodException e) {
            LOGGER.error(e);
        }
    }

    /**
     * Clear the notification
     */
    public static void clearNotification(Context context, int notification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notification);
    }

    /**
     * Disable the proxy
     */
    public static void disableProxy(Context context) {
        context.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 2));
    }

    /**
     * Enable the proxy
     */
    public static void enableProxy(Context context) {
        // The proxy port goes in the "int" extra and the Wi-Fi exclusions in the "string" extra,
        // both read from the global config at send time.
        context.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra(
                "command", 1).putExtra(
                "int", MoboConfigInstance.get().getGlobal().getProxyPort()).putExtra(
                "string", MoboConfigInstance.get().getGlobal().getWifiExclusions()));
    }

    /**
     * Returns NONE in airplane mode or with no active network. Otherwise it returns WIFI for a
     * Wi-Fi network, ROAMING for a roaming non-Wi-Fi network and CELLULAR for the rest; for
     * example, a mobile network with isRoaming true gives ROAMING. A detected type is returned
     * without being stored, so callers assign it to connectionType themselves. If an exception
     * escapes, the previously stored type is returned unless it was null.
     */
    public static ConnectionType getActiveNetwork(Context context) {
        try {
            if (isAirplaneMode(context)) {
                connectionType = null;
            } else {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null) {
                    isConnected = info.isConnected();
                    ConnectionType type = info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectionType.WIFI : info.isRoaming()
                            ? ConnectionType.ROAMING : ConnectionType.CELLULAR;
                    return type;
                }
                connectionType = null;
            }
        } catch (Exception e) {
            //fall through
        }
        // Reached in airplane mode, with no active network, or after an exception with nothing
        // stored; all of these report NONE and not connected.
        if (connectionType == null) {
            isConnected = false;
            connectionType = ConnectionType.NONE;
        }
        return connectionType;
    }

    /**
     * @return The current connection subtype such as 3G or EDGE
     */
    public static String getConnectionSubtype() {
        return connectionSubType;
    }

    /**
     * @return The connection type
     */
    public static ConnectionType getConnectionType() {
        return connectionType;
    }

    public static int getServiceState() {
        return serviceState;
    }

    /**
     * The subtype is derived from the type, so the type must be set first, and setGlobalVars runs
     * last so it publishes both.
     */
    public static void initConnectionType(Context baseContext) {
        // initialize the connection type and connection subtype
        connectionType = getActiveNetwork(baseContext);
        connectionSubType = CacheUtilities.getConnectionSubType(baseContext, connectionType);

        ServiceManager.setGlobalVars();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneMode(Context context) {
        // Before API 17 the airplane setting is read from Settings.System and from then on from
        // Settings.Global; a missing setting defaults to 0, meaning off.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                ? (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0)
                : (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    }

    /**
     * When user present check state
     */
    private void onUserPresent(Context context) {
        LOGGER.warn("User present");
        checkState(context);
    }

    /**
     * Pause the proxy
     */
    public static void pauseProxy(Context _ctx, String _reason) {
        // The reason text travels in the "string" extra next to command 3.
        CacheUtilities.getContext().sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 3).putExtra("string", _reason));
    }

    /**
     * Send an intent with the specified command
     */
    public static void sendCommand(Context context, int command) {
        context.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", command));
    }


    /**
     * Set Global vars
     */
    private static void setGlobalVars() {
        // The console manager is updated only with a known type, while CacheEngine always receives
        // the values, even a null type.
        if (connectionType != null) {
            ManagementConsoleManager.setConnectionType(connectionType);
            ManagementConsoleManager.setConnected(isConnected);
        }
        CacheEngine.setConnectionTypeInfo(connectionType, connectionSubType, WifiUtilities.getWifiSecuritySubType(connectionType), MobolizeSharedPrefs.INSTANCE);
        // Runs after CacheEngine.setConnectionTypeInfo so that getConnectionTypeInfo returns the
        // values just set.
        DataCompressionProxyNotificationState.INSTANCE.onConnectionOrPreferenceChange(CacheUtilities.getContext(), CacheEngine.getConnectionTypeInfo(), MobolizeSharedPrefs.INSTANCE);
    }

    /**
     * Stores the state before broadcasting STATE_CHANGE, so receivers of that broadcast that call
     * getServiceState see the new value; it returns the same state.
     */
    public static int setServiceState(int state, Service _svc) {
        serviceState = state;
        _svc.sendBroadcast(new Intent("com.velledex.cacheengine.STATE_CHANGE").putExtra("state", state));
        return state;
    }

    /**
     * Set the use global proxy state
     */
    public static void setUseGlobalProxy(Context context, boolean state) {
        // Sends command 5 for true and 4 for false.
        context.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", state ? 5 : 4));
    }

    @SuppressLint("NewApi")
    public static void showForegroundNotification(Service context, String title, String text,
                                                  int icon, Intent intent) {
        MobolizeSharedPrefs instance = MobolizeSharedPrefs.INSTANCE;
        // The user preference overrides the config default; when it is off, no notification is
        // built and startForeground is never called.
        boolean showNotificationBar = instance.getPrefs().getBoolean("show_notification_bar", MoboConfigInstance.get().getGlobal().isShowNotificationBar());
        if (!showNotificationBar) return;
        // defaultIfEmpty turns a null or empty title or text into an empty string before it
        // reaches the builder.
        title = StringUtils.defaultIfEmpty(title, "");
        text = StringUtils.defaultIfEmpty(text, "");
        final Notification.Builder notificationBuilder = new Notification.Builder(context).setContentTitle(title).setContentText(text).setSmallIcon(icon).setContentIntent(
                PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Uses build() on API 16 and later and the older getNotification() below that.
        context.startForeground(CACHE_SERVICE_NOTIFICATION_ID, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? notificationBuilder.build() : notificationBuilder.getNotification());
    }

    @SuppressLint("NewApi")
    public static void showNotification(Context context, int id, String title, String text,
                                        int icon, Intent intent) {
        MobolizeSharedPrefs instance = MobolizeSharedPrefs.INSTANCE;
        boolean showNotificationBar = instance.getPrefs().getBoolean("show_notification_bar", MoboConfigInstance.get().getGlobal().isShowNotificationBar());
        if (!showNotificationBar) return;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        title = StringUtils.defaultIfEmpty(title, "");
        text = StringUtils.defaultIfEmpty(text, "");
        final Notification.Builder notificationBuilder = new Notification.Builder(context).setContentTitle(title).setContentText(text).setSmallIcon(icon).setContentIntent(
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        @SuppressWarnings("deprecation") Notification notification = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ? notificationBuilder
                .build() : notificationBuilder.getNotification();
        // FLAG_NO_CLEAR keeps the notification from being removed by clear-all; reusing an id
        // replaces the notification already shown under it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        nm.notify(id, notification);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void checkMultiUser(Context context) {
        try {
            final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // Caching is started here only on single-user devices; with two or more users nothing
            // starts, and a RuntimeException is logged without checking state.
            if (userManager.getUserCount() < 2) {
                checkState(context);
            }
        } catch (RuntimeException e) {
            LOGGER.error("Can't check multiuser", e);
        }
    }

    protected void checkState(final Context context) {
        final MobolizeSharedPrefs instance = MobolizeSharedPrefs.INSTANCE;
        // A missing "enabled" preference counts as enabled here, so boot, upgrade and user-present
        // start caching by default.
        if (instance.getPrefs().getBoolean("enabled", true)) {
            startCaching(context);
        }
    }

    protected void cleanupDeprecatedSettings(Context context) {
        final MobolizeSharedPrefs prefs = MobolizeSharedPrefs.INSTANCE;


        // removeIfExists reports whether the key was present, so a warning is logged only on the
        // upgrade that actually removes it.
        if (prefs.removeIfExists("useChromeDCPForwarding")) {
            LOGGER.warn("Removed deprecated shared pref: useChromeDCPForwarding");
        }


        if (prefs.removeIfExists("byApp")) {
            LOGGER.warn("Removed deprecated shared pref: byApp");
        }

        if (prefs.removeIfExists("useChromeDCPForwardingCellularOnly")) {
            LOGGER.warn("Removed deprecated shared pref: useChromeDCPForwardingCellularOnly");
        }

    }

    protected void onBoot(Context context) {
        LOGGER.warn("Device boot, disabling proxy");
        // Disabling first leaves no proxy from before the boot active until checkState decides
        // whether to start caching.
        disableProxy(context);

        // UserManager.getUserCount needs API 17, so older devices skip the multi-user check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkState(context);
        } else {
            checkMultiUser(context);
        }
    }

    protected void onConnectionChange(Context context) {

        // Unlike checkState, this defaults "enabled" to false, so pause and resume run only when
        // the preference is explicitly true; the connection info below is refreshed either way.
        if (MobolizeSharedPrefs.INSTANCE.getPrefs().getBoolean("enabled", false)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null) {
                LOGGER.warn("No network, pausing vpn");
                pauseCaching(context);
            } else {
                NetworkInfo.DetailedState state = ni.getDetailedState();
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                boolean good = true;
                Boolean isAp = false;
                try {
                    // Any failure, including a missing method, leaves isAp false.
                    isAp = (Boolean) isWifiAPEnabledMethod.invoke(manager);
                } catch (Exception e) {
                    LOGGER.warn("Can't get wifi ap state", e);
                }
                // With the Wi-Fi hotspot on, caching pauses and no other check runs.
                if (isAp) {
                    good = false;
                    LOGGER.warn("Wifi tethering on, pausing vpn");
                    pauseCaching(context);
                } else if (manager.isWifiEnabled()) {
                    SupplicantState wifiState = info.getSupplicantState();
                    // An uninitialized supplicant on a BLOCKED network pauses and a COMPLETED
                    // association resumes. Any other supplicant state leaves good true, so the
                    // network's detailed state decides; for example, SCANNING while on a connected
                    // cellular network ends in resume.
                    if (wifiState == SupplicantState.UNINITIALIZED && state == NetworkInfo.DetailedState.BLOCKED) {
                        good = false;
                        pauseCaching(context);
                    } else if (wifiState == SupplicantState.COMPLETED) {
                        good = false;
                        resumeCaching(context);
                    }
                }
                // Also reached when Wi-Fi is disabled: a BLOCKED active network pauses, and any
                // other state resumes.
                if (good) {
                    if (state == NetworkInfo.DetailedState.BLOCKED) {
                        pauseCaching(context);
                    } else {
                        resumeCaching(context);
                    }
                }
            }
        }

        // The connection fields are refreshed after the pause or resume decision, in type,
        // subtype, publish order.
        connectionType = getActiveNetwork(context);
        LOGGER.debug("Connection change: " + connectionType + ": " + isConnected);
        connectionSubType = CacheUtilities.getConnectionSubType(context, connectionType);

        ServiceManager.setGlobalVars();

    }

    protected void onDeviceShutdown(Context context) {
        LOGGER.warn("Device shutdown, disabling proxy");
        disableProxy(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both the general connectivity broadcast and the supplicant connection-change broadcast
        // take the same path.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) || "android.net.wifi.supplicant.CONNECTION_CHANGE".equals(action)) {
            onConnectionChange(context);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            onUpgrade(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            onBoot(context);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            onUserPresent(context);
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            onDeviceShutdown(context);
        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action)) {
            // A command broadcast without a "command" extra defaults to START_CACHING, so it
            // starts caching; other command values are ignored by this receiver.
            int command = intent.getIntExtra("command", CacheStateListener.START_CACHING);
            //noinspection IfCanBeSwitch
            if (command == CacheStateListener.START_CACHING) {
                startCaching(context);
            } else if (command == CacheStateListener.STOP_CACHING) {
                stopCaching(context);
            }
        }
    }

    protected void onUpgrade(Context context) {
        // The proxy is disabled and caching stopped before the config asset is copied and settings
        // are cleaned.
        disableProxy(context);
        stopCaching(context);
        LOGGER.warn("Package upgraded");
        String assetName = "mobo_config.yml";
        // The packaged mobo_config.yml asset is copied to MoboPaths.BIN_DIR while caching is
        // stopped.
        String destName = MoboPaths.BIN_DIR + File.separator + assetName;
        CacheUtilities.moveAssetToDirectory(context.getResources(), assetName, destName, true);
        cleanupDeprecatedSettings(context);


        // Caching restarts only if the "enabled" preference is true or missing.
        checkState(context);
    }

    protected void pauseCaching(Context context) {
        // In any state other than 4 this does nothing, so the proxy is not touched.
        if (serviceState == 4) {
            disableProxy(context);
        }
    }

    /**
     * Behaves exactly like resumeCaching, including the service-state check.
     */
    protected void restartCaching(Context context) {
        resumeCaching(context);
    }

    protected void resumeCaching(Context context) {
        if (serviceState == 4) {
            enableProxy(context);
        }
    }

    /**
     * Called from checkState and from the start command in onReceive.
     */
    protected abstract void startCaching(Context context);

    /**
     * Called from onUpgrade and from the stop command in onReceive.
     */
    protected abstract void stopCaching(Context context);
}
