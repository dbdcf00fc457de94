/*
 * Fills the index in batches through IndexBatch, then searches it with Searcher, checking the JSON
 * results against stop words, account lists, a result filter and deletion.
 */
package com.velledex.utilities.search;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String search(Searcher searcher, String acct, String query) throws Exception {
        // A null account passes no account list at all; the formatter appends "#open" to every
        // result URL.
        return searcher.SearchFiles(acct == null ? null : Collections.singletonList(acct), query,
                new Searcher.SearchResultUrlFormatter() {
                    public String getFormattedUrl(String url) {
                        return url + "#open";
                    }
                });
    }

    @Test
    public void indexesBatchesAndSearchesThem() throws Exception {
        File body = tmp.newFile();
        Files.write(body.toPath(), "Quarterly Budget report".getBytes("UTF-8"));
        Map queue = new HashMap();
        for (int i = 0; i < 150; i++) {
            // Only k0 points at a real body file; the other 149 entries name a path that does not
            // exist.
            queue.put("k" + i, new DocumentFields.IndexInfo("k" + i, i == 0 ? body.getPath() : "/nonexistent",
                    "http://s/doc" + i + ".docx", "text/plain", 7, "acct", "http://s"));
        }
        // 150 queued entries leave 50 after the first batch, so BATCH_SIZE is 100 here and two
        // dequeues empty the queue.
        assertEquals(IndexBatch.BATCH_SIZE, new IndexBatch().dequeueIndexBatch(queue).size());
        assertEquals(50, new IndexBatch().dequeueIndexBatch(queue).size());
        assertTrue(queue.isEmpty());

        Searcher searcher = new Searcher(Collections.singleton("the"));
        // Matching ignores case and drops the stop word "the", so only budget and quarterly must
        // match; slashes come back escaped in the JSON.
        String found = search(searcher, null, "budget THE quarterly");
        assertTrue(found, found.contains("\"name\":\"doc0.docx\"") && found.contains("http:\\/\\/s\\/doc0.docx#open"));
        assertEquals("[]", search(searcher, null, "budget missing"));
        // A query made only of stop words finds nothing.
        assertEquals("[]", search(searcher, null, "the"));
        assertEquals("[]", search(searcher, "other", "budget"));
        // The account list is matched against the 7 given to each IndexInfo.
        assertNotEquals("[]", search(searcher, "7", "budget"));

        searcher.setSearchResultFilter(new Searcher.SearchResultFilter() {
            public boolean includeSearchResult(String name, String url, String fileExt, String path, String lastModified,
                    String fileSize, String mimeType) {
                return !"docx".equals(fileExt);
            }
        });
        assertEquals("[]", search(searcher, null, "budget"));

        // deleting the account's documents empties the index
        new IndexBatch().dequeueIndexBatch(new HashMap(Collections.singletonMap("7", 7)));
        // The queue entry above maps the account "7" to 7 rather than to an IndexInfo, and
        // dequeuing it removes the account's only indexed document, which leaves the index empty.
        assertTrue(IndexBatch.INDEX.isEmpty());
    }
}
