/*
 * Immutable record of one tracked request: its URL, request handle, whether the cache served it,
 * and its object size. The tracker swaps in a new instance whenever the cache flag or size
 * changes, and a size of 0 means no size was reported at close.
 */
package com.velledex.cache.tracking;

public class SessionRequest {
    private final String _url;
    private final long _requestHandle;
    private final boolean _usedCache;
    private final long _objectSize;

    public SessionRequest(String url, long requestHandle, boolean usedCache, long objectSize) {
        _url = url;
        _requestHandle = requestHandle;
        _usedCache = usedCache;
        _objectSize = objectSize;
    }

    public long getObjectSize() {
        return _objectSize;
    }

    public long getRequestHandle() {
        return _requestHandle;
    }

    public String getUrl() {
        return _url;
    }

    public boolean getUsedCache() {
        return _usedCache;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("SessionRequest:");
        builder.append(" url=").append(_url);
        builder.append(" requestHandle=").append(_requestHandle);
        builder.append(" usedCache=").append(_usedCache);
        builder.append(" size=").append(_objectSize);

        return builder.toString();
    }
}
