/*
 * Applies the proxy to the Wi-Fi network the device is connected to. The current network id from
 * WifiManager is looked up among the configured networks. Subclasses read, compare and write the
 * proxy on that WifiConfiguration through the abstract getProxy, isProxySet and setProxy
 * overloads. After a successful write, the configuration is saved through WifiManager and Wi-Fi is
 * switched off and on so the change takes effect. Disabling is the same path with a null host and
 * port 0. findField gives subclasses a name lookup over reflected fields.
 */
package com.velledex.androidproxylib;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velledex.utilities.logging.MoboLogger;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class WifiMethod extends ProxyMethod {
    public static final String REASON_CONFIG = "No current config";
    public static final String REASON_WIFIDISABLED = "WifiManager disabled";
    public static final String REASON_WIFIMANAGER = "WifiManager is null";
    public static final String REASON_RECONNECT = "Can't reconnect";
    public static final String REASON_UPDATECONFIG = "Update config failed";
    public static final String REASON_SAVE = "Can't save config";
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(WifiMethod.class.getName());

    @Override
    public ProxyResult disableProxy(Context context) {
        LOGGER.warn("disableProxy");
        // A null host with port 0 is how subclasses are asked to clear the proxy; it still goes
        // through isProxySet first.
        return setProxy(context, null, 0, null);
    }

    @Override
    public ProxyResult enableProxy(Context context, String host, int port, String exclude) {
        LOGGER.warn("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
        return setProxy(context, host, port, exclude);
    }

    /**
     * Returns the first field with an exactly matching name, or null.
     */
    protected Field findField(Field[] fields, String name) {
        Field result = null;
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                result = field;
                break;
            }
        }
        return result;
    }

    public List getAllConfigs(WifiManager wm) {
        return wm.getConfiguredNetworks();
    }

    /**
     * Returns -1 when the manager is null or Wi-Fi is off; otherwise it returns the connection's
     * network id, which is itself -1 when no network is connected.
     */
    public int getCurrentConfig(WifiManager wm) {
        int id = -1;
        if (wm == null) {
            Log.e("ProxyMethod", REASON_WIFIMANAGER);
        } else if (!wm.isWifiEnabled()) {
            Log.e("ProxyMethod", REASON_WIFIDISABLED);
        } else {
            WifiInfo wi = wm.getConnectionInfo();
            id = wi.getNetworkId();
        }
        return id;
    }

    @Override
    public ProxyResult getProxy(Context context) {
        ProxyResult result = new ProxyResult();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int id = getCurrentConfig(wm);
        if (id != -1) {
            WifiConfiguration curConfig = null;
            // Linear search for the configured network with the same networkId; no match gives
            // REASON_CONFIG.
            for (Object o : getAllConfigs(wm)) {
                WifiConfiguration temp = (WifiConfiguration) o;
                if (temp.networkId == id) {
                    curConfig = temp;
                    break;
                }
            }

            if (curConfig == null) {
                result.Reason = REASON_CONFIG;
            } else {
                result = getProxy(curConfig);
            }
        } else {
            result.Reason = REASON_CONFIG;
        }
        return result;
    }

    public abstract ProxyResult getProxy(WifiConfiguration config);

    public abstract boolean isProxySet(WifiConfiguration config, String host, int port);

    /**
     * Turns Wi-Fi off and then on; if turning it off fails, turning it on is not tried, and true
     * is returned only when both calls succeed.
     */
    public boolean reconnect(WifiManager wm) {
        boolean rc = true;
        if (!wm.setWifiEnabled(false)) {
            Log.e("ProxyMethod", "Can't disable wifi");
            rc = false;
        } else if (!wm.setWifiEnabled(true)) {
            Log.e("ProxyMethod", "Can't enable wifi");
            rc = false;
        }
        return rc;
    }

    /**
     * updateNetwork returning -1 means the change was rejected; saveConfiguration then persists
     * the updated configuration.
     */
    public boolean saveConfig(WifiManager wm, WifiConfiguration config) {
        boolean rc = true;
        if (wm.updateNetwork(config) == -1) {
            rc = false;
            Log.d("ProxyMethod", REASON_UPDATECONFIG);
        } else if (!wm.saveConfiguration()) {
            rc = false;
            Log.d("ProxyMethod", REASON_SAVE);
        }
        return rc;
    }

    public abstract ProxyResult setProxy(WifiConfiguration config, String host, int port, String exclude);

    protected ProxyResult setProxy(Context context, String host, int port, String exclude) {
        ProxyResult result = new ProxyResult();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int id = getCurrentConfig(wm);
        if (id != -1) {
            WifiConfiguration curConfig = null;
            for (Object o : getAllConfigs(wm)) {
                WifiConfiguration temp = (WifiConfiguration) o;
                if (temp.networkId == id) {
                    curConfig = temp;
                    break;
                }
            }

            if (curConfig == null) {
                result.Reason = REASON_CONFIG;
            } else if (isProxySet(curConfig, host, port)) {
                // An already matching configuration returns success without saving or
                // reconnecting.
                result.succeed("Proxy already set: ");
            } else {
                // Saving and reconnecting run only when the subclass reports Success; either
                // failure turns the result into a failure with its reason.
                result = setProxy(curConfig, host, port, exclude);
                if (result.Success) {
                    if (!saveConfig(wm, curConfig)) {
                        result.fail(REASON_SAVE);
                    } else if (!reconnect(wm)) {
                        result.fail(REASON_RECONNECT);
                    }
                }
            }
        } else {
            result.Reason = REASON_CONFIG;
        }
        return result;
    }
}
