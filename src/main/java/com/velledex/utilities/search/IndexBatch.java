/*
 * Each call moves up to 100 queued entries into the shared INDEX map that Searcher reads, taking
 * them in the queue's iteration order. Draining a large queue therefore takes several calls.
 */
package com.velledex.utilities.search;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Takes one batch of queued index changes off a queue and applies it to the search index:
 * an IndexInfo value adds its document, an Integer value (account uid) removes that account's
 * documents, a String value (file path) removes the document of that body file.
 */
public class IndexBatch
{
	static final int BATCH_SIZE = 100;

	/** The search index: indexed documents by lookup key. */
	static final Map<String, DocumentFields.IndexInfo> INDEX = new ConcurrentHashMap<String, DocumentFields.IndexInfo>();

	/**
	 * Removes up to BATCH_SIZE entries from the queue and indexes them.
	 *
	 * @return the dequeued entries
	 */
	public Map dequeueIndexBatch(Map queue)
	{
		Map batch = new LinkedHashMap();
		// Entries leave the queue as they are taken, so its entry iterator must support remove. A
		// queue of 250 entries gives batches of 100, 100 and 50.
		for (Iterator<Map.Entry> it = queue.entrySet().iterator(); it.hasNext() && batch.size() < BATCH_SIZE;)
		{
			Map.Entry entry = it.next();
			it.remove();
			batch.put(entry.getKey(), entry.getValue());
			Object value = entry.getValue();
			if (value instanceof DocumentFields.IndexInfo)
			{
				INDEX.put(String.valueOf(entry.getKey()), (DocumentFields.IndexInfo) value);
				continue;
			}
			// Any value that is not an IndexInfo scans every indexed document. One equals check
			// serves both removal kinds, since an Integer never equals a String path.
			for (Iterator<DocumentFields.IndexInfo> docs = INDEX.values().iterator(); docs.hasNext();)
			{
				DocumentFields.IndexInfo doc = docs.next();
				if (value.equals(doc._uid) || value.equals(doc._filePath))
				{
					docs.remove();
				}
			}
		}
		return batch;
	}
}
