/*
 * Extends the request filter config with how cached requests are answered: canned not-found and
 * offline responses, server-response matchers, value replacements, a max age, a commit-on-close
 * flag and how the freshness window is cleared. Most optional settings are nullable fields whose
 * getters throw NotFoundException when unset, so callers can tell "not configured" apart from a
 * real value. The responses getter is the exception and simply returns null. isResponseMatch tests
 * a URL and body against the response matchers. validate runs the parent checks first and then
 * validates each configured part.
 */
package com.velledex.common.config;

import com.velledex.common.config.WriteRequestConfig.ReplacementValuesConfig;
import com.velledex.utilities.exceptions.NotFoundException;

public class CachedRequestConfig extends CachedRequestFilterConfig {

    private static final long serialVersionUID = 8109452654434732219L;

    /**
     * Sentinel meaning no minimum fresh time was given; getMinFreshTime returns it unchanged, so
     * callers compare against it.
     */
    public static final long MINFRESHTIME_UNSPECIFIED = -1;
    
    private CacheResponseConfig notFoundResponse;

    private CacheResponseConfig offlineResponse;

    private ServerResponseConfig[] responses;
    
    private boolean clearFreshnessWindow = false;

    /**
     * Boxed so that null can mean unset; once setMaxAge is called, no setter can return it to
     * null.
     */
    private Long maxAge = null;

    /**
     * Same null-means-unset rule as maxAge; setAlwaysCommitOnClose autoboxes the value, and after
     * that it cannot be cleared.
     */
    private Boolean _alwaysCommitOnClose = null;

    private ReplacementValuesConfig[] _replacements = null;

    @Deprecated
    private long _minFreshTime = MINFRESHTIME_UNSPECIFIED;

    /**
     * Defaults to false
     * 
     * @return true if entire freshness window should be cleared. false if only
     *         specified fields should be cleared.
     */
    public boolean isClearFreshnessWindow() {
        return clearFreshnessWindow;
    }
    
    /**
     * Only an unset value throws; setMaxAge(0) makes this return 0.
     */
    public long getMaxAge() throws NotFoundException {
        if(maxAge == null) {
            throw new NotFoundException("No maxAge set");
        }

        return maxAge.longValue();
    }

    /**
     * Get the minimum time the ttl value in headers must be in the future.
     * 
     * @return The number of milliseconds the be ahead of current time when checking response headers
     */
    @Deprecated
    public long getMinFreshTime() {
        return _minFreshTime;
    }

    public CacheResponseConfig getNotFoundResponse() throws NotFoundException {
        if (notFoundResponse == null) {
            throw new NotFoundException("NotFound response is not configured");
        }

        return notFoundResponse;
    }

    public CacheResponseConfig getOfflineResponse() throws NotFoundException {
        if (offlineResponse == null) {
            throw new NotFoundException("No offline response configured");
        }

        return offlineResponse;
    }

    public ReplacementValuesConfig[] getReplacements()
            throws NotFoundException {
        if (_replacements == null) {
            throw new NotFoundException("no replacement configured");
        }

        return _replacements;
    }

    /**
     * Unlike the other optional getters, this returns null when unset and does not throw.
     */
    public ServerResponseConfig[] getResponses() {
        return responses;
    }

    public boolean isAlwaysCommitOnClose() throws NotFoundException {
        if (_alwaysCommitOnClose == null) {
            throw new NotFoundException("alwaysCommitOnClose not set");
        }

        return _alwaysCommitOnClose.booleanValue();
    }

    /**
     * Returns true at the first matcher that accepts, so order affects only how many are checked.
     * A null or empty responses array gives false.
     */
    public boolean isResponseMatch(
            boolean caseSensitive, String normalizedUrl, String body) {
        boolean result = false;

        if (responses != null) {
            for (ServerResponseConfig response : responses) {
                if (response.isMatch(
                        true, caseSensitive, null, normalizedUrl, body)) {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }

    public void setAlwaysCommitOnClose(boolean alwaysCommitOnClose) {
        this._alwaysCommitOnClose = alwaysCommitOnClose;
    }

    /**
     * Set to false (default) to clear only specified fields in the freshness window.
     * Set to true to clear the entire window.
     */
    public void setClearFreshnessWindow(boolean clearFreshnessWindow) {
        this.clearFreshnessWindow = clearFreshnessWindow;
    }

    
    public void setMaxAge(long maxAge) {
        this.maxAge = Long.valueOf(maxAge);
    }

    /**
     * Set the minimum time the ttl value in headers must be in the future
     * 
     * @param minFreshTime
     *            The number of milliseconds the be ahead of current time when
     *            checking response headers
     */
    @Deprecated
    public void setMinFreshTime(long minFreshTime) {
        this._minFreshTime = minFreshTime;
    }

    public void setNotFoundResponse(CacheResponseConfig notFoundResponse) {
        this.notFoundResponse = notFoundResponse;
    }

    public void setOfflineResponse(CacheResponseConfig offlineResponse) {
        this.offlineResponse = offlineResponse;
    }

    public void setReplacements(ReplacementValuesConfig[] replacements) {
        this._replacements = replacements;
    }

    public void setResponses(ServerResponseConfig[] responses) {
        this.responses = responses;
    }

    /**
     * Each optional part is validated only when present; a null element inside responses or
     * _replacements throws NullPointerException.
     */
    @Override
    public void validate() {
        super.validate();

        if (notFoundResponse != null) {
            notFoundResponse.validate();
        }

        if (offlineResponse != null) {
            offlineResponse.validate();
        }

        if (this.responses != null) {
            for (ServerResponseConfig response : responses) {
                response.validate();
            }
        }

        if (_replacements != null) {
            for (ReplacementValuesConfig replacement : _replacements) {
                replacement.validate();
            }
        }
    }

    /**
     * Response matcher that limits which matcher fields may be set: validate rejects a subPath and
     * any body criteria with an IllegalArgumentException naming this class.
     */
    public static class ServerResponseConfig extends RequestMatcherConfig {
        private static final long serialVersionUID = -6585553049622326297L;

        /**
         * Does not call super.validate(), so these two checks are the only ones run.
         */
        @Override
        public void validate() {
            if (this.getSubPath() != null) {
                throw new IllegalArgumentException("subPath not allowed for " +
                    ServerResponseConfig.class.getSimpleName());
            }

            if (this.getBody() != null) {
                throw new IllegalArgumentException("Body matching not supported in " +
                        ServerResponseConfig.class.getSimpleName());
            }
        }
    }
}
