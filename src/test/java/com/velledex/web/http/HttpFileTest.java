package com.velledex.web.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The outbound client against a server of the test's own on 127.0.0.1. */
public class HttpFileTest {
    private HttpServer server;
    /**
     * Holds /slow requests until stop counts it down, or for at most five seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool starts new threads as needed, so other requests are still served while a /slow
     * handler is blocked on the latch.
     */
    private final java.util.concurrent.ExecutorService pool = Executors.newCachedThreadPool();
    private String base;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                byte[] in = IOUtils.toByteArray(ex.getRequestBody());
                if (path.equals("/slow")) {
                    try {release.await(5, TimeUnit.SECONDS);} catch (InterruptedException e) {}
                }
                int code = path.equals("/missing") ? 404 : 200;
                String hdr = ex.getRequestHeaders().getFirst("X-Test");
                // The reply is the method, the X-Test header and the request body, separated by
                // spaces; getFirst gives null when the header is absent, so a plain GET reads "GET
                // null ".
                byte[] out = (ex.getRequestMethod() + " " + hdr + " " + new String(in, "UTF-8")).getBytes("UTF-8");
                ex.getResponseHeaders().add("ETag", "\"e1\"");
                ex.sendResponseHeaders(code, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    @Test
    public void getAndPost() throws Exception {
        // The query string is not echoed; the reply holds only the method, the header and the
        // body.
        HttpResponse get = new HttpFile(base + "/doc?x=1").request(5000);
        assertEquals(200, get.getStatusLine().getStatusCode());
        assertEquals("GET null ", get.getBodyString());
        assertEquals("\"e1\"", get.getHeaders().getValue(HttpHeaderType.ETAG));

        HttpFile post = new HttpFile("POST", base + "/form", "X-Test: yes\r\n", "a=b".getBytes("UTF-8"));
        HttpResponse resp = post.request(5000);
        assertEquals("POST yes a=b", resp.getBodyString());
        // The request was given only X-Test, so HttpFile itself set this Content-Type on the POST.
        assertEquals("text/html; charset=utf-8", post.getRequest().getHeaders().getValue(HttpHeaderType.CONTENT_TYPE));
    }

    @Test
    public void clientErrorIsAnsweredNotRetried() throws Exception {
        // A 404 comes back as a response, not as an exception.
        HttpResponse resp = new HttpFile(base + "/missing").request(5000);
        assertEquals(404, resp.getStatusLine().getStatusCode());
    }

    @Test(timeout = 10000)
    public void silentServerTimesOut() throws Exception {
        try {
            // 200 ms is far below the five seconds that /slow waits, so request throws
            // TimeoutException; the ten-second test timeout stops a hang.
            new HttpFile(base + "/slow").request(200);
            fail();
        } catch (TimeoutException expected) {
        }
    }
}
