/*
 * Tracks the state of one crawl: its timing, progress percentage, item counters, error flags, and
 * the work stacks and visited URLs that the crawler shares through it. The crawl counts as active
 * while the completion time is 0. Once that time is set, elapsed time, isStarted and toString
 * switch to their finished values. Pause time is kept as a running total plus an open start time,
 * and getPauseTimeTotal adds any open interval. Progress is raised from the new-work stack on each
 * read and held below 100 while async work remains.
 */
package com.velledex.common.crawl;

import com.velledex.utilities.exceptions.RequestFailedException;
import com.velledex.web.http.HttpResponse;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class CrawlStatus implements Serializable, Cloneable {

    public static final String SYNCERR_LOGIN_FAILED = "Login Failed";
    public static final String SYNC_STATUS_OFFLINE = "Server offline";

    private static final long serialVersionUID = 5132941465524294334L;

    @Deprecated private boolean _isPaused;
    @Deprecated private int _items;

    private boolean _canRestart;
    private int _callerId;
    private int _crawlerPid = -1;

    private int _crawlRequestUid;
    private boolean _isCancelled;
    private boolean _isSyncHealthy = true;
    private int _progress;
    private long _progressTimeout = 60000L;
    private long _lastCompletionTime; //0 while the crawl is active
    private boolean _needsManualResolution = false;

    private String _error = null;
    private Date _endTime = null;
    private boolean _isSaveConflict = false;
    @Deprecated private boolean _isNetworkError = false;
    private Date _startTime = Calendar.getInstance().getTime();

    private Long _pauseTimeStart;
    private long _pauseTimeTotal;

    private Set _visitedUrls = new HashSet();

    private List _asyncWork = new LinkedList();

    private WorkStack _workNew = new WorkStack();
    private WorkStack _workDone = new WorkStack();

    /**
     * Counters are AtomicIntegers so the incr methods can be called from several threads without
     * losing counts; getItems sums all three.
     */
    private AtomicInteger _totalOther = new AtomicInteger();
    private AtomicInteger _totalPages = new AtomicInteger();
    private AtomicInteger _totalFiles = new AtomicInteger();
    private HttpResponse[] _responses;

    /**
     * The no-argument form starts an active crawl (completion time 0) at 0% with no error, and
     * unlike the other short constructors it allows restarts.
     */
    public CrawlStatus() {
        this(0, 0, 0, null, null, false, true, false);
    }

    /**
     * Creates a status with no responses, no save conflict, no restart and no manual resolution; a
     * nonzero completion time marks it finished.
     */
    public CrawlStatus(long lastCompletionTime, int progress, int totalOther, String error) {
        this(lastCompletionTime, progress, totalOther, error, null, false, false, false);
    }

    public CrawlStatus(long lastCompletionTime, int progress, int totalOther, String error, int crawlerPid) {
        this(lastCompletionTime, progress, totalOther, error, null, false, false, false);
        _crawlerPid = crawlerPid;
    }

    public CrawlStatus(long lastCompletionTime, int progress, int totalOther, String error, HttpResponse[] responses,
            boolean isSaveConflict, boolean canRestart, boolean isManualResolution) {

        _lastCompletionTime = lastCompletionTime;
        // The 0 to 100 range is only checked when assertions are enabled; otherwise out-of-range
        // values are stored as given.
        assert (progress >= 0 && progress <= 100);
        _progress = progress;
        _totalOther.set(totalOther);
        _error = error;
        _responses = responses;
        _isSaveConflict = isSaveConflict;
        _canRestart = canRestart;
        _needsManualResolution = isManualResolution;
    }

    /**
     * Builds a finished status at 100% with one "other" item, dated now. A null exception gives no
     * error and no flags, which is how the responses-only constructor reports success. Otherwise
     * the display message, save-conflict flag and manual-resolution flag come from the exception.
     */
    public CrawlStatus(RequestFailedException rfe, HttpResponse[] responses) {

        this(System.currentTimeMillis(), 100, 1, (rfe == null) ? null : rfe.getDisplayMessage(), responses,
                (rfe == null) ? false : rfe.getIsSaveConflict(), false, (rfe == null) ? false
                        : rfe.needsManualResolution());
    }

    public CrawlStatus(Throwable th, boolean canRestart) {
        // th must not be null. If its message is null, its string form is the error, so isError() is true.
        this(System.currentTimeMillis(), 100, 1, th.getMessage() != null ? th.getMessage() : th.toString(), null, false, canRestart, false);
    }

    public CrawlStatus(HttpResponse[] responses) {
        this(null, responses);
    }

    /**
     * Object.clone copies field references, so the clone shares the visited-URL set, async list,
     * work stacks, atomic counters and responses array with this status, and changes through
     * either are seen by both.
     */
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException("Base class is not cloneable", e);
        }
    }

    public List getAsyncWork() {
        return _asyncWork;
    }

    public int getCallerId() {
        return _callerId;
    }

    public int getCrawlRequestUid() {
        return (_crawlRequestUid);
    }

    public int getCrawlerPid() {
        return _crawlerPid;
    }

    /** Amount of time the crawl has been active minus paused time */
    public long getElapsedTime() {
        // Uses the current time while active and the completion time once finished. Example: start
        // at 1000, completed at 9000 and 2000 ms paused gives 6000.
        return (isActive() ? System.currentTimeMillis() : _lastCompletionTime) - getStartTime().getTime()
                - getPauseTimeTotal();
    }

    public Date getEndTime() {
        return (_endTime);
    }

    public String getError() {
        return (_error == null) ? "" : _error;
    }

    /**
     * True only for a save conflict or a manual-resolution case; a plain error message alone
     * leaves this false, and isError reports it instead.
     */
    public boolean getHasError() {
        return _isSaveConflict || _needsManualResolution;
    }

    @Deprecated
    public boolean getIsNetworkError() {
        return _isNetworkError;
    }

    public boolean getIsSaveConflict() {
        return _isSaveConflict;
    };

    /**
     * Sum of files, pages and other items; the deprecated _items field plays no part.
     */
    public int getItems() {
        return (_totalFiles.get() + _totalPages.get() + _totalOther.get());
    }

    public long getLastCompletionTime() {
        return (_lastCompletionTime);
    }

    public long getPauseTimeTotal() {
        // Adds the still-open pause interval, if any, without closing it. Example: 500 ms already
        // totalled and paused 3000 ms ago returns 3500.
        long pauseTimeTotal = _pauseTimeTotal;
        if (_pauseTimeStart != null) {
            pauseTimeTotal += System.currentTimeMillis() - _pauseTimeStart;
        }
        return pauseTimeTotal;
    }

    /**
     * Progress only ratchets upward from the new-work stack and is written back into the field.
     * While async work remains, a 100 is stored as 99, so the crawl never reports completion with
     * work outstanding. A later read returns to 100 only if the stack reports more than 99.
     */
    public int getProgress() {
        if (_workNew != null && _workNew.getProgress() > _progress) {
            _progress = _workNew.getProgress();
        }
        if (_progress == 100 && _asyncWork != null && _asyncWork.size() > 0) {
            _progress = 99;
        }
        return _progress;
    }

    public long getProgressTimeout() {
        return _progressTimeout;
    }

    public HttpResponse[] getResponses() {
        return _responses;
    }

    public Date getStartTime() {
        return (_startTime);
    }

    /** Number of files crawled */
    public int getTotalFiles() {
        return _totalFiles.get();
    }

    /** Total number of items crawled that are not files or pages */
    public int getTotalOther() {
        return _totalOther.get();
    }

    /** Total pages crawled */
    public int getTotalPages() {
        return _totalPages.get();
    }

    public Set getVisitedUrls() {
        return _visitedUrls;
    }

    public WorkStack getWorkDone() {
        return _workDone;
    }

    public WorkStack getWorkNew() {
        return _workNew;
    }

    /**
     * Returns the count after incrementing, atomically.
     */
    public int incrTotalFiles() {
        return _totalFiles.incrementAndGet();
    }

    public int incrTotalOther() {
        return _totalOther.incrementAndGet();
    }

    public int incrTotalPages() {
        return _totalPages.incrementAndGet();
    }

    public boolean isActive() {
        return (_lastCompletionTime == 0);
    }

    public boolean isCanRestart() {
        // Restart is allowed if either the restart flag or the deprecated network-error flag is
        // set.
        return _canRestart || _isNetworkError;
    }

    public boolean isCancelled() {
        return _isCancelled;
    }

    public boolean isError() {
        // An empty string counts as no error, matching getError's empty result for null.
        return _error != null && !_error.isEmpty();
    }

    public boolean isPaused() {
        return (_pauseTimeStart != null);
    }

    public boolean isStarted() {
        // A crawl counts as started once new work is queued or it has a completion time; the
        // assertion checks that the done stack is still empty before that.
        boolean isStarted = (_workNew != null && _workNew.size() > 0 || _lastCompletionTime != 0);
        assert isStarted || _workDone.size() == 0;
        return isStarted;
    }

    public boolean isSyncHealthy() {
        return _isSyncHealthy;
    }

    public boolean needsManualResolution() {
        return _needsManualResolution;
    }

    public void setAsyncWork(List asyncWork) {
        _asyncWork = asyncWork;
    }

    public void setCallerId(int callerId) {
        _callerId = callerId;
    }

    public void setCanRestart(boolean canRestart) {
        _canRestart = canRestart;
    }

    public void setCancelled(boolean isCancelled) {
        _isCancelled = isCancelled;
    }

    public void setCrawlRequestUid(int crawlRequestUid) {
        _crawlRequestUid = crawlRequestUid;
    }

    public void setCrawlerPid(int crawlerPid) {
        _crawlerPid = crawlerPid;
    }

    public void setEndTime(Date endTime) {
        // Any open pause is closed first, so the pause total is final when the end time is stored
        // and checked.
        setPaused(false);
        _endTime = endTime;
        assert (_endTime.getTime() - _startTime.getTime()) >= _pauseTimeTotal;
    }

    public void setError(Exception e) {
        // Uses only the exception's message; a null message clears the error, so isError becomes
        // false.
        setError(e.getMessage());
    }

    public void setError(String error) {
        _error = error;
    }

    public void setLastCompletionTime(long lastCompletionTime) {
        _lastCompletionTime = lastCompletionTime;
    }

    public void setPauseTimeTotal(long timeTotal) {
        _pauseTimeTotal = timeTotal;
    }

    public void setPaused(boolean isPaused) {
        // Pausing twice keeps the first start time, and unpausing when not paused does nothing, so
        // extra calls don't distort the total. Example: paused at 5000 and resumed at 7000 adds
        // 2000 ms and clears the start.
        if (isPaused) {
            if (_pauseTimeStart == null) {
                _pauseTimeStart = System.currentTimeMillis();
            }
        }
        else {
            if (_pauseTimeStart != null) {
                _pauseTimeTotal += System.currentTimeMillis() - _pauseTimeStart;
                _pauseTimeStart = null;
            }
        }
        assert _pauseTimeTotal < (_endTime == null ? System.currentTimeMillis() : _startTime.getTime());
    }

    public void setProgressTimeout(long progressTimeout) {
        _progressTimeout = progressTimeout;
    }

    public void setResponses(HttpResponse[] responses) {
        _responses = responses;
    }

    public void setStartTime(Date date) {
        _startTime = date;
    }

    public void setSyncHealthy(boolean isSyncHealthy) {
        _isSyncHealthy = isSyncHealthy;
    }

    public void setTotalFiles(int files) {
        _totalFiles.set(files);
    }

    public void setTotalOther(int other) {
        _totalOther.set(other);
    }

    public void setTotalPages(int pages) {
        _totalPages.set(pages);
    }

    public void setVisitedUrls(Set visitedUrls) {
        _visitedUrls = visitedUrls;
    }

    public void setWorkDone(WorkStack workDone) {
        _workDone = workDone;
    }

    public void setWorkNew(WorkStack workNew) {
        _workNew = workNew;
    }

    public String toString() {
        // Error text takes priority, then a completion time means "Success", then any counted item
        // means "In progress". The stored progress field is shown rather than getProgress, so
        // neither the work-stack update nor the async cap applies here. For example, a finished
        // crawl at 100 prints "Success (100%)".
        String status = null;
        if (isError()) {
            status = getError();
        }
        else if (_lastCompletionTime > 0) {
            status = "Success";
        }
        else if (getItems() > 0) {
            status = "In progress";
        }
        return status == null ? "Not started" : status + " (" + _progress + "%)";
    }
}
