/*
 * Static helpers that bring up and take down the cache engine for the app's services, plus Android
 * glue for device and network details. initApplication must run first, because it stores the
 * context and preference store that everything else reads. initCacheEngine then opens the object
 * database, allocator, statistics and management console, and uninitCacheEngine stops the console,
 * the preference listener and statistics. Each owning service keeps one CacheUtilities instance
 * whose fields hold the listeners it created, so the preference listener is registered at most
 * once until uninit clears it.
 */
package com.velledex.cacheengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.velledex.androidproxylib.ProxyMethod;
import com.velledex.cache.CacheEngine;
import com.velledex.cache.config.Configuration;
import com.velledex.cacheengine.manager.ActivationHandler;
import com.velledex.cacheengine.manager.BitrateManager;
import com.velledex.cacheengine.manager.CacheStateListener;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.cache.CachedFile;
import com.velledex.common.database.datasources.DailyDomainCachedBytesDataSource;
import com.velledex.common.database.datasources.DomainStatisticDataSource;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.DynamicCacheAllocator;
import com.velledex.manager.agent.DefaultAccountStore;
import com.velledex.manager.servers.LocalAccountManager;
import com.velledex.manager.servers.LocalPreferencesManager;
import com.velledex.manager.servers.ODBManager;
import com.velledex.manager.servers.OdbMainInstance;
import com.velledex.manager.statistics.ManagementConsoleManager;
import com.velledex.proxyserver.BitrateManagerAPI;
import com.velledex.proxyserver.stats.StatisticHandler;
import com.velledex.proxyserver.stats.StatisticsInitializer;
import com.velledex.utilities.MobolizeSharedPrefsApi;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.ActivationFailedException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.http.HttpHeaders;
import com.velverex.agent.messaging.model.ConnectionType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The engine's start and its Android helpers: the application context and preferences, the object
 * database, statistics, bitrate and the management console client.
 */
public class CacheUtilities {

    /**
     * Specifies the proxy on or VPN on settings
     */
    public enum ServiceType { VPN, PROXY }

    /** Host of the last connection opened by the proxy, for the dormancy log. */
    public static String opensConnectionDomain;

    private static final String SECONDARY_DEX = "mobo_secondary.dex";
    /**
     * Indexed by the telephony network type: index 13 is "LTE", and any index outside 0 to 20
     * falls back to "UNKNOWN" in networkTypeName.
     */
    private static final String[] NETWORK_TYPES = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A",
            "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP", "GSM", "TD_SCDMA", "IWLAN",
            "LTE_CA", "NR"};
    /**
     * Indexed by the telephony data activity value: 4 gives "DORMANT", and 5 or more gives
     * "UNKNOWN" in dataActivityName.
     */
    private static final String[] DATA_ACTIVITIES = {"NONE", "IN", "OUT", "INOUT", "DORMANT"};
    /**
     * Set by initApplication; getContext returns null before that.
     */
    private static Context context;

    /** Config-update listener of the service that owns this instance, registered once. */
    private SimpleCallbackAPI configListener;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly.
     * uninitCacheEngine clears it so that the next init registers a new one.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    public static Context getContext() {
        return context;
    }

    /**
     * Keeps the application context, gives MobolizeSharedPrefs its store, points the engine's folders
     * that no setting names into the app's files and puts the config and the canned responses' headers
     * (each with no body, so an empty one) there on first start.
     */
    public static void initApplication(Application app) {
        context = app;
        try {
            // The package's versionName is passed to MoboConfig; failing to find the app's own
            // package becomes IllegalStateException.
            MoboConfig.setCurrentVersion(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        MobolizeSharedPrefs.INSTANCE.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(app));
        for (MoboPaths path : MoboPaths.values()) {
            // A folder already set by system property or environment variable is left as
            // configured. Only the rest are created under the app's files directory, with a
            // trailing slash appended to the stored path.
            if (System.getProperty(path.getName()) == null && System.getenv(path.getName()) == null) {
                File dir = new File(app.getFilesDir(), path.getName());
                dir.mkdirs();
                path.setValue(dir.getPath() + "/");
            }
        }
        String config = MoboConfigInstance.getName();
        // With overwrite false the asset is copied only when the file is missing, so a config
        // already on disk is kept.
        moveAssetToDirectory(app.getResources(), config, MoboPaths.BIN_DIR + config, false);
        for (Configuration.CannedResponse canned : Configuration.CannedResponse.values()) {
            String headers = CachedFile.makeCachedResponseHeaderFilename(canned.getFileName());
            moveAssetToDirectory(app.getResources(), headers, MoboPaths.BIN_DIR + headers, false);
        }
    }

    /** Installs the secondary DEX of the assets, where the build bundles one. */
    public static void installSecondaryDexes(Context ctx) {
        try {
            // list("") returns the names at the asset root, so the DEX is installed only when its
            // file is bundled there.
            if (Arrays.asList(ctx.getAssets().list("")).contains(SECONDARY_DEX)) {
                MoboMultiDex.installDex(ctx, SECONDARY_DEX, ctx.getDir("dex", Context.MODE_PRIVATE).getPath());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean needActivation() {
        return ActivationHandler.needActivation();
    }

    public static void checkActivation() throws ActivationFailedException, IOException {
        ActivationHandler.checkActivation();
    }

    /** Applies the max kbps preference to the bitrate manager (in bytes per second). */
    public static void setMaxBitrate() {
        // Converts kbps to bytes per second: a preference of "1000" gives 1000 * 1000 / 8 =
        // 125000. A non-numeric value throws NumberFormatException.
        BitrateManager.setMaxBytesPerSecond(Integer.parseInt(MobolizeSharedPrefs.INSTANCE.getMaxKbps()) * 1000 / 8);
    }

    /** A bitrate manager throttling the configured apps (by uid) and domains (regular expressions). */
    public static BitrateManagerAPI createBitrateManager(Context ctx, Logger logger) {
        BitrateManager manager = new BitrateManager();
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        for (String app : global.getThrottledApps()) {
            try {
                // Package names are turned into uids; an app that is not installed is logged and
                // skipped rather than treated as an error.
                manager.addThrottledUid(ctx.getPackageManager().getApplicationInfo(app, 0).uid);
            } catch (PackageManager.NameNotFoundException e) {
                logger.info("Throttled app not installed: " + app);
            }
        }
        for (String domain : global.getThrottledDomains()) {
            manager.addThrottledDomain(domain);
        }
        return manager;
    }

    /**
     * Opens the object database with its account and preferences managers (once per process), then
     * starts the cache allocator, the statistics and the management console client.
     *
     * @return false if the engine could not be initialized
     */
    public static boolean initCacheEngine(CacheUtilities util, StatisticHandler statHandler, Context ctx, Logger logger,
            SimpleCallbackAPI callback, ServiceType serviceType, Class serviceClass) {
        logger.warn("Initializing cache engine for " + serviceType);
        try {
            GlobalConfig global = MoboConfigInstance.get(callback).getGlobal();
            // Created once per instance and then passed on every init.
            if (util.configListener == null) {
                util.configListener = new ConfigUpdatedCallback(logger);
            }
            MoboConfigInstance.get(util.configListener);
            // Registered only when none is held, so a second init without an uninit in between
            // adds no second listener.
            if (util.prefsListener == null) {
                util.prefsListener = (prefs, key) -> onPreferenceChanged(key);
                MobolizeSharedPrefs.INSTANCE.getPrefs().registerOnSharedPreferenceChangeListener(util.prefsListener);
            }
            ODBManager odb = OdbMainInstance.get();
            try {
                LocalAccountManager.initInstance(odb);
                LocalPreferencesManager prefsManager = LocalPreferencesManager.initInstance(odb);
                try {
                    // When no Preferences object is stored yet, a default one is created so later
                    // reads find one.
                    prefsManager.getFirst(null);
                } catch (NotFoundException e) {
                    prefsManager.createObject(new Preferences());
                }
                prefsManager.addObjectManagerListener(new SessionPreferencesListener(logger));
                prefsManager.addObjectManagerListener(new MmcGuidsListener(ctx));
            } catch (IllegalStateException e) {
                logger.info("Object managers already initialized");
            }
            // The allocator's cache size percent comes from preferences, else from the config's
            // default.
            DynamicCacheAllocator.init(true, new DefaultAccountStore(), new DailyDomainCachedBytesDataSource(ctx),
                    new DomainStatisticDataSource(ctx), global, MobolizeSharedPrefs.INSTANCE.getPrefs()
                            .getInt(MobolizeSharedPrefsApi.PREF_CACHE_PERCENT, global.getDynamicCacheTotalSizePercentDefault()));
            StatisticsInitializer.initStats(statHandler, ctx);
            ServiceManager.initConnectionType(ctx);
            MobolizeSharedPrefs.INSTANCE.setDebugMode(null);
            // This reads the max kbps preference, so a non-numeric value fails init through the
            // RuntimeException catch below.
            setMaxBitrate();
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // The device GUID is built from the device id and the phone number, each of which is
            // "NULL" when unreadable.
            ManagementConsoleManager.getInstance().start(MobolizeSharedPrefs.INSTANCE, serviceClass,
                    ManagementConsoleManager.getDeviceGuid(getDeviceId(tm), getPhoneNumber(tm)));
            return true;
        } catch (RuntimeException e) {
            logger.error("Cache engine initialization failed", e);
            return false;
        }
    }

    /** Rebuilds the compression-proxy config when a preference it is made from changes. */
    private static void onPreferenceChanged(String key) {
        // Preference keys other than these three are ignored.
        if ("optimization_level".equals(key)) {
            MoboConfigInstance.onOptimizationLevelChanged(CacheEngine.getConnectionTypeInfo(), MobolizeSharedPrefs.INSTANCE);
        } else if ("server_region".equals(key)) {
            MoboConfigInstance.onServerRegionChanged(CacheEngine.getConnectionTypeInfo(), MobolizeSharedPrefs.INSTANCE);
        } else if ("wifi_privacy".equals(key)) {
            MoboConfigInstance.onWifiPrivacyChanged(CacheEngine.getConnectionTypeInfo(), MobolizeSharedPrefs.INSTANCE);
        }
    }

    /** Stops what initCacheEngine started; the object database stays open for the next start. */
    public static void uninitCacheEngine(StatisticHandler statHandler, CacheUtilities util, Logger logger) {
        logger.warn("Uninitializing cache engine");
        // The console stops first. The object managers, allocator and config listener are left as
        // they are, so a later init reuses them.
        ManagementConsoleManager.getInstance().stop();
        if (util.prefsListener != null) {
            MobolizeSharedPrefs.INSTANCE.getPrefs().unregisterOnSharedPreferenceChangeListener(util.prefsListener);
            util.prefsListener = null;
        }
        statHandler.closeConnection();
        statHandler.terminate(5000);
    }

    /** The management console owner GUID: the one the console or activation stored, else the configured one. */
    public static String getOwnerGuid(Context ctx, String tag) {
        String guid = MobolizeSharedPrefs.INSTANCE.getPrefs().getString(MobolizeSharedPrefsApi.MMC_OWNER_GUID, null);
        // An empty stored GUID counts as none and falls back to the config value.
        if (guid == null || guid.isEmpty()) {
            guid = MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
        }
        MoboLogger.INSTANCE.getLogger(tag).debug("Owner guid: " + guid);
        return guid;
    }

    public static void updateMmcGuids(Context ctx, String ownerGuid, String agentGuid) {
        android.content.SharedPreferences.Editor edit = MobolizeSharedPrefs.INSTANCE.getPrefs().edit();
        // Null arguments leave the stored GUID unchanged; commit writes synchronously.
        if (ownerGuid != null) {
            edit.putString(MobolizeSharedPrefsApi.MMC_OWNER_GUID, ownerGuid);
        }
        if (agentGuid != null) {
            edit.putString(MobolizeSharedPrefsApi.MMC_AGENT_GUID, agentGuid);
        }
        edit.commit();
    }

    /** "WIFI", the mobile network type's name, or "UNKNOWN". */
    public static String getConnectionSubType(Context ctx, ConnectionType type) {
        // Wi-Fi needs no telephony lookup and returns the type's own text.
        if (type == ConnectionType.WIFI) {
            return type.toString();
        }
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Types other than Wi-Fi, cellular and roaming, or a missing telephony service, give
        // "UNKNOWN".
        if (tm == null || (type != ConnectionType.CELLULAR && type != ConnectionType.ROAMING)) {
            return "UNKNOWN";
        }
        return networkTypeName(tm.getDataState(), tm.getNetworkType());
    }

    /** The mobile network type's name while data is connected, else "UNKNOWN". */
    public static String networkTypeName(int dataState, int networkType) {
        // Both conditions must hold: data must be connected and the type must be known. Type 13
        // with DATA_CONNECTED gives "LTE", while the same type with data disconnected gives
        // "UNKNOWN".
        return dataState == TelephonyManager.DATA_CONNECTED && networkType >= 0 && networkType < NETWORK_TYPES.length
                ? NETWORK_TYPES[networkType] : "UNKNOWN";
    }

    public static String dataActivityName(int activity) {
        return activity >= 0 && activity < DATA_ACTIVITIES.length ? DATA_ACTIVITIES[activity] : "UNKNOWN";
    }

    /** The device id, or "NULL" where there is none or the app may not read it. */
    public static String getDeviceId(TelephonyManager tm) {
        try {
            String id = tm.getDeviceId();
            return id == null ? "NULL" : id;
        } catch (RuntimeException e) {
            return "NULL";
        }
    }

    /** The line's phone number, or "NULL" where there is none or the app may not read it. */
    public static String getPhoneNumber(TelephonyManager tm) {
        try {
            String number = tm.getLine1Number();
            // An empty number is also reported as "NULL".
            return number == null || number.isEmpty() ? "NULL" : number;
        } catch (RuntimeException e) {
            return "NULL";
        }
    }

    /** The management console disabled this client: caching is turned off and the service stopped. */
    public static void disableClient(Context ctx, Logger logger, Class mainClass) {
        logger.warn("Client disabled by the management console");
        // The enabled flag is written synchronously first, and then the VPN is told to stop.
        MobolizeSharedPrefs.INSTANCE.getPrefs().edit().putBoolean("enabled", false).commit();
        ServiceManager.sendCommand(ctx, CacheStateListener.VPN_DISABLE);
        if (mainClass != null) {
            ctx.stopService(new Intent(ctx, mainClass));
        }
        // The dialog is shown only from an Activity context, because AlertDialog needs an activity
        // window.
        if (ctx instanceof Activity) {
            new AlertDialog.Builder(ctx).setMessage("Caching has been disabled by your administrator.")
                    .setPositiveButton(android.R.string.ok, new NoActionClickListener()).show();
        }
    }

    /** Copies an asset to the path unless it exists and overwrite is false; false if it can't. */
    public static boolean moveAssetToDirectory(Resources res, String asset, String destPath, boolean overwrite) {
        File dest = new File(destPath);
        // An existing file with overwrite false counts as success without copying.
        if (dest.exists() && !overwrite) {
            return true;
        }
        // try-with-resources closes the asset stream on every path.
        try (InputStream in = res.getAssets().open(asset)) {
            FileUtils.copyInputStreamToFile(in, dest);
            return true;
        } catch (IOException e) {
            MoboLogger.INSTANCE.getLogger(CacheUtilities.class.getName()).warn("Can't copy asset " + asset, e);
            return false;
        }
    }

    /** Network, data state and the proxy the APN and Wi-Fi settings hold, for the status report. */
    public static String getPhoneStatus(Context ctx, ProxyMethod apnMethod, ProxyMethod wifiMethod) {
        ConnectionType type = ServiceManager.getActiveNetwork(ctx);
        // Builds lines for the network type and subtype, the data state, and the Reason each proxy
        // method reports.
        return "Network: " + type + " " + getConnectionSubType(ctx, type) + "\nData state: " + getPhoneDataState(ctx)
                + "\nAPN proxy: " + apnMethod.getProxy(ctx).Reason + "\nWi-Fi proxy: " + wifiMethod.getProxy(ctx).Reason;
    }

    public static String getPhoneDataState(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives the activity name, then "/", then the network type name, e.g. "DORMANT/UNKNOWN"
        // when data is not connected.
        return tm == null ? "UNKNOWN" : dataActivityName(tm.getDataActivity()) + "/" + networkTypeName(tm.getDataState(),
                tm.getNetworkType());
    }

    public static void writeHeadersToLog(Logger logger, String firstLine, HttpHeaders headers, String body, String prefix) {
        // The first line and the headers are joined with CRLF; a null body adds nothing.
        logger.debug(prefix + firstLine + "\r\n" + headers + (body == null ? "" : body));
    }
}
