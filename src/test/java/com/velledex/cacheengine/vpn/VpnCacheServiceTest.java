/*
 * Runs the VPN caching service under Robolectric against a local HTTP origin and drives it only
 * through ServiceManager command broadcasts. After each command the test checks the state
 * ServiceManager reports and the service's pManager and mInterface fields. VpnShadows.configure
 * must run before the service is built, so the engine's proxy takes the chosen port and
 * establish() returns the temporary file as the tun device. The command helper pumps the main
 * looper until the reported state matches, so every assertion after it sees the settled service,
 * and a raw-socket GET through the proxy checks that traffic flows.
 */
package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.R;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.DynamicCacheAllocator;
import com.velledex.utilities.DcpServerRegion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The engine's VPN caching service driven by ServiceManager's command broadcasts, its "tun device"
 * a temporary file (VpnShadows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {VpnShadows.ShadowVpn.class, VpnShadows.ShadowBuilder.class})
public class VpnCacheServiceTest {

    @Test
    public void commandsStartPauseResumeAndStopTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheUtilities.initApplication(app);
        // Port 0 lets the system pick a free port; the handler answers every path with 200 and the
        // five bytes of hello, matching the declared length 5.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", x -> {
            x.sendResponseHeaders(200, 5);
            x.getResponseBody().write("hello".getBytes("ISO-8859-1"));
            x.close();
        });
        origin.start();
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        int port = VpnShadows.configure(tun);
        // With forwarding off, the proxy is expected to fetch straight from this local origin,
        // which the hello check relies on.
        MoboConfigInstance.get().getGlobal().getDcpForwarding().setEnableForwarding(false);
        MobolizeSharedPrefs.INSTANCE.getPrefs().edit().putBoolean(VpnCacheFrontActivity.PREF_HASVPN, true).commit();
        VpnCacheService service = Robolectric.buildService(VpnCacheService.class).create().get();
        try {
            // Command 111 must bring the state to 4 and leave both the allocator singleton and the
            // service's pManager in place before any traffic is sent.
            command(app, 111, 4);
            assertNotNull(DynamicCacheAllocator.getInstance());
            assertNotNull(service.pManager);
            String response = get(port, "http://127.0.0.1:" + origin.getAddress().getPort() + "/page");
            assertTrue(response, response.startsWith("HTTP/1.1 200") && response.endsWith("hello"));
            MobolizeSharedPrefs.INSTANCE.setServerRegion(DcpServerRegion.EU);
            // Reading the region back through getDcpConfig with null arguments shows the
            // preference reaches the DCP config; the next line removes the stored key so EU does
            // not stay in the shared prefs.
            assertEquals(DcpServerRegion.EU, MoboConfigInstance.getDcpConfig(null, null).getServerRegion());
            MobolizeSharedPrefs.INSTANCE.getPrefs().edit().remove("server_region").commit();

            // 113 drops the tun interface (mInterface null) while the state stays 4, and 114
            // establishes it again from the shadow's file.
            command(app, 113, 4);
            assertNull(service.mInterface);
            command(app, 114, 4);
            assertNotNull(service.mInterface);

            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // 300 and 301 post and cancel the Wi-Fi privacy notification; between them 401 and 400
            // switch the text of notification 2 between the counting and live strings.
            command(app, 300, 4);
            assertNotNull(shadowOf(notifications).getNotification(ServiceManager.WIFI_PRIVACY_NOTIFICATION_ID));
            command(app, 401, 4);
            assertEquals(app.getString(R.string.dcp_notification_counting), shadowOf(notifications)
                    .getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            command(app, 400, 4);
            assertEquals(app.getString(R.string.dcp_notification_live), shadowOf(notifications)
                    .getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            command(app, 301, 4);
            assertNull(shadowOf(notifications).getNotification(ServiceManager.WIFI_PRIVACY_NOTIFICATION_ID));

            // 115 makes the service stop itself in state 1 with pManager cleared; the following
            // 111 checks that the same instance can start again.
            command(app, 115, 1);
            assertTrue(shadowOf((Service) service).isStoppedBySelf());
            assertNull(service.pManager);
            command(app, 111, 4);

            // 112 also ends in state 1, and afterwards the proxy port must refuse connections, so
            // the listener is really closed.
            command(app, 112, 1);
            assertNull(service.pManager);
            try {
                new Socket("127.0.0.1", port).close();
                fail("proxy still listening");
            } catch (ConnectException expected) {
            }
        } finally {
            origin.stop(0);
        }
    }

    /** Broadcasts the command and runs the main looper until the service reaches the state. */
    private static void command(Context context, int command, int state) throws Exception {
        ServiceManager.sendCommand(context, command);
        // Waits up to 20 seconds: each pass runs the pending main-looper tasks, where the
        // broadcast is delivered, then sleeps 20 ms so other threads can progress.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (ServiceManager.getServiceState() != state && System.currentTimeMillis() < end);
        // Asserting after the loop turns a timeout into a failure that shows the state actually
        // reached.
        assertEquals(state, ServiceManager.getServiceState());
    }

    private static String get(int proxyPort, String url) throws Exception {
        try (Socket s = new Socket("127.0.0.1", proxyPort)) {
            s.setSoTimeout(10000);
            // Connection: close makes the end of the response the end of the stream, which the
            // read loop waits for; the 10-second timeout keeps a stalled proxy from hanging the
            // test.
            s.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nHost: " + url.split("/")[2]
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                got.write(b);
            }
            // ISO-8859-1 maps each byte to one char, so headers and body come back unchanged.
            return got.toString("ISO-8859-1");
        }
    }
}
