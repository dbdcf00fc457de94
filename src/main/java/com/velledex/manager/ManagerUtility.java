/*
 * Static helpers for the manager process: creating and starting accounts, backing up the account
 * database, HTTP downloads, running external programs, updating preferences, loading crawl plans
 * and day or time arithmetic for schedules. Creating an account runs a duplicate check, stores the
 * account, shows it in the GUI, then backs up the database and queues cache building for it. The
 * download helpers form a chain: createHttpRequester builds a request with client headers,
 * downloadResponseEx sends it, and downloadResponse, downloadData and downloadString turn any
 * non-200 status into an exception.
 */
package com.velledex.manager;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.crawl.CrawlPlan;
import com.velledex.common.crawl.CrawlPlan.CrawlSequence;
import com.velledex.common.crawl.CrawlRequest.OPEN_ACTION;
import com.velledex.common.crawl.ProtocolCrawlRequest;
import com.velledex.common.crawl.ProtocolCrawlRequest.ProtocolCrawlAction;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.cache.WriteRequestMetaInfo;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.manager.Manager;
import com.velledex.common.manager.ManagerGUI;
import com.velledex.common.manager.MoboMmcLogger;
import com.velledex.common.manager.MoboMmcLoggerFactory;
import com.velledex.manager.servers.LocalAccountManager;
import com.velledex.manager.servers.LocalPreferencesManager;
import com.velledex.manager.servers.OdbMainInstance;
import com.velledex.manager.servers.OdbManagerFactory;
import com.velledex.manager.statistics.ManagementConsoleManager;
import com.velledex.rmi.RemoteException;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpFile;
import com.velledex.web.http.HttpFileAPI;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpRequesterAPI.Flag;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.http.HttpResponse.HttpStatusLine;
import com.velledex.web.http.extended.HttpFileEx;
import com.velledex.web.net.UrlHelper;
import com.velverex.agent.messaging.model.Day;
import com.velverex.agent.messaging.model.TimeOfDay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JDialog;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

public final class ManagerUtility {
	/**
	 * Read once when the class loads; null when the environment variable is not set.
	 */
	public static final String PROCESSWATCHER_DIR = System.getenv( "mobo_processwatcher_dir" );

	public static final String PROCESSWATCHER_DISABLE = System.getenv( "mobo_disable_processwatcher" );

	public static final String MOBOINDEXER_DIR = System.getenv( "mobo_indexer_dir" );

	public static final String PROCESSWATCHER_FILE = "MoboProcessWatcher.exe";

	public static final String MOBOINDEXER_FILE = "MoboIndexer.exe";

	/**
	 * Set in the static block when the system property mobo.isjunit equals true, ignoring case;
	 * false otherwise.
	 */
	private static boolean IS_JUNIT = false;
	private static final Logger LOGGER;
	private static final MoboMmcLogger MMC;
	
	/**
	 * Used as the timeout for the requests sent by downloadFile and downloadResponseEx.
	 */
	private static final int REQUEST_TIMEOUT = 60000;  //60 Seconds.

	static {
		String junit = System.getProperty( "mobo.isjunit" );
		if ( junit != null && junit.equalsIgnoreCase( "true" ) )
			IS_JUNIT = true;

		LOGGER = MoboLogger.INSTANCE.getLogger( ManagerUtility.class.getName() );
		MMC = MoboMmcLoggerFactory.getLogger( ManagerUtility.class );
	}

	public static enum CRAWLER_WAIT_MODE {
		NO_WAIT, WAIT_START, WAIT_ALL
	};

	private ManagerUtility() {
	}

	/**
	 * Backs up the account database before queuing cache building for the account; a failed backup
	 * is only logged and does not stop the start.
	 */
	public static void addAccountPostProcessing(Account acct, boolean add) {
		backupAccounts();
		startAccountServices( acct );
	}

	/**
	 * Returns true when the backup call completes and false when it throws IOException, which is
	 * logged as an error.
	 */
	public static boolean backupAccounts() {
		boolean ok;

		try {
			LOGGER.info( "Backing up account database: " + OdbMainInstance.getPath() );
			OdbManagerFactory.backup( OdbMainInstance.getPath() );
			ok = true;
		} catch ( IOException ioex ) {
			ok = false;
			LOGGER.error( "Unable to backup account database", ioex );
		}

		return ok;
	}

	/**
	 * Blocks until the process exits. Its output and error output are read to the end as one
	 * stream, so it never waits on a full pipe. The exit code is ignored, and IO or interrupt
	 * errors are logged at debug level only.
	 */
	public static void callEXE(String cmd) {
		try {
			// The command is split on runs of whitespace with no quote handling, so "a  b" yields
			// the program a with one argument b.
			Process process = new ProcessBuilder( cmd.trim().split( "\\s+" ) ).redirectErrorStream( true ).start();
			// Closing stdin gives the child end of input at once, so a program that reads input
			// does not wait for it.
			process.getOutputStream().close();
			try ( InputStream output = process.getInputStream() ) {
				IOUtils.consume( output );
			}
			process.waitFor();
		} catch ( IOException ex ) {
			LOGGER.debug( ex );
		} catch ( InterruptedException ex ) {
			LOGGER.debug( ex );
		}
	}

	public static void createAndStartAccount(Account acct) throws AlreadyExistsException {
		createAndStartAccount( acct, false );
	}

	/**
	 * The duplicate check runs before createObject, so a duplicate throws before anything is
	 * stored or shown; passing true skips the check entirely.
	 */
	public static void createAndStartAccount(Account acct, boolean ignoreExistingAcctCheck) throws AlreadyExistsException {

		if ( !ignoreExistingAcctCheck && isExistingAccount( acct ) ) {
			throw new AlreadyExistsException( "Acct: " + acct + " not added, already exists" );
		}

		Manager.getInstance().getAccountManager().createObject( acct );
		ManagerGUI.getManagerGUI().addAccountToGui( acct, false );

		addAccountPostProcessing( acct, true );
	}

	public static HttpFileAPI createHttpRequester(String method, String urlString, String headers, byte[] body)
			throws MalformedURLException, ParseException {
		return createHttpRequester( method, urlString, headers, body, true );
	}

	/**
	 * useExtended picks HttpFileEx over plain HttpFile; either way the user agent from the global
	 * config is added and the client version header is set from the running build.
	 */
	public static HttpFileAPI createHttpRequester(String method, String urlString, String headers, byte[] body, boolean useExtended)
			throws MalformedURLException, ParseException {
		HttpFile httpRequester;

		if ( useExtended )
			httpRequester = new HttpFileEx( method, urlString, headers, body );
		else
			httpRequester = new HttpFile( method, urlString, headers, body );

		httpRequester.getRequest().getHeaders().addHeader( MoboConfigInstance.get().getGlobal().getUserAgent() );
		httpRequester.getRequest().getHeaders()
				.setValue( HttpHeaderType.MOBO_CLIENT_VERSION, ImplementationVersion.getCurrentVersion().toString() );

		return httpRequester;
	}

	public static byte[] downloadData(String urlString) throws IOException {

		HttpResponse response = downloadResponse( urlString );

		return response.getBody();
	}

	/**
	 * Returns an HTTP status instead of throwing: 404 when the requester cannot be built, the
	 * request throws or no response comes back; the server's code for any non-200 reply; and 200
	 * only after the body is written to filename. If writing the file fails, the result stays 404.
	 */
	public static int downloadFile(String url, String filename) {

		HttpFileAPI requester;

		int http_response_code = 404;

		try {
			requester = createHttpRequester( "GET", url, null, null );
		} catch ( ParseException pex ) {
			LOGGER.error( "ParseException reading " + url, pex );
			return http_response_code;
		} catch ( MalformedURLException mfex ) {
			LOGGER.error( "Malformed URL " + url, mfex );
			return http_response_code;
		}

		HttpResponse response;

		try {
			response = requester.request( REQUEST_TIMEOUT, Flag.FORCE_ORIGIN, Flag.REFRESH_SETTINGS );
		} catch ( Exception ex ) {
			LOGGER.error( "Exception requesting " + url, ex );
			return http_response_code;
		}

		if ( response == null || response.getStatusLine().getStatusCode() != 200 ) {
			LOGGER.warn( (response == null ? "No response" : response.getStatusLine()) + " returned for " + url );
			return response == null ? 404 : response.getStatusLine().getStatusCode();
		}

		try {
			byte[] body = response.getBody();
			FileOutputStream out = new FileOutputStream( filename );
			try {
				out.write( body );
				out.flush();
				http_response_code = 200;
			} finally {
				out.close();
			}
		} catch ( Exception ex ) {
			LOGGER.error( "Exception writing response from " + url + " to" + filename, ex );
			return http_response_code;
		}

		return http_response_code;
	}

	/**
	 * 200 returns the response, 404 throws FileNotFoundException and any other code throws
	 * IOException, each carrying the reason phrase.
	 */
	public static HttpResponse downloadResponse(String urlString) throws IOException {

		HttpResponse response = downloadResponseEx( urlString );
		HttpStatusLine status = response.getStatusLine();
		if ( status.getStatusCode() == 200 )
			return response;

		if ( status.getStatusCode() == 404 )
			throw new FileNotFoundException( status.getReasonPhrase() );

		throw new IOException( status.getReasonPhrase() );
	}

	public static HttpResponse downloadResponseEx(String urlString) throws IOException {

		return downloadResponseEx( urlString, true );
	}

	/**
	 * usePST is passed on as useExtended, so true selects HttpFileEx. Parse and request failures
	 * are wrapped in IOException, and a null response also throws, so callers always get a
	 * non-null response.
	 */
	public static HttpResponse downloadResponseEx(String urlString, boolean usePST) throws IOException {

		HttpFileAPI httpRequester;

		try {
			httpRequester = createHttpRequester( "GET", urlString, null, null, usePST );
		} catch ( ParseException pex ) {
			throw new IOException( pex );
		}

		HttpResponse response;

		try {
			response = httpRequester.request( REQUEST_TIMEOUT, Flag.FORCE_ORIGIN, Flag.REFRESH_SETTINGS );
		} catch ( Exception mfex ) {
			throw new IOException( mfex );
		}

		if ( response == null )
			throw new IOException( "No http response from: " + urlString );

		return response;
	}

	public static String downloadString(String url) throws IOException {

		HttpResponse response = downloadResponse( url );
		return response.getBodyString();
	}

	public static void encryptCache(boolean enable, boolean wait) {
	}

	/**
	 * Maps 0 to MON through 6 to SUN; any other index, negatives included, returns null.
	 */
	public static Day extractDay(int index) {
		Day day;
		switch ( index ) {
		case 0:
			day = Day.MON;
			break;
		case 1:
			day = Day.TUE;
			break;
		case 2:
			day = Day.WED;
			break;
		case 3:
			day = Day.THU;
			break;
		case 4:
			day = Day.FRI;
			break;
		case 5:
			day = Day.SAT;
			break;
		case 6:
			day = Day.SUN;
			break;
		default:
			day = null;
			break;
		}
		return day;
	}

	/**
	 * A SecurityException while checking is logged and treated as not existing.
	 */
	public static boolean fileExists(String filename) {
		try {
			if ( (new File( filename )).exists() )
				return true;
		} catch ( SecurityException sex ) {
			LOGGER.error( sex, sex );
		}

		return false;
	}

	/**
	 * Any failure while marking the manager unhealthy or stopping it is swallowed, so System.exit
	 * is always reached with rval as the exit status.
	 */
	public static void forceRestart(int rval) {
		LOGGER.fatal( "Forcing restart: rval=" + rval );
		try {
			ManagerAPI manager = Manager.getInstance();
			manager.setHealthy( false );
			manager.stop( false, false );
		} catch ( Throwable e ) {
		}
		System.exit( rval );
	}

	/**
	 * Loads the first stored Preferences object. Any exception is logged and rethrown as
	 * IllegalStateException, so callers get no checked error from here.
	 */
	public static Preferences getActualPreference() {
		try {
			return LocalPreferencesManager.getInstance().getFirst( null );
		} catch ( Exception ex ) {
			LOGGER.info( "Unable to access global preferences", ex );
			throw new IllegalStateException( "Unexpected error reading prefs", ex );
		}
	}

	/**
	 * Parses the YAML file at path straight into a CrawlPlan with SnakeYAML; a missing file throws
	 * FileNotFoundException before any parsing.
	 */
	public static CrawlPlan getPlan(String path) throws FileNotFoundException {
		CrawlPlan plan;

		Yaml yaml = new Yaml();
		plan = yaml.loadAs( new FileReader( path ), CrawlPlan.class );

		return plan;
	}

	public static boolean getUserCommandOnBadODB() {
		return false;
	}

	public static boolean isEmailAddrValid(String email) {
		return false;
	}

	/**
	 * Scans all stored accounts and skips any equal to acct itself. Another account counts as a
	 * duplicate only when its URL or site aliases match acct's URL and its username also matches.
	 * The URLs are compared ignoring case if either account's app asks for it.
	 */
	public static boolean isExistingAccount(Account acct) {
		Account accts[] = LocalAccountManager.getInstance().getAll();

		for ( Account nextAcct : accts ) {
			if ( nextAcct.equals( acct ) )
				continue;
			boolean isUrlIgnoreCaseAll = AccountHelper.getApp( nextAcct ).isUrlIgnoreCase()
					|| AccountHelper.getApp( acct ).isUrlIgnoreCase();
			if ( UrlHelper.isUrlSame( nextAcct.getUrl(), nextAcct.getSiteAliasesPatterns(), acct.getUrl(), isUrlIgnoreCaseAll, true, false ) ) {
				if ( AccountHelper.isUsernameMatch( nextAcct, acct.getUser() ) )
					return true;
			}
		}

		return false;
	}

	/**
	 * Builds a one-action crawl request from the sequence. Its header text is parsed into an
	 * HttpRequest whose method, headers and body fill the action, aimed at the sequence start URL.
	 * The request opens with EDIT and carries meta info whose display name, for a GET to /x, reads
	 * Pending Request: GET /x.
	 */
	public static ProtocolCrawlRequest makePendingItem(Account acct, CrawlSequence sequence)
			throws IOException, ParseException {

		HttpRequest hreq = new HttpRequest( sequence.getHeaders(), true );

		ProtocolCrawlAction action = new ProtocolCrawlAction( acct.getUid(), hreq.getRequestLine().getMethod(), sequence.getStartUrl(), hreq
				.getHeaders().toString(), hreq.getBody() );

		ProtocolCrawlRequest request = new ProtocolCrawlRequest( acct.getUid(), null, new ProtocolCrawlAction[] { action }, OPEN_ACTION.EDIT );

		WriteRequestMetaInfo info = new WriteRequestMetaInfo( acct.getUid(), sequence.getStartUrl(), action, false );
		final String DISPLAY_NAME = "Pending Request: " + hreq.getRequestLine().getMethod() + " " + hreq.getRequestLine().getUri();
		info.setDisplayName( DISPLAY_NAME );
		info.setPendingItemLocation( sequence.getStartUrl() );

		request.setWriteRequestMetaInfo( info );

		return request;
	}

	/**
	 * Sorts the days by natural order and returns the ordinal of the last one. Elements must be
	 * Day, and an empty set makes TreeSet.last throw NoSuchElementException.
	 */
	public static int maxDay(Set days) {

		TreeSet sortedDays = new TreeSet( days );

		return ((Day) sortedDays.last()).ordinal();
	}

	/**
	 * Minutes from min forward to max, wrapping past midnight. For example, min 22:30 is 1350 and
	 * max 01:15 is 75, so the result is 1440 + (75 - 1350) = 165. Equal times give 0, never 1440.
	 */
	public static int minuteRange(TimeOfDay min, TimeOfDay max) {

		int maxHour = max.getHours24() * 60 + max.getMinutes();
		int minHour = min.getHours24() * 60 + min.getMinutes();

		if ( maxHour >= minHour )
			return maxHour - minHour;
		else
			return (24 * 60) + (maxHour - minHour);
	}

	public static void resetSyncSchedule(Account acct) {
		return;
	}

	public static void savePreferences(Preferences prefs) throws ObjectManagerException {
		LocalPreferencesManager.getInstance().updateObject( prefs );
	}

	public static void setDisabledMode(boolean disable) {
		ManagementConsoleManager.getInstance().setMmcDisabledMode( disable );
	}

	public static void setSystemLookAndFeel() {
		return;
	}

	public static void showDialogAlert(String message, boolean modal) {
		return;
	}

	public static boolean showDialogConfirm(JDialog owner, String text, String title) {
		return false;
	}

	public static boolean silentUpdate(String msiPath) {
		return false;
	}

	/**
	 * True when the global config turns the watcher off, or when the mobo_disable_processwatcher
	 * variable equals true, ignoring case.
	 */
	public static boolean skipProcessWatcher() {
		return !MoboConfigInstance.get().getGlobal().isUseProcessWatcher()
				|| (PROCESSWATCHER_DISABLE != null && PROCESSWATCHER_DISABLE.equalsIgnoreCase( "true" ));
	}

	public static void startAccountServices(Account acct) {
		CacheUsage.INSTANCE.enqueueBuildSortedCacheList( new Account[] { acct } );
	}

	/**
	 * Checked errors from reading the account list become IllegalStateException, thrown before any
	 * account is started.
	 */
	public static void startAllAccounts() {
		try {
			Account accts[] = Manager.getInstance().getAccountManager().getAll();
			for ( Account nextAcct : accts )
				startAccountServices( nextAcct );
		} catch ( ObjectManagerException ospex ) {
			throw new IllegalStateException( ospex );
		} catch ( RemoteException rpex ) {
			throw new IllegalStateException( rpex );
		}
	}

	public static void stopAccountServices(Account acct, boolean wait) {
		return;
	}

	public static void stopProcessWatcher() {
	}

	/**
	 * Copies intercept and browser settings from global into the stored preferences and saves
	 * them. A missing module blacklist keeps the old value, while a missing process blacklist or
	 * injection-process list is cleared to null. A failed save is logged as fatal and not thrown.
	 */
	public static void updateGlobalPreferences(GlobalConfig global) {
		Preferences prefs = getActualPreference();
		prefs.setAllowWinINetCache( global.isAllowWinINetCache() );
		prefs.setToolbarOpenInNewBrowser( global.isToolbarOpenInNewBrowser() );
		try {
			prefs.setInterceptModuleBlackList( global.getInterceptModuleBlackList() );
		} catch ( NotFoundException nex ) {
		}
		try {
			prefs.setInterceptProcessBlackList( global.getInterceptProcessBlackList() );
		} catch ( NotFoundException nex ) {
			prefs.setInterceptProcessBlackList( null );
		}
		try {
			prefs.setInterceptInjectionProcesses( global.getInterceptInjectionProcesses() );
		} catch ( NotFoundException nex ) {
			prefs.setInterceptInjectionProcesses( null );
		}
		prefs.setBypassInterceptTest( global.isBypassInterceptTest() );
		prefs.setAsyncBrowserStartIntercept( global.isAsyncBrowserStartIntercept() );
		prefs.setDeferredStartIntercept( global.isDeferredStartIntercept() );

		try {
			savePreferences( prefs );
		} catch ( ObjectManagerException osex ) {
			LOGGER.fatal( "Unable to access global preferences", osex );
		}
	}

	/**
	 * A Random whose no-argument nextInt returns values from 0 up to but not including the bound;
	 * other methods keep Random's behaviour.
	 */
	public static class RangeRandom extends Random {

		private static final long serialVersionUID = 1L;
		private final int intMaxExclusive;

		/**
		 * maxExclusive must be positive, since Random.nextInt(int) throws IllegalArgumentException
		 * otherwise; that happens on each nextInt call, not here.
		 */
		public RangeRandom(int maxExclusive) {
			this.intMaxExclusive = maxExclusive;
		}

		@Override
		public int nextInt() {
			return super.nextInt( intMaxExclusive );
		}
	}
}
