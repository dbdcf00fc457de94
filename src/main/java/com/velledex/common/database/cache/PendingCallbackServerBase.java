package com.velledex.common.database.cache;

/**
 * Holds the name of the PendingCallbackServer.
 */
public final class PendingCallbackServerBase {
    /** PendingCallbackServer name */
    public static final String NAME = "PendingCallbackServer";

    /** Private constructor to prevent instantiation */
    private PendingCallbackServerBase() {}
}
