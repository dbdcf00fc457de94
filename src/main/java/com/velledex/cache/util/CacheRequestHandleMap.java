/*
 * Keeps one process-wide map from long request handles to CachedInfo objects, which hold the cache
 * state of a single request: the parsed cached headers, pending header edits, temp file names,
 * optional response capture and file locks. A CachedInfo reads the stored response headers when it
 * is built, may rename the body file to a URL-derived name, and later commits header edits through
 * applyHeaderUpdates. addCacheRequestHandle registers a handle, and removeCacheRequestHandle drops
 * it and runs CachedInfo.cleanup. Handles made on threads that match no ignored-thread pattern
 * also go into a wait set, which waitEmpty polls until it is empty and no handle has closed for a
 * set idle time.
 */
package com.velledex.cache.util;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CachedRequestConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.cache.CacheDir;
import com.velledex.common.database.cache.CacheLookupKey;
import com.velledex.common.database.cache.CacheMapFile;
import com.velledex.common.database.cache.CachedFile;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.cache.WriteHeadersResponse;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.apache.log4j.Logger;

/**
 * 
 * This is a global HashMap for storing CachedInfo objects for a particular threads session.
 * 
 */
public class CacheRequestHandleMap
{
	final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(CacheRequestHandleMap.class.getName());
	/**
	 * Created lazily by getInstance, which holds the class lock, so only one instance is ever
	 * made.
	 */
	private static CacheRequestHandleMap _instance = null;

	/**
	 * Per-handle state; getters that throw NotFoundException do so when their field was never set,
	 * instead of returning null.
	 */
	public static class CachedInfo
	{
		private final Account _acct;
		private String _method;
		private final String _lookupKey;
		private CacheValidation _validator;

		private final CacheLookupResult _lookupResult;
		/**
		 * Opened read-only by setLockedFile, and left null when that file does not exist; cleanup
		 * closes it on a background thread.
		 */
		RandomAccessFile _lockedFile = null; // used to hold locks on files so
												// cached response files can be
												// uncached and not deleted
												// right away
		private boolean _responseHeadersNeedCommit = false;

		private CachedFile _tempResponseHeadersFile;
		private FileChannel _tempResponseBodyFileChannel = null;
		private CacheLookupKey _lookupKeyObj;

		/**
		 * Null when the instance was built without a lookup result, as is
		 * _tempResponseHeadersFile.
		 */
		final private CachedFile _tempBodyFile;
		private CachedRequestConfig _cachedRequestConfig = null;
		private HttpResponse _httpResponse;
		private String _oldHash;

		private ResponseBodyAPI _bodyFile;
		/**
		 * Created on the first addHeaderUpdate; keys are HttpHeaderType and values String.
		 * applyHeaderUpdates reads it but never clears it, so each later call applies the same
		 * edits again.
		 */
		private volatile Map _headerUpdates = null;
		private WriteRequestConfig.ReplacementValuesConfig[] _replacementValuesConfig = null;
		private final String _url;
		private final String _requestHeaders;
		private AppConfig _appConfig;
		private boolean _requestIsVermeerGetDocument = false;
		private boolean _requestIsOfficeDocGet = false;
		private boolean _docSyncHandled = false;
		private boolean _isWatchLoginForm = false;
		private boolean _isNeedScoutCheck = false;
		private WriteHeadersResponse _processedHeaders = null;
		private CrawlRequest _scoutTask;
		private boolean _scoutEnabled = false;
		/**
		 * Set by extractHeaderValues only when a stored header file was parsed into _httpResponse.
		 */
		private boolean _previouslyCached = false;
		private List _refreshes;

		private boolean _validatedAtServer = false ;		
		public boolean isValidatedAtServer()
		{
			return _validatedAtServer ;
		}
		public void setValidatedAtServer( boolean validatedAtServer)
		{
			_validatedAtServer = validatedAtServer ;
		}
		
		
		/**
		 * Non-null means full capture is on; its body array grows as appendResponseCapture
		 * receives data.
		 */
		private HttpResponse _tempResponse;
		/** Number of bytes remaining to be assigned to _tempResponse */     
		private int _tempBodyResid;
		/**
		 * 10 * 1024 * 1024 = 10485760 bytes, the most body data that full capture keeps.
		 */
		public static final int MAX_CAPTURE_LEN = 10*1024*1024;
		/**
		 * Non-null means hash capture is on; it is fed every appended buffer, with no size cap.
		 */
		private Checksum _checksum;
		/**
		 * Created only in debug builds and only when a lookup result is given.
		 */
		private final CachedFile _tempRequestHeadersFile;

		// Backup copies, set when we load files; delete on completion
		private File _backupHeaders;
		private File _backupBody;
		
		/**
		 * The CacheLookupKey object is kept only when debugging or debug logging is on, so
		 * getLookupKeyObj returns null otherwise.
		 */
		public CachedInfo(Account acct, CacheLookupKey lookupKey, CacheLookupResult lookupResult, ResponseBodyAPI bodyFile, int cachedcount, long referencecount, String url, String requestOfHeaders)  {
			this( acct, lookupKey.toString(), lookupResult, bodyFile, cachedcount, referencecount, url, requestOfHeaders);
			if (DebugHelper.IS_DEBUG || LOGGER.isDebugEnabled())
				_lookupKeyObj = lookupKey;
		}

		public CachedInfo(String lookupKey, CacheLookupResult lookupResult, ResponseBodyAPI bodyFile, int cachedcount, long referencecount, String url, String requestOfHeaders)  {
			this( null, lookupKey, lookupResult, bodyFile, cachedcount, referencecount, url, requestOfHeaders);
		}

		/**
		 * @return Note: does not always reflect the latest values; use 
		 * getCurrentBodyLastModified within sync or recache to get the changed value,
		 * as updateRecentlyFresh must have been called first
		 */
		public long getCurrentBodyLastModified() {
			assert doesBodyFileHaveLastModified();
			
			// A body-last-modified value stored in the headers takes priority. An unparsable value
			// is logged and the code falls back to the file time.
			if (_httpResponse != null) {
				String curval = _httpResponse.getHeaders().getValue(HttpHeaderType.MOBO_RESPONSE_BODY_LAST_MODIFIED);
				if (curval != null)
					try
					{
						LOGGER.debug("Lookupkey="+_lookupKey+" bodyLastModified="+curval);
						return Long.parseLong(curval);
					} catch (NumberFormatException e)
					{
						LOGGER.error("Error parsing header "+HttpHeaderType.MOBO_RESPONSE_BODY_LAST_MODIFIED+" val="+curval);
					}
			}

			// The cast relies on the body being a ResponseBodyFile, which the assertion above
			// checks only when assertions are enabled.
			final long curval = ((ResponseBodyFile)_bodyFile).getLastModified();
			LOGGER.debug("Lookupkey="+_lookupKey+" bodyLastModified="+curval);
			return curval;
		}

		/**
		 * If true, we are backed by a file and can update its last modified date.
		 */
		public boolean doesBodyFileHaveLastModified() {
			return(( _bodyFile!= null) && _bodyFile.exists() &&(_bodyFile instanceof ResponseBodyFile));
		}

		public void applyHeaderUpdates() {
			applyHeaderUpdates( false ) ;
		}

		/**
		 * Copies every queued header edit into the response, rewrites the temp header file and
		 * marks it for commit. The commit below also runs when an earlier call or
		 * setResponseHeadersNeedCommit set the flag, even if there is nothing to apply now.
		 */
		public void applyHeaderUpdates( boolean creatingNewFile) {
			if (( getHttpResponse() != null) && ( _headerUpdates != null)) {
				HttpResponse httpResponse =  getHttpResponse();
				for (Iterator iter = _headerUpdates.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					LOGGER.debug("Updating header: lookupKey="+_lookupKey+" header="+entry.getKey()+" value="+entry.getValue());
					httpResponse.getHeaders().setValue((HttpHeaderType)entry.getKey(), (String)entry.getValue());
				}
				try {
					if ( creatingNewFile) {
						// The new temp name is a random hex prefix followed by the old temp file's
						// name, so the old temp file must exist as an object at this point.
						_tempResponseHeadersFile = new CachedFile( _lookupResult.getCacheDir(), Integer.toHexString(CacheEngineStatics.getInstance().getRandomizer().nextInt()) +  _tempResponseHeadersFile.getFile().getName(), false);
					}
					_tempResponseHeadersFile.write( httpResponse.getHeadersString().getBytes(), false);
					_responseHeadersNeedCommit = true;
				} catch (IOException e)	{
					// A write failure is only logged; the flag stays as it was, so a commit may
					// still run with the previous temp file.
					LOGGER.warn("Error updating headers: lookupkey="+_lookupKey, e);
				}
			}
			if (_responseHeadersNeedCommit) {
				_tempResponseHeadersFile.commit( CachedFile.makeCachedResponseHeaderFilename( _lookupKey), true);
			}
		}

		/**
		 * Backups are made only while capture is on. Header and body share one random hex suffix,
		 * so the two copies can be matched as a pair.
		 */
		public void backupCachedFiles() throws IOException {
			if (isResponseCapture()) {
				// Make backup copies prior to flushing
				final String suf = Integer.toHexString(CacheEngineStatics.getInstance().getRandomizer().nextInt());
				_backupHeaders = CachedFile.backupCachedFile(_lookupResult.getCachedHeaderFile(), suf);
				_backupBody = CachedFile.backupCachedFile(_lookupResult.getCachedBodyFile(), suf);
			}
		}

		public CachedInfo( Account acct, String lookupKey, CacheLookupResult lookupResult, ResponseBodyAPI bodyFile, int cachedcount, long referencecount, String url, String requestOfHeaders)  {
			// Reads the stored headers first, which calls lookupResult.getCachedHeaderFile; this
			// constructor therefore needs a non-null lookup result.
			this( acct, lookupKey, lookupResult, getHttpResponse( lookupResult), bodyFile, cachedcount, referencecount, url, requestOfHeaders);
		}

		public CachedInfo(Account acct, String lookupKey, CacheLookupResult lookupResult, HttpResponse response, ResponseBodyAPI bodyFile, int cachedcount, long referencecount, String url, String requestOfHeaders)  {
			_acct = acct;
			_appConfig = AccountHelper.getApp( _acct);
			_lookupKey = lookupKey;
			_lookupResult = lookupResult;
			if (lookupResult != null) {
				// Both temp names are built from cachedcount, referencecount and a "hdr" or "bdy"
				// tag, and take the lookup result's read-only flag.
				_tempResponseHeadersFile = new CachedFile( lookupResult.getCacheDir(), cachedcount, referencecount, "hdr", lookupResult.getReadOnly());
				_tempBodyFile = new CachedFile(lookupResult.getCacheDir(), cachedcount, referencecount, "bdy", lookupResult.getReadOnly());
			} else {
				_tempResponseHeadersFile = null;
				_tempBodyFile = null;
			}

			_httpResponse = response;
			// Must run before updateResponseBodyFile, because the URL-based body name there is
			// derived from _httpResponse.
			extractHeaderValues();

			_bodyFile = bodyFile;
			_url = url;
			_requestHeaders = requestOfHeaders;
			final GlobalConfig globalCfg = MoboConfigInstance.get().getGlobal();
			// _bodyFile and _url are assigned just above because updateResponseBodyFile reads
			// both.
			updateResponseBodyFile( lookupKey, acct, globalCfg.getEnableDatafileContentDisposition(), false) ;

			if (DebugHelper.IS_DEBUG && null != lookupResult) {
				_tempRequestHeadersFile = new CachedFile( lookupResult.getCacheDir(), cachedcount, referencecount, "reqhdr", lookupResult.getReadOnly());
			} else {
				_tempRequestHeadersFile = null;
			}
		}

		/**
		 * Records that a stored response existed and saves its stored hash header, which
		 * getOldHash returns.
		 */
		private void extractHeaderValues() {
			if ( _httpResponse != null) {
				
				if(  LOGGER.isDebugEnabled() ) {
					LOGGER.debug( _httpResponse.getHeadersString() ) ;
				}
				
				_previouslyCached = true;
				// Expects one call per instance; a second call would find _oldHash already set.
				assert(_oldHash == null);
				_oldHash = _httpResponse.getHeaders().getValue(HttpHeaderType.MOBO_HASHCODE);						
			}
		}
		/**
		 * Returns null when the header file is missing, cannot be read or does not parse. The
		 * stream is closed in every case.
		 */
		private static HttpResponse getHttpResponse(CacheLookupResult lookupResult) {			
			InputStream headerFile = null;
			HttpResponse cachedResponse = null;
			try {
				headerFile = new BufferedInputStream(new FileInputStream(lookupResult.getCachedHeaderFile()));
				cachedResponse = new HttpResponse( headerFile);
			} catch ( FileNotFoundException fnfe) {
				cachedResponse = null;
			} catch (ParseException parseException) {
				cachedResponse = null;
			} catch (IOException ioe) {
				cachedResponse = null;
			} finally {
				try {
					if ( null != headerFile)
						headerFile.close();
				} catch (IOException e) {
					// ignore
				}
			}
			return cachedResponse;
		}

		/**
		 * Runs only for a writable lookup result. If a map file for the key already exists in the
		 * account cache dir, it is dereferenced and the body keeps its name. A NotFoundException
		 * means there is no map file, and the body is then renamed to a name derived from the URL
		 * and the response.
		 */
		public void updateResponseBodyFile(String lookupKey, Account acct, boolean useContentDisp, boolean forceForExtension ) {
			if ( (_lookupResult != null) &&(!_lookupResult.getReadOnly())) {
				try {
					CacheMapFile mapFile = new CacheMapFile( lookupKey, CacheDir.getAcctCacheDir( acct));
					mapFile.dereference();
				} catch (NotFoundException e) {
					try {
						UrlFilename urlFilename = new UrlFilename( _url, _httpResponse);
						// useContentDisp and forceForExtension are passed through to UrlFilename
						// to choose the file name.
						_tempBodyFile.setMapFileKey( lookupKey, urlFilename.getFilename( useContentDisp, forceForExtension));
						final File origFile = new File( CacheDir.getAcctCacheDir( acct),  _bodyFile.getName());
						// The body is closed before the rename, and the new ResponseBodyFile below
						// replaces the closed one. If the rename fails, the original file is opened
						// again.
						_bodyFile.close();
						// When the original file is missing, no rename happens, but the map file
						// is still created and _bodyFile points to the new name.
						if (origFile.exists())
							if (!origFile.renameTo( _tempBodyFile.getFile()) ) {
								final String errorMsg = "Error renaming " + _bodyFile.getName() + " to " + _tempBodyFile.getFile();
								LOGGER.error( errorMsg);
								// After a failed rename the original file is opened again as the
								// body, and the throw skips map file creation.
								_bodyFile = new ResponseBodyFile( origFile);
								throw new NotFoundException( errorMsg);
							}
						_tempBodyFile.createMapFile();
						File newBodyFile = new File( CacheDir.getAcctCacheDir( acct),  _tempBodyFile.getFile().getName());
						_bodyFile = new ResponseBodyFile( newBodyFile);
						// Updates the lookup result so that later reads of the cached body file
						// use the new name.
						_lookupResult.setCachedBodyFile( newBodyFile);
					} catch ( NotFoundException ex) {
						// TODO: handle
					} catch ( AlreadyExistsException ex) {
						// TODO: handle
					}
				}
			}
		}


		// see above comments in getCurrentBodyLastModified()
		public void addHeaderUpdate(HttpHeaders.HttpHeaderType type, String value) {
			// Double-checked creation: the volatile field publishes the new map to other threads,
			// and ConcurrentHashMap lets puts happen without the lock. A second update for the
			// same header replaces the first.
			if ( _headerUpdates == null) {
				synchronized (this) {
					if ( _headerUpdates == null) {
						_headerUpdates = new ConcurrentHashMap();
					}
				}
			}
			_headerUpdates.put(type, value);
		}

		public final ResponseBodyAPI getBodyFile() {
			return _bodyFile;
		}

		public final String getLookupKey() {
			return _lookupKey;
		}
		public CacheLookupKey getLookupKeyObj() {
			return _lookupKeyObj;
		}

		public final HttpResponse getHttpResponse() {
			return _httpResponse;
		}

		public void setHttpResponse(HttpResponse httpResponse) {
			_httpResponse = httpResponse;
		}

		public boolean getResponseHeadersNeedCommit() {
			return _responseHeadersNeedCommit;
		}

		public void setResponseHeadersNeedCommit(boolean responseHeadersNeedCommit) {
			_responseHeadersNeedCommit = responseHeadersNeedCommit;
		}

		public CacheLookupResult getLookupResult() {
			return _lookupResult;
		}

		public void setCachedRequestConfig(CachedRequestConfig reqConfig) {
			_cachedRequestConfig = reqConfig;
		}

		public CachedRequestConfig getCachedRequestConfig() throws NotFoundException {
			if (_cachedRequestConfig == null) {
				throw new NotFoundException("No CachedRequestConfig stored");
			}
			return _cachedRequestConfig;
		}

		/**
		 * UpdateLastModified of cached file to the present time.
		 * Note these files are supposed to be read-only until the cache engine gives up ownership and releases and re-gains it.
		 */
		public boolean updateRecentlyFresh() {
			// Takes one of two paths. When age checks are on for the running mode and the body is
			// a ResponseBodyFile, it queues a header update holding the current time and returns
			// true; applyHeaderUpdates must run later for that value to be stored. Otherwise it
			// sets the header file's modified time and returns false.
			boolean changed = false;
			if (enforceCachedResponseFileAgeDifference()) {
				if(( _bodyFile!= null) &&( _bodyFile instanceof ResponseBodyFile)) {
					addHeaderUpdate(HttpHeaderType.MOBO_RESPONSE_BODY_LAST_MODIFIED, Long.toString(System.currentTimeMillis()));
					changed = true;
				}
			}
			// Testing _lookupResult also guards _tempResponseHeadersFile, because the constructor
			// sets both or neither.
			if (( null != _lookupResult) &&( !_tempResponseHeadersFile.getReadOnly())) {
				if (!changed) { 
					long newModifiedTime = System.currentTimeMillis();
					final File fileToTouch = _lookupResult.getCachedHeaderFile();
					if (fileToTouch != null) {
						try {
							// A false result from setLastModified is only logged; only a
							// RuntimeException is reported as an error.
							boolean rval = fileToTouch.setLastModified(newModifiedTime);
							LOGGER.debug("Update fresh: file=" + fileToTouch.getName()+ " last_modified="+newModifiedTime+" rval="+rval);
						} catch (RuntimeException e) {
							LOGGER.error("Error updating last modified date for " + _lookupKey+" exception: "+e.getMessage(), e);
						}
					}
				}
			}
			return changed;
		}

		/**
		 * We set last modified dates on cached files which are not yet validated to match cache engine timeout defs
		 * @return true if this version has a date-based cache timeout
		 */
		static public boolean enforceCachedResponseFileAgeDifference() {
			// Each running mode has its own config flag, and the result is computed again on every
			// call, so config changes take effect at once.
			final GlobalConfig globalCfg = MoboConfigInstance.get().getGlobal();
			return (( Util.isBrowser() && globalCfg.isBrowserCheckResponseFilesAgeDifference())
					 ||( Util.isCrawler() && globalCfg.isSyncCheckResponseFilesAgeDifference())
					 ||( Util.isOfficePlugin() && globalCfg.isOfficeCheckResponseFilesAgeDifference())
					 ||( Util.isService() && globalCfg.isWebClientCheckResponseFilesAgeDifference()));				
		}

		public CachedFile getTempBodyFile() {
			return _tempBodyFile;
		}

		public CachedFile getTempRequestHeadersFile() {
			return _tempRequestHeadersFile;
		}

		public CachedFile getTempResponseHeadersFile() {
			return _tempResponseHeadersFile;
		}

		public FileChannel getResponseBodyFileChannel() {
			return _tempResponseBodyFileChannel;
		}

		public void setResponseBodyFileChannel(FileChannel responseCacheFileChannel) {
			_tempResponseBodyFileChannel = responseCacheFileChannel;
		}

		/**
		 * Closes the body channel and the body file, then schedules the release of the locked file
		 * rather than closing it at once.
		 */
		public void cleanup() {
			if( null !=_tempResponseBodyFileChannel) {
				try {
					_tempResponseBodyFileChannel.close();
				} catch (IOException e) {
					LOGGER.warn("Error closing FileChannel for lookupKey="+_lookupKey, e);
				}
			}
			if( null !=_bodyFile) {
				_bodyFile.close();
			}
			if ( null != _lockedFile) { 
				// release the lock after a short delay
				Thread t = new Thread( new Runnable() {
					public void run() {
						try {
							Thread.sleep( 5000);
						} catch (InterruptedException e) {
							// ignore
						}
						if ( null != _lockedFile) {
							try {
								_lockedFile.close();
							} catch (IOException e) {
								// intentional no-op
							}
							_lockedFile = null;
						}
					}				
				});
				t.setPriority( Thread.MIN_PRIORITY);
				t.setDaemon( true);
				t.start();
			}

		}

		public void setLockedFile(String fileName) {
			try {
				// Opening the file read-only is enough to keep it open until cleanup's delayed
				// close.
				_lockedFile = new RandomAccessFile( fileName, "r");
			} catch (FileNotFoundException e) {
				_lockedFile = null;
			}
		}

		public String getOldHash() {
			return _oldHash;
		}

		public AppConfig getAppConfig() {
			return _appConfig;
		}

		public Account getAcct() throws NotFoundException {
			if (_acct == null) {
				throw new NotFoundException("No account set");
			}
			return _acct;
		}


		public WriteRequestConfig.ReplacementValuesConfig[] getReplacementValuesConfig() throws NotFoundException {
			if (_replacementValuesConfig == null) {
				throw new NotFoundException("No ReplacementValuesConfig set");
			}
			return _replacementValuesConfig;
		}

		public void setReplacementValuesConfig(
				WriteRequestConfig.ReplacementValuesConfig[] replacementValuesConfig) {
			_replacementValuesConfig = replacementValuesConfig;
		}

		public String getUrl() {
			return _url;
		}

		public String getRequestHeaders() throws NotFoundException {
			if (_requestHeaders == null) {
				throw new NotFoundException("No request headers stored");
			}
			return _requestHeaders;
		}

		public boolean isRequestIsVermeerGetDocument() {
			return _requestIsVermeerGetDocument;
		}
		public void setRequestIsVermeerGetDocument(boolean requestDocVermeerGetDocument) {
			_requestIsVermeerGetDocument = requestDocVermeerGetDocument;
		}
		public boolean isRequestIsOfficeDocGet() {
			return _requestIsOfficeDocGet;
		}
		public void setRequestIsOfficeDocGet(boolean requestIsDocGet) {
			_requestIsOfficeDocGet = requestIsDocGet;
		}

		public boolean isDocSyncHandled() {
			return _docSyncHandled;
		}
		public void setDocSyncHandled(boolean docSyncHandled) {
			_docSyncHandled = docSyncHandled;
		}

		public boolean isWatchLoginForm() {
			return _isWatchLoginForm;
		}

	/**
	* Indicate that a request will return a response that contains a login form.
	*/
		public void setWatchLoginForm(boolean watchLoginForm) {
			_isWatchLoginForm = watchLoginForm;
		}

		public boolean isResponseCapture() {
			return isResponseCaptureFull() || isResponseCaptureHash();
		}
		public boolean isResponseCaptureFull() {
			return ( null != _tempResponse);
		}
		public boolean isResponseCaptureHash() {
			return null != _checksum;
		}
		/**
		 * When assertions are enabled, this checks that every byte declared by Content-Length has
		 * arrived.
		 */
		public HttpResponse getResponseCaptureFull() {
			assert (_tempBodyResid == 0);
			return _tempResponse;
		}
		
		public void setResponseCaptureFull( String response) throws ParseException {
			setResponseCaptureFull( new HttpResponse( response));
		}
		
		/**
		 * A null response turns full capture off. Otherwise the body is preallocated from
		 * Content-Length, capped at MAX_CAPTURE_LEN, and _tempBodyResid counts the bytes still
		 * expected. For example, Content-Length 1000 gives a 1000-byte body with a residue of
		 * 1000. A missing, zero, negative or unparsable length leaves the body as it is and the
		 * residue at 0.
		 */
		public synchronized void setResponseCaptureFull( HttpResponse response) {
			int bodyResid = 0;
			if (null == response) {
				if (_tempResponse == null)
					LOGGER.debug("Disabling response capture");
				else
					LOGGER.warn("Disabling response capture: "+_tempResponse.getHeadersString());
			} else {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Enabling response capture: "+response.getHeadersString());
				String value = response.getHeaders().getValue( HttpHeaders.HttpHeaderType.CONTENT_LENGTH);
				if (value != null) {
					try {
						int declaredLength = Integer.parseInt( value);
						// For example, a declared 20 MiB is cut to 10485760 bytes.
						if (declaredLength > MAX_CAPTURE_LEN)
							declaredLength = MAX_CAPTURE_LEN;
						bodyResid = declaredLength;
						if (bodyResid > 0) {
							byte[] body = new byte[declaredLength];
							response.setBody(body);
						} else {
							// Reached for a zero or negative length, so no array is allocated.
							bodyResid = 0;
						}
					} catch(final NumberFormatException e) {
						// ignore, leaving bodyResid 0
					}
				}
			}
			_tempResponse = response;
			_tempBodyResid = bodyResid;
		}
		/** enable hashcode (Adler32, not MD5) generation */
		public void setResponseCaptureHash(boolean enable) {
			// Enabling again replaces the checksum, so hashing starts over from the initial
			// Adler32 value.
			if (enable)
				_checksum = new Adler32();
			else
				_checksum = null;
		}
		/**
		 * Append response data
		 * @param buffer Data.
		 */
		public synchronized void appendResponseCapture( byte[] buffer) {
			assert (buffer.length <= MAX_CAPTURE_LEN);
			
			if (null !=_tempResponse) {
				byte[] body = _tempResponse.getBody();
				// With no body yet, the buffer array itself becomes the body, without a copy or
				// the size cap.
				if (null == body) {
					body = buffer;
				} else {
					// The room left is MAX_CAPTURE_LEN minus the bytes already filled, where
					// filled = body.length - _tempBodyResid. For example, a 1000-byte preallocated
					// body with residue 1000 and a 600-byte buffer gives addLen 600, written at
					// offset 0, leaving a residue of 400.
					int addLen = Math.min( buffer.length, MAX_CAPTURE_LEN - body.length + _tempBodyResid);
					if (addLen > 0) {
						if ( addLen > _tempBodyResid) {
							// Grows only when the buffer is larger than the unfilled tail.
							// Continuing the example, a second 600-byte buffer grows the body to
							// 1000 + 600 - 400 = 1200 with a residue of 600.
							body = Arrays.copyOf( body, body.length + addLen-_tempBodyResid);
							_tempBodyResid = addLen;
							// now body.length + _tempBodyResid = new total length
						}
						// body.length - _tempBodyResid is the first unfilled byte; in the example
						// the second buffer is written at 1200 - 600 = 600, and the residue ends
						// at 0.
						System.arraycopy( buffer, 0, body, body.length - _tempBodyResid, addLen);
						_tempBodyResid -= addLen;
					}
				}
				_tempResponse.setBody(body);
			}
			
			// The checksum covers the whole buffer, including bytes the full capture dropped at
			// the cap.
			if (null != _checksum)
				_checksum.update( buffer, 0, buffer.length);
		}
		public long getResponseCaptureHash() {
			// Needs setResponseCaptureHash(true) first, since _checksum is read directly.
			return _checksum.getValue();
		}

		/**
		 * Return values of delete are ignored and the fields are kept, so a later call, such as
		 * the one in finalize, tries again.
		 */
		public void deleteBackups() {
			if (_backupHeaders != null)
				_backupHeaders.delete();
			if (_backupBody != null)
				_backupBody.delete();
		}
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			deleteBackups();
		}
		public String getMethod() {
			return _method;
		}
		public void setMethod(String method) {
			this._method = method;
		}
		
		public boolean isNeedScoutCheck() {
			return _isNeedScoutCheck;
		}
		public void setNeedScoutCheck(boolean needScoutCheck) {
			_isNeedScoutCheck = needScoutCheck;
		}
		
		/** If non-null, do not use! This still has the magic values, and serves only as
		 * a marker that the header has been processed, so processing does not have to repeat
		 * at recache time and to hold information to prevent us from executing at request time
		 * the things we did at recache time.
		 */
		public WriteHeadersResponse getProcessedHeaders() {
			return _processedHeaders;
		}
		public void setProcessedHeaders(WriteHeadersResponse processedHeaders) {
			_processedHeaders = processedHeaders;
		}
		public CrawlRequest getScoutTask() {
			return _scoutTask;
		}
		public void setScoutTask(CrawlRequest scoutTask) {
			_scoutTask = scoutTask;
		}
		public boolean isScoutEnabled() {
			return _scoutEnabled;
		}
		public void setScoutEnabled(boolean scoutEnabled) {
			_scoutEnabled = scoutEnabled;
		}

		public boolean isPreviouslyCached() {
			return _previouslyCached;
		}
		public List getRefreshes() throws NotFoundException {
			if (_refreshes == null) {
				throw new NotFoundException("No refreshes defined");
			}
			return _refreshes;
		}
		public void setRefreshes(List refreshes) {
			_refreshes = refreshes;
		}
		public CacheValidation getValidator() {
			return _validator;
		}
		public void setValidator(CacheValidation validator) {
			_validator = validator;
		}
		public String toString() {
			return _lookupKey+"@"+_url;
		}
	}


	/**
	 * Keys are boxed Long handles. The map is synchronized per call, but iterating it needs the
	 * explicit lock used in uninitialize and lookupHandle.
	 */
	private final Map _cacheMap = Collections.synchronizedMap( new HashMap());
	/**
	 * Holds the handles registered by non-ignored threads; waitEmpty watches its size.
	 */
	private final Set _cacheWaitSet = Collections.synchronizedSet( new HashSet());
	/**
	 * Regex patterns matched against thread names; the list itself is not synchronized.
	 */
	private final List _ignoredThreads = new LinkedList();
	/**
	 * Starts at 0, so before any handle has closed, the idle condition in waitEmpty does not keep
	 * the loop going.
	 */
	private long _waitLastClose = 0; // when a handle was last removed from the cache wait set

	private CacheRequestHandleMap() {
	}

	synchronized public static CacheRequestHandleMap getInstance() {
		if ( _instance == null) {
			_instance = new CacheRequestHandleMap();
		}
		return _instance;
	}

	/**
	 * Add a CachedInfo object to the HashMap with the contained CacheRequestHandle
	 * @param cachedInfo The CachedInfo object to add to our HashMap.
	 * @param preferencesResponse Preferences.
	 */
	public void addCacheRequestHandle(long cacheRequestHandle, CachedInfo cachedInfo, Preferences preferencesResponse) {
		// forcibly remove existing entry
		final CachedInfo oldci = (CachedInfo)_cacheMap.get( cacheRequestHandle);
		// Replacing a handle closes only the old entry's body file; the old entry's cleanup,
		// channel close and lock release do not run.
		if ((null != oldci) && (null != oldci.getBodyFile())) {
			oldci.getBodyFile().close();
		}
		
		_cacheMap.put( cacheRequestHandle, cachedInfo);
		// Handles made on threads whose names match an ignored pattern are stored but never waited
		// on.
		if (!isIgnoredThread( Thread.currentThread().getName()))
			_cacheWaitSet.add(cacheRequestHandle);
	}
	
	public void addIgnoredThreads(String pregExp) {
		// Patterns are applied with String.matches, so each must match the whole thread name.
		_ignoredThreads.add( pregExp);
	}
	
	
	/**
	 * Remove CachedInfo object based on the cacheRequestHandle.
	 * @param cacheRequestHandle The Key to the HashMap containing the CachedInfo object.
	 */
	public void removeCacheRequestHandle(long cacheRequestHandle) {
		final CachedInfo ci = (CachedInfo)_cacheMap.remove( cacheRequestHandle);
		if ( null != ci) {
			// The close time is updated only for handles that were in the wait set, so removing an
			// ignored-thread handle does not extend the idle wait.
			if (_cacheWaitSet.remove(cacheRequestHandle))
				_waitLastClose = System.currentTimeMillis();
			ci.cleanup();
		}
	}

	public final CachedInfo getCachedInfo( long cacheRequestHandle) throws NotFoundException {
		CachedInfo ci = (CachedInfo) _cacheMap.get( cacheRequestHandle);
		if ( ci == null) {
			throw new NotFoundException( "unable to find cacheRequestHandle = " + Long.toHexString( cacheRequestHandle));
		}
		return ci;
	}

	public boolean isIgnoredThread(String name) {
		for ( Iterator it = _ignoredThreads.iterator();  it.hasNext();) {
			// The first matching pattern ends the scan.
			if ( name.matches( (String) it.next()))
				return true;
		}
		return false;
	}

	public void logCacheWaitSet() {
		if (LOGGER.isDebugEnabled()) {
			ArrayList hexHandles = new ArrayList();
			// Iterating a synchronized set requires holding its lock by hand, so the iteration is
			// wrapped in a synchronized block.
			synchronized(_cacheWaitSet){
				for ( Iterator it = _cacheWaitSet.iterator(); it.hasNext();) {
					Long item = (Long)it.next();
					hexHandles.add( Long.toHexString( item.longValue()));
				}
			}
			LOGGER.debug("Cache Wait Set: " + hexHandles);
		}
	}

	/**
	 * Uninitializes the CacheReuestHandleMap, does cleanup necessary.
	 */
	public void uninitialize() {
		// Cleanup runs for each entry under the map lock, then both collections are cleared;
		// _waitLastClose is left unchanged.
		synchronized (_cacheMap) {
		for ( Iterator it = _cacheMap.values().iterator();  it.hasNext(); ) {
			((CachedInfo)it.next()).cleanup();;
		}
		}
		_cacheMap.clear();
		_cacheWaitSet.clear();
	}
	
	public long lookupHandle( String url) throws NotFoundException {
		synchronized (_cacheMap) {
		// A linear scan; when several handles share a URL, the first one in hash order is
		// returned.
		for ( Iterator it = _cacheMap.entrySet().iterator();  it.hasNext(); ) {
			Map.Entry e = (Map.Entry) it.next();
			CachedInfo v = (CachedInfo) e.getValue();
			if ( v.getUrl().equals( url)) {
				// When assertions are enabled, this expects a handle found by URL to be in the
				// wait set, which holds only for non-ignored threads.
				assert (_cacheWaitSet.contains( e.getKey()));
				return (Long) e.getKey();
			}
		}
		}
		throw new NotFoundException( "No handle for: url=" + url);		
	}
	
	public void updateCachedInfo(long cacheRequestHandle,
			CachedInfo cachedInfo) {
		// Replaces the entry directly; unlike addCacheRequestHandle, it neither closes the old
		// body nor changes the wait set.
		_cacheMap.put( cacheRequestHandle, cachedInfo);		
	}

	/**
	 * Wait until cache wait set is empty or a timeout occurs or no more requests are completed for a while.
	 * @param maxwait Maximum milliseconds to wait, or <0 to skip and 0 to wait forever.
	 * @param idlewait Milliseconds since a request completes before stopping the wait.
	 * @return true if empty
	 */
	public boolean waitEmpty(long maxwait, long idlewait) {
		final long starttm = System.currentTimeMillis();
		int nqueue = _cacheWaitSet.size();
		long waittime = idlewait;
		
		// Continues while handles remain, or while less than idlewait has passed since the last
		// close. For example, with idlewait 2000, an empty set and a close 500 ms ago, the loop
		// sleeps 2000 - 499 = 1501 ms, which is 2001 ms after the close, and then exits.
		while (nqueue > 0 || (System.currentTimeMillis() - _waitLastClose) < idlewait) {
			// A negative maxwait returns at once, and 0 sets no limit. A positive limit is checked
			// only before each sleep, so the total wait can exceed it by up to one sleep.
			if (maxwait < 0 || (maxwait > 0 && (System.currentTimeMillis() - starttm) > maxwait)) {
				break;
			}
			
			try {
				if (_cacheWaitSet.size() == 0) {
					// The extra millisecond makes the wake-up land just past the idle boundary, so
					// the loop test above fails on the next pass.
					waittime = idlewait - (System.currentTimeMillis() - _waitLastClose - 1);
				} else {
					// While handles remain, it sleeps a full idlewait and then reads the count
					// again.
					waittime = idlewait;
				}
				LOGGER.info("Waiting on handles: cnt="+nqueue+" delay="+waittime);
				// wait for another to turn up
				if (waittime < 0)
					waittime = 0;
				Thread.sleep(waittime);
				nqueue = _cacheWaitSet.size();
			} catch (InterruptedException e) {
				LOGGER.error( "Interrupted, stopping: nhandles="+_cacheWaitSet.size());
				break;
			}
		}

		// Reports emptiness only; true can also follow a break caused by maxwait or an interrupt,
		// if the set emptied in time.
		return (_cacheWaitSet.size() == 0);
	}
}
