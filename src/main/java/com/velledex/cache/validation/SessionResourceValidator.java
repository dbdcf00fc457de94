package com.velledex.cache.validation;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Keeps track of the time that individual resources within a particular session were last validated,
 * and derives a "maxAge" from it.
 * 
 */
public enum SessionResourceValidator {

    /**
     * Single shared instance; all state lives in the map below.
     */
    INSTANCE;

    /**
     * Snapshot of the configured hours for revalidating resources.
     */
    private static final int VALID_HOURS = MoboConfigInstance.get().getGlobal().getSessionRevalidationIntervalHours();

    /**
     * Map of resource String identifier to last load time.
     */
    private final HashMap _resourceValidationTimes =
            new LinkedHashMap(INITIAL_SIZE, LOAD_FACTOR, true) {
                /** Maximum number of entries kept before the eldest is evicted. */
                private static final int MAX_ITEMS = 1024;

                private static final long serialVersionUID = -7723206203830221282L;

                /** @return true if the map has grown to a size greater than maxItems. */
                public boolean removeEldestEntry(final Map.Entry eldest) {
                    // The map is in access order, so a size of 1025 after a put drops the least
                    // recently read or written entry.
                    return size() > MAX_ITEMS;
                }
            };

    /** Initial capacity and load factor of the validation time map. */
    private static final int INITIAL_SIZE = 256;
    /**
     * Both are compile-time constants, so they are already usable when INSTANCE builds the map
     * during class initialization, though declared below it.
     */
    private static final float LOAD_FACTOR = 0.75f;

    /**
     * Returns immutable key
     *
     * @param account not null
     * @param resource
     * @return immutable key.
     */
    private AbstractMap.SimpleImmutableEntry makeKey(final Account account, final String resource) {
        assert(account != null);
        // The key pairs uid with resource, so each account tracks the same resource separately.
        return new AbstractMap.SimpleImmutableEntry(account.getUid(), resource);
    }

    /**
     * True only when Expires and Last-Modified are absent and Cache-Control is absent or lacks
     * "max-age" in any letter case.
     */
    public static boolean noValidatorsPresent(final HttpResponse httpResponse) {
        final String cacheHeaderValue = httpResponse.getHeaders().getValue(HttpHeaderType.CACHE_CONTROL);

        return httpResponse.getHeaders().getValue(HttpHeaderType.EXPIRES) == null &&
            httpResponse.getHeaders().getValue(HttpHeaderType.LAST_MODIFIED) == null &&
            (cacheHeaderValue == null || !cacheHeaderValue.matches("(?i).*max-age.*"));
    }

    /** @return a modified max age for the resource if required, otherwise zero. */
    public long getMaxAge(final Account account, final String resource) {
        long result = 0;

        final Long date;
        // Even get reorders an access-ordered map, so reads need the lock too.
        synchronized (_resourceValidationTimes) {
            date = (Long) _resourceValidationTimes.get(makeKey(account, resource));
        }

        if (date != null) {
            // Example: validated at 12:00 with VALID_HOURS 6 and now 15:00 leaves 3 hours, giving
            // 10800 seconds. Past expiry or never validated gives 0.
            final long t = DateUtils.addHours(new Date(date), VALID_HOURS ).getTime() - System.currentTimeMillis();
            result = t < 0 ? 0 : t/1000L;
        }

        return result;
    }

    /** Marks a resource as validated. */
    public void setValidated(Account account, String resource) {
        assert(account != null);
        synchronized (_resourceValidationTimes) {
            // Re-validating resets the timestamp and may evict the eldest entry.
            _resourceValidationTimes.put(makeKey(account, resource), System.currentTimeMillis());
        }
    }
}
