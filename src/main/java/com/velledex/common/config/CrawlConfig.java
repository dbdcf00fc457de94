/*
 * Holds the settings that steer a crawl or sync run: depth limits, timeouts, error classification,
 * download and exclusion matching, per-path compare and eventable rules, and foreground or
 * background handling of incremental and remote syncs. Most members are plain accessors, and the
 * logic sits in a few query methods that test a request or a throwable against configured lists.
 * isDownload tries the configured download matchers before a built-in suffix list. isExcluded and
 * the two error checks stop at the first hit, and the sub-path lookups filter or delegate per
 * path. Depth is clamped to depthMax only if depthMax was set first, and validate checks
 * eventables and compares only.
 */
package com.velledex.common.config;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

public class CrawlConfig implements MoboConfigBase
{
	/**
	 * Hard upper bound for depthMax; setDepthMax stores any larger value as 99.
	 */
	public static final int MAX_SYNC_DEPTH = 99;
	public static final int MIN_SYNC_DEPTH = 1;
	/**
	 * Default value of currentElementAttr.
	 */
	public static final String MOBO_SYNC_ELEM_ATTR = "MOBO_SYNC";
	private static final long serialVersionUID = 307821354678616323L;
	/**
	 * Built-in download patterns, tried by isDownload only after the configured downloads list
	 * fails to match; each targets a file-name suffix, so it is tested against the last path
	 * segment that isDownload extracts.
	 */
	private static final RequestMatcherConfig[] DOWNLOADS_URLS = new RequestMatcherConfig[]{
		new RequestMatcherConfig(".*\\.pdf")// adobe pdf
		, new RequestMatcherConfig(".*\\.doc.?")// ms word
		, new RequestMatcherConfig(".*\\.ppt.?")// ms powerpoint
		, new RequestMatcherConfig(".*\\.pps.?")// ms powerpoint slideshow
		, new RequestMatcherConfig(".*\\.xls.?")// ms excel
		, new RequestMatcherConfig(".*\\.xs[nf]")// ms infopath
		, new RequestMatcherConfig(".*\\.xml")// xml
		, new RequestMatcherConfig(".*\\.msg")// ms mail
		, new RequestMatcherConfig(".*\\.bmp")// bitmap image
		, new RequestMatcherConfig(".*\\.jpg")// image
		, new RequestMatcherConfig(".*\\.jpeg")// image
		, new RequestMatcherConfig(".*\\.gif")// image
		, new RequestMatcherConfig(".*\\.png")// image
		, new RequestMatcherConfig(".*\\.wmv")// movie
		, new RequestMatcherConfig(".*\\.mov")// movie
		, new RequestMatcherConfig(".*\\.mpg")// movie
		, new RequestMatcherConfig(".*\\.mpeg")// movie
		, new RequestMatcherConfig(".*\\.mp4")// movie
		, new RequestMatcherConfig(".*\\.mp4v")// movie
		, new RequestMatcherConfig(".*\\.wav")// audio
		, new RequestMatcherConfig(".*\\.mp3")// music
		, new RequestMatcherConfig(".*\\.zip.?")// archive
		, new RequestMatcherConfig(".*\\.exe")// executable
	};
	private CompareConfig[] compares;
	private EventableConfig[] eventableCandidates;
	private EventableConfig[] eventables;
	private RequestMatcherConfig[] excludes;
	private AccountMatchConfig[] includes;
	private String restoreMode;
	/**
	 * Starts at the minimum depth of 1.
	 */
	private int depth = MIN_SYNC_DEPTH;
	/**
	 * -1 means no custom maximum: getDepthMax throws and setDepth does not clamp.
	 */
	private int depthMax = -1;

	private double threshold = 0;
	/**
	 * Base value that getProgressTimeout multiplies by DEFAULT_PROGRESSTIMEOUT_MULTIPLIER when no
	 * progress timeout has been set.
	 */
	private int timeout = 60000;
	/**
	 * Five minutes in milliseconds, 300000.
	 */
	private long timeoutFile = TimeUnit.MINUTES.toMillis(5);
	private boolean stopOnError = false;
	/**
	 * Empty rather than null, so by default the first loop in isDownload runs zero times and only
	 * DOWNLOADS_URLS decides.
	 */
	private RequestMatcherConfig[] downloads = new RequestMatcherConfig[0];
	private boolean waitQuiesced = true;
	private boolean attrNameLowerCase = true;
	private boolean urlScoped = true;
	private boolean urlAccountScoped = false;
	private boolean detectDownload = true;
	private boolean downloadEndsNav = false;
	private boolean downloadWithoutNav = false;
	private boolean newWindowEndsNav = true;
	private int maxAsyncConcurrent = 5;
	private long minFreshTime = -1;

	private boolean incrSyncPausable = false;
	private boolean incrSyncCancellable = false;
	private boolean incrSyncInBackground = true;
	private int incrSyncProcessExitDelay = 10000;

	private boolean remoteSyncPausable = true;
	private boolean remoteSyncCancellable = true;
	private boolean remoteSyncInBackground = false;
	private int remoteSyncProcessExitDelay = 10000;
	private int idleCpuThreshold = 30;
	private boolean requireIdleCpu = false;
	/**
	 * Null means unset, in which case getProgressTimeout derives a value from timeout.
	 */
	private Long progressTimeout = null;
	private int DEFAULT_PROGRESSTIMEOUT_MULTIPLIER = 5;

	/**
	 * isFatalError matches each entry against a throwable's simple class name or, as a regular
	 * expression, against its whole message.
	 */
	private String[] fatalErrors = new String[]{
		IllegalAccessException.class.getSimpleName()
		, InterruptedException.class.getSimpleName() };
	/**
	 * Defaults to the simple name of the java.util.concurrent TimeoutException; isResettableError
	 * matches entries the same way as fatalErrors.
	 */
	private String[] resettableErrors = new String[]{ TimeoutException.class.getSimpleName() };
	private int maxPendingRetries = 3;
	private boolean skipNavReloadOnLast = true;
	private boolean reloadOnEventableError = true;
	private boolean restartOnEventableError = false;
	private String currentElementAttr = MOBO_SYNC_ELEM_ATTR;
	private int priority = -1;
	private boolean autoHttpDecode = true;
	private DialogConfig[] dialogs = new DialogConfig[0];
	private boolean restoreToBrowserUrl = false;

	public CompareConfig[] getCompares()
	{
		return compares;
	}

	/**
	 * Returns every compare whose isMatch accepts the sub-path, in array order, in a new list;
	 * when no compares are configured it returns the shared immutable empty list, so callers must
	 * not add to the result.
	 */
	public List getComparesBySubPath(String subPath, boolean exact)
	{
		List out;

		if( compares == null )
		{
			out = Collections.emptyList();
		}
		else
		{
			out = new LinkedList();

			for( CompareConfig c : compares )
			{
				if( c.isMatch(subPath, exact) )
				{
					out.add(c);
				}
			}
		}

		return out;
	}

	public String getCurrentElementAttr()
	{
		return currentElementAttr;
	}

	public int getDepth()
	{
		return depth;
	}

	/**
	 * Throws while depthMax is negative, which is its default -1 state; a value stored through
	 * setDepthMax is never above MAX_SYNC_DEPTH.
	 */
	public int getDepthMax() throws NotFoundException
	{
		if( depthMax < 0 )
			throw new NotFoundException("No custom sync depth defined");

		return depthMax;
	}

	public DialogConfig[] getDialogs()
	{
		return dialogs;
	}

	public RequestMatcherConfig[] getDownloads()
	{
		return downloads;
	}

	public EventableConfig[] getEventableCandidates()
	{
		return eventableCandidates;
	}

	/**
	 * Unlike getEventablesBySubPath, a null candidates array is reported as NotFoundException
	 * instead of being handed to the helper.
	 */
	public List getEventableCandidatesBySubPath(String subPath, boolean exact) throws NotFoundException
	{
		if( eventableCandidates == null )
			throw new NotFoundException("No candidates configured");

		return EventableConfig.getEventablesHelper(eventableCandidates, subPath, exact);
	}

	public EventableConfig[] getEventables()
	{
		return eventables;
	}

	public List getEventablesBySubPath(String subPath, boolean exact)
	{
		return EventableConfig.getEventablesHelper(eventables, subPath, exact);
	}

	public RequestMatcherConfig[] getExcludes()
	{
		return excludes;
	}

	public String[] getFatalErrors()
	{
		return fatalErrors;
	}

	public int getIdleCpuThreshold()
	{
		return idleCpuThreshold;
	}

	public AccountMatchConfig[] getIncludes()
	{
		return includes;
	}

	public int getIncrSyncProcessExitDelay()
	{
		return incrSyncProcessExitDelay;
	}

	/**
	 * Delegates the lookup over includes to AccountMatchConfig.getFirstMatch; its
	 * NotFoundException propagates to the caller.
	 */
	public AccountMatchConfig getMatchingInclude(Account account, boolean exact, String path, String host, String query) throws NotFoundException
	{
		return AccountMatchConfig.getFirstMatch(includes, account, exact, path, host, query);
	}

	public int getMaxAsyncConcurrent()
	{
		return maxAsyncConcurrent;
	}

	public int getMaxPendingRetries()
	{
		return maxPendingRetries;
	}

	public long getMinFreshTime()
	{
		return minFreshTime;
	}

	public int getPriority()
	{
		return priority;
	}

	/**
	 * With the defaults the derived value is 60000 times 5, giving 300000; the product is computed
	 * in int and then widened to long.
	 */
	public long getProgressTimeout()
	{
		// if user has specified a time, use it
		// otherwise, let's use 5x the standard timeout
		return progressTimeout == null ? timeout * DEFAULT_PROGRESSTIMEOUT_MULTIPLIER : progressTimeout;
	}

	public int getRemoteSyncProcessExitDelay()
	{
		return remoteSyncProcessExitDelay;
	}

	public String[] getResettableErrors()
	{
		return resettableErrors;
	}

	public String getRestoreMode() throws NotFoundException
	{
		if( restoreMode == null )
			throw new NotFoundException("No restore mode set");

		return restoreMode;
	}

	/**
	 * Returns the exit delay for a sync that runs in the foreground, or -1. The incremental test
	 * comes first, but a request that is incremental and set to run in the background falls
	 * through to the remote test. With the defaults an incremental-only request gets -1, because
	 * incrSyncInBackground is true, while a remote request gets remoteSyncProcessExitDelay, 10000.
	 */
	public int getSyncProcessExitDelay(CrawlRequest request)
	{
		int out = -1;

		if( request.isIncrementalSync() && !isIncrSyncInBackground() )
		{
			out = getIncrSyncProcessExitDelay();
		}
		else if( request.isRemoteSync() && !isRemoteSyncInBackground() )
		{
			out = getRemoteSyncProcessExitDelay();
		}

		return out;
	}

	public double getThreshold()
	{
		return threshold;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public long getTimeoutFile()
	{
		return timeoutFile;
	}

	public boolean isAttrNameLowerCase()
	{
		return attrNameLowerCase;
	}

	public boolean isAutoHttpDecode()
	{
		return autoHttpDecode;
	}

	public boolean isDetectDownload()
	{
		return detectDownload;
	}

	/**
	 * Returns true when the last path segment, without any fragment, matches a configured download
	 * matcher or, failing that, a built-in one; host and query are passed through unchanged.
	 */
	public boolean isDownload(boolean exact, String path, String host, String query)
	{
		boolean out = true;

		int trailIndex = path.lastIndexOf('/');

		// Keeps only the text after the last slash, so '/files/report.pdf#p2' becomes
		// 'report.pdf#p2'; a path ending in '/' or containing no slash is left whole.
		if( trailIndex >= 0 && trailIndex < ( path.length() - 1 ) )
		{
			path = path.substring(trailIndex + 1);
		}

		// strip out frag
		int fragIndex = path.indexOf('#');
		// The index must be above 0, so a segment that starts with '#' keeps its fragment;
		// 'report.pdf#p2' becomes 'report.pdf'.
		if( fragIndex > 0 )
		{
			path = path.substring(0, fragIndex);
		}

		// Configured matchers are tried before DOWNLOADS_URLS, and since out is always true here
		// the first hit in either list returns true.
		for( RequestMatcherConfig r : downloads )
		{
			if( r.isMatch(exact, path, host, query) )
			{
				return out;
			}
		}

		for( RequestMatcherConfig r : DOWNLOADS_URLS )
		{
			if( r.isMatch(exact, path, host, query) )
			{
				return out;
			}
		}

		return false;
	}

	public boolean isDownloadEndsNav()
	{
		return downloadEndsNav;
	}

	public boolean isDownloadWithoutNav()
	{
		return downloadWithoutNav;
	}

	public boolean isExcluded(boolean exact, String path, String host, String query)
	{
		boolean out = false;

		try
		{
			// getFirstMatch signals no match by throwing NotFoundException, so reaching the next
			// line means some exclude matched.
			RequestMatcherConfig.getFirstMatch(excludes, exact, path, host, query);
			out = true;
		}
		catch( NotFoundException e )
		{
			// do nothing - not
			// excluded
		}

		return out;
	}

	/**
	 * Stops at the first entry that equals the simple class name or, through String.matches,
	 * matches the entire message. A subclass has its own simple name, so it is not caught by its
	 * parent's name. An entry '.*refused.*' matches the message 'Connection refused', while
	 * 'refused' alone does not, and entries are compiled as regular expressions whenever the
	 * message is non-null.
	 */
	public boolean isFatalError(Throwable t)
	{
		boolean out = false;

		for( String e : fatalErrors )
		{
			if( t.getClass().getSimpleName().equals(e) || ( t.getMessage() != null && t.getMessage().matches(e) ) )
			{
				out = true;
				break;
			}
		}

		return out;
	}

	public boolean isIncrSyncCancellable()
	{
		return incrSyncCancellable;
	}

	public boolean isIncrSyncInBackground()
	{
		return incrSyncInBackground;
	}

	public boolean isIncrSyncPausable()
	{
		return incrSyncPausable;
	}

	public boolean isNewWindowEndsNav()
	{
		return newWindowEndsNav;
	}

	public boolean isReloadOnEventableError()
	{
		return reloadOnEventableError;
	}

	public boolean isRemoteSyncCancellable()
	{
		return remoteSyncCancellable;
	}

	public boolean isRemoteSyncInBackground()
	{
		return remoteSyncInBackground;
	}

	public boolean isRemoteSyncPausable()
	{
		return remoteSyncPausable;
	}

	public boolean isRequireIdleCpu()
	{
		return requireIdleCpu;
	}

	/**
	 * Applies the same test as isFatalError, using resettableErrors.
	 */
	public boolean isResettableError(Throwable t)
	{
		boolean out = false;

		for( String e : resettableErrors )
		{
			if( t.getClass().getSimpleName().equals(e) || ( t.getMessage() != null && t.getMessage().matches(e) ) )
			{
				out = true;
				break;
			}
		}

		return out;
	}

	public boolean isRestartOnEventableError()
	{
		return restartOnEventableError;
	}

	public boolean isRestoreToBrowserUrl()
	{
		return restoreToBrowserUrl;
	}

	public boolean isSkipNavReloadOnLast()
	{
		return skipNavReloadOnLast;
	}

	public boolean isStopOnError()
	{
		return stopOnError;
	}

	public boolean isUrlAccountScoped()
	{
		return urlAccountScoped;
	}

	public boolean isUrlScoped()
	{
		return urlScoped;
	}

	public boolean isWaitQuiesced()
	{
		return waitQuiesced;
	}

	public void setAttrNameLowerCase(boolean attrNameLowerCase)
	{
		this.attrNameLowerCase = attrNameLowerCase;
	}

	public void setAutoHttpDecode(boolean autoHttpDecode)
	{
		this.autoHttpDecode = autoHttpDecode;
	}

	public void setCompares(CompareConfig[] compares)
	{
		this.compares = compares;
	}

	public void setCurrentElementAttr(String currentElementAttr)
	{
		this.currentElementAttr = currentElementAttr;
	}

	/**
	 * Clamping happens only if depthMax is positive when this is called, so setDepthMax must come
	 * first; with depthMax 10, setDepth(25) stores 10. A later setDepthMax does not re-clamp the
	 * stored depth, and no lower bound is enforced.
	 */
	public void setDepth(int depth)
	{
		// keep current depth within depth max
		if( depthMax > 0 )
		{
			this.depth = depth > depthMax ? depthMax : depth;
		}
		else
		{
			this.depth = depth;
		}
	}

	/**
	 * Negative values are stored as given and keep getDepthMax throwing, and 150 is stored as 99;
	 * a value of 0 makes getDepthMax return 0 while setDepth still skips clamping.
	 */
	public void setDepthMax(int max)
	{
		// don't allow max to exceed abs
		// max
		this.depthMax = max > MAX_SYNC_DEPTH ? MAX_SYNC_DEPTH : max;
	}

	public void setDetectDownload(boolean detectDownload)
	{
		this.detectDownload = detectDownload;
	}

	public void setDialogs(DialogConfig[] dialogs)
	{
		this.dialogs = dialogs;
	}

	public void setDownloadEndsNav(boolean downloadEndsNav)
	{
		this.downloadEndsNav = downloadEndsNav;
	}

	public void setDownloadWithoutNav(boolean downloadWithoutNav)
	{
		this.downloadWithoutNav = downloadWithoutNav;
	}

	public void setDownloads(RequestMatcherConfig[] downloads)
	{
		this.downloads = downloads;
	}

	public void setEventableCandidates(EventableConfig[] eventableCandidates)
	{
		this.eventableCandidates = eventableCandidates;
	}

	public void setEventables(EventableConfig[] eventables)
	{
		this.eventables = eventables;
	}

	public void setExcludes(RequestMatcherConfig[] excludes)
	{
		this.excludes = excludes;
	}

	public void setFatalErrors(String[] fatalErrors)
	{
		this.fatalErrors = fatalErrors;
	}

	public void setIdleCpuThreshold(int idleCpuThreshold)
	{
		// the given value is ignored; the threshold keeps its default
	}

	public void setIncludes(AccountMatchConfig[] includes)
	{
		this.includes = includes;
	}

	public void setIncrSyncCancellable(boolean incrSyncCancellable)
	{
		this.incrSyncCancellable = incrSyncCancellable;
	}

	public void setIncrSyncInBackground(boolean incrSyncInBackground)
	{
		this.incrSyncInBackground = incrSyncInBackground;
	}

	public void setIncrSyncPausable(boolean incrSyncPausable)
	{
		this.incrSyncPausable = incrSyncPausable;
	}

	public void setIncrSyncProcessExitDelay(int incrSyncProcessExitDelay)
	{
		this.incrSyncProcessExitDelay = incrSyncProcessExitDelay;
	}

	public void setMaxAsyncConcurrent(int maxAsyncConcurrent)
	{
		this.maxAsyncConcurrent = maxAsyncConcurrent;
	}

	public void setMaxPendingRetries(int maxPendingRetries)
	{
		this.maxPendingRetries = maxPendingRetries;
	}

	public void setMinFreshTime(long minFreshTime)
	{
		this.minFreshTime = minFreshTime;
	}

	public void setNewWindowEndsNav(boolean newWindowEndsNav)
	{
		this.newWindowEndsNav = newWindowEndsNav;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public void setProgressTimeout(long timeoutMillis)
	{
		this.progressTimeout = timeoutMillis;
	}

	public void setReloadOnEventableError(boolean reloadOnEventableError)
	{
		this.reloadOnEventableError = reloadOnEventableError;
	}

	public void setRemoteSyncCancellable(boolean remoteSyncCancellable)
	{
		this.remoteSyncCancellable = remoteSyncCancellable;
	}

	public void setRemoteSyncInBackground(boolean remoteSyncInBackground)
	{
		this.remoteSyncInBackground = remoteSyncInBackground;
	}

	public void setRemoteSyncPausable(boolean remoteSyncPausable)
	{
		this.remoteSyncPausable = remoteSyncPausable;
	}

	public void setRemoteSyncProcessExitDelay(int remoteSyncProcessExitDelay)
	{
		this.remoteSyncProcessExitDelay = remoteSyncProcessExitDelay;
	}

	public void setRequireIdleCpu(boolean requireIdleCpu)
	{
		this.requireIdleCpu = requireIdleCpu;
	}

	public void setResettableErrors(String[] resettableErrors)
	{
		this.resettableErrors = resettableErrors;
	}

	public void setRestartOnEventableError(boolean restartOnEventableError)
	{
		this.restartOnEventableError = restartOnEventableError;
	}

	public void setRestoreMode(String restoreMode)
	{
		this.restoreMode = restoreMode;
	}

	public void setRestoreToBrowserUrl(boolean restoreToBrowserUrl)
	{
		this.restoreToBrowserUrl = restoreToBrowserUrl;
	}

	public void setSkipNavReloadOnLast(boolean skipNavReloadOnLast)
	{
		this.skipNavReloadOnLast = skipNavReloadOnLast;
	}

	public void setStopOnError(boolean stopOnError)
	{
		this.stopOnError = stopOnError;
	}

	public void setThreshold(double threshold)
	{
		this.threshold = threshold;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public void setTimeoutFile(long timeoutFile)
	{
		this.timeoutFile = timeoutFile;
	}

	public void setUrlAccountScoped(boolean urlAccountScoped)
	{
		this.urlAccountScoped = urlAccountScoped;
	}

	public void setUrlScoped(boolean urlScoped)
	{
		this.urlScoped = urlScoped;
	}

	public void setWaitQuiesced(boolean waitQuiesced)
	{
		this.waitQuiesced = waitQuiesced;
	}

	/**
	 * Validates only eventables and compares, each in array order, and skips a null array; no
	 * other setting is checked here.
	 */
	@Override
	public void validate()
	{
		if( eventables != null )
		{
			for( EventableConfig e : eventables )
			{
				e.validate();
			}
		}

		if( compares != null )
		{
			for( CompareConfig c : compares )
			{
				c.validate();
			}
		}
	}

	/**
	 * Non-static inner class, so each instance needs an enclosing CrawlConfig. Pairs a text
	 * pattern with an action string, and text and its compiled form stay in step because the
	 * constructor and setText both go through the same compile.
	 */
	public class DialogConfig extends SubPathConfigAbstract
	{
		private static final long serialVersionUID = -3076908109981834340L;
		private String text;
		private Pattern textPattern;
		private String action;

		public DialogConfig(String text, String action)
		{
			setText(text);
			this.action = action;
		}

		public String getAction()
		{
			return action;
		}

		public String getText()
		{
			return text;
		}

		public Pattern getTextPattern()
		{
			return textPattern;
		}

		public void setAction(String action)
		{
			this.action = action;
		}

		/**
		 * Compiles with DOTALL so '.' also matches line breaks. A null text throws
		 * NullPointerException, and an invalid pattern throws PatternSyntaxException; in both
		 * cases text has already changed while textPattern keeps its old value.
		 */
		public void setText(String text)
		{
			this.text = text;
			this.textPattern = Pattern.compile(text, Pattern.DOTALL);
		}
	}
}
