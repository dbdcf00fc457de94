/*
 * Schedules and gathers usage telemetry for the analytics tracker through one shared instance.
 * init stores the application context and alarm manager and must run before start, stop or
 * collection. start first tears down any earlier registration. If the license is alive, it may
 * collect at once, then sets daily and hourly repeating alarms and three broadcast receivers. The
 * hourly alarm, VPN listener and network listener accumulate traffic, VPN time and seen BSSIDs in
 * AppStateSettings. Each daily pass reports and resets those on a background task.
 */
package com.lanretro.android.wifisecurity.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;

import com.lanretro.android.analytics.Feature;
import com.lanretro.android.analytics.Option;
import com.lanretro.android.analytics.WifiSecurityTracker;
import com.lanretro.android.wifisecurity.DataSaver;
import com.lanretro.android.wifisecurity.DataSavingsReporter;
import com.lanretro.android.wifisecurity.LicenseChecker;
import com.lanretro.android.wifisecurity.RegionRedirector;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;
import com.lanretro.android.wifisecurity.ui.AppStateSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TelemetryCollector {
    /**
     * Created eagerly, so every receiver and caller shares one set of alarm and receiver handles.
     */
    private static final TelemetryCollector sMyself = new TelemetryCollector();
    /**
     * Application context set by init; receivers are registered and unregistered through it.
     */
    private Context mContext = null;
    private AlarmManager mAlarmMgr = null;
    /**
     * Kept so stop can cancel the alarms; null means the alarm is not scheduled by this instance.
     */
    private PendingIntent mDailyAlarmIntent = null;
    private PendingIntent mHourlyAlarmIntent = null;
    /**
     * Non-null only while registered; stop unregisters and clears each one.
     */
    private BroadcastReceiver mVpnConnectivityListener = null;
    private BroadcastReceiver mNetworkListener = null;
    private BroadcastReceiver mCFRunningSubStateListener = null;
    private static final String TAG = "TelemetryCollector";

    /**
     * Sends the stored rating of each of the three features, looked up by its settings key and
     * tagged with the trial day.
     */
    void collectRatings() {
        Log.d(TAG, "Start collecting ratings...");
        AppStateSettings ass = new AppStateSettings(mContext);
        int dayOfTrial = ass.getDayOfTrial();
        WifiSecurityTracker.getInstance().trackRating(Feature.DataSaving, ass.getFeatureRating("data_savings"), dayOfTrial);
        WifiSecurityTracker.getInstance().trackRating(Feature.PersonalSecureNetwork, ass.getFeatureRating("wifi_encryption"), dayOfTrial);
        WifiSecurityTracker.getInstance().trackRating(Feature.LocationCloak, ass.getFeatureRating("region_redirect"), dayOfTrial);

        Log.d(TAG, "Finish collecting ratings.");
    }

    /**
     * Reports the current option of all three features on every pass. Data saving gets an extra
     * change event when the settings flag is set. The flag is cleared after reporting, so each
     * change is sent once.
     */
    void collectSettings() {
        Log.d(TAG, "Start collecting settings...");
        AppStateSettings ass = new AppStateSettings(mContext);
        int dayOfTrial = ass.getDayOfTrial();
        WifiSecurityTracker.getInstance().trackSetting(Feature.DataSaving, getDataSavingSetting(), dayOfTrial);
        WifiSecurityTracker.getInstance().trackSetting(Feature.PersonalSecureNetwork, getPersonalSecureNetworkSetting(), dayOfTrial);
        WifiSecurityTracker.getInstance().trackSetting(Feature.LocationCloak, getLocationCloakSetting(), dayOfTrial);
        if (ass.getDataSavingSettingChanged()) {
            WifiSecurityTracker.getInstance().trackSettingChanged(Feature.DataSaving, getDataSavingSetting(), dayOfTrial);
            ass.setDataSavingSettingChanged(false);
        }

        Log.d(TAG, "Finish collecting settings.");
    }

    /**
     * Each update folds the newest readings into its stored total before the total is read and
     * reset to 0. Example: a stored 2000 KB plus 300 KB of unrecorded traffic becomes 2300, is
     * reported, and the next period starts at 0.
     */
    void collectUsage() {

        Log.d(TAG, "Start collecting usage...");

        AppStateSettings ass = new AppStateSettings(mContext);

        updateTrafficUsage(mContext);
        long vpnTotalTraffic = ass.getVpnTotalTraffic();
        ass.setVpnTotalTraffic(0);

        updateTimeUsage(mContext);
        long vpnTotalTime = ass.getVpnTotalTime();
        ass.setVpnTotalTime(0);

        updateVpnServerTraffic(mContext);
        long vpnServerTrafficDate = ass.getLastVpnServerTrafficDate();
        long vpnServerTrafficUsed = 0;
        // Only report saved traffic data if new latest
        if (ass.getLastReportedVpnServerTrafficDate() != vpnServerTrafficDate) {
            ass.setLastReportedVpnServerTrafficDate(vpnServerTrafficDate);
            vpnServerTrafficUsed = ass.getLatestVpnServerTraffic();
        }

        WifiSecurityTracker.getInstance().trackWifiSecurityDailyUsage(vpnTotalTime, vpnTotalTraffic, vpnServerTrafficUsed, ass.getDayOfTrial());
        // Emptying the BSSID set lets collectConnectedWifi report each access point again in the
        // next period.
        ass.clearConnectedWifiBssid();

        Log.d(TAG, "Finish collecting usage.");
    }

    /**
     * Stores the pass time before the task runs, so the daily alarm and start's check see it at
     * once. With a dead license it stops every alarm and receiver instead.
     */
    void collectTelemetry() {
        if (isLicenseAlive()) {
            AppStateSettings ass = new AppStateSettings(mContext);
            ass.setLastTelemetryTime(System.currentTimeMillis());
            new TelemetryCollector$AsyncTelemetryTask(this).execute();
        } else {
            Log.d(TAG, "License is dead. Don't need to collect anything. Try to stop " + TAG);
            stop();
        }
        return;
    }

    private Option getPersonalSecureNetworkSetting() {
        return (WifiPrivacyManager.getWifiEncryption().getWifiEncryptionPrefs()
                ? Option.PersonalSecureNetwork.On : Option.PersonalSecureNetwork.Off);
    }

    /**
     * Maps the data saver level to the tracker option; a level outside the three cases leaves
     * Medium.
     */
    private Option getDataSavingSetting() {
        Option.DataSaving res = Option.DataSaving.Medium;
        DataSaver.DataSavingLevel lvl = WifiPrivacyManager.getDataSaver().getDataSavingLevel();
        switch (lvl) {
            case LOW:
                res = Option.DataSaving.Low;
                break;
            case MEDIUM:
                res = Option.DataSaving.Medium;
                break;
            case HIGH:
                res = Option.DataSaving.High;
                break;
        }
        return res;
    }

    /**
     * Maps the redirector region the same way; an unmatched region leaves Auto.
     */
    public Option getLocationCloakSetting() {
        Option.LocationCloak res = Option.LocationCloak.Auto;
        RegionRedirector.Region region = WifiPrivacyManager.getRegionRedirector().getRegion();
        switch (region) {
            case ASIA:
                res = Option.LocationCloak.Asia;
                break;
            case AUTOMATIC:
                res = Option.LocationCloak.Auto;
                break;
            case EUROPE:
                res = Option.LocationCloak.Europe;
                break;
            case US_EAST:
                res = Option.LocationCloak.UsEast;
                break;
            case US_WEST:
                res = Option.LocationCloak.UsWest;
                break;
        }
        return res;
    }

    public static TelemetryCollector getInstance() {
        return sMyself;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        mAlarmMgr =
                (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Synchronized with stop. Calling stop first means a repeated start never leaves duplicate
     * alarms or receivers, and with a dead license everything stays stopped.
     */
    public synchronized void start() {
        Log.d(TAG, "Starting...");

        Log.d(TAG, "Only allow one collector running. Try stop previous one if exists.");
        stop();

        if (isLicenseAlive()) {
            // Runs before the alarms are set, so a device that missed more than a day gets a pass
            // at start-up.
            checkLastTelemetry();

            startDailyAlarm();
            startHourlyAlarm();
            startVpnConnectivityListener();
            startNetworkListener();
            startCFRunningSubStateListener();

        } else {
            Log.d(TAG, "License is dead. Don't need to collect anything.");
            Log.d(TAG, "Not started.");
        }

        return;
    }

    /**
     * Each handle is released only when set, so calling this before start, or twice, does nothing
     * but log.
     */
    synchronized void stop() {
        Log.d(TAG, "Stopping...");

        if (null != mAlarmMgr && null != mDailyAlarmIntent) {
            mAlarmMgr.cancel(mDailyAlarmIntent);
            mDailyAlarmIntent = null;
        }

        if (null != mAlarmMgr && null != mHourlyAlarmIntent) {
            mAlarmMgr.cancel(mHourlyAlarmIntent);
            mHourlyAlarmIntent = null;
        }

        if (null != mVpnConnectivityListener) {
            mContext.unregisterReceiver(mVpnConnectivityListener);
            mVpnConnectivityListener = null;
        }

        if (null != mNetworkListener) {
            mContext.unregisterReceiver(mNetworkListener);
            mNetworkListener = null;
        }

        if (null != mCFRunningSubStateListener) {
            mContext.unregisterReceiver(mCFRunningSubStateListener);
            mCFRunningSubStateListener = null;
        }

        Log.d(TAG, "Stopped.");
        return;
    }

    /**
     * A stored 0 means no pass has run yet, and nothing is collected. Only a gap over one day, in
     * either direction, triggers an immediate pass.
     */
    private void checkLastTelemetry() {
        long last = (new AppStateSettings(mContext)).getLastTelemetryTime();
        if (0 != last) {
            if (Math.abs((System.currentTimeMillis() - last)) > DateUtils.DAY_IN_MILLIS) {
                Log.d(TAG, "Haven't collected telemetry for more than one day. Collect once immediately");
                collectTelemetry();
            }
        }
    }

    private void startVpnConnectivityListener() {
        mVpnConnectivityListener = new TelemetryCollector$VpnConnectivityListener(this);
        // Register listener
        mContext.registerReceiver(mVpnConnectivityListener,
                new IntentFilter("com.lanretro.android.wifisecurity.VPN_CONNECTIVITY"));
        Log.d(TAG, "VpnConnectivityListener started.");
    }

    private void startNetworkListener() {
        mNetworkListener = new TelemetryCollector$NetworkStatusListener(this);
        mContext.registerReceiver(mNetworkListener,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Log.d(TAG, "NetworkStatusListener started.");
    }

    /**
     * Fires every day at the clock time 15 minutes before seat activation, using now when no
     * activation date is stored.
     */
    private void startDailyAlarm() {
        AppStateSettings ass = new AppStateSettings(mContext);
        long now = System.currentTimeMillis();
        Intent intent =
                new Intent(mContext, TelemetryCollector$DailyAlarmListener.class);
        mDailyAlarmIntent =
                PendingIntent.getBroadcast(mContext, 0, intent, 0);

        long trial_start = ass.getSeatActivateDate();
        if (0 == trial_start) {
            trial_start = now;
        }

        Calendar cal = Calendar.getInstance();
        // trigger time is trial_start minus 15 minutes
        cal.setTimeInMillis(trial_start - 1000 * 60 * 15);

        // Starts from today's date with only hour, minute and second copied. Example: activation
        // at 10:05:30 gives 09:50:30 today. If that time has passed, the alarm fires right away
        // and then repeats daily.
        Calendar cal2 = Calendar.getInstance();
        cal2.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        cal2.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        cal2.set(Calendar.SECOND, cal.get(Calendar.SECOND));

        // RTC does not wake the device, so an alarm that falls due while the device sleeps arrives
        // when it next wakes.
        mAlarmMgr.setRepeating(AlarmManager.RTC,
                cal2.getTimeInMillis(),
                DateUtils.DAY_IN_MILLIS,
                mDailyAlarmIntent);
        Log.d(TAG, "DailyAlarm. Collecting time scheduled everyday starting from: " + new Date(cal2.getTimeInMillis()));
    }

    private void startHourlyAlarm() {
        long now = System.currentTimeMillis();
        Intent intent =
                new Intent(mContext, TelemetryCollector$HourlyAlarmListener.class);
        // Uses the same request code as the daily alarm, but the different target class makes it a
        // separate PendingIntent.
        mHourlyAlarmIntent =
                PendingIntent.getBroadcast(mContext, 0, intent, 0);

        // The first trigger is now, so an update runs at once and then about every hour.
        mAlarmMgr.setRepeating(AlarmManager.RTC,
                now,
                DateUtils.HOUR_IN_MILLIS,
                mHourlyAlarmIntent);
        Log.d(TAG, "HourlyAlarm started.");
    }

    /**
     * Finds the configured network marked CURRENT. For a BSSID not yet in the stored set, it
     * records the BSSID and reports the allowed key management names, e.g. "[WPA_PSK]". The loop
     * ends at the first CURRENT entry.
     */
    void collectConnectedWifi(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        AppStateSettings ass = new AppStateSettings(context);
        if (wifiInfo != null) {
            List<WifiConfiguration> configs = wm.getConfiguredNetworks();
            for (WifiConfiguration config : configs) {
                // status WifiConfiguration.Status.CURRENT means connected WIFI
                if (config.status == WifiConfiguration.Status.CURRENT) {
                    String bssid = wifiInfo.getBSSID();
                    if (!ass.getConnectedWifiBssid().contains(bssid)) {
                        Log.d(TAG, String.format("Connected to a new wifi (SSID: %s, BSSID: %s)", config.SSID, bssid));
                        ass.addConnectedWifiBssid(bssid);
                        Set<String> waps = new HashSet<String>();
                        // allowedKeyManagement is a BitSet whose size can exceed the names array,
                        // so bits beyond the array are skipped.
                        for (int i = 0; i < config.allowedKeyManagement.size(); i++) {
                            if (config.allowedKeyManagement.get(i) && i < WifiConfiguration.KeyMgmt.strings.length) {
                                waps.add(WifiConfiguration.KeyMgmt.strings[i]);
                            }
                        }
                        // A network with no key management bit set is recorded but not reported.
                        if (!waps.isEmpty()) {
                            WifiSecurityTracker.getInstance().trackWifiHotpotUsage(waps.toString(), ass.getDayOfTrial());
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Alive only when the seat was checked, is available, and its expiry date leaves more than 0
     * days.
     */
    private boolean isLicenseAlive() {
        boolean ret = false;
        AppStateSettings ass = new AppStateSettings(mContext);
        if (ass.isSeatChecked() && ass.isSeatAvailable()) {
            String dateExpire = ass.getSeatExpireDate();
            long daysLeft = LicenseChecker.getDaysLeft(dateExpire);
            if (daysLeft > 0)
                ret = true;
        }
        return ret;
    }

    /**
     * Registers the receiver that turns server-unreachable states into reports.
     */
    private void startCFRunningSubStateListener() {
        mCFRunningSubStateListener = new TelemetryCollector$CFRunningSubStateListener();
        mContext.registerReceiver(mCFRunningSubStateListener,
                new IntentFilter(TelemetryCollector$CFRunningSubStateListener.ACTION_VPN_COMMAND_CHANGE));
        Log.d(TAG, "CFRunningSubStateListener started.");
    }

    /**
     * Converts the app UID's sent and received bytes to KB each and adds the rise since the last
     * reading to the stored total. Example: last 500 KB, now 800 KB adds 300, and the last reading
     * becomes 800. If the package lookup fails, the reading is 0.
     */
    static void updateTrafficUsage(Context context) {
        Log.d(TAG, "Updating VPN data traffic usage...");
        long total = 0;

        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), 0);
            long tx = TrafficStats.getUidTxBytes(app.uid) / 1024;
            long rx = TrafficStats.getUidRxBytes(app.uid) / 1024;
            total = rx + tx;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        long vpnWifiSecurityTotalTraffic = total;

        AppStateSettings appState = new AppStateSettings(context);

        long vpnLastTraffic = appState.getVpnLastTraffic();
        long vpnWifiSecurityTrafficDelta = vpnWifiSecurityTotalTraffic - vpnLastTraffic;

        long vpnTotal = appState.getVpnTotalTraffic();
        vpnTotal = vpnTotal + vpnWifiSecurityTrafficDelta;

        // Storing the raw reading makes the next call count only newer traffic.
        appState.setVpnLastTraffic(vpnWifiSecurityTotalTraffic);
        appState.setVpnTotalTraffic(vpnTotal);

        String msg = String.format("New VPN traffic: delta: %d, new total: %d)",
                vpnWifiSecurityTrafficDelta, appState.getVpnTotalTraffic());
        Log.d(TAG, msg);
    }

    /**
     * Works only while the VPN is connected. It adds the whole seconds since the stored start and
     * moves the start to now, so VpnConnectivityListener later adds only the remainder. A stored
     * start of 0 just sets the start.
     */
    static void updateTimeUsage(Context context) {
        Log.d(TAG, "Updating VPN time usage...");
        AppStateSettings ass = new AppStateSettings(context);

        long now = System.currentTimeMillis();
        long vpnLastStartTime = ass.getVpnLastStartTime();
        if (WifiPrivacyManager.isVpnConnected()) {
            Log.d(TAG, "VPN still on at the update time. update VpnLastStartTime to current: " + new Date(now));
            ass.setVpnLastStartTime(now);

            if (0 != vpnLastStartTime) {
                long delta = (now - vpnLastStartTime) / 1000;
                long vpnTotalTime = ass.getVpnTotalTime() + delta;
                ass.setVpnTotalTime(vpnTotalTime);
                String msg;
                msg = String.format("New VPN time usage: delta %d seconds, total %d seconds",
                        delta, vpnTotalTime);
                Log.d(TAG, msg);
            }
        }
    }

    /**
     * Stores the day and the traffic of the latest day sent through the VPN server, as given by
     * DataSavingsReporter, with the traffic divided by 1024. collectUsage reports this once per
     * new day.
     */
    static void updateVpnServerTraffic(Context context) {
        Log.d(TAG, "Updating VpnServer traffic ...");
        long dayTrafficViaVpnServer;
        long dayViaVpnServer;
        DataSavingsReporter reporter = new DataSavingsReporter(context);
        Pair<Long, Long> ldt = reporter.getLatestDayTrafficViaVpnServer();
        dayViaVpnServer = ldt.first;
        dayTrafficViaVpnServer = ldt.second;
        AppStateSettings appState = new AppStateSettings(context);
        appState.setLastVpnServerTrafficDate(dayViaVpnServer);
        // Save it in KB
        appState.setLatestVpnServerTraffic(dayTrafficViaVpnServer / 1024);
    }
}
