/*
 * Splits a query into lowercase words minus stop words. It then scans every document in
 * IndexBatch.INDEX, reading each body file from disk, and keeps those whose url plus body contain
 * every word. Matches pass the optional SearchResultFilter and are emitted as JSON objects.
 * Matching is by substring, so "cat" also finds "category".
 */
package com.velledex.utilities.search;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Searches the indexed cached documents (url and body text) for all words of a query.
 */
public class Searcher
{
	/** Decides whether a found document is listed. */
	public interface SearchResultFilter
	{
		boolean includeSearchResult(String name, String url, String fileExt, String path, String lastModified,
				String fileSize, String mimeType);
	}

	/** Gives the url a result links to. */
	public interface SearchResultUrlFormatter
	{
		String getFormattedUrl(String url);
	}

	private final Set _stopWords;

	private SearchResultFilter _filter;

	public Searcher(Set stopWords)
	{
		// A null set becomes empty, so the stop-word check never meets null.
		_stopWords = stopWords == null ? new HashSet() : stopWords;
	}

	public void setSearchResultFilter(SearchResultFilter filter)
	{
		_filter = filter;
	}

	/**
	 * @param accounts names or uids of the accounts to search; null for all
	 * @return a JSON array of the matching documents
	 */
	public String SearchFiles(List accounts, String query, SearchResultUrlFormatter formatter) throws IOException
	{
		Set<String> words = new HashSet<String>();
		// Splitting on runs of non-word characters drops punctuation. A leading separator yields
		// an empty first element, skipped below. Stop words must be stored in lowercase to match.
		for (String word : query.toLowerCase(Locale.ROOT).split("\\W+"))
		{
			if (!word.isEmpty() && !_stopWords.contains(word))
			{
				words.add(word);
			}
		}
		JSONArray results = new JSONArray();
		for (DocumentFields.IndexInfo doc : IndexBatch.INDEX.values())
		{
			File file = new File(doc._filePath);
			// An empty word set lists nothing, as does a document whose body file is missing. The
			// account list may match either the account name or the uid's string form.
			if (words.isEmpty() || !file.isFile()
					|| (accounts != null && !accounts.contains(doc._acctName) && !accounts.contains(String.valueOf(doc._uid))))
			{
				continue;
			}
			// ISO-8859-1 maps every byte to one char, so any file decodes without error; the url
			// is searched along with the body.
			String text = (doc._url + ' ' + FileUtils.readFileToString(file, StandardCharsets.ISO_8859_1)).toLowerCase(Locale.ROOT);
			boolean found = true;
			for (String word : words)
			{
				found &= text.contains(word);
			}
			String path = doc._url.replaceFirst("[?#].*", "");
			String name = path.substring(path.lastIndexOf('/') + 1);
			String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
			String lastModified = String.valueOf(file.lastModified());
			String size = String.valueOf(file.length());
			// The filter is consulted only for documents that already contain every word.
			if (found && (_filter == null
					|| _filter.includeSearchResult(name, doc._url, ext, doc._filePath, lastModified, size, doc._contentType)))
			{
				JSONObject result = new JSONObject();
				result.put("name", name);
				result.put("url", formatter.getFormattedUrl(doc._url));
				result.put("account", doc._acctName);
				result.put("mimeType", doc._contentType);
				result.put("lastModified", lastModified);
				result.put("fileSize", size);
				results.add(result);
			}
		}
		return results.toJSONString();
	}
}
