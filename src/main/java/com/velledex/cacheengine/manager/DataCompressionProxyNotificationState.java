/*
 * Tracks the cache service state and the proxy forwarding status, and broadcasts ACTION_COMMAND
 * intents only when the reported state changes. Connection or preference changes recompute whether
 * Wi-Fi privacy is on, and accessibility results are compared with the last known value. The quota
 * callbacks switch everything off and back on. No event is acted on until onStateChanged reports a
 * started state, and the connection, accessibility and quota-reached events are also ignored while
 * the quota flag is set.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.Intent;

import com.velledex.cache.CacheEngine;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.ConnectionTypeInfo;
import com.velledex.utilities.MobolizeSharedPrefsApi;
import com.velledex.utilities.WifiSecuritySubType;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

public enum DataCompressionProxyNotificationState implements CacheStateListener {
    INSTANCE;

    private Logger LOGGER = MoboLogger.INSTANCE.getLogger(DataCompressionProxyNotificationState.class.getName());
    private boolean privacyEnabled = false;
    private boolean maxQuotaReached = false;
    /**
     * Null means no result has been seen since init or since the quota was reached, so the next
     * result is broadcast whenever forwarding is enabled.
     */
    private Boolean lastDcpAccessibiity;
    /**
     * Starts at 1, which isServiceStarted does not count as started, so nothing is broadcast
     * before onStateChanged delivers a 3 or 4.
     */
    private int serviceState = 1;

    private Object stateLock = new Object();


    private boolean isServiceStarted() {
        synchronized (stateLock) {
            return serviceState == 4 || serviceState == 3;
        }
    }

    private void sendDcpAccessibleUpdateBroadcast(Context context, boolean xAccessible) {
        Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND");

        intent.putExtra("command", (xAccessible)
                ? DCP_ENABLED
                : DCP_DISABLED);
        context.sendBroadcast(intent);
    }


    private void sendWifiPrivacyDisabledBroadcast(Context context) {
        Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND");

        intent.putExtra("command", WIFI_PRIVACY_DISABLED);
        context.sendBroadcast(intent);
    }


    private void sendWifiPrivacyEnabledBroadcast(Context context, ConnectionTypeInfo connTypeInfo) {
        Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND");
        // Open networks are reported with the OPEN subtype name instead of the connection's own
        // security type string.
        String securityTypeStr = (connTypeInfo.isSecuredConnectionType())
                ? connTypeInfo.getConnectionSecurityType()
                : WifiSecuritySubType.OPEN.toString();

        intent.putExtra("command", WIFI_PRIVACY_ENABLED);
        intent.putExtra("string", securityTypeStr);
        context.sendBroadcast(intent);
    }


    /**
     * Clears the remembered privacy, quota and accessibility values; serviceState is left as it
     * was.
     */
    public void init() {
        synchronized (stateLock) {
            privacyEnabled = false;
            maxQuotaReached = false;
            lastDcpAccessibiity = null;
        }
    }


    @Override
    public void onCommand(Context context, int command, int intval, String strval) {
    }


    public void onConnectionOrPreferenceChange(Context context, ConnectionTypeInfo connTypeInfo, MobolizeSharedPrefsApi prefs) {
        if (isServiceStarted() && !maxQuotaReached) {
            DataCompressionProxyForwardingConfig dcpConfig = MoboConfigInstance.getDcpConfig(connTypeInfo, prefs);
            // Privacy counts as enabled only when forwarding is on and the proxy link uses SSL.
            // The stored value is overwritten even when unchanged, so a broadcast goes out only on
            // a transition.
            boolean xPrivacyEnabled = (dcpConfig.isEnableForwarding() && dcpConfig.isUseSSL());

            synchronized (stateLock) {
                if (xPrivacyEnabled != privacyEnabled) {
                    if (xPrivacyEnabled) {
                        LOGGER.warn("Wifi privacy enabled, connection=" + connTypeInfo);
                        sendWifiPrivacyEnabledBroadcast(context, connTypeInfo);
                    } else {
                        LOGGER.warn("Wifi privacy disabled");
                        sendWifiPrivacyDisabledBroadcast(context);
                    }
                }
                privacyEnabled = xPrivacyEnabled;
            }
        }
    }


    /**
     * Example: with forwarding enabled, reports of true, true, false broadcast enabled, nothing,
     * then disabled. With forwarding disabled nothing is broadcast, but the value is still
     * remembered and copied into the test results.
     */
    public void onDcpAccessibilityChange(Context context, boolean xAccessible) {
        if (isServiceStarted() && !maxQuotaReached) {
            DataCompressionProxyForwardingConfig dcpConfig = MoboConfigInstance.getDcpConfig(CacheEngine.getConnectionTypeInfo(),
                    MobolizeSharedPrefs.INSTANCE);

            synchronized (stateLock) {
                if (dcpConfig.isEnableForwarding() &&
                        (lastDcpAccessibiity == null || lastDcpAccessibiity.booleanValue() != xAccessible)) {
                    LOGGER.warn("dcpAccessible state change, now=" + xAccessible);
                    sendDcpAccessibleUpdateBroadcast(context, xAccessible);
                }
                lastDcpAccessibiity = xAccessible;
                DataCompressionProxyAccessibilityTestResults.INSTANCE.setTestsPassed(xAccessible);
            }
        }
    }


    /**
     * Because onMaxQuotaReached left privacyEnabled false, re-evaluating here broadcasts privacy
     * enabled again if the current config still calls for it.
     */
    public void onMaxQuotaCleared(Context context) {
        if (isServiceStarted()) {
            maxQuotaReached = false;
            onConnectionOrPreferenceChange(context, CacheEngine.getConnectionTypeInfo(), MobolizeSharedPrefs.INSTANCE);
        }
    }


    public void onMaxQuotaReached(Context context) {
        if (isServiceStarted() && !maxQuotaReached) {
            // Runs before maxQuotaReached is set, since onDcpAccessibilityChange ignores calls
            // once the flag is true; this pushes a final inaccessible result.
            onDcpAccessibilityChange(context, false);

            synchronized (stateLock) {
                if (privacyEnabled) {
                    LOGGER.warn("Max quota reached!");
                    sendWifiPrivacyDisabledBroadcast(context);
                    privacyEnabled = false;
                }
                maxQuotaReached = true;
                // Cleared so that the first accessibility result after the quota is lifted is
                // broadcast even if it matches the last one.
                lastDcpAccessibiity = null;
            }
        }
    }


    @Override
    public void onStateChanged(Context context, int state) {
        synchronized (stateLock) {
            serviceState = state;
        }
    }
}
