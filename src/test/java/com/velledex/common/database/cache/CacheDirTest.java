/*
 * Tests CacheLookupKey, CacheDir.addCachedResponse and CacheMapFile against one account's cache
 * folder. setUp points the bin and cache dirs at a temporary folder and copies the shipped
 * mobo_config.yml into bin. It then resets the config singleton and installs a MockManagerServer;
 * tearDown undoes those last two so later tests do not see them. key() builds every lookup key
 * from the same account, URL, user and app, so two keys differ only by the request text passed in.
 */
package com.velledex.common.database.cache;

import static org.junit.Assert.*;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.manager.MockManagerServer;
import com.velledex.manager.servers.LocalManagerServer;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Responses filed in the account's cache folder under their lookup key, and map files pointing at them. */
public class CacheDirTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The value ends with "/" because the copy below joins it with the file name by plain
        // string concatenation.
        MoboPaths.BIN_DIR.setValue(tmp.newFolder("bin").getPath() + "/");
        MoboPaths.CACHE_DIR.setValue(tmp.newFolder("cache").getPath());
        Files.copy(new File("src/main/assets/mobo_config.yml").toPath(), new File(MoboPaths.BIN_DIR + "mobo_config.yml").toPath());
        // Reset after the copy so no config loaded under an earlier bin dir stays in use.
        MoboConfigInstance.reset();
        LocalManagerServer.initInstance(new MockManagerServer());
    }

    @After
    public void tearDown() {
        LocalManagerServer.initInstance(null);
        MoboConfigInstance.reset();
    }

    private static String key(Account acct, String request) throws Exception {
        AppConfig app = AccountHelper.getApp(acct);
        return new CacheLookupKey(acct, "http://a.example/p", new HttpRequest(request), acct.getUser(), app).toString();
    }

    private static HttpResponse response(String etag, String body) throws Exception {
        return new HttpResponse(200, "OK", "ETag: " + etag + "\r\n", body.getBytes());
    }

    @Test
    public void responsesFiledUnderTheirLookupKey() throws Exception {
        Account acct = new Account(5);
        acct.setUrl("http://a.example/");
        String get = "GET /p?q=1 HTTP/1.1\r\nHost: a.example\r\n\r\n";
        String key = key(acct, get);
        // A lower-case header name gives the same key, while a different query value below gives a
        // different one.
        assertEquals(key, key(acct, "GET /p?q=1 HTTP/1.1\r\nhost: a.example\r\n\r\n"));
        assertNotEquals(key, key(acct, "GET /p?q=2 HTTP/1.1\r\nHost: a.example\r\n\r\n"));

        File dir = new File(CacheDir.getAcctCacheDir(acct));
        // mkdirs returning true shows the folder did not exist yet; it is created before any
        // response is added.
        assertTrue(dir.mkdirs());
        // Both file names are worked out from the key and URL alone, so the test checks where
        // addCachedResponse files them.
        File hdr = new File(dir, CachedFile.makeCachedResponseHeaderFilename(key));
        File body = new File(dir, CachedFile.makeResponseBodyFilename(key, "http://a.example/p?q=1"));
        CacheDir.addCachedResponse(acct, "http://a.example/p?q=1", new HttpRequest(get), response("\"1\"", "one"), new HttpHeaderType[0]);
        assertTrue(hdr.isFile());
        assertEquals("one", new String(Files.readAllBytes(body.toPath())));
        // same validator: kept as it is; a new one replaces the body
        CacheDir.addCachedResponse(acct, "http://a.example/p?q=1", new HttpRequest(get), response("\"1\"", "two"), new HttpHeaderType[0]);
        assertEquals("one", new String(Files.readAllBytes(body.toPath())));
        // ETag "2" differs from the stored "1", so this time the body is rewritten to "two".
        CacheDir.addCachedResponse(acct, "http://a.example/p?q=1", new HttpRequest(get), response("\"2\"", "two"), new HttpHeaderType[0]);
        assertEquals("two", new String(Files.readAllBytes(body.toPath())));

        // a map file points at one file; re-pointing it deletes the file it pointed at before
        File old = new File(dir, "old");
        assertTrue(old.createNewFile());
        // The map file named "alias" sits in the same cache folder as the files it refers to.
        CacheMapFile map = new CacheMapFile("alias", dir.getPath());
        map.setReference("old");
        map.setReference(body.getName());
        assertFalse(old.exists());
        assertEquals(body.getName(), map.dereference());
    }
}
