/*
 * Provides a system tray handler that does nothing: every method of SystemTrayIconAPI here has an
 * empty body and isLoggingEnabled returns false. getInstance lazily creates one shared instance,
 * so callers can use the tray calls without any tray being shown.
 */
package com.velledex.manager;

import com.velledex.common.crawl.CrawlStatus;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.logging.MoboLogger$LOGGER_SOURCE;

import java.awt.TrayIcon;

public class SystemTrayIcon implements SystemTrayIconAPI {

	public enum MessageLevel {

		/**
		 * Each level wraps the matching AWT TrayIcon.MessageType, available through getType.
		 */
		INFO(TrayIcon.MessageType.INFO), WARN(TrayIcon.MessageType.WARNING), ERROR(TrayIcon.MessageType.ERROR);
		
		private final TrayIcon.MessageType _type;
		
		private MessageLevel(TrayIcon.MessageType type) {
		    _type = type;
	    }
		
		public TrayIcon.MessageType getType() {
	    	return _type;
	    }
	}

	/**
	 * Typed as the interface, so callers of getInstance only see SystemTrayIconAPI.
	 */
	private static SystemTrayIconAPI INSTANCE = null;
	
    public static boolean isLicenseInvalidated = false;

    public static synchronized SystemTrayIconAPI getInstance() {
    	if (INSTANCE == null)
    		INSTANCE = new SystemTrayIcon();
    	return INSTANCE;
    }
	
	@Override
    public void displayMessage(String title, String message, MessageLevel level) {
	}
	
	@Override
    public boolean isLoggingEnabled(MoboLogger$LOGGER_SOURCE source) {
		// Reports logging as off for every source.
		return false;
	}
	
	@Override
    public void setActive(Account account, String message, boolean tempDisplay) {
	}
	
	@Override
    public void setActive(Account account, boolean active) {
	}
	
	@Override
    public void showSystemTray() {
	}
	
	@Override
    public void stop() {
	}
	
	@Override
    public void updateActive(Account account, CrawlStatus crawlStatus) {
	}
	
	@Override
    public void updateIcon() {
	}

	@Override
	public void updateSystemTray() {
	}
}
