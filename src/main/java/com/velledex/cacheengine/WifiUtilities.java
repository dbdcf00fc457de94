/*
 * Reads the device's current Wi-Fi connection through WifiManager to answer two questions: which
 * security family the access point advertises, and whether the saved network configuration holds a
 * key. getWifiSecuritySubType looks up the connection's ScanResult in the WifiScanResults cache,
 * refreshing the cache once on a miss, and then maps the ScanResult's capabilities string; it
 * needs the Context from CacheUtilities to be set. isConnectedWifiSecured takes a Context instead,
 * matches the connection against the configured networks and checks that configuration's WEP keys
 * and pre-shared key. Both fall back to a default when data is missing: UNKNOWN for the sub-type
 * and true for the secured check.
 */
package com.velledex.cacheengine;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velledex.utilities.WifiSecuritySubType;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * A utility class for Wifi functionality.
 */
public class WifiUtilities {

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(WifiUtilities.class.getName());

    /**
     * These are substrings searched for in the upper-cased ScanResult capabilities string.
     */
    private static final String SECURITY_TYPE_WEP = "WEP";
    private static final String SECURITY_TYPE_WPA = "WPA";
    private static final String SECURITY_TYPE_WPA2 = "WPA2";

    /**
     * Gets the WifiSecuritySubType for the current Wifi connection. Note, the Context needs to be set before calling
     * this method.
     *
     * @param connectionType the current ConnectionType.
     * @return the WifiSecuritySubType. Never null.
     */
    public static WifiSecuritySubType getWifiSecuritySubType(ConnectionType connectionType) {

        // Stays UNKNOWN on WIFI when the Context, the connection info or a matching scan result is
        // missing; only non-WIFI types get NOT_APPLICABLE.
        WifiSecuritySubType result = WifiSecuritySubType.UNKNOWN;

        if (connectionType == ConnectionType.WIFI) {

            Context context = CacheUtilities.getContext();
            if (context != null) {

                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                if (info != null) {

                    ScanResult scanResult = null;

                    // The cache is refreshed only on a miss, so a hit may come from an older scan.
                    // The second lookup is the last try, after which the result stays UNKNOWN.
                    try {
                        scanResult = WifiScanResults.INSTANCE.getScanResult(info);
                    } catch (NotFoundException e) {
                        // lookup failed, scan results may be stale. Refresh them and try again...
                        WifiScanResults.INSTANCE.refreshScanResults();
                        try {
                            scanResult = WifiScanResults.INSTANCE.getScanResult(info);
                        } catch (NotFoundException ex) {
                            LOGGER.warn("No scan results for connection " + info);
                        }
                    }

                    if (scanResult != null) {
                        result = mapSecuritySubType(scanResult);
                    }
                }
            }
        } else {
            result = WifiSecuritySubType.NOT_APPLICABLE;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Wifi security sub-type: " + result);
        }
        return result;
    }

    /**
     * Indicates if the supplied Context's WifiManager has a Wifi connection that is secured.
     *
     * @param context the Context with the wireless connection
     * @return false if a configuration for the current Wifi connection was found and it is not secured, true
     * otherwise.
     */
    public static boolean isConnectedWifiSecured(Context context) {
        // Defaults to true, so a null Context, no connection info, no configured networks or no
        // matching configuration all report the connection as secured.
        boolean result = true;

        if (context != null) {

            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            if (info != null) {
                WifiConfiguration current = null;
                WifiConfiguration fallback = null;
                List<WifiConfiguration> configs = manager.getConfiguredNetworks();
                if (configs != null) {
                    for (WifiConfiguration conf : configs) {

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(
                                "isConnectedWifiSecured: " + "info.BSSID=" + info.getBSSID() + " info.getSSID="
                                + info.getSSID() + " info.getNetworkId=" + info.getNetworkId() + "\nconf.BSSID="
                                + conf.BSSID + " conf.SSID=" + conf.SSID + " conf.status=" + conf.status
                                + " conf.networkId=" + conf.networkId);
                        }

                        // Status: 0 = current, 1 = disabled, 2 = enabled.
                        if (conf.status == 0 || conf.networkId == info.getNetworkId()) {
                            // A configuration marked current, or one with the connection's network
                            // id, wins outright and ends the search, even if an earlier one was
                            // kept as fallback.
                            current = conf;
                            break;
                        } else {
                            // Otherwise a BSSID or SSID match is remembered. A later match
                            // replaces an earlier one, so the fallback is the last such
                            // configuration in the list.
                            if ((info.getBSSID() != null && info.getBSSID().equals(conf.BSSID)) || (info.getSSID() != null && info.getSSID().equals(conf.SSID))) {
                                fallback = conf;
                            }
                        }
                    }
                }

                // The exact match is preferred. The fallback is used only when no configuration
                // matched by status or network id, and using it is logged as a warning.
                if (current != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Using matching config: " + current);
                    }
                    result = isSecureWifiConfiguration(current);
                } else if (fallback != null) {
                    LOGGER.warn("Using fallback config: " + fallback);
                    result = isSecureWifiConfiguration(fallback);
                }
            }
        }

        return result;
    }

    /**
     * Treats the configuration as WEP-secured if any of its key slots is non-null; a null array or
     * all-null slots give false.
     */
    private static boolean isSecureWepConfig(WifiConfiguration wifiConf) {
        boolean result = false;

        if (wifiConf.wepKeys != null) {
            for (String key : wifiConf.wepKeys) {
                if (key != null) {
                    result = true;
                    break;
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Wifi secured=" + result);
        }
        return result;
    }

    /**
     * Either a WEP key or a pre-shared key is enough. The WEP check runs first, and the WPA check
     * runs only if it returns false.
     */
    private static boolean isSecureWifiConfiguration(WifiConfiguration wifiConf) {
        return isSecureWepConfig(wifiConf) || isSecureWpaConfig(wifiConf);
    }

    private static boolean isSecureWpaConfig(WifiConfiguration wifiConf) {
        return wifiConf.preSharedKey != null;
    }

    /**
     * Maps the scan capabilities to the strongest family named there; a null ScanResult or a null
     * capabilities string gives UNKNOWN.
     */
    private static WifiSecuritySubType mapSecuritySubType(ScanResult scanResult) {

        WifiSecuritySubType result = WifiSecuritySubType.UNKNOWN;

        if (scanResult != null && scanResult.capabilities != null) {

            // Upper-casing makes the substring tests below ignore case.
            String capabilities = scanResult.capabilities.toUpperCase();
            // WPA2 must be tested before WPA, because "WPA2" contains "WPA". For example,
            // "[WPA2-PSK-CCMP][ESS]" gives WPA2, "[WPA-PSK-TKIP][ESS]" gives WPA, and "[ESS]"
            // alone stays UNKNOWN.
            if (capabilities.contains(SECURITY_TYPE_WPA2)) {
                result = WifiSecuritySubType.WPA2;
            } else if (capabilities.contains(SECURITY_TYPE_WPA)) {
                result = WifiSecuritySubType.WPA;
            } else if (capabilities.contains(SECURITY_TYPE_WEP)) {
                result = WifiSecuritySubType.WEP;
            }
        }

        return result;
    }
}
