/*
 * Control callbacks to pause, restart or resume the VPN.
 */
package com.velledex.vpnserver;

public interface VpnManager
{
    public long RESTART_DELAY_MS = 1000;

    void pause(boolean wifiAvailable);

    void restart(String reason);

    void resume();
}
