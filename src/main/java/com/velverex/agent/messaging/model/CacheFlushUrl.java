/*
 * Serializable pairing of a cache flush mode with a URL expiration, with value-based equality over
 * both fields.
 */
package com.velverex.agent.messaging.model;

import java.io.Serializable;

public class CacheFlushUrl implements Serializable {

    private static final long serialVersionUID = 1L;

    private CacheFlushMode flushMode;
    private UrlExpiration urlExpiration;

    @Override
    public boolean equals(Object obj) {

        boolean result = true;

        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            CacheFlushUrl other = (CacheFlushUrl) obj;
            // Identity comparison is enough because CacheFlushMode is an enum. Two null modes
            // count as equal.
            if (this.flushMode != other.flushMode) {
                result = false;
            } else {
                // Null-safe: two null expirations are equal, but one null and one set are not.
                if (urlExpiration == null) {
                    if (other.urlExpiration != null) {
                        result = false;
                    }
                } else if (!urlExpiration.equals(other.urlExpiration)) {
                    result = false;
                }
            }
        }

        return result;
    }

    public CacheFlushMode getFlushMode() {
        return this.flushMode;
    }

    public UrlExpiration getUrlExpiration() {
        return this.urlExpiration;
    }

    @Override
    public int hashCode() {

        final int prime = 31;

        int result = 1;

        // Mixes the same two fields that equals compares, so equal objects get equal hashes. With
        // both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + (flushMode == null ? 0 : flushMode.hashCode());
        result = prime * result + (urlExpiration == null ? 0 : urlExpiration.hashCode());

        return result;
    }

    public void setFlushMode(CacheFlushMode flushMode) {
        this.flushMode = flushMode;
    }

    public void setUrlExpiration(UrlExpiration urlExpiration) {
        this.urlExpiration = urlExpiration;
    }

}
