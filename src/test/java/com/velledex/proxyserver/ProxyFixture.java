package com.velledex.proxyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.CacheService;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.CacheUtilities.ServiceType;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.manager.DataCompressionProxyNotificationState;
import com.velledex.channelserver.ChannelServer;
import com.velledex.channelserver.ChannelServerConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.manager.servers.LocalAccountManager;
import com.velledex.proxyserver.stats.ProcReader;
import com.velledex.proxyserver.stats.StatisticsManager;
import com.velledex.utilities.paths.MoboPaths;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import standin.dcp.DataCompressionProxyStandIn;

/**
 * One proxy for the tests of a sandbox: the cache engine started as on a fresh device, in the app's
 * files (the shipped config's apps with the fixture's global section, object database with one
 * account for the origin), RequestManager behind a ChannelServer on 127.0.0.1, and an origin HTTP
 * server on 127.0.0.1 whose answers the tests set per path.
 */
public final class ProxyFixture {
    /**
     * Counts origin requests per path; the origin handler writes it and tests read it through
     * hits.
     */
    public static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();
    /** The ETag the origin's /stale path currently has. */
    public static volatile String etag = "\"v1\"";
    /**
     * Holds the If-None-Match header of the latest /stale request, or null if that request had
     * none.
     */
    public static volatile String lastIfNoneMatch;
    /**
     * Becomes non-null once start has built the RequestManager; after that, start returns at once
     * and freshProcess leaves the folders alone.
     */
    public static RequestManager manager;
    public static DataCompressionProxyStandIn dcp;
    public static int proxyPort;
    public static int originPort;
    public static Application app;

    private ProxyFixture() {
    }

    /**
     * From @BeforeClass, before the sandbox's first app (whose statistics provider already runs
     * initApplication) is created: a fresh process, where no earlier engine start published its folders.
     */
    public static synchronized void freshProcess() {
        if (manager == null) {
            for (String name : new String[] {MoboPaths.USER_DIR_NAME, MoboPaths.BIN_DIR_NAME, MoboPaths.CACHE_DIR_NAME,
                    MoboPaths.DATABASE_DIR_NAME}) {
                System.clearProperty(name);
            }
        }
    }

    public static synchronized void start() throws Exception {
        if (manager != null) {
            return;
        }
        app = RuntimeEnvironment.getApplication();
        CacheUtilities.initApplication(app);
        // Port 0 lets the system pick a free port, which is read back once the server is bound.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ProxyFixture::answer);
        origin.start();
        originPort = origin.getAddress().getPort();
        dcp = new DataCompressionProxyStandIn();
        // Only the shipped apps section is kept: the substring starts just after the newline
        // before apps:, and the fixture's own global lines replace the shipped ones. If the
        // shipped file had no such line, indexOf would give -1 and the whole file would follow.
        String shipped = IOUtils.toString(app.getAssets().open("mobo_config.yml"), StandardCharsets.UTF_8);
        try (FileWriter w = new FileWriter(new File(MoboPaths.BIN_DIR.toString(), "mobo_config.yml"))) {
            w.write("global:\n  managementConsoleAddress: 127.0.0.1\n  managementConsoleSSLPort: 1\n"
                    + "  statisticsReportingInterval: 200\n  dataUsageReportingInterval: 200\n"
                    + "  captivePortalUrlStr: http://127.0.0.1:" + originPort + "/generate_204\n"
                    + "  dcpForwarding: {proxyHostnameMap: {AUTO: 127.0.0.1}, proxyPort: " + dcp.getPort() + ", proxyBypass: []}\n" + shipped.substring(shipped.indexOf("\napps:") + 1));
        }
        DataCompressionProxyNotificationState.INSTANCE.onStateChanged(app, 4); // as the started service tells it
        Logger logger = Logger.getLogger(ProxyFixture.class);
        StatisticsManager stats = new StatisticsManager();
        CacheUtilities.initCacheEngine(new CacheUtilities(), stats, app, logger, null, ServiceType.VPN, null);
        // as the VPN service does once established: find the app behind each connection in /proc/<pid>/net/tcp
        ShadowProcess.setPid(Integer.parseInt(new File("/proc/self").getCanonicalFile().getName()));
        ProcReader.INSTANCE.start();
        Account acct = new Account(100);
        acct.setUrl("http://127.0.0.1:" + originPort + "/");
        acct.setEnabled(true);
        acct.setCacheMax(100, 100);
        // One account for the origin's base URL is stored before the RequestManager starts its
        // engine.
        LocalAccountManager.getInstance().createObject(acct);
        CacheService channels = Robolectric.buildService(CacheService.class).get();
        manager = new RequestManager(channels, stats, MobolizeSharedPrefs.INSTANCE.getPrefs(),
                CacheUtilities.createBitrateManager(app, logger));
        manager.initCacheEngine();
        // Opening and closing a server socket on port 0 yields a free port number for the channel
        // server.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        new ChannelServer(new ChannelServerConfig("127.0.0.1", proxyPort, manager, 1), channels).start();
        // Tries to connect every 50 ms, up to 100 times (about 5 seconds), until the channel
        // server accepts; start returns even if it never does.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", proxyPort)) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
    }

    /**
     * Origin: /nocache* is no-store, /stale revalidates on ETag, other paths keep an hour; any path
     * echoes the request body.
     */
    private static void answer(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        HITS.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        byte[] body = IOUtils.toByteArray(x.getRequestBody());
        // An empty request body is replaced by the path and its hit count, so the third fetch of
        // /a gets "/a 3", and a cached copy shows an older count.
        if (body.length == 0) {
            body = (path + " " + HITS.get(path)).getBytes(StandardCharsets.ISO_8859_1);
        }
        if (path.equals("/generate_204")) {
            x.sendResponseHeaders(204, -1);
            x.close();
            return;
        } else if (path.startsWith("/stale")) {
            // max-age=0 makes any cached copy stale at once, so each fetch reaches this point; a
            // header matching the current etag gets a 304 with no body, and anything else gets the
            // full 200.
            lastIfNoneMatch = x.getRequestHeaders().getFirst("If-None-Match");
            x.getResponseHeaders().set("ETag", etag);
            x.getResponseHeaders().set("Cache-Control", "max-age=0");
            if (etag.equals(lastIfNoneMatch)) {
                x.sendResponseHeaders(304, -1);
                x.close();
                return;
            }
        } else {
            // For other paths, /nocache ones must not be stored and the rest may be reused for an
            // hour.
            x.getResponseHeaders().set("Cache-Control", path.startsWith("/nocache") ? "no-store" : "max-age=3600");
        }
        x.getResponseHeaders().set("Content-Type", "text/plain");
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    public static int hits(String path) {
        AtomicInteger n = HITS.get(path);
        return n == null ? 0 : n.get();
    }

    /** Sends a GET for the origin path through the proxy; returns the response. */
    public static String get(String path) throws IOException {
        // The absolute URL in the request line is the form a client uses with a proxy; Host
        // repeats the origin.
        return send("GET http://127.0.0.1:" + originPort + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + originPort
                + "\r\nUser-Agent: proxytest\r\n\r\n");
    }

    public static String send(String request) throws IOException {
        try (Socket s = new Socket("127.0.0.1", proxyPort)) {
            return exchange(s, request);
        }
    }

    /** Writes the request, reads one response (up to Content-Length, or to the end). */
    public static String exchange(Socket s, String request) throws IOException {
        // Reads fail after 10 seconds without data instead of hanging the test.
        s.setSoTimeout(10000);
        OutputStream out = s.getOutputStream();
        out.write(request.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        InputStream in = s.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time and rechecks the buffer after each, so it stops exactly at the
        // end of one response or when the stream ends.
        while (!complete(got.toString("ISO-8859-1")) && (b = in.read()) >= 0) {
            got.write(b);
        }
        return got.toString("ISO-8859-1");
    }

    private static boolean complete(String r) {
        // The response is incomplete until the blank line that ends the headers arrives.
        int h = r.indexOf("\r\n\r\n");
        if (h < 0) {
            return false;
        }
        Matcher m = Pattern.compile("(?i)\r\ncontent-length: *(\\d+)").matcher(r.substring(0, h));
        // With Content-Length, the body must have that many bytes after the four-byte separator:
        // headers ending at h = 40 with a length of 5 are complete at 49 characters. Without it,
        // only a reply starting with "HTTP/1.1 200 Connection" or a 304 counts as complete, and
        // any other reply is read to the end of the stream.
        return m.find() ? r.length() - h - 4 >= Integer.parseInt(m.group(1))
                : r.startsWith("HTTP/1.1 200 Connection") || r.startsWith("HTTP/1.1 304");
    }
}
