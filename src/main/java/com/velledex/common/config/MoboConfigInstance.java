/*
 * Process-wide holder of the loaded configuration. The first get call picks the newer of the
 * user-dir and bin-dir YAML files, parses it through the parser factory, validates it and caches
 * the result. reload rebuilds it and then notifies each registered callback, and reset drops all
 * cached state. A second cache holds the data-compression proxy forwarding settings derived from
 * the global section, rebuilt under its own lock when connection type, optimization level, server
 * region or wifi privacy changes.
 */
package com.velledex.common.config;

import com.velledex.utilities.ConnectionTypeInfo;
import com.velledex.utilities.MobolizeSharedPrefsApi;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MoboConfigInstance {
	private static final String FILE_NAME = "mobo_config.yml";

	private static MoboConfig _config;
	private static DataCompressionProxyForwardingConfig dcpConfig;
	private static final Object dcpConfigLock = new Object();
	/**
	 * Raw set of SimpleCallbackAPI listeners; because it is a HashSet, registering an equal
	 * callback twice keeps one entry.
	 */
	private static Set _callbacks = new HashSet();
	private static String _filePath = null;

	private MoboConfigInstance() {
	}

	/*
	 * Loads the config file from the user dir if it exists there and is not older than the one
	 * in the bin dir; otherwise the bin dir copy is used.
	 */
	private static MoboConfig create(final String fileName) {
		File configFile = null;

		// Set the configFile to the latest file located either in the bin dir or the user
		// dir
		final File file1 = new File(MoboPaths.USER_DIR + fileName);
		if (file1.exists()) {
			// Check if the file is the most recent
			final File file2 = new File(MoboPaths.BIN_DIR + fileName);
			// The user copy wins ties: with a user time of 2000 and a bin time of 1000, or both at
			// 2000, the user file is used, and only a strictly newer bin copy replaces it. A
			// missing bin file reports lastModified 0, so any existing user file is used.
			if (file1.lastModified() < file2.lastModified()) {
				// The file in the bin dir is most recent, use that instead
				System.err
						.println("Config file in user dir is out of date, ignoring it: " + file1.getAbsolutePath());
				configFile = file2;
			} else {
				// The file in the user dir is most recent, use that
				System.err.println("Config file in user dir is most recent, using it: " + file1.getAbsolutePath());
				configFile = file1;
			}
		} else {
			final File file2 = new File(MoboPaths.BIN_DIR + fileName);
			configFile = file2;
		}

		// Save off where the file loaded from
		MoboConfigInstance._filePath = configFile.getAbsolutePath();

		// Parser picked up from factory
		try {
			// _filePath is already set at this point, so getFilePath names the chosen file even
			// when parsing fails.
			System.err.println("Loading configuration: " + configFile.getAbsolutePath());

			final MoboConfigParserFactory factory = new MoboConfigParserFactoryImpl();
			final MoboConfigParser parser = factory.create();

			// Load
			final MoboConfig config = parser.loadMoboConfig(new FileReader(configFile));
			// Validation runs before the config is returned, so a config that fails validation is
			// never cached; its exception is wrapped below.
			config.validate();

			// Return loaded instance
			return config;
		} catch (FileNotFoundException e) {
			// A missing file becomes an IllegalStateException carrying the path; every other
			// problem, validation failures included, is wrapped with its cause in the next catch.
			throw new IllegalStateException("Config file not found: " + configFile.getAbsolutePath());
		} catch (final Throwable e) {
			System.err.println("Config file error: " + e.getMessage());
			throw new IllegalStateException("Configuration file error: File=" + configFile.getAbsolutePath(), e);
		}
	}

	public static MoboConfig get() {
		return get(null);
	}

	public static synchronized MoboConfig get(final SimpleCallbackAPI callback) {
		// Lazy load under the class monitor, so concurrent first callers parse the file only once.
		if (_config == null) {
			_config = create(getName());
		}

		// Callbacks are only stored here; they run on reload, not on this call.
		if (callback != null) {
			synchronized (_callbacks) {
				_callbacks.add(callback);
			}
		}

		return _config;
	}

	public static DataCompressionProxyForwardingConfig getDcpConfig(final ConnectionTypeInfo connectionTypeInfo,
			final MobolizeSharedPrefsApi mobolizePrefs) {
		synchronized (MoboConfigInstance.dcpConfigLock) {
			// Built on first request and then reused; the change handlers below replace it.
			if (MoboConfigInstance.dcpConfig == null) {
				MoboConfigInstance.dcpConfig = makeDcpConfig(connectionTypeInfo, mobolizePrefs);
			}

			return MoboConfigInstance.dcpConfig;
		}
	}

	public static String getFilePath() {
		return _filePath;
	}

	public static String getName() {
		return FILE_NAME;
	}

	private static DataCompressionProxyForwardingConfig makeDcpConfig(
			final ConnectionTypeInfo connectionTypeInfo,
			final MobolizeSharedPrefsApi mobolizePrefs) {
		// Calls get(), which may load the config file, while the caller holds dcpConfigLock, so
		// the class monitor is taken inside that lock.
		return get().getGlobal().getDataCompressionProxyForwardingConfig(connectionTypeInfo.getConnectionType(),
				connectionTypeInfo.isSecuredConnectionType(), connectionTypeInfo.getConnectionSecurityType(),
				mobolizePrefs.isCompressionEnabled(), mobolizePrefs.isWifiPrivacyEnabled(),
				mobolizePrefs.getServerRegion());
	}

	public static void onConnectionTypeChanged(
			final ConnectionTypeInfo connectionTypeInfo,
			final MobolizeSharedPrefsApi mobolizePrefs) {
		synchronized (MoboConfigInstance.dcpConfigLock) {
			MoboConfigInstance.dcpConfig = makeDcpConfig(connectionTypeInfo, mobolizePrefs);
		}
	}

	public static void onOptimizationLevelChanged(
			final ConnectionTypeInfo connectionTypeInfo,
			final MobolizeSharedPrefsApi mobolizePrefs) {
		synchronized (MoboConfigInstance.dcpConfigLock) {
			MoboConfigInstance.dcpConfig = makeDcpConfig(connectionTypeInfo, mobolizePrefs);
		}
	}

	public static void onServerRegionChanged(
			final ConnectionTypeInfo connectionTypeInfo,
			final MobolizeSharedPrefsApi mobolizePrefs) {
		synchronized (MoboConfigInstance.dcpConfigLock) {
			MoboConfigInstance.dcpConfig = makeDcpConfig(connectionTypeInfo, mobolizePrefs);
		}
	}

	public static void onWifiPrivacyChanged(
			final ConnectionTypeInfo connectionTypeInfo,
			final MobolizeSharedPrefsApi mobolizePrefs) {
		synchronized (MoboConfigInstance.dcpConfigLock) {
			MoboConfigInstance.dcpConfig = makeDcpConfig(connectionTypeInfo, mobolizePrefs);
		}
	}

	public static MoboConfig reload() {
		synchronized (_config) {
			// Clearing _config makes the next get() parse the file again; the old instance is kept
			// so that a failure can restore it before the exception is rethrown.
			MoboConfig oldConfig = _config;
			_config = null;

			try {
				// Reload
				get();

				get().applyRegistryConfigOverrides();
			} catch (RuntimeException e) {
				// Error creating new configuration, continue using the old one
				System.err.println("Error reloading config, restoring: " + e.getMessage());
				_config = oldConfig;
				throw e;
			}
		}

		synchronized (_callbacks) {
			// Execute all callbacks
			for (Iterator i = _callbacks.iterator(); i.hasNext();) {
				SimpleCallbackAPI callback = (SimpleCallbackAPI) i.next();
				// Callbacks run only after a successful reload, outside the config lock, and each
				// receives the newly loaded instance.
				callback.callback(MoboConfigInstance._config);
			}
		}

		return _config;
	}

	public static void reset() {
		// After reset, the next get re-reads the config file, and callbacks must be registered
		// again.
		_filePath = null;
		_config = null;
		_callbacks.clear();
		MoboConfigInstance.dcpConfig = null;
	}
}
