/*
 * Declares the host-tracking operations a proxy handler can call: checking alternate-connect
 * hosts, reporting client input shutdowns, and updating host and blacklist arrays.
 */
package com.velledex.proxyserver;

/**
 * Tracks tunnel and alternate-connect hosts.
 */
public interface TunnelTrackerAPI {
	public abstract boolean isAlternateConnectHost(final String host);
	/**
	 * Takes a duration in milliseconds, the host, and whether an I/O failure caused the shutdown.
	 */
	public abstract void onClientShuttingDownInput(final long millis, final String host,
			final boolean ioFailure);
	public abstract void updateBlacklistHosts(final String [] hosts);
	public abstract void updateHosts(final String [] hosts);
}
