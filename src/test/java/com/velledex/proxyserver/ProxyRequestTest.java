/*
 * Sends requests through a running proxy under Robolectric and checks what the proxy, a local
 * origin and the compression proxy each see. The fixture gets one fresh start for the class, is
 * started before each test, and gives helpers to send raw requests and to count origin hits per
 * path. Origin bodies end with the path and the hit number that produced them, so a repeated
 * number means the response came from the cache. Other tests cover where engine files live,
 * per-app savings on the detail page, statistics rows, a Cache-Control parse and recycling a write
 * handler.
 */
package com.velledex.proxyserver;

import static com.velledex.proxyserver.ProxyFixture.get;
import static com.velledex.proxyserver.ProxyFixture.hits;
import static com.velledex.proxyserver.ProxyFixture.originPort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.android.wifisecurity.DataSavingsReporter;
import com.lanretro.android.wifisecurity.DataSavingsReporter.DataSavingsFrequency;
import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.ui.DataSavingDetailActivity;
import com.velledex.cache.util.CacheControlHeader;
import com.velledex.cacheengine.manager.DataCompressionProxyAccessibilityTestResults;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.datasources.DomainStatisticDataSource;
import com.velledex.common.database.rows.DomainStatisticRow;
import com.velledex.manager.servers.OdbMainInstance;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.http.HttpResponse;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Requests through the proxy's client handler to a local origin: cached, served, revalidated,
 * passed through, tunnelled, forwarded to the compression proxy, and counted.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (instrumentedPackages): the engine's singletons are shared with no other test.
@Config(application = android.app.Application.class, instrumentedPackages = "standin.dcp")
public class ProxyRequestTest {

    @BeforeClass
    public static void freshProcess() {
        ProxyFixture.freshProcess();
    }

    @Before
    public void start() throws Exception {
        ProxyFixture.start();
    }

    @Test
    public void getIsWrittenToCacheThenServedFromIt() throws Exception {
        String first = get("/fresh");
        // This is the origin's first hit for the path; the second request must return the same
        // body with no new hit.
        assertTrue(first, first.startsWith("HTTP/1.1 200") && first.endsWith("/fresh 1"));
        String second = get("/fresh");
        assertTrue(second, second.startsWith("HTTP/1.1 200") && second.endsWith("/fresh 1"));
        assertEquals(1, hits("/fresh"));
    }

    @Test
    public void staleEntryIsRevalidated() throws Exception {
        // Hit 1 stores the body with ETag "v1", and hit 2 revalidates with If-None-Match "v1" so
        // the cached "/stale 1" is served. After the ETag changes, hit 3 brings a new body,
        // "/stale 3". Hit 4 revalidates against "v2" and keeps that body, which makes four hits in
        // all.
        assertTrue(get("/stale").endsWith("/stale 1"));
        String notModified = get("/stale");
        assertEquals("\"v1\"", ProxyFixture.lastIfNoneMatch);
        assertTrue(notModified, notModified.startsWith("HTTP/1.1 200") && notModified.endsWith("/stale 1"));
        ProxyFixture.etag = "\"v2\"";
        assertTrue(get("/stale").endsWith("/stale 3"));
        assertTrue(get("/stale").endsWith("/stale 3"));
        assertEquals(4, hits("/stale"));
    }

    @Test
    public void engineFoldersAndDatabaseAreInTheAppFiles() throws Exception {
        // The trailing slash stops a sibling folder whose name merely begins the same way from
        // passing the prefix check.
        String files = ProxyFixture.app.getFilesDir().getCanonicalPath() + "/";
        for (MoboPaths p : MoboPaths.values()) {
            assertTrue(p.getName() + "=" + p, new File(p.toString()).getCanonicalPath().startsWith(files));
        }
        String db = OdbMainInstance.get().getFileName();
        assertTrue(db, new File(db).exists() && new File(db).getCanonicalPath().startsWith(files));
    }

    @Test
    public void noStoreGetAndPostPassThrough() throws Exception {
        // The hit number rises on each request, so neither was answered from the cache.
        assertTrue(get("/nocache").endsWith("/nocache 1"));
        assertTrue(get("/nocache").endsWith("/nocache 2"));
        // A POST with an absolute URI, as sent to a proxy; the body at the end of the response
        // shows that it reached the origin.
        String post = ProxyFixture.send("POST http://127.0.0.1:" + originPort + "/post HTTP/1.1\r\nHost: 127.0.0.1:"
                + originPort + "\r\nContent-Length: 5\r\n\r\nhello");
        assertTrue(post, post.startsWith("HTTP/1.1 200") && post.endsWith("hello"));
    }

    @Test
    public void connectIsTunnelled() throws Exception {
        try (Socket s = new Socket("127.0.0.1", ProxyFixture.proxyPort)) {
            // On one socket, CONNECT opens the tunnel and then a plain GET goes through it to the
            // origin.
            String connected = ProxyFixture.exchange(s, "CONNECT 127.0.0.1:" + originPort + " HTTP/1.1\r\n\r\n");
            assertTrue(connected, connected.startsWith("HTTP/1.1 200"));
            String tunnelled = ProxyFixture.exchange(s, "GET /tunnel HTTP/1.1\r\nHost: x\r\n\r\n");
            assertTrue(tunnelled, tunnelled.endsWith("/tunnel 1"));
        }
    }

    @Test
    public void getIsForwardedToCompressionProxyUntilQuotaReached() throws Exception {
        try {
            // Waits up to 100 × 100 ms, or 10 s, for the compression proxy checks to pass before
            // the first request.
            for (int i = 0; i < 100 && !DataCompressionProxyAccessibilityTestResults.INSTANCE.isTestsPassed(); i++) {
                Thread.sleep(100);
            }
            assertTrue(get("/nocache-dcp").endsWith("/nocache-dcp 1"));
            assertEquals(1, ProxyFixture.dcp.requests.stream().filter(r -> r.contains("/nocache-dcp")).count());
            // With a quota of 0 the next request still reaches the origin as hit 2, while the
            // compression proxy's count for the path stays at 1.
            MoboConfigInstance.get().getGlobal().setMaxServerQuota(0);
            assertTrue(get("/nocache-dcp").endsWith("/nocache-dcp 2"));
            assertEquals(1, ProxyFixture.dcp.requests.stream().filter(r -> r.contains("/nocache-dcp")).count());
        } finally {
            // The config is shared, so the quota is restored even when an assertion fails.
            MoboConfigInstance.get().getGlobal().setMaxServerQuota(Long.MAX_VALUE);
        }
    }

    /** The proxy names the app behind a connection by its uid (ProcReader, libprochelper); the detail page lists it. */
    @Test
    public void requestIsCountedUnderTheInstalledAppOfItsConnection() throws Exception {
        // This is the test process's own uid, which the proxy sees as the owner of the connection.
        int uid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addPackage("com.a");
        pm.setApplicationIcon("com.a", new ColorDrawable());
        pm.setPackagesForUid(uid, "com.a");
        // ProcReader names the uids below 10000 (such as root's) from this map instead
        MoboConfigInstance.get().getGlobal().getProcReaderSystemProcesses().put(uid, "com.a");
        assertTrue(get("/app").endsWith("/app 1"));
        assertTrue(get("/app").endsWith("/app 1")); // from the cache: a saving
        DataSavingsReporter reporter = new DataSavingsReporter(RuntimeEnvironment.getApplication());
        // Waits up to 50 × 100 ms, or 5 s, for the weekly savings to list the app.
        for (int i = 0; i < 50 && !reporter.getDataSavings(DataSavingsFrequency.WEEKLY).containsKey("com.a"); i++) {
            Thread.sleep(100); // the reporter hands the statistics on every 200 ms
        }
        Activity detail = Robolectric.buildActivity(DataSavingDetailActivity.class).setup().get();
        ListView list = (ListView) detail.findViewById(R.id.list_items);
        // The detail page lists exactly one app, named by the package set for the uid.
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("com.a", ((TextView) row.findViewById(R.id.apps_detail_list_item_app_name)).getText().toString());
    }

    @Test
    public void requestsAreRecordedInDataUsageDatabase() throws Exception {
        get("/stats");
        get("/stats");
        DomainStatisticDataSource rows = new DomainStatisticDataSource(RuntimeEnvironment.getApplication());
        rows.open();
        long total = 0;
        long fromCache = 0;
        // Polls for up to 5 s until some bytes served from the cache are recorded, summing the
        // total afresh on each pass. The second request came from the cache and the first from the
        // origin, so the total must exceed the cached bytes.
        for (int i = 0; i < 50 && fromCache == 0; i++) {
            Thread.sleep(100); // the reporter hands the statistics on every 200 ms
            total = 0;
            for (DomainStatisticRow row : rows.selectAll()) {
                total += row.getBytesInTotal();
                fromCache += row.getBytesInFromCache();
            }
        }
        assertTrue(total + " " + fromCache, fromCache > 0 && total > fromCache);
    }

    @Test
    public void everyNoCacheFieldIsFoundAfterCommaAndSpace() throws Exception {
        // The quoted field list is split at the comma and the space after it, so the second name
        // comes back with no leading space.
        CacheControlHeader header = new CacheControlHeader(new HttpResponse(
                "HTTP/1.1 200 OK\r\nCache-Control: private, no-cache=\"Set-Cookie, X-Token\"\r\n\r\n"));
        assertEquals(Arrays.asList("Set-Cookie", "X-Token"), header.getNoCacheFields());
    }

    @Test
    public void writeHandlerRecycledBeforeInitGivesBackNoChannel() {
        // A handler made with every argument null and never initialised gives back null from
        // recycle.
        assertNull(new WriteToCacheHandler(null, null, null, null, null).recycle());
    }
}
