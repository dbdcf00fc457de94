package com.velledex.common.crawl;

import com.velledex.common.config.CrawlConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.PendingItemUniqueIdentifierComparison;
import com.velledex.common.database.cache.WriteRequestMetaInfo;
import com.velledex.common.database.core.ODBObject;
import com.velledex.utilities.FileAssociations;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.UrlHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This class is the base class of all crawl requests to be processed.
 */
public abstract class CrawlRequest extends ODBObject implements Serializable,
        Cloneable {
    /**
     * For serialization
     */
    private static final long serialVersionUID = -4674511295575574851L;
    /**
     * Our default logging support
     */
    static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CrawlRequest.class.getName());
    /**
     * True if this is an auto refresh request
     */
    private boolean                                _isAutoRefresh;
    /**
     * Meta info for this CrawlRequest
     */
    protected WriteRequestMetaInfo       _metaInfo;
    
    /**
     * Time when the request can be resubmitted after being reset
     */
    private Long                                  _resubmitTime;
    /**
     * The timeout for this request.
     */
    private Long                                  _timeout               = null;
    
    /**
     * The crawl status
     */
    protected CrawlStatus                     _status                = new CrawlStatus();
    
    /**
     * True if the request has already been crawled, false otherwise
     */
    private boolean                            _isDone                = false;
    
    /**
     * Crawl retries count.
     */
    private int                                _retries               = 0;
    
    /**
     * long start time in millis since epoch
     */
    private long                                _startTime;
    
    /**
     * Random for each instance and unrelated to the account or crawl request id. equals and
     * hashCode rest only on this value.
     */
    private final int                           _uid;
    
    /**
     * Uid of the account this crawl request belongs to.
     */
    private Integer                            _accountUid;
    
    /**
     * Uid of the crawl request this request corresponds to (directedcrawl).
     */
    private final int                           _crawlRequestID;
    
    /**
     * A code indicating what action should be done when the PendingItem is
     * "opened" by the user
     */
    protected OPEN_ACTION                      _openAction;
    
    
    /**
     * Integer.hashCode() of an int is the int itself, so the crawl request id equals the account
     * uid (account 42 gives id 42). Requests built this way for the same account share a crawl
     * request id, and checkForDuplicates treats them as duplicates.
     */
    protected CrawlRequest(int acctUID) {
        this(acctUID, new Integer(acctUID).hashCode());
    }
    
    /**
     * The timeout is left null and the open action starts as BROWSE. setWriteRequestMetaInfo may
     * later change it to NONE.
     */
    protected CrawlRequest(int acctUID, int crawlRequestId) {
        this(acctUID, null, crawlRequestId, OPEN_ACTION.BROWSE);
    }

    /**
     * Sets the start time, assigns a UID, sets this crawl request's account
     * Uid.
     * 
     * @param acctUID
     *            The account this crawl request belongs to.
     * @param aTimeout
     *            Not used
     * @param crawlRequestId
     *            The uid of the crawl request this request is associated with.
     * @param oa
     *            The action to perform when the request is opened
     */
    protected CrawlRequest(int acctUID, Long aTimeout, int crawlRequestId,
            OPEN_ACTION oa) {
        // The aTimeout argument is not stored, so getTimeout() still returns null after this
        // constructor.
        _startTime = System.currentTimeMillis();
        _uid = UUID.randomUUID().hashCode();
        _accountUid = acctUID;
        _crawlRequestID = crawlRequestId;
        _openAction = oa;
    }
    
    /**
     * Sets the start time, assigns a UID, sets this crawl request's account
     * Uid.
     */
    CrawlRequest(int crawlRequestId, int acctUId, long startTime) {
        // The argument order is (crawlRequestId, acctUId), the reverse of the protected
        // constructors. The start time comes from the caller, not the clock.
        _startTime = startTime;
        _uid = UUID.randomUUID().hashCode();
        _accountUid = acctUId;
        _crawlRequestID = crawlRequestId;
        _openAction = OPEN_ACTION.BROWSE;
    }
    
    /**
     * Tests if a PendingItem can be opened
     * 
     * @param pi
     *            The PendingItem to check
     * @return True if the PendingItem can be opened, false otherwise
     */
    public static boolean canOpenCrawlRequest(CrawlRequest pi) {
        // Returns true if any link from meta info to pending config is null. It returns false only
        // when a pending config exists and forbids opening. This is separate from canOpen(), which
        // looks only at the open action.
        if (pi.getWriteRequestMetaInfo() == null
                || pi.getWriteRequestMetaInfo().getWriteRequestConfig() == null
                || pi.getWriteRequestMetaInfo().getWriteRequestConfig()
                        .getPending() == null
                || pi.getWriteRequestMetaInfo().getWriteRequestConfig()
                        .getPending().isCanOpen())
            return true;
        else
            return false;
    }
    
    /**
     * Tests if the PendingItem can be opened
     * 
     * @return - True if this PendingItem can be opened, false otherwise
     */
    public boolean canOpen() {
        // The action becomes NONE only through setWriteRequestMetaInfo, when the meta info has no
        // open URL.
        return _openAction != OPEN_ACTION.NONE;
    }
    
    /**
     * Return true if CrawlRequest can be resubmitted
     */
    public boolean canSubmit() {
        // A null resubmit time means resetCrawlStatus was never called. A zero delay makes the
        // request submittable at once.
        return _resubmitTime == null
                || System.currentTimeMillis() >= _resubmitTime;
    }
    
    /**
     * Cleanup the CrawlRequest
     */
    public void cleanup() {
        LOGGER.debug("cleanup: entered");
        if (_metaInfo != null) {
            _metaInfo.cleanup();
        }
    }
    
    public CrawlRequest clone() {
        try {
            return (CrawlRequest) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new AssertionError(); // This class is cloneable
        }
    }
    
    /**
     * Duplicate the CrawlRequest for the given account
     * 
     * @return Return the duplicate CrawlRequest
     */
    public abstract CrawlRequest duplicate(Account aAccount);
    
    public abstract CrawlRequest duplicateForOutbound();
    
    /**
     * Return true if the supplied object is a CrawlRequest and its UID == this
     * UID
     */
    public boolean equals(Object aObj) {
        // && binds tighter than ||, so this is true for any CrawlRequest with the same uid, or
        // whenever super.equals is true.
        return aObj instanceof CrawlRequest
                && ((CrawlRequest) aObj).getUid() == getUid()
                || super.equals(aObj);
    }
    
    /**
     * Notification that the CrawlRequest is finished.
     */
    public void finish(CrawlStatus status) {
        _isDone = true;
        // Stores a clone rather than the caller's object. A null status throws before _isDone is
        // read by anyone, but _isDone is already true.
        _status = (CrawlStatus) status.clone();
        
    }
    
    /**
     * Notification that the CrawlRequest is finished with an exception
     */
    public void finish(Exception aE) {
        finish(new CrawlStatus(aE, false));
    }
    
    /**
     * @return Return the uid of the account associated with this CrawlRequest
     */
    public int getAcctUid() {
        // Only ever set from an int in the constructors shown, so unboxing here sees a value.
        return _accountUid;
    }
    
    /**
     * @return Return the crawl request id uid of the CrawlRequest that this
     *         pending item was created for
     */
    public int getCrawlRequestID() {
        return _crawlRequestID;
    }
    
    /**
     * @return Return the elapsed time of the CrawlRequest
     */
    public long getElapsedTime() {
        // Wall-clock difference. A start of 1000 and a current time of 4500 give 3500 ms.
        // setStartTime moves the base, and a clock set backwards can make it negative.
        return System.currentTimeMillis() - _startTime;
    }
    
    /**
     * @return the minIdleTime
     */
    public long getMinIdleTime() {
        return _minIdleTime;
    }
    
    /**
     * @return the open action
     */
    public OPEN_ACTION getOpenAction() {
        return _openAction;
    }
    
    /**
     * Get the url used to open this PendingItem.
     */
    public abstract String getOpenUrl() throws NotFoundException;
    
    /**
     * Get the url with or without the parameters
     */
    public abstract String getOpenUrl(boolean aIncludeParams)
            throws NotFoundException;
    
    /**
     * @return Return the retries
     */
    public int getRetries() {
        return _retries;
    }
    
    /**
     * @return Return the start time
     */
    public long getStartTime() {
        return _startTime;
    }
    
    /**
     * @return Return the crawl status
     */
    public CrawlStatus getStatus() {
        return _status;
    }
    
    public Long getTimeout() {
        return _timeout;
    }
    
    /**
     * @return Return the uid of the crawling request
     */
    public int getUid() {
        return _uid;
    }
    
    /**
     * @return the metaInfo
     */
    public WriteRequestMetaInfo getWriteRequestMetaInfo() {
        return _metaInfo;
    }
    
    /**
     * Matches the uid branch of equals. Requests with equal uids hash alike.
     */
    public int hashCode() {
        return _uid;
    }
    
    /**
     * Increments the number of retries for this crawlrequest by 1. This is
     * equivalent to calling setRetries(getRetries() + 1).
     * 
     * @return The previous number of retries.
     */
    public int incrementRetries() {
        // Returns the old count. With 2 retries, this sets 3 and returns 2.
        return setRetries(_retries + 1);
    }
    
    /**
     * @return - True if this CrawlRequest is an auto refresh request
     */
    public boolean isAutoRefresh() {
        return _isAutoRefresh;
    }
    
    /**
     * Should sync sequence to be run in the broadcast thread
     */
    public boolean isBroadcastSync() {
        // _broadcastSync is transient, so a deserialized request reads false here, not the
        // initializer's true, until setBroadcastSync is called.
        return _broadcastSync;
    }
    
    /**
     * Tests if the CrawlRequest can be cancelled
     * 
     * @param config
     *            The CrawlConfig with information on the nature of this request
     * @return - True if this request can be cancelled, false otherwise
     */
    public boolean isCancellable(CrawlConfig config) {
        // A request that is neither incremental nor remote is always cancellable, and config is
        // not read, so it may be null then. If both flags are set, either config permission is
        // enough.
        return !isIncrementalSync() && !isRemoteSync()
                || isIncrementalSync() && config.isIncrSyncCancellable()
                || isRemoteSync() && config.isRemoteSyncCancellable();
    }
    
    /**
     * @return True if the CrawlRequest is finished
     */
    public boolean isDone() {
        return _isDone;
    }
    
    /**
     * @return Return true if this CrawlRequest is an incremental sync
     */
    public boolean isIncrementalSync() {
        return _isIncrementalSync;
    }
    
    /**
     * Tests if the CrawlRequest is pausable
     * 
     * @param config
     *            The CrawlConfig with information on the nature of this request
     * @return - True if this request can be paused, false otherwise
     */
    public boolean isPausable(CrawlConfig config) {
        // The same rules as isCancellable, using the pausable settings.
        return !isIncrementalSync() && !isRemoteSync()
                || isIncrementalSync() && config.isIncrSyncPausable()
                || isRemoteSync() && config.isRemoteSyncPausable();
    }
    
    /**
     * See if this pending item is viewable in the pending queue
     */
    public boolean isPendingItemViewable() {
        // Without meta info, a request always counts as viewable.
        return _metaInfo == null
                || (_metaInfo != null && _metaInfo.isUserVisible());
    }
    
    public abstract boolean isPendingWrite();
    
    /**
     * @return Return true if this CrawlRequest is a remote sync
     */
    public boolean isRemoteSync() {
        return _isRemoteSync;
    }
    
    /**
     * @return True if the sync may be restarted automatically
     */
    public boolean isSyncAutoRestartable() {
        return _syncAutoRestartable;
    }
    
    /**
     * Check to see if the request can be shown in the pending queue.
     */
    public boolean isUserVisible() {
        // An unfinished request is always shown. A finished one is shown only if its status
        // reports an error.
        return !_isDone || _status.getHasError();
    }
    
    /**
     * Perform the necessary steps to allow the user to open this PendingItem.
     */
    public void open() throws UnsupportedEncodingException {
        // Gated on the pending config via canOpenCrawlRequest, not on canOpen(). An action of NONE
        // is rejected by the default branch instead.
        if (!canOpenCrawlRequest(this))
            throw new UnsupportedOperationException(
                    "Request cannot be opened");
            
        switch (_openAction) {

            case BROWSE:
                break;
            
            case EDIT:
                // The command is only built and logged. A NotFoundException from getOpenUrl is
                // swallowed, so open() still returns normally.
                try {
                    // build the command to open the file in an editor
                    String openCmd = FileAssociations.makeOpenCommand(UrlHelper
                            .escapePath(getOpenUrl()));
                    LOGGER.info("Opening: " + openCmd);
                }
                catch (NotFoundException e) {
                    
                }                
                
                break;
            
            default:
                throw new UnsupportedOperationException(
                        "Request cannot be opened");
        }
    }
    
    public CrawlRequest resetCrawlStatus() {
        // Zero delay means canSubmit() is true immediately after the reset.
        return resetCrawlStatus(0);
    }
    
    public CrawlRequest resetCrawlStatus(long aResubmitDelay) {
        _isDone = false;
        // The previous status is read before replacement, so its response count can carry over
        // into the fresh status. The retry count is not touched.
        CrawlStatus prevStatus = _status;
        
        // If its a retry - keep the number of pages downloaded
        _status = new CrawlStatus();
        if (prevStatus != null)
            _status.setResponses(prevStatus.getResponses());
            
        // Save the next time CrawlRequest can be resubmitted
        _resubmitTime = System.currentTimeMillis() + aResubmitDelay;
        
        return this;
    }
    
    /**
     * Save the user-identified alternate source to be downloaded
     */
    public CrawlRequest saveAsAlternate(String aDownloadSource)
    {
        // Stays this when the meta info, config or pending config is missing, or the
        // save-alternate config is not found. Otherwise updatePendingItem's result is returned,
        // and callers must use it.
        CrawlRequest retVal = this;
        
        if (getWriteRequestMetaInfo() != null && getWriteRequestMetaInfo().getWriteRequestConfig() != null &&
            getWriteRequestMetaInfo().getWriteRequestConfig().getPending() != null)
        {
            try {
                retVal = getWriteRequestMetaInfo().getWriteRequestConfig().getPending().getResolveDialog().getSaveAlternateDialog().updatePendingItem(this, aDownloadSource);
            }
            catch (NotFoundException e) {
                LOGGER.warn("No ResolveSaveAlternateConfig for request: "+ toString());
            }
        }
        
        return retVal;
    }
    
    /**
     * @param isAutoRefresh
     *            - Set to True if this request is an auto refresh request
     */
    public void setAutoRefresh(boolean isAutoRefresh) {
        _isAutoRefresh = isAutoRefresh;
    }
    
    public void setBroadcastSync(boolean broadcastSync) {
        _broadcastSync = broadcastSync;
    }
    
    /**
     * Set if this request is an incremental sync
     */
    public void setIncrementalSync(boolean aIsIncrementalSync) {
        _isIncrementalSync = aIsIncrementalSync;
    }
    
    /**
     * @param minIdleTime
     *            the minIdleTime to set
     */
    public void setMinIdleTime(long minIdleTime) {
        _minIdleTime = minIdleTime;
    }
    
    /**
     * Set if this request is a remote sync
     */
    public void setRemoteSync(boolean aIsRemoteSync) {
        _isRemoteSync = aIsRemoteSync;
    }
    
    /**
     * @param retries
     *            The retries to set
     * @return The previous number of retries
     */
    public int setRetries(int retries) {
        int prevRetries = _retries;
        _retries = retries;
        return prevRetries;
    }
    
    void setStartTime(long startTime) {
        _startTime = startTime;
    }
    
    public void setStatus(CrawlStatus aStatus) {
        _status = aStatus;
    }
    
    /**
     * @param syncAutoRestartable
     *            True if the sync may be restarted automatically
     */
    public void setSyncAutoRestartable(boolean syncAutoRestartable) {
        _syncAutoRestartable = syncAutoRestartable;
    }
    
    /**
     * @param aMetaInfo
     *            the metaInfo to set
     */
    public void setWriteRequestMetaInfo(WriteRequestMetaInfo aMetaInfo) {
        // Assigned before the null check below, so a null argument is stored and then throws. The
        // action only moves to NONE here, never back to BROWSE.
        _metaInfo = aMetaInfo;
        
        if (_metaInfo.getOpenUrl() == null)
            _openAction = OPEN_ACTION.NONE;
    }
    
    public void update(Object aObj) {
        // Any other type is rejected before the cast.
        if (!(aObj instanceof CrawlRequest)) {
            throw new IllegalStateException("Object is not a CrawlRequest");
        }
        
        CrawlRequest aPI = (CrawlRequest) aObj;
        
        // Update is only allowed if the pending item refers to the same
        // pending request
        assert _uid == aPI.getUid();
        
        super.update(aObj);
    }
    
    /**
     * The minimum idle time for this CrawlRequest
     */
    private long _minIdleTime = 0;
    /**
     * Is CrawlRequest an incremental sync
     */
    private boolean _isIncrementalSync = false;
    /**
     * Is CrawlRequest a remote sync
     */
    private boolean _isRemoteSync = false;
    /**
     * The broadcast thread can execute this CrawlRequest
     */
    private transient boolean _broadcastSync = true;
    /**
     * CrawlRequest may be auto-restarted
     */
    private boolean _syncAutoRestartable = true;

    /**
     * Possible types of actions to perform when the user opens the request
     */
    public enum OPEN_ACTION {
        /**
         * Do nothing - there is no way to perform an action on the request
         */
        NONE,
        
        /**
         * Open the request in a browser
         */
        BROWSE,
        
        /**
         * Launch an editor for a post
         */
        EDIT
    }

    /**
     * Checks for duplicate CrawlRequests
     */
    public static class DuplicateCrawlRequests {
        /**
         * The collection of CrawlRequests that are duplicates
         */
        private Set _duplicates = new HashSet();
        /**
         * The CrawlRequest we are checking for duplicates
         */
        private final CrawlRequest _compare;
        
        /**
         * @param aPI
         *            The CrawlRequest to check others against
         */
        public DuplicateCrawlRequests(CrawlRequest aPI) {
            // _compare may be null, in which case checkForDuplicates always returns false.
            _compare = aPI;
        }

        /**
         * Can we test this CrawlRequest for multiform uploads
         * 
         * @param aPI
         *            The PendingItem to test
         * 
         * @return - True if the PendingItem can be tested, false otherwise
         */
        private boolean canTestForMultipleFormUploads(CrawlRequest aPI) 
        {
            // Every link that checkForDuplicates dereferences for the form comparison must be
            // present.
            boolean retVal = (aPI.getWriteRequestMetaInfo() != null && 
                aPI.getWriteRequestMetaInfo().getWriteRequestConfig() != null &&
                aPI.getWriteRequestMetaInfo().getWriteRequestConfig().getRequest() != null &&
                aPI.getWriteRequestMetaInfo().getOriginalFormUrl() != null);
            return retVal;
        }
        
        /**
         * Determines if the CrawlRequests should be treated as the same request
         * based on their configured unique identifiers.
         * 
         * @param aCR
         *            The PendingItem to compare to
         * @return - True if the pending items should be treated as the same, false
         *         otherwise
         */
        private boolean isDuplicateByConfigCheck(CrawlRequest aCR) {
            boolean retVal = false;
            
            try {
                // A NotFoundException from the configured comparison counts as "not a duplicate".
                retVal = new PendingItemUniqueIdentifierComparison(aCR, _compare).isEqual();
            }
            catch (NotFoundException e) {
            }        
            
            return retVal;
        }    
        
        /**
         * Return if req1 was resubmitted from the write request req2
         */
        private boolean isRequestLinked(CrawlRequest req1, CrawlRequest req2)
        {
            boolean retVal = false;
         
            if (req1.getWriteRequestMetaInfo() != null && 
                req1.getWriteRequestMetaInfo().getOriginalWriteRequestUid() != null)
            {
                // The request is linked when its original write request uid equals the other
                // request's own uid.
                Integer originWriteReqUid = req1.getWriteRequestMetaInfo().getOriginalWriteRequestUid();
            
                if (req2.getUid() == originWriteReqUid.intValue())
                {
                    retVal = true;
                }
            }
            
            return retVal;
        }
        
        /**
         * Returns true if the PendingItem supplied is a duplicate of this
         * PendingItem.
         * 
         * @param aCR
         *            The CrawlRequest to check
         * @return True if the CrawlRequest is a duplicate
         */
        public boolean checkForDuplicates(CrawlRequest aCR) {
            boolean retVal = false;
            
            // The checks run in order and the first match wins. Matches go into a HashSet keyed by
            // uid, so checking the same request twice stores it once.
            if (aCR != null && _compare != null) {
                // Configured duplicate check first, then the built-in checks
                if (isDuplicateByConfigCheck(aCR)) {
                    _duplicates.add(aCR);
                    retVal = true;
                }
                else if (isSameOpenUrl(aCR) && aCR.getClass() == _compare.getClass()
                        && (aCR instanceof ProtocolCrawlRequest || 
                        ((DirectedCrawlRequest) _compare).isSameSequence(((DirectedCrawlRequest)aCR)._sequences))) {
                    // Must have the same crawl sequence
                    _duplicates.add(aCR);
                    retVal = true;
                }
                else if (_compare.getCrawlRequestID() == aCR.getCrawlRequestID()) {
                    // Another subpage from the same parent crawl request
                    _duplicates.add(aCR);
                    retVal = true;
                }
                else if (isRequestLinked(_compare, aCR)
                        || isRequestLinked(aCR, _compare))
                {
                    // These two are linked
                    _duplicates.add(aCR);
                    retVal = true;
                }
                else if (canTestForMultipleFormUploads(_compare) && 
                         canTestForMultipleFormUploads(aCR))
                {
                    boolean compareAllowsMultiple = _compare.getWriteRequestMetaInfo().getWriteRequestConfig().getRequest().getMultiplePendingAllowed();
                    boolean requestAllowsMultiple = aCR.getWriteRequestMetaInfo().getWriteRequestConfig().getRequest().getMultiplePendingAllowed();
                    boolean formUrlsAreTheSame = _compare.getWriteRequestMetaInfo().getOriginalFormUrl().equalsIgnoreCase(
                                                                   aCR.getWriteRequestMetaInfo().getOriginalFormUrl());
                    // Both sides must forbid multiple pending uploads, and the form URLs must
                    // match ignoring case.
                    if (compareAllowsMultiple == false && requestAllowsMultiple == false && formUrlsAreTheSame)
                    {
                        // Same form and neither allows multiple pending uploads
                        _duplicates.add(aCR);
                        retVal = true;
                    }
                }
            }
            
            return retVal;
        }
        
        /**
         * Returns the live set, so later checks keep adding to what the caller holds.
         */
        public final Set getDuplicates() {
            return _duplicates;
        }
        
        /**
         * Is this PendingItem pointing to the same URL as aPI
         * 
         * @param aPI
         *            The PendingItem to compare
         * @return True if the PendingItem points to the same open url, false
         *         otherwise
         */
        public boolean isSameOpenUrl(CrawlRequest aPI) {
            boolean retVal = false;
            
            try {
                // A null URL on either side, or a NotFoundException, yields false.
                if (aPI.getOpenUrl() != null && _compare.getOpenUrl() != null &&
                    UrlHelper.isUrlSame(aPI.getOpenUrl(), _compare.getOpenUrl())) {
                    retVal = true;
                }
            } catch (NotFoundException e) {
            }
            return retVal;
        }
        
    }
}
