/*
 * Decodes an integer of option bits into five booleans once, in the constructor, and exposes them
 * through getters. refreshAccounts combines three of them into one answer.
 */
package com.velledex.cache.util;

public class CacheOptionFlags {

    /** Bitmask for conditional get if last modified or etag changed */
    private static final int CONDITIONALIFMODIFIEDSINCE = 0x08;

    /** Bitmask for forcing a reload */
    private static final int FORCERELOAD = 0x04;

    /** Reload the resource if it has no explicit expiration */
    private static final int FORCERELOADIFNOEXPIRATION = 0x01;

    /** Bitmask for the forward/back browser button */
    private static final int FORWARDBACKBUTTON = 0x10;

    /** Refuses to send cookies */
    private static final int NOCOOKIES = 0x02;

    private final boolean _conditionalIfModifedSince;

    private final boolean _forceReload;

    private final boolean _forceReloadIfNoExpiration;

    private final boolean _forwardBackButton;

    private final boolean _noCookies;

    /**
     * Each flag is set only when its own bit is set, whatever the other bits are. For example,
     * options 0x0C sets forceReload (0x04) and conditionalIfModifiedSince (0x08), and the other
     * three stay false.
     */
    public CacheOptionFlags(int options) {
        _forceReloadIfNoExpiration = (options & FORCERELOADIFNOEXPIRATION) == FORCERELOADIFNOEXPIRATION;
        _noCookies = (options & NOCOOKIES) == NOCOOKIES;
        _forceReload = (options & FORCERELOAD) == FORCERELOAD;
        _conditionalIfModifedSince = (options & CONDITIONALIFMODIFIEDSINCE) == CONDITIONALIFMODIFIEDSINCE;
        _forwardBackButton = (options & FORWARDBACKBUTTON) == FORWARDBACKBUTTON;
    }

    public boolean getConditionalIfModifiedSince() {
        return _conditionalIfModifedSince;
    }

    public boolean getForceReload() {
        return _forceReload;
    }

    public boolean getForceReloadIfNoExpiration() {
        return _forceReloadIfNoExpiration;
    }

    public boolean getForwardBackButton() {
        return _forwardBackButton;
    }

    public boolean getNoCookies() {
        return _noCookies;
    }

    /**
     * True when any reload-related bit is set: force reload, force reload if no expiration, or
     * conditional if-modified-since. The no-cookies and forward/back bits do not count, so options
     * 0x12 gives false.
     */
    public boolean refreshAccounts() {
        return _forceReloadIfNoExpiration || _forceReload
                || _conditionalIfModifedSince;
    }
}
