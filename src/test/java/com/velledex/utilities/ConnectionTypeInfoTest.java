/*
 * Only a WiFi connection with the OPEN subtype counts as unsecured; a cellular connection counts
 * as secured even when it is given OPEN.
 */
package com.velledex.utilities;

import static org.junit.Assert.*;

import com.velverex.agent.messaging.model.ConnectionType;

import org.junit.Test;

public class ConnectionTypeInfoTest {
    @Test
    public void onlyOpenWifiIsUnsecured() {
        assertFalse(new ConnectionTypeInfo(ConnectionType.WIFI, "ssid", WifiSecuritySubType.OPEN).isSecuredConnectionType());
        assertTrue(new ConnectionTypeInfo(ConnectionType.WIFI, "ssid", WifiSecuritySubType.WPA2).isSecuredConnectionType());
        assertTrue(new ConnectionTypeInfo(ConnectionType.CELLULAR, "LTE", WifiSecuritySubType.OPEN).isSecuredConnectionType());
    }
}
