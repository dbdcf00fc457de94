/*
 * Only a container for IndexInfo, the record that IndexBatch stores in its index and Searcher
 * reads field by field. The outer class has no members of its own.
 */
package com.velledex.utilities.search;

import java.io.Serializable;

/**
 * The fields of a cached document that the search index keeps.
 */
public class DocumentFields
{
	/**
	 * A cached document queued for the search index: its lookup key, body file, url, content type
	 * and account.
	 */
	public static class IndexInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;

		final String _lookupKey;
		final String _filePath;
		final String _url;
		final String _contentType;
		/**
		 * Boxed and possibly null. IndexBatch compares a queued Integer against it with equals,
		 * and Searcher matches its string form against account filters.
		 */
		final Integer _uid;
		final String _acctName;
		final String _acctUrl;

		public IndexInfo(String lookupKey, String filePath, String url, String contentType, Integer uid,
				String acctName, String acctUrl)
		{
			_lookupKey = lookupKey;
			_filePath = filePath;
			_url = url;
			_contentType = contentType;
			_uid = uid;
			_acctName = acctName;
			_acctUrl = acctUrl;
		}
	}
}
