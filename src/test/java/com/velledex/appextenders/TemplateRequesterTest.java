/*
 * Checks TemplateRequester against a local com.sun HttpServer that records every request it gets.
 * The templates come from a zip written by zip(), their %%DOC%% placeholders are filled from the
 * variable map, and sendAll sends them in entry-name order, handing each response to
 * processResponse. start() writes the zip and starts the server before every test and stop() shuts
 * it down after, so each test begins with an empty seen list. MossExtenderTest also uses zip() to
 * lay out its response templates.
 */
package com.velledex.appextenders;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velledex.common.config.AppConfig;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.common.database.accounts.Account;
import com.velledex.web.http.extended.HttpFileEx;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A template of requests, its variables filled, sent to a server of the test's own on 127.0.0.1. */
public class TemplateRequesterTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private HttpServer server;
    /**
     * The server's handler threads fill this list and the test thread reads it, hence a
     * synchronized Vector; each entry is method, URI, X-Doc header and body joined by spaces.
     */
    private final List<String> seen = new Vector<String>();
    private URL base;

    /** Makes dir the bin and cache dir and writes dir/name.zip holding entries given as name, content pairs. */
    public static void zip(File dir, String name, String... entries) throws Exception {
        MoboPaths.BIN_DIR.setValue(dir + "/");
        MoboPaths.CACHE_DIR.setValue(dir.getPath());
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(dir, name + ".zip")));
        // Entries come in name, content pairs; an odd count makes entries[i + 1] run past the end
        // of the array.
        for (int i = 0; i < entries.length; i += 2) {
            zos.putNextEntry(new ZipEntry(entries[i]));
            zos.write(entries[i + 1].getBytes("UTF-8"));
        }
        zos.close();
    }

    @Before
    public void start() throws Exception {
        HttpFileEx.setRequirePreferencesObject(false);
        // The POST entry is written before the HEAD one, so HEAD arriving first shows that sending
        // follows entry names, not zip order.
        zip(dir.getRoot(), "req", "2-post.txt", "POST /_vti_bin/author.dll HTTP/1.1\r\n"
                        + "Content-Type: application/x-www-form-urlencoded\r\nX-Doc: %%DOC%%\r\n\r\n"
                        + "method=get+document&document%5fname=%%DOC%%&get%5foption=none",
                "1-head.txt", "HEAD /s/%%DOC%% HTTP/1.1\r\n\r\n");
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // getFirst gives null when X-Doc is absent, and the HEAD request's expected string
                // spells that out as "null".
                seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Doc")
                        + " " + new String(IOUtils.toByteArray(ex.getRequestBody()), "UTF-8"));
                ex.getResponseHeaders().add("ETag", "\"e7\"");
                // A length of -1 sends no response body.
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        server.start();
        base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void filledTemplateRequestsAreSentInNameOrder() throws Exception {
        final List<String> etags = new Vector<String>();
        TemplateRequester t = new TemplateRequester("req", 5) {
            protected void processResponse(HttpRequest request, HttpResponse response, Account acct) {
                // The lookup uses lowercase etag though the server sent ETag, so header names
                // match without regard to case.
                etags.add(response.getHeaders().getValue("etag"));
            }
        };
        t.getVariables().put("DOC", new TemplateHelper.StringVariableReplacer("Doc.docx"));
        assertTrue(t.isVarsInitialized());
        assertTrue(t.sendAll(base, "u", "m", 5000, new AppConfig()));
        // HEAD carries no X-Doc header and no body, so the string ends in "null " with its
        // trailing space.
        assertEquals("HEAD /s/Doc.docx null ", seen.get(0));
        assertEquals("POST /_vti_bin/author.dll Doc.docx method=get+document&document%5fname=Doc.docx&get%5foption=none",
                seen.get(1));
        assertEquals(2, etags.size());
        assertEquals("\"e7\"", etags.get(1));
    }

    /** A second send of the same template posts the template's body again, not an empty one. */
    @Test
    public void secondSendPostsBodyAgain() throws Exception {
        TemplateRequester t = new TemplateRequester("req", 5);
        t.getVariables().put("DOC", new TemplateHelper.StringVariableReplacer("A.doc"));
        assertTrue(t.sendAll(base, "u", "m", 5000, new AppConfig()));
        assertTrue(t.sendAll(base, "u", "m", 5000, new AppConfig()));
        assertEquals(4, seen.size());
        // The second POST matches the first byte for byte, so the first send doesn't use up the
        // template body.
        assertEquals(seen.get(1), seen.get(3));
        assertTrue(seen.get(3).endsWith("document%5fname=A.doc&get%5foption=none"));
    }

    @Test
    public void unsetVariableSendsNothing() throws Exception {
        TemplateRequester t = new TemplateRequester("req", 5);
        assertFalse(t.isVarsInitialized());
        assertFalse(t.sendAll(base, "u", "m", 5000, new AppConfig()));
        assertTrue(seen.isEmpty());
    }
}
