/*
 * Tests how an app's config, parsed from the YAML below, matches requests to cache rules, canned
 * POST responses, pending writes and refresh rules, and how a matched rule rewrites the request
 * used for the lookup. app() parses and validates, so every test works on a validated default app,
 * and a broken rule surfaces as IllegalArgumentException. The last tests build
 * StringTranscoderConfig and RequestMatcherConfig directly to check replacements around codecs and
 * the matcher's include, exclude and order rules.
 */
package com.velledex.common.config;

import static org.junit.Assert.*;

import com.velledex.common.config.WriteRequestConfig.ReplacementValuesConfig;
import com.velledex.common.config.WriteRequestConfig.WriteResponseConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;

import java.io.StringReader;

import org.junit.Test;

public class RequestMatchingTest {
    /**
     * One app, Generic, with one cached GET rule, one cached POST rule with a canned response, one
     * pending-write rule and one refresh rule; patterns are Java regexes, and (?s) lets a header
     * pattern span lines.
     */
    private static final String YML = "global: {}\n"
            + "apps:\n"
            + "  - name: Generic\n"
            + "    cache:\n"
            + "      gets:\n"
            + "        - subPath: '/docs/.*'\n"
            + "          filterUrlPatterns: ['_ts=\\d+&?']\n"
            + "          maxAge: 60000\n"
            + "      posts:\n"
            + "        - subPath: '/search.*'\n"
            + "          body: '.*q=.*'\n"
            + "          sortInputs: true\n"
            + "          filterBodyPatterns: ['sid=[^&]*&?']\n"
            + "          cannedResponse:\n"
            + "            handler: '@saved'\n"
            + "            vars:\n"
            + "              - name: Q\n"
            + "                body: '.*q=([^&]*).*'\n"
            + "    pendingWrites:\n"
            + "      - subPath: '.*/upload/.*'\n"
            + "        headers: '(?s)^PUT .*'\n"
            + "        request: {multiplePendingAllowed: true}\n"
            + "        pending:\n"
            + "          canOpen: true\n"
            + "          onOpenPendingResponse:\n"
            + "            - {subPath: '.*/upload/.*', useCacheResponse: true}\n"
            + "    refreshOnRequest:\n"
            + "      - subPath: '.*/refresh'\n";

    /**
     * Parses with the factory's parser, validates, and returns the default app, here Generic.
     */
    private static AppConfig app(String yml) {
        MoboConfig config = new MoboConfigParserFactoryImpl().create().loadMoboConfig(new StringReader(yml));
        config.validate();
        return config.getDefaultApp();
    }

    @Test
    public void cachedGetAndPostConfigsFilterTheLookupRequest() throws Exception {
        AppConfig app = app(YML);
        String get = "GET http://h/docs/a?_ts=5&x=1 HTTP/1.1\r\nHost: h\r\n";
        CachedRequestConfig getConfig = app.getCachedRequestConfig("http://h/docs/a?_ts=5&x=1", get, null);
        assertTrue(getConfig instanceof CacheGetConfig);
        assertEquals(60000, getConfig.getMaxAge());
        // The filter _ts=\d+&? removes _ts=5& from ?_ts=5&x=1, leaving /docs/a?x=1 as the URI.
        assertEquals("/docs/a?x=1", getConfig.apply(new HttpRequest(get)).getRequestLine().getUri());

        String post = "POST http://h/search HTTP/1.1\r\nHost: h\r\nContent-Length: 13\r\n";
        HttpRequest request = new HttpRequest(post);
        request.setBody("sid=9&q=B&a=1");
        CachedRequestConfig postConfig = app.getCachedRequestConfig("http://h/search", post, request.getBodyString());
        assertTrue(postConfig instanceof CachePostConfig);
        HttpRequest filtered = postConfig.apply(request);
        // From sid=9&q=B&a=1 the filter removes sid=9&; the rest is sorted and comes out as a=1&
        // then q=b&, with the value lowercased and each pair followed by an ampersand.
        assertEquals("a=1&q=b&", filtered.getBodyString());
        // apply returns a rewritten request: it has no Content-Length, while the original keeps
        // its body and the header 13.
        assertNull(filtered.getHeaders().getValue(HttpHeaderType.CONTENT_LENGTH));
        assertEquals("sid=9&q=B&a=1", request.getBodyString());
        assertEquals("13", request.getHeaders().getValue(HttpHeaderType.CONTENT_LENGTH));

        // A URL with no matching rule throws NotFoundException instead of returning null.
        try {
            app.getCachedRequestConfig("http://h/other", "GET http://h/other HTTP/1.1\r\nHost: h\r\n", null);
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void cannedPostResponseTakesItsValuesFromTheRequest() throws Exception {
        AppConfig app = app(YML);
        HttpRequest request = new HttpRequest("POST http://h/search HTTP/1.1\r\nHost: h\r\n");
        request.setBody("q=cats&a=1");
        assertTrue(app.isCannedPost("http://h/search", request.getHeadersString(), request.getBodyString()));
        WriteResponseConfig canned = app.getCannedPostConfig("http://h/search", request.getHeadersString(), request.getBodyString());
        assertEquals("@saved", canned.getHandler());
        // The var Q takes group 1 of .*q=([^&]*).* from the body, so q=cats gives cats.
        assertEquals("cats", canned.getReplacementValues("http://h/search", request, 1).get("Q"));
        // A body without q= fails the rule's body pattern, so no canned config is returned.
        assertNull(app.getCannedPostConfig("http://h/search", request.getHeadersString(), "a=1"));
    }

    @Test
    public void pendingWriteAndRefreshConfigsMatchTheirRequests() {
        AppConfig app = app(YML);
        String url = "http://h/upload/f.txt";
        // The header pattern (?s)^PUT .* matches only PUT requests, so the same URL with GET gives
        // null below.
        WriteRequestConfig write = app.getWriteRequestConfig(url, "PUT /upload/f.txt HTTP/1.1\r\nHost: h\r\n", new byte[] {1});
        assertTrue(write.getRequest().getMultiplePendingAllowed());
        // isViewable is true although the YAML does not set it.
        assertTrue(write.getPending().isCanOpen() && write.getPending().isViewable());
        WriteResponseConfig onOpen = write.getPending().getOnOpenPendingResponse()[0];
        assertTrue(onOpen.isUseCacheResponse() && onOpen.isMatch(true, url, "", null));
        assertNull(app.getWriteRequestConfig(url, "GET /upload/f.txt HTTP/1.1\r\nHost: h\r\n", null));
        assertTrue(app.isMobolized("PUT", url, null));
        assertNotNull(app.getRefreshConfig("http://h/x/refresh", "GET /x/refresh HTTP/1.1\r\n", null));
        assertNull(app.getRefreshConfig("http://h/x/other", "GET /x/other HTTP/1.1\r\n", null));
    }

    @Test
    public void validationRefusesBrokenRules() {
        // Each entry changes one rule of the valid YAML: the cached GET loses its subPath, a
        // pre-transcoding replacement has in but no out, or a transcoding names an unknown codec;
        // each must fail validation.
        String[] broken = {
            // a cached GET with nothing to match
            YML.replace("        - subPath: '/docs/.*'\n", "        - maxAge: 1\n"),
            // a replacement without its output
            YML.replace("        request: {multiplePendingAllowed: true}\n",
                    "        request:\n          uniqueIdentifiers:\n            - {name: N, preTranscodingReplacements: [{in: a}]}\n"),
            // an unknown codec
            YML.replace("        request: {multiplePendingAllowed: true}\n",
                    "        request:\n          uniqueIdentifiers:\n            - {name: N, transcodings: [NO_SUCH_CODEC]}\n"),
        };
        for (String yml : broken) {
            try {
                app(yml);
                fail(yml);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void transcodingRunsReplacementsAroundTheCodecs() {
        // Trace: a+b%20%26%20%3Cc%3E becomes a%2Bb%20%26%20%3Cc%3E, the codec decodes and
        // XML-escapes that to a+b &amp; &lt;c&gt;, and the post replacement turns &amp; into and;
        // the escaped plus comes through decoding as a plus.
        ReplacementValuesConfig pre = new ReplacementValuesConfig();
        pre.setIn("\\+");
        pre.setOut("%2B");
        ReplacementValuesConfig post = new ReplacementValuesConfig();
        post.setIn("&amp;");
        post.setOut("and");
        StringTranscoderConfig transcoder = new StringTranscoderConfig();
        transcoder.setPreTranscodingReplacements(new ReplacementValuesConfig[] {pre});
        transcoder.setTranscodings(new String[] {"URI_ARG_TO_ESCAPED_XML"});
        transcoder.setPostTranscodingReplacements(new ReplacementValuesConfig[] {post});
        // validate runs before transcode, as it does on a loaded config.
        transcoder.validate();
        assertEquals("a+b and &lt;c&gt;", transcoder.transcode("a+b%20%26%20%3Cc%3E"));
    }

    @Test
    public void matcherRulesAndExclusions() throws Exception {
        // Arguments are the path pattern, two nulls, then URL, header and body exclusion patterns;
        // a match on any exclusion rejects the request.
        RequestMatcherConfig docs = new RequestMatcherConfig("/docs/.*", null, null, new String[] {".*\\.tmp"},
                new String[] {"(?s).*X-Skip.*"}, new String[] {"(?s).*secret.*"});
        assertTrue(docs.isMatch(false, "/docs/a", "H: 1", "body"));
        assertFalse(docs.isMatch(false, "/docs/a.tmp", null, null));
        assertFalse(docs.isMatch(false, "/docs/a", "X-Skip: 1", null));
        assertFalse(docs.isMatch(false, "/docs/a", null, "a secret"));
        // Path patterns are case-sensitive, and a null URL never matches.
        assertFalse(docs.isMatch(false, "/DOCS/a", null, null));
        assertFalse(docs.isMatch(false, null, null, null));
        assertTrue(docs.isMatch(true, false, null, null, null));

        RequestMatcherConfig start = new RequestMatcherConfig();
        // bodyStart must match at the very start of the body, so leading spaces fail.
        start.setBodyStart("<html");
        assertTrue(start.isMatch(false, "/x", null, "<html><body/></html>"));
        assertFalse(start.isMatch(false, "/x", null, "  <html>"));

        RequestMatcherConfig[] both = {start, docs};
        // getFirstMatch tries the array in order: start rejects the body text, so docs is
        // returned, and when nothing matches it throws NotFoundException.
        assertSame(docs, RequestMatcherConfig.getFirstMatch(both, false, "/docs/a", null, "text"));
        try {
            RequestMatcherConfig.getFirstMatch(both, false, "/other", null, "text");
            fail();
        } catch (NotFoundException expected) {
        }
    }
}
