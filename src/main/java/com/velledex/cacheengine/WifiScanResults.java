package com.velledex.cacheengine;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The singleton manager for the current set of wireless ScanResult objects. A call to
 * {@link #refreshScanResults()} will replace the current set with an updated set.
 */
public enum WifiScanResults {
	/**
	 * An enum with a single constant gives one shared instance created by the JVM.
	 */
	INSTANCE;

	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(WifiScanResults.class.getName());

	private final Object _scanResultsLock = new Object();
	/**
	 * Keyed by BSSID; only read or changed while holding _scanResultsLock.
	 */
	private final Map _bssidToScanResult = new HashMap();

	/**
	 * Provides the ScanResult for a current Wifi connection. The most recently loaded scan results
	 * (via refreshScanResults()) are searched for a match, if no match is found a NotFoundException
	 * is thrown. The latest ScanResults can be refreshed by calling refreshScanResults().
	 * 
	 * @param currentConnection
	 *            The WifiInfo for the current Wifi connection.
	 * @return The ScanResult for the current connectsion. This will never be null.
	 * @throws NotFoundException
	 *             If no ScanResult was found for the current connection.
	 * @see #refreshScanResults()
	 */
	public ScanResult getScanResult(WifiInfo currentConnection) throws NotFoundException {
		ScanResult scanResult;
		synchronized (_scanResultsLock) {
			scanResult = (ScanResult) _bssidToScanResult.get(currentConnection.getBSSID());
		}
		if (scanResult == null) {
			throw new NotFoundException("No ScanResult for " + currentConnection);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Found ScanResult: currentConnection=" + currentConnection.getSSID() + " scanResult=" + scanResult);
		}

		return scanResult;
	}

	/**
	 * Refresh the current set of ScanResult objects.
	 * 
	 * @see WifiScanResults#getScanResult(WifiInfo)
	 */
	public void refreshScanResults() {
		// Built outside the lock so the system call does not block readers; with duplicate BSSIDs
		// the last scan result wins.
		Map scanResultsMap = new HashMap();

		Context context = CacheUtilities.getContext();
		// Without a context the previous results are kept unchanged.
		if (context != null) {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			List<ScanResult> scanResults = manager.getScanResults();
			for (ScanResult scanResult : scanResults) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("SSID=" + scanResult.SSID + " scanResult=" + scanResult);
				}
				scanResultsMap.put(scanResult.BSSID, scanResult);
			}

			// Clear and refill in one locked block so a reader never sees a half-updated map.
			synchronized (_scanResultsLock) {
				_bssidToScanResult.clear();
				_bssidToScanResult.putAll(scanResultsMap);
			}
		}
	}
}
