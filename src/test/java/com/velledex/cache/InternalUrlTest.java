/*
 * Sends requests for the engine's internal domain through the proxy that ProxyFixture runs and
 * checks each internal URL's answer. These cover the access-policy files, the site list and
 * site-up check, the cache key lookup, the search over what was cached, files served from the bin
 * dir's web root, and the canned 404 and empty replies. freshProcess() runs once for the class and
 * start() before every test. internal() writes each request out raw and returns the whole response
 * as one string.
 */
package com.velledex.cache;

import static org.junit.Assert.assertTrue;

import com.velledex.common.database.cache.Constants;
import com.velledex.proxyserver.ProxyFixture;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The internal URLs, asked for through the proxy and answered by the OpenCacheHandlerFor* classes. */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (instrumentedPackages): the engine's singletons are shared with no other test.
@Config(application = android.app.Application.class, instrumentedPackages = "standin.dcp")
public class InternalUrlTest {

    @BeforeClass
    public static void freshProcess() {
        ProxyFixture.freshProcess();
    }

    @Before
    public void start() throws Exception {
        ProxyFixture.start();
    }

    private static String internal(String method, String path, String body) throws Exception {
        // An absolute URL with a matching Host header is the request form a proxy takes;
        // Content-Length counts characters, which equals bytes only for plain ASCII bodies like
        // these.
        return ProxyFixture.send(method + " http://" + Constants.INTERNALURL_DOMAIN + path + " HTTP/1.1\r\nHost: "
                + Constants.INTERNALURL_DOMAIN + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    }

    private static String origin() {
        return "http://127.0.0.1:" + ProxyFixture.originPort + "/";
    }

    @Test
    public void policiesAndSites() throws Exception {
        String policy = internal("GET", "/clientaccesspolicy.xml", "");
        assertTrue(policy, policy.startsWith("HTTP/1.1 200") && policy.contains("<access-policy>"));
        String crossDomain = internal("GET", "/crossdomain.xml", "");
        assertTrue(crossDomain, crossDomain.startsWith("HTTP/1.1 200") && crossDomain.contains("<cross-domain-policy>"));
        String sites = internal("GET", "/enum_sites/?page_source=x", "");
        // The site list must include the origin server that ProxyFixture started.
        assertTrue(sites, sites.contains("{\"items\":[{\"uid\": \"100\",") && sites.contains(origin()));
        String up = internal("GET", "/is_site_up/?url=" + URLEncoder.encode(origin(), "UTF-8"), "");
        assertTrue(up, up.endsWith("true"));
    }

    @Test
    public void lookupKeyAndSearchFindTheCachedGet() throws Exception {
        ProxyFixture.get("/fresh-search");
        // The body is the raw request line and Host header of the GET just made, so the lookup
        // matches what ProxyFixture.get put in the cache.
        String key = internal("POST", "/lookupkey/?request_url=" + URLEncoder.encode(origin() + "fresh-search", "UTF-8"),
                "GET /fresh-search HTTP/1.1\nHost: 127.0.0.1:" + ProxyFixture.originPort + "\n\n");
        assertTrue(key, key.contains("\"cache_hit\":true"));
        String found = "";
        // Polls up to 50 times, 100 ms apart, about five seconds in all.
        for (int i = 0; i < 50 && !found.contains("fresh-search"); i++) {
            Thread.sleep(100); // the engine indexes what it cached at its next statistics report
            found = internal("GET", "/search_result/?q=fresh-search&acct=100", "");
        }
        assertTrue(found, found.contains("\"url\":\"" + origin().replace("/", "\\/") + "fresh-search\""));
    }

    @Test
    public void filesHandlerServesTheFolder() throws Exception {
        // The files handler serves BIN_DIR + WWWROOT, so sync/page.html there answers the internal
        // path /sync/page.html.
        File file = new File(MoboPaths.BIN_DIR + MoboPaths.WWWROOT + "sync/page.html");
        FileUtils.write(file, "<p>synced</p>", StandardCharsets.ISO_8859_1);
        String page = internal("GET", "/sync/page.html", "");
        assertTrue(page, page.startsWith("HTTP/1.1 200") && page.endsWith("<p>synced</p>"));
    }

    @Test
    public void cannedResponsesAnswerWithTheirStatus() throws Exception {
        String unknown = internal("GET", "/is_site_up/?url=" + URLEncoder.encode("http://unknown.example/", "UTF-8"), "");
        assertTrue(unknown, unknown.startsWith("HTTP/1.1 404"));
        String missing = internal("GET", "/sync/missing.html", "");
        assertTrue(missing, missing.startsWith("HTTP/1.1 404"));
        String goBack = internal("GET", "/search_result_open/?url=x", "");
        // search_result_open answers 200 with an empty body, so the response ends at the blank
        // line after the headers.
        assertTrue(goBack, goBack.startsWith("HTTP/1.1 200") && goBack.endsWith("\r\n\r\n"));
    }

    @Test
    public void lookupKeyWithoutRequestUrlEchoesTheRequestLine() throws Exception {
        // Without request_url the reply echoes the request line, whether or not the query has
        // other arguments.
        String noQuery = internal("GET", "/lookupkey/", "");
        assertTrue(noQuery, noQuery.startsWith("HTTP/1.1 200") && noQuery.contains("/lookupkey/ HTTP/1.1"));
        String noArg = internal("GET", "/lookupkey/?x=1", "");
        assertTrue(noArg, noArg.startsWith("HTTP/1.1 200") && noArg.contains("/lookupkey/?x=1 HTTP/1.1"));
    }
}
