package com.velledex.cacheengine;

import com.velledex.common.config.MoboConfig;
import com.velledex.utilities.SimpleCallbackAPI;

import org.apache.log4j.Logger;

/**
 * Callback invoked when a new config has been received.
 */
final class ConfigUpdatedCallback implements SimpleCallbackAPI {
    final Logger logger;

    ConfigUpdatedCallback(Logger logger) {
        this.logger = logger;
    }

    /**
     * Refreshes the user settings and the max bitrate from the new config.
     *
     * @param obj the new MoboConfig.
     */
    public void callback(Object obj) {
        // reflect the changes in the settings
        MoboConfig newConfig = (MoboConfig)obj;

        // Call initMap to force it to re-read the shared prefs now that it's been updated
        (new MobolizeUserSettings()).initMap(true);
        // Logged after initMap so the shared-prefs value shown reflects the reloaded settings.
        logger.warn("Received YML update, YML maxBitrate=" + newConfig.getGlobal().getMaxKbps() + " MobolizeSharedPrefs maxBitrate=" + MobolizeSharedPrefs.INSTANCE.getMaxKbps());
        // Applied last, after the settings reload.
        CacheUtilities.setMaxBitrate();
    }
}
