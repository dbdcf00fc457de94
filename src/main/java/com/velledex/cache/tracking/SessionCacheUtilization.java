/*
 * Holds one browser session's start and end URL, browser handle, start and end times, and the
 * requests gathered for it. Ordering and identity use different fields: compareTo ranks sessions
 * by start time alone, while equals and hashCode use only the start URL and browser handle. A
 * TreeSet of these, as the tracker keeps, therefore treats two sessions with the same start time
 * as one element even when equals says they differ.
 */
package com.velledex.cache.tracking;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents the cache utilization over a collection of requests within a session.
 */
public class SessionCacheUtilization implements Comparable {
    /**
     * Returned as is by getSessionRequests, so callers fill it directly; the tracker adds a
     * session's requests right after constructing it.
     */
    private final List _sessionRequests;

    private final String _startUrl;
    private final String _endUrl;
    private final Long _browserHandle;
    private final long _sessionStartTime;
    private final long _sessionEndTime;

    public SessionCacheUtilization(String startUrl, String endUrl, Long browserHandle, long sessionStartTime, long sessionEndTime) {
        _sessionRequests = new ArrayList();

        _startUrl = startUrl;
        _endUrl = endUrl;
        _browserHandle = browserHandle;
        _sessionStartTime = sessionStartTime;
        _sessionEndTime = sessionEndTime;
    }

    /**
     * Orders by start time only; for example, starts of 100 and 250 give -1, and equal starts give
     * 0.
     */
    public int compareTo(SessionCacheUtilization that) {
        return (this._sessionStartTime == that._sessionStartTime) ? 0 :
            (this._sessionStartTime > that._sessionStartTime) ? 1 :
            -1;

    }

    public int compareTo(Object object) {
        // Casts without checking, so an argument of any other type throws ClassCastException.
        return this.compareTo((SessionCacheUtilization) object);
    }


    public boolean equals(Object object) {
        boolean equal = false;

        if(null != object) {
            if(object == this) {
                equal = true;
            }
            else if(object.getClass() == this.getClass()) {
                SessionCacheUtilization that = (SessionCacheUtilization) object;

                equal = new EqualsBuilder()
                    .append(this._startUrl, that._startUrl)
                    .append(this._browserHandle, that._browserHandle)
                    .isEquals();
            }
        }

        return equal;
    }

    public Long getBrowserHandle() {
        return _browserHandle;
    }

    public String getEndUrl() {
        return _endUrl;
    }

    public long getSessionEndTime() {
        return _sessionEndTime;
    }

    public List getSessionRequests() {
        return _sessionRequests;
    }

    public long getSessionStartTime() {
        return _sessionStartTime;
    }

    public String getStartUrl() {
        return _startUrl;
    }

    public int hashCode() {
        final int INITIAL_VALUE = 17;
        final int PRIME_VALUE = 31;

        return new HashCodeBuilder(INITIAL_VALUE, PRIME_VALUE)
            .append(_startUrl)
            .append(_browserHandle)
            .toHashCode();
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("Session:");
        builder.append(" startUrl=").append(_startUrl);
        builder.append(" browserHandle=").append(_browserHandle);
        builder.append(" startTime=").append(_sessionStartTime);
        builder.append(" endTime=").append(_sessionEndTime);
        // Only the request count is printed, not the requests themselves.
        builder.append(" sessionRequest count=").append(_sessionRequests.size());

        return builder.toString();
    }
}
