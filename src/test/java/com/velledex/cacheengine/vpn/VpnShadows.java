/*
 * Shadows VpnService and its Builder so the caching service can run under Robolectric, and
 * provides configure, which prepares the global config for a test. configure fills the static tun
 * before the service starts, and ShadowBuilder.establish later opens that same file, so configure
 * must come first. prepare always returns a dialog intent and protect always succeeds. The
 * Builder's address, route and DNS calls only return the builder so call chains continue.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

/**
 * The system's VPN for Robolectric, which has none: no consent given yet, sockets need no
 * protection and the "tun device" established is the file TUN (the platform's Builder parses
 * addresses with Android-only methods).
 */
public final class VpnShadows {
    /**
     * volatile because the test thread writes it in configure while establish may read it on
     * another thread.
     */
    public static volatile File tun;

    private VpnShadows() {
    }

    /** The started engine's config for a test: the proxy on a free port, no console; the tun device is the file given. */
    public static int configure(File tunFile) throws IOException {
        int port;
        // Binding port 0 and closing it again yields a port that was free a moment ago, for the
        // proxy to bind itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        global.setProxyPort(port);
        global.setManagementConsoleAddress("127.0.0.1");
        global.setManagementConsoleSSLPort(1);
        tun = tunFile;
        return port;
    }

    @Implements(VpnService.class)
    public static class ShadowVpn extends ShadowService {
        @Implementation
        protected static Intent prepare(Context context) {
            // On Android prepare returns null once the user has consented, so a non-null intent
            // keeps the state at no consent given.
            return new Intent("com.android.vpndialogs.CONFIRM");
        }

        @Implementation
        protected boolean protect(Socket socket) {
            // Every socket counts as protected, so the engine's sockets work as if excluded from
            // the VPN.
            return true;
        }

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            // Address, route and DNS calls ignore their arguments and return the real builder so
            // chained calls continue.
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // Opened read-write, so the engine reads packets from and writes packets to the temp
            // file as if it were the tun device.
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }
}
