package com.velledex.cache.util;

import com.velledex.common.config.AppConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/*
 * Tracks a reload window. The window is extended when the cache closes or a
 * session ends, and is cleared when a session starts or when a request without
 * the force reload flag arrives inside a session.
 */
public class ReloadWindowExtension {

    private static final Logger LOGGER = MoboLogger.INSTANCE
            .getLogger(ReloadWindowExtension.class.getName());

    /**
     * A one-element array that serves both as the lock and as the mutable holder of the end time
     * in milliseconds. Replacing the array would make the locks stop guarding the same object.
     */
    private Long[] _windowExtensionEndTime = { 0L };

    private long _extensionWindowSeconds = 0;

    private long DEFAULT_EXTENSION_WINDOW_SECONDS = 60;
    
    private boolean _sessionOpen = false;

    /* Extends the window from now by the configured number of seconds;
     * an extension of zero clears the window. Only done in the browser.
     */
    private void extendWindow() {
        long windowExtensionEnd = 0L;
        if (Util.isBrowser()) {
            synchronized (_windowExtensionEndTime) {
                // Example: 60 seconds at time T gives an end of T + 60000 ms. Zero seconds gives
                // an end of 0, which never counts as inside the window.
                windowExtensionEnd = _extensionWindowSeconds == 0 ? 0
                        : System.currentTimeMillis()
                                + TimeUnit.SECONDS
                                        .toMillis(_extensionWindowSeconds);
                _windowExtensionEndTime[0] = windowExtensionEnd;
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("extensionWindowSeconds=" + _extensionWindowSeconds
                        + " windowExtensionEndTime=" + _windowExtensionEndTime[0].longValue());
            }
        }
    }

    /**
     * Also zeroes the extension seconds, so a later close or session end clears the window unless
     * a force-reload request sets them again.
     */
    private void resetWindow() {
        synchronized (_windowExtensionEndTime) {
            _windowExtensionEndTime[0] = 0L;
            _extensionWindowSeconds = 0L;
        }
    }

    /**
     * True only while the current time is strictly before the end time.
     */
    public boolean isInReloadWindow() {
        boolean inReloadWindow = false;
        synchronized (_windowExtensionEndTime) {
            if (System.currentTimeMillis() < _windowExtensionEndTime[0]) {
                inReloadWindow = true;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("isInReloadWindow=" + inReloadWindow);
        }
        return inReloadWindow;
    }

    public void onCloseCache() {
        extendWindow();
    }

    public void onEndSession() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("onEndSession");
        }
        
        // Extend the window; it is not reset here
        extendWindow();
        _sessionOpen = false;
    }

    public void onHandleRequest(CacheOptionFlags cacheOptions, AppConfig app) {
        // This only records the length. The window itself is extended when the cache closes or a
        // session ends.
        if (cacheOptions.getForceReload()) {
            try {
                _extensionWindowSeconds = app.getCache()
                        .getReloadExtensionWindowSeconds();
            } catch (NotFoundException e) {
                // Falls back to 60 seconds when the app has no configured value.
                _extensionWindowSeconds = DEFAULT_EXTENSION_WINDOW_SECONDS;
            }
        } else {
            if (_sessionOpen) {
                // isInReloadWindow is called here only for the log message.
                if (LOGGER.isDebugEnabled() && isInReloadWindow()) {
                    LOGGER
                            .debug("Clearing reload window, no force reload flag inside session");
                }
                resetWindow();
            }
        }
    }

    public void onStartSession() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("onStartSession");
        }
        resetWindow();
        _sessionOpen = true;
    }

    public ReloadWindowExtension() {

    }
}
