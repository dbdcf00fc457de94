/*
 * Tests that CrawlHelper turns a recorded POST into a ProtocolCrawlRequest whose first action
 * keeps the verb, headers and body but fetches the URL it was given. It also checks that a save-as
 * rewrite edits that body and its Content-Length, and that CrawlRequestMatcher filters by account,
 * open URL, uid and finished state. DuplicateCrawlRequests should group requests that share an
 * open URL, and WorkStack should fold nested work lists into one weighted progress figure. Tests
 * that carry a body point MoboPaths.CACHE_DIR at a fresh temporary directory before building the
 * request.
 */
package com.velledex.common.crawl;

import static org.junit.Assert.*;

import com.velledex.common.crawl.CrawlPlan.CrawlSequence;
import com.velledex.common.crawl.CrawlRequest.DuplicateCrawlRequests;
import com.velledex.common.config.ResolveSaveAlternateConfig;
import com.velledex.common.config.WriteRequestConfig.ReplacementValuesConfig;
import com.velledex.common.crawl.ProtocolCrawlRequest.ProtocolCrawlAction;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;

import java.nio.file.Files;

import org.junit.Test;

public class CrawlRequestTest {
    @Test
    public void scoutRequestKeepsTheRecordedPost() throws Exception {
        // Set before makeCrawlRequest so whatever the body data writes lands in a directory no
        // other test uses.
        MoboPaths.CACHE_DIR.setValue(Files.createTempDirectory("cache").toString());
        HttpRequest post = new HttpRequest("POST http://h/search HTTP/1.1\r\nHost: h\r\n");
        post.setBody("q=cats");
        // The recorded POST is for /search while the URL passed in adds page=2, so the test can
        // tell which value each accessor reports.
        CrawlRequest request = CrawlHelper.makeCrawlRequest(7, post, "http://h/search?page=2");
        ProtocolCrawlAction action = ((ProtocolCrawlRequest) request)._sequence[0];
        assertEquals("POST", action._verb);
        assertEquals("http://h/search?page=2", action._url);
        // The action keeps its headers as raw text, so an HttpRequest is rebuilt around them to
        // read the Host header back.
        assertEquals("h", new HttpRequest("POST", action._url, action._headers, null).getHeaders().getValue(HttpHeaderType.HOST));
        assertArrayEquals("q=cats".getBytes(), action._bodyData.getBytes());
        assertEquals(7, request.getAcctUid());
        assertFalse(request.canOpen());
        // The open URL comes from the recorded POST, not from the page=2 URL the action fetches.
        assertEquals("http://h/search", request.getOpenUrl(false));
        action.cleanup();
        // After cleanup the body data gives null, so the action must not be replayed once cleaned
        // up.
        assertNull(action._bodyData.getBytes());
    }

    @Test
    public void saveAsRewriteSetsTheNewBodyLength() throws Exception {
        MoboPaths.CACHE_DIR.setValue(Files.createTempDirectory("cache").toString());
        HttpRequest post = new HttpRequest("POST http://h/save HTTP/1.1\r\nHost: h\r\n");
        post.setBody("name=old.txt&x=1");
        CrawlRequest request = CrawlHelper.makeCrawlRequest(7, post, "http://h/save");
        ReplacementValuesConfig rename = new ReplacementValuesConfig();
        rename.setIn("name=.*");
        rename.setOut("name=%%NEWNAME_VALUE%%");
        ResolveSaveAlternateConfig saveAs = new ResolveSaveAlternateConfig();
        saveAs.setRequestBodyChanges(new ReplacementValuesConfig[] {rename});
        // The ".*" in the rule would otherwise swallow "&x=1"; with "&x=" as end indicator the
        // rewrite stops there, giving "name=renamed.txt&x=1".
        saveAs.setEndOfBodyParseIndicator("&x=");
        saveAs.updatePendingItem(request, "renamed.txt");
        ProtocolCrawlAction action = ((ProtocolCrawlRequest) request)._sequence[0];
        assertArrayEquals("name=renamed.txt&x=1".getBytes(), action._bodyData.getBytes());
        // The new body is 20 bytes (5 for "name=", 11 for "renamed.txt", 4 for "&x=1"), up from
        // the original 16, so Content-Length must be recomputed.
        assertEquals("20", new HttpRequest("POST", action._url, action._headers, null).getHeaders().getValue(HttpHeaderType.CONTENT_LENGTH));
        action.cleanup();
    }

    @Test
    public void matcherSelectsByAccountOpenUrlAndState() throws Exception {
        CrawlRequest request = CrawlHelper.makeCrawlRequest(7, "http://h/a?b=1");
        assertTrue(new CrawlRequestMatcher(7).match(request));
        assertFalse(new CrawlRequestMatcher(8).match(request));
        assertTrue(new CrawlRequestMatcher(7, "http://h/a", null, false, false).match(request));
        assertTrue(new CrawlRequestMatcher(7, "http://h/a?b=1", null, null, null).match(request));
        assertFalse(new CrawlRequestMatcher(7, "http://h/c", null, null, null).match(request));
        // A true fourth argument rejects the request while it is unfinished; after finish it
        // matches on the same arguments.
        assertFalse(new CrawlRequestMatcher(7, null, null, true, null).match(request));
        assertTrue(new CrawlRequestMatcher(7, null, request.getUid(), null, null, true, true).match(request));

        request.finish(new CrawlStatus());
        assertTrue(new CrawlRequestMatcher(7, null, null, true, null).match(request));
        // In the seven-argument form a true sixth argument rejects the finished request, while
        // before finish it matched together with the uid.
        assertFalse(new CrawlRequestMatcher(7, null, null, null, null, true, null).match(request));
    }

    @Test
    public void duplicatesShareTheirOpenUrl() {
        CrawlRequest first = CrawlHelper.makeCrawlRequest(7, "http://h/a");
        // The first request is the reference whose open URL later requests are compared with.
        DuplicateCrawlRequests duplicates = new DuplicateCrawlRequests(first);
        assertTrue(duplicates.checkForDuplicates(CrawlHelper.makeCrawlRequest(7, "http://h/a")));
        assertFalse(duplicates.checkForDuplicates(CrawlHelper.makeCrawlRequest(7, "http://h/b")));
        assertTrue(duplicates.checkForDuplicates(first.duplicateForOutbound()));
        // Only the two accepted requests are counted; neither the reference nor the rejected /b
        // request adds to the size.
        assertEquals(2, duplicates.getDuplicates().size());
    }

    @Test
    public void progressCollapsesNestedWorkByWeight() {
        WorkList top = new WorkList();
        top.add(new CrawlSequence("http://h/a", 1));
        top.add(new CrawlSequence("http://h/b", 3));
        top.get(0).setDone(true);
        WorkList nested = new WorkList();
        nested.add(new CrawlSequence("http://h/b/1", 0));
        nested.add(new CrawlSequence("http://h/b/2", 0));
        nested.get(0).setDone(true);
        WorkStack stack = new WorkStack();
        stack.push(top);
        // With weights 1 and 3 and only the first done, progress is 1 of 4, i.e. 25.
        assertEquals(25, stack.getProgress());
        // Half the nested list is done, so 25 + 37.5 gives 62.5, reported truncated to 62.
        stack.push(nested);
        // 25 + 50% of the current item's 75
        assertEquals(62, stack.getProgress());
        // find searches the lists pushed on the stack and returns the same instance, not an equal
        // copy.
        assertSame(nested.get(1), stack.find(nested.get(1)));
    }
}
