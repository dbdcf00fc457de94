/*
 * Sends an account's stored pending crawl requests one at a time through a crawler monitor,
 * records each outcome back to the request store, and schedules restarts when a send fails in a
 * retryable way. register installs a connectivity callback that calls submit when the account
 * comes up, and submit runs send on the executor. send fetches the requests again on each pass,
 * hands incremental or remote syncs to the crawler runner, and passes the rest to sendRequest,
 * whose return value decides whether to resubmit now or later. The active account field and the
 * _accountSyncs map are shared between send and cleanupCrawlRequest, while deleteDone and
 * deletePending prune the store.
 */
package com.velledex.manager;

import com.velledex.common.config.CrawlConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.connectivity.ConnectStatusCallback;
import com.velledex.common.crawl.CrawlMonitor;
import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.crawl.CrawlRequestMatcher;
import com.velledex.common.crawl.CrawlStatus;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.accounts.AccountManagerMatcher;
import com.velledex.common.database.core.ObjectManagerAPI;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.manager.MoboMmcLogger;
import com.velledex.common.manager.MoboMmcLoggerFactory;
import com.velledex.common.manager.ProductInfo;
import com.velledex.manager.servers.ODBManager;
import com.velledex.manager.servers.ODBManager$OdbError;
import com.velledex.rmi.RemoteException;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.naming.LimitExceededException;

import org.apache.log4j.Logger;

/**
 * Manages the sending of pending requests for an account.
 */
public abstract class PendingRequesterImpl implements PendingRequesterAPI
{
  private final Logger LOGGER = MoboLogger.INSTANCE.getLogger(PendingRequesterImpl.class.getName());
  private final MoboMmcLogger MMC = MoboMmcLoggerFactory.getLogger(PendingRequesterImpl.class);

  /**
   * Number of passes the in-method loop of sendRequest makes; only a restartable error continues
   * to another pass, so such a request is sent at most three times before a timed retry.
   */
  private final int MAX_SEND_RETRIES = 3;

  /**
   * Base delay of 60000 ms for a timed retry; sendRequest multiplies it by the request's retry
   * count, so a second retry waits 120000 ms.
   */
  private final long RETRY_SEND_DELAY_MS = TimeUnit.MINUTES.toMillis(1);

  // Reserved account under which the pending requester's crawler runs.
  private final AccountHelper.RESERVED_UID MY_UID = AccountHelper.RESERVED_UID.SYNC_PENDING;

  /**
   *  A new pending/background sync cannot be started if an existing sync of
   *  the same accountUid exists within this map.
   */
  private final ConcurrentMap<Integer, CrawlRequest> _accountSyncs =
          new ConcurrentHashMap<Integer, CrawlRequest>();

  private final ObjectManagerAPI _reqMgr;  // CrawlRequest manager
  private final CrawlManagerAPI _crawlManager;
  private final CrawlerRunnerAPI _crawlerRunner;
  private final ManagerAPI _manager;
  final SystemTrayIconAPI _systemTrayUi;
  final ManagerGuiAPI _managerGui;
  private final ConnectivityTestingAPI _connectivityTester;
  private final ObjectManagerAPI _accountManager;

  private final ExecutorService _executor;
  /**
   * Set by setActive at the start of send and cleared in its finally block; getActive is only
   * valid between those two points.
   */
  private Account _account;  // Active account.

  public PendingRequesterImpl(ObjectManagerAPI reqMgr,
                              CrawlManagerAPI crawlManager,
                              CrawlerRunnerAPI crawlerRunner,
                              ManagerAPI manager,
                              SystemTrayIconAPI systemTrayUi,
                              ManagerGuiAPI managerGui,
                              ConnectivityTestingAPI connectivityTester,
                              ObjectManagerAPI accountManager,
                              ExecutorService executor)
  {
    _reqMgr = reqMgr;
    _crawlManager = crawlManager;
    _crawlerRunner = crawlerRunner;
    _manager = manager;
    _systemTrayUi = systemTrayUi;
    _managerGui = managerGui;
    _connectivityTester = connectivityTester;
    _accountManager = accountManager;
    _executor = executor;
  }

  /**
   * The assertions here and in getActive and setActive expect one send at a time to hold the
   * active account.
   */
  private void clearActive()
  { assert _account != null;
    _account = null; }

  private Account getActive()
  { assert _account != null;
    return _account; }

  /**
   * Builds the crawler under the reserved account, with tray messages at start and finish shown
   * only in debug or when isNotifyUser is set. A missing crawler executable becomes an
   * IllegalStateException. The two other caught exceptions fall through to the NotFoundException
   * at the end.
   */
  private CrawlMonitor getMonitor(final boolean isNotifyUser)
          throws NotFoundException
  { try  {
      return _crawlManager.initCrawler(MY_UID.getAccount(), EXIT_DELAY, Integer.MAX_VALUE,
        new CrawlMonitorCallback() {
          // Reports a start only if the base callback accepted the launch, so a refused launch
          // shows no tray message.
          public boolean onLaunch()
          { boolean started = false;
            if (super.onLaunch())
            { if (DebugHelper.IS_DEBUG || isNotifyUser)
                _systemTrayUi.displayMessage(ProductInfo.INSTANCE.getName() +
                        " Sync Pending - Started", null,
                        SystemTrayIcon.MessageLevel.INFO);
              started = true;
            }
            return started;
          }

          // Refreshes the server panel buttons after every termination, whether or not a message
          // was shown.
          public void onTerminate(CrawlStatus status)
          { super.onTerminate(status);
            if (DebugHelper.IS_DEBUG || isNotifyUser)
              _systemTrayUi.displayMessage(ProductInfo.INSTANCE.getName() +
                      " Sync Pending - Finished", null,
                      SystemTrayIcon.MessageLevel.INFO);
            _managerGui.setServerPanelButtonsStatus();
          }
        }, false); }
      catch (FileNotFoundException e)
      { throw new IllegalStateException("Crawler executable not found, bad config?", e); }
      catch (AlreadyExistsException impossible) { assert false; }
      catch (LimitExceededException impossible) { assert false; }
      // Reached only when initCrawler threw one of the two exceptions that are caught and ignored.
      throw new NotFoundException("Unable to start crawler."); }

  /**
   * Refill queue only with Requests not in accountSyncs.
   */
  private void refillQueue(Queue<CrawlRequest> queue, int accountUid)
  { CrawlRequest[] pendingReqs = getRequests(accountUid, false, true, false);
    // The queue is rebuilt from the store on every call, so requests stored during the send loop
    // are picked up. Any request still registered in _accountSyncs is left out, so a sync already
    // handed to the crawler runner is not polled again on each refill.
    queue.clear();
    for (CrawlRequest req : pendingReqs)
    { if (!_accountSyncs.containsValue(req))
        queue.offer(req); } }

  /**
   * Send a single request; update when done, delete if successful.
   *
   * @return  0 to restart the sync now, >0 to restart after that many ms;
   *          <0 to finish up with this request.
   */
  private long sendRequest(CrawlMonitor monitor, CrawlRequest req, CrawlConfig crawlerConfig)
  { long delay = -1;  // Done with this request.
    // delay stays -1 for success, a save conflict or a non-restartable error. It becomes 0 for an
    // unfinished or unhealthy crawl and the base retry delay after the last failed pass. result is
    // what the caller acts on.
    long result = -1;
    loop:
    for (int tries = 0;  tries < MAX_SEND_RETRIES;  tries++)
    { LOGGER.debug("Submitting pending request: uid=" + req.getUid() +
        " request=" + req);
      // Runs the crawl on the monitor; the request object carries the outcome that the checks
      // below read.
      monitor.startCrawl(req, true);
      if (!req.isDone())
      { LOGGER.error("Request failed to complete, keep pending: " + req +
          " uid=" + req.getUid());
        // Leave this request pending and restart.
        delay = 0;
        break loop; }
      // An unhealthy sync stops the monitor and asks the caller for an immediate restart, instead
      // of retrying within this loop.
      if (!req.getStatus().isSyncHealthy())
      { LOGGER.error("Sync needs restart: reason=" + req.getStatus());
        // Stop the sync but leave it pending; it is relaunched from here.
        assert req.getStatus().isCanRestart();
        monitor.stopCrawl();
        delay = 0;  // Restart right away.
        break loop; }
      // A save conflict keeps the request pending without a retry; deleteDone skips conflicted
      // requests so the user can still open and resolve them.
      if (req.getStatus().getIsSaveConflict())
      { LOGGER.warn("Request unsuccessful (save conflict), keep pending: " +
          req + " uid=" + req.getUid());
        _systemTrayUi.displayMessage(ProductInfo.INSTANCE.getName() + " Sync Pending Conflict/Error",
                "Open this pending item to resolve:\n" + req, SystemTrayIcon.MessageLevel.ERROR);
        break loop; }
      if (req.getStatus().isError())
      { if (!req.getStatus().isCanRestart())
        { String sErr = "Request unsuccessful (" + req.getStatus().getError() +
            "), terminating: " + req + " uid=" + req.getUid();
          LOGGER.warn(sErr);
          // Only requests with write meta info are reported to the user and the MMC log; other
          // terminal failures are only logged.
          if (req.getWriteRequestMetaInfo() != null)
          { _systemTrayUi.displayMessage(ProductInfo.INSTANCE.getName() + " Sync Pending Error",
                  "Failed to submit this pending item:\n" + req, SystemTrayIcon.MessageLevel.ERROR);
            MMC.log(sErr); }
          // Login failures are reported as authentication errors.
          if (req.getStatus().getError().equals("Login Failed"))
            _connectivityTester.addSystrayAuthError(getActive());
          break loop; }
        LOGGER.warn("Request unsuccessful (" + req.getStatus().getError() +
          "), resubmitting: " + req + " uid=" + req.getUid());
        // Passes 0 and 1 fall through to another send; pass 2 stops with the base retry delay.
        if (tries != MAX_SEND_RETRIES - 1)
          LOGGER.warn("Retrying unsuccessful request: uid=" + req.getUid() + "req=" + req);
        else
        { delay = RETRY_SEND_DELAY_MS;
          break loop; } }
      else
      { LOGGER.info("Request successful: " + req + " uid=" + req.getUid());
        // Inform user when pending request has modified something they can
        // click to see.
        if (DebugHelper.IS_DEBUG || req.canOpen())
          _systemTrayUi.displayMessage(ProductInfo.INSTANCE.getName() + " Sync Pending Succeeded",
                  req.toString(), SystemTrayIcon.MessageLevel.INFO);
        break loop; } }
    // A success, a conflict or a terminal error is persisted only if the request reports itself
    // done.
    boolean isUpdateDone = req.isDone();
    // Any retry path counts toward the configured limit. When the limit is reached the request is
    // finished as non-restartable and result stays -1, so send neither resubmits nor schedules it.
    if (delay >= 0)
    { assert req.getStatus().isCanRestart() || !req.isDone();
      if (req.incrementRetries() >= crawlerConfig.getMaxPendingRetries())
      { LOGGER.warn("Max retries attempted: req=" + req + " uid=" + req.getUid() +
          req.getStatus());
        req.getStatus().setCanRestart(false);
        req.finish(req.getStatus()); }
      else
      { result = delay * req.getRetries();
        req.resetCrawlStatus(result);
        LOGGER.warn("Requeuing request due to error: " +
          " req=" + req + " uid=" + req.getUid() + " status=" + req.getStatus() +
          " retrying in " + result + " millis"); }
      // Every retry path persists the request so that its new retry count and status are stored.
      isUpdateDone = true; }
    else
      result = delay;
    if (isUpdateDone)
    { req.getStatus().setWorkNew(null);
      req.getStatus().setAsyncWork(null);
      req.getStatus().setWorkDone(null);
      req.getStatus().setVisitedUrls(null);
      try
      { _reqMgr.updateObject(req); }
      catch (ObjectManagerException e)
      { if (e.getMessage().contains(ODBManager$OdbError.ALREADY_DELETED.toString()))
        { if (LOGGER.isDebugEnabled())
            LOGGER.debug("Unable to update req, ignoring: " + req +
                " uid=" + req.getUid() + " reason=" + e.getMessage());
          else
            LOGGER.info("Unable to update req, ignoring: " + req +
                " uid=" + req.getUid()); }
        else
          LOGGER.error("Unexpected error updating req: " + req +
              " uid=" + req.getUid(), e); }
      catch (Exception e)
      { LOGGER.error("Unexpected error updating req: " + req +
          " uid=" + req.getUid(), e); } }
    // Callers treat 0 as restart now, a positive value as restart after that many ms, and -1 as
    // done with this request.
    return result; }

  /**
   * @throws NotFoundException Account not found.
   */
  private void setActive(int accountUid) throws NotFoundException
  { assert _account == null;
    // Any lookup failure, including a missing account, is logged and rethrown as
    // NotFoundException, leaving _account null.
    try
    { _account = (Account) _accountManager.getFirst(new AccountManagerMatcher(accountUid)); }
    catch (Exception e)
    { LOGGER.error("Unable to access the account: " + accountUid);
      MMC.log("Unable to access the account: " + accountUid);
      throw new NotFoundException(e); } }

  /**
   * Removes an incremental/remote sync from the active syncs and deletes it
   * if it was cancelled, completed or cannot be restarted.
   */
  public void cleanupCrawlRequest(CrawlRequest crawlRequest, CrawlStatus crawlStatus)
  { if (crawlRequest.isIncrementalSync() || crawlRequest.isRemoteSync())
    { _accountSyncs.remove(crawlRequest.getUid());

      // Incremental/remote syncs that are cancelled, have reached 100%
      // completion or cannot restart are deleted.
      if (crawlStatus.isCancelled() || crawlStatus.getProgress() == 100 ||
          !crawlStatus.isCanRestart())
      { try
        { LOGGER.info("Deleting sync: " + crawlRequest + " status=" + crawlStatus);
          // Removing the uid above lets a later send hand this sync to the runner again. Syncs
          // that are not cancelled, complete or unrestartable stay stored, and deletion errors are
          // logged without propagating.
          _reqMgr.deleteObject(crawlRequest); }
        catch (Throwable t) { LOGGER.error("Error deleting CrawlRequest: " +
                crawlRequest, t); } } } }

  /**
   * Delete any completed pending requests if older than cutoff.
   *
   * @param requestLifetime   Age in ms after which completed requests are deleted.
   * @return Number of deleted requests.
   */
  public int deleteDone(long requestLifetime)
  { // Remove everything that is done and older than cutoff.
    // A failed query returns 0 without deleting anything.
    CrawlRequest[] doneRequests;
    try
    { CrawlRequestMatcher crMatcher = new CrawlRequestMatcher(null, null, null,
            true, null);
      doneRequests = (CrawlRequest[]) _reqMgr.getAll(crMatcher); }
    catch (Exception e)
    { LOGGER.fatal("Unable to query for completed pending requests", e);
      MMC.log("Unable to query for completed pending requests", e);
      return 0; }
    // For a lifetime of 86400000 ms, requests completed more than a day ago are removed.
    long cutoff = System.currentTimeMillis() - requestLifetime;
    assert cutoff > 0;
    int count = 0;
    for (CrawlRequest done : doneRequests)
    { try
      { assert done.getStatus().getLastCompletionTime() > 0 ||
               done.getStatus().getError().length() > 0;
        // Save-conflict requests are kept whatever their age, and a failed delete is logged and
        // skipped without counting.
        if (!done.getStatus().getIsSaveConflict() &&
                done.getStatus().getLastCompletionTime() < cutoff)
        { LOGGER.info("Deleting pending request: req=" + done +
            " status=" + done.getStatus());
          _reqMgr.deleteObject(done);
          count++; } }
      catch (Exception e)
      { LOGGER.fatal("Error deleting completed pending request: req=" + done, e);
        MMC.log("Error deleting completed pending request: req=" + done, e); } }
    // The returned count includes only deletions that succeeded.
    if (count > 0)
      LOGGER.debug("Deleted completed pending requests: count=" + count);
    return count; }

  /**
   * Delete any pending request for the specified account.
   */
  public void deletePending(Account account)
  { try
    { CrawlRequest[] crawledRequests = (CrawlRequest[]) _reqMgr.
            getAll(new CrawlRequestMatcher(account.getUid()));
      // One failed delete is logged and does not stop deletion of the remaining requests.
      for (CrawlRequest crawledRequest : crawledRequests)
      { try
        { _reqMgr.deleteObject(crawledRequest); }
        catch (ObjectManagerException e)
        { LOGGER.error("Request already deleted: " + crawledRequest); } }
      // No requests of the account, done or not, should remain.
      assert getRequests(account.getUid(), true, true, false).length == 0; }
    catch (ObjectManagerException e)
    { LOGGER.error("Database error deleting request for account: " +
        account.getUid(), e);
      MMC.log("Database error deleting request for account: " +
              account.getUid(), e); }
    catch (RemoteException impossible)
    { assert false; } }

  /**
   * Supplies the configuration from which send reads the account's sync settings.
   */
  public abstract MoboConfig getMoboConfig();

  /**
   * @param anyState TRUE will return all CrawlRequests for account/time range
   *     (progress etc. ignored).
   * @param anyDone TRUE will return all CrawlRequests regardless of status.
   * @param anyError TRUE will return all CrawlRequests regardless of error.
   */
  public CrawlRequest[] getRequests(int accountUid, boolean anyState,
                                    boolean anyDone, boolean anyError)
  { CrawlRequest[] pendingRequests;
    // A null argument leaves that criterion out of the match, so each any flag widens the query.
    // On any query error an empty array is returned, so send and refillQueue see no work instead
    // of an exception.
    try
    { CrawlRequestMatcher crMatcher = new CrawlRequestMatcher(accountUid,
              null, null, (anyState ? null : false),
              (anyDone ? null : true), null, (anyError ? true : null));
      pendingRequests = (CrawlRequest[]) _reqMgr.getAll(crMatcher); }
    catch (Exception e)
    { LOGGER.fatal("Unable to query for pending requests: acct=" + accountUid, e);
      MMC.log("Unable to query for pending requests: acct=" + accountUid, e);
      pendingRequests = new CrawlRequest[] { }; }
    return pendingRequests; }

  /**
   * The connectivity callback fires when the account comes up and queues a send for it.
   */
  public void register(final Account account)
  { _connectivityTester.setCallback(account, new ConnectStatusCallback(ConnectStatusCallback.CallbackMode.ONUP) {
        public void callback(Account accountRet, boolean checkSuccessful)
        { assert account.equals(accountRet);
          assert checkSuccessful;
          submit(accountRet.getUid()); } }); }

  /**
   * Reads connectivity without blocking the caller's flow, and returns when the account is down or
   * unknown.
   */
  public void send(final int acctUid)
  { // Skip accounts that are not up.
    try
    { if (!_connectivityTester.getStatus(acctUid, false))
      { LOGGER.info("Account is not up, skipping: " + acctUid);
        return; } }
    catch (NotFoundException missing)
    { LOGGER.error("Account is gone, skipping: " + acctUid);
      return; }
    // With no pending requests the method returns before any account becomes active, so nothing
    // needs clearing.
    CrawlRequest[] pendingReqs = getRequests(acctUid, false, true, false);
    if (pendingReqs.length == 0)
      return;
    LOGGER.debug("Pending requests: acct=" + acctUid + " count=" +
      pendingReqs.length);
    // A failure here returns before the try block below, so clearActive is not reached and
    // _account stays null.
    try
    { setActive(acctUid); }
    catch (NotFoundException e)
    { assert false;
      LOGGER.error("Unable to submit pending requests: acct=" + acctUid +
        " requests=" + Arrays.toString(pendingReqs));
      return; }
    // Sync settings decide the retry limit and which sync types go to the crawler runner.
    CrawlConfig crawlerConfig = AccountHelper.getApp(this.getMoboConfig(),
            getActive()).getSync();
    boolean isSyncVisible = false;
    try
    { CrawlMonitor monitor;
      boolean isNotifyUser = false;
      // One request the user can open is enough for the monitor to show start and finish messages.
      for (CrawlRequest pendingReq : pendingReqs)
      { if (pendingReq.canOpen())
        { isNotifyUser = true;
          break; } }
      try { monitor = getMonitor(isNotifyUser); }
      catch (NotFoundException e)
      { assert false;
        LOGGER.error("Unable to start pending requester", e);
        MMC.log("Unable to start pending requester", e);
        return; }
      // Ordered by CrawlRequestPrioritizer; 30 is only the initial capacity.
      PriorityQueue<CrawlRequest> crawlRequestPriorities =
              new PriorityQueue<CrawlRequest>(30,
                new CrawlRequestPrioritizer());
      // Done or unsubmittable requests still come back from each refill, so their uids are
      // remembered to keep the loop from polling them forever.
      Set<Integer> skippedUids = new HashSet<Integer>();
      while (true)
      { refillQueue(crawlRequestPriorities, acctUid);
        CrawlRequest crawlRequest = crawlRequestPriorities.poll();
        while (crawlRequest != null && skippedUids.contains(crawlRequest.getUid()))
          crawlRequest = crawlRequestPriorities.poll();
        if (crawlRequest == null)
          break;
        // Such requests are skipped for the rest of this send; a later submit will see them again.
        if (crawlRequest.isDone() || !crawlRequest.canSubmit())
        { skippedUids.add(crawlRequest.getUid());
          continue; }
        // Remote syncs keep their auto-refresh setting; all other requests get it turned on.
        if (!crawlRequest.isRemoteSync())
          crawlRequest.setAutoRefresh(true);
        if ((crawlRequest.isIncrementalSync() && !crawlerConfig.isIncrSyncInBackground()) ||
                (crawlRequest.isRemoteSync() && !crawlerConfig.isRemoteSyncInBackground()))
        { // These syncs are handed to the crawler runner, one at a time per uid.
          // putIfAbsent admits one runner sync per uid. The entry stays until cleanupCrawlRequest
          // removes it, and meanwhile refillQueue excludes the request.
          if (!(_accountSyncs.putIfAbsent(crawlRequest.getUid(), crawlRequest) == null))
          { LOGGER.info("Request already syncing, ignoring: uid=" +
                  crawlRequest.getUid() + " request=" + crawlRequest);
            continue; }
          LOGGER.info("Starting automatic sync, acctUid=" + acctUid +  " sync=" +
                  crawlRequest.toString());
          // Handed off without waiting, so the loop goes straight to the next request.
          _crawlerRunner.runCrawlerAuto(getActive(), ManagerUtility.CRAWLER_WAIT_MODE.NO_WAIT, crawlRequest);
          continue; }
        // The tray shows activity once per send, and the count is taken after the poll, so it
        // excludes the current request.
        if (!isSyncVisible &&
            (DebugHelper.IS_ADMIN_MODE ||
            DebugHelper.IS_DEBUG || crawlRequest.canOpen() ||
            crawlRequest.isIncrementalSync() || crawlRequest.isRemoteSync()))
        { String type = crawlRequest.isIncrementalSync() ? "Updating new items (" :
                "Pending items (";
          _systemTrayUi.setActive(MY_UID.getAccount(),
                  type + crawlRequestPriorities.size() + " more to go)",
                  true);
          isSyncVisible = true; }
        // Restarts for this request come from the delay that sendRequest returns.
        crawlRequest.setSyncAutoRestartable(false);
        long delay = sendRequest(monitor, crawlRequest, crawlerConfig);
        _systemTrayUi.updateIcon();
        _managerGui.setServerPanelButtonsStatus();
        // Check again after each crawl completes/preempts for new pending requests.
        if (delay == 0)  // Restart now.
        { LOGGER.error("Restarting sync: last=" + crawlRequest);
          // Queues a fresh send and ends this one, so the finally block clears the active account
          // before the new send sets it.
          submit(acctUid);
          break; }
        else if (delay > 0)  // Schedule restart after delay.
        { LOGGER.error("Delayed restart of sync: delay=" + delay +
            " last=" + crawlRequest);
          // A delayed restart is scheduled on the manager timer while this loop continues with the
          // remaining requests.
          _manager.getTimer().schedule(new TimerTask() {
              public void run()
              { submit(acctUid); } }, delay); } } }
    catch (Throwable t)
    { String sErr = "Unexpected error: " + t;
      LOGGER.error(sErr, t);
      MMC.log(sErr, t); }
    finally
    { if (isSyncVisible)
        _systemTrayUi.setActive(MY_UID.getAccount(), false);
      // Runs on every exit after the account was set, including the getMonitor failure and any
      // Throwable caught above.
      clearActive(); } }

  /**
   * Returns the executor's Future for a send of the given account; send itself checks connectivity
   * again.
   */
  public synchronized Future submit(final int acctUid)
  { return _executor.submit(new Runnable() {
    public void run()
    { send(acctUid); } }); }

  /**
   * Removes the callback installed by register, so connectivity changes no longer queue sends for
   * this account.
   */
  public void unregister(Account account)
  { _connectivityTester.clearCallback(account); }
}
