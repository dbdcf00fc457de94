package com.velledex.proxyserver;

import static com.velledex.proxyserver.ProxyFixture.get;
import static com.velledex.proxyserver.ProxyFixture.hits;
import static com.velledex.proxyserver.ProxyFixture.originPort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.cacheengine.manager.DataCompressionProxyAccessibilityTestResults;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.datasources.DomainStatisticDataSource;
import com.velledex.common.database.rows.DomainStatisticRow;

import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Requests through the proxy's client handler to a local origin: cached, served, revalidated,
 * passed through, tunnelled, forwarded to the compression proxy, and counted.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (instrumentedPackages): the engine's singletons are shared with no other test.
@Config(application = android.app.Application.class, instrumentedPackages = "standin.dcp")
public class ProxyRequestTest {

    @Before
    public void start() throws Exception {
        ProxyFixture.start();
    }

    @Test
    public void getIsWrittenToCacheThenServedFromIt() throws Exception {
        String first = get("/fresh");
        assertTrue(first, first.startsWith("HTTP/1.1 200") && first.endsWith("/fresh 1"));
        String second = get("/fresh");
        assertTrue(second, second.startsWith("HTTP/1.1 200") && second.endsWith("/fresh 1"));
        assertEquals(1, hits("/fresh"));
    }

    @Test
    public void staleEntryIsRevalidated() throws Exception {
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
    public void excludedGetAndPostPassThrough() throws Exception {
        assertTrue(get("/nocache").endsWith("/nocache 1"));
        assertTrue(get("/nocache").endsWith("/nocache 2"));
        String post = ProxyFixture.send("POST http://127.0.0.1:" + originPort + "/post HTTP/1.1\r\nHost: 127.0.0.1:"
                + originPort + "\r\nContent-Length: 5\r\n\r\nhello");
        assertTrue(post, post.startsWith("HTTP/1.1 200") && post.endsWith("hello"));
    }

    @Test
    public void connectIsTunnelled() throws Exception {
        try (Socket s = new Socket("127.0.0.1", ProxyFixture.proxyPort)) {
            String connected = ProxyFixture.exchange(s, "CONNECT 127.0.0.1:" + originPort + " HTTP/1.1\r\n\r\n");
            assertTrue(connected, connected.startsWith("HTTP/1.1 200"));
            String tunnelled = ProxyFixture.exchange(s, "GET /tunnel HTTP/1.1\r\nHost: x\r\n\r\n");
            assertTrue(tunnelled, tunnelled.endsWith("/tunnel 1"));
        }
    }

    @Test
    public void getIsForwardedToCompressionProxyUntilQuotaReached() throws Exception {
        try {
            for (int i = 0; i < 100 && !DataCompressionProxyAccessibilityTestResults.INSTANCE.isTestsPassed(); i++) {
                Thread.sleep(100);
            }
            assertTrue(get("/nocache-dcp").endsWith("/nocache-dcp 1"));
            assertEquals(1, ProxyFixture.dcp.requests.stream().filter(r -> r.contains("/nocache-dcp")).count());
            MoboConfigInstance.get().getGlobal().setMaxServerQuota(0);
            assertTrue(get("/nocache-dcp").endsWith("/nocache-dcp 2"));
            assertEquals(1, ProxyFixture.dcp.requests.stream().filter(r -> r.contains("/nocache-dcp")).count());
        } finally {
            MoboConfigInstance.get().getGlobal().setMaxServerQuota(Long.MAX_VALUE);
        }
    }

    @Test
    public void requestsAreRecordedInDataUsageDatabase() throws Exception {
        get("/stats");
        get("/stats");
        DomainStatisticDataSource rows = new DomainStatisticDataSource(RuntimeEnvironment.getApplication());
        rows.open();
        long total = 0;
        long fromCache = 0;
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
}
