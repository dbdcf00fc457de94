/*
 * Declares the tray operations the manager calls: showing, updating and stopping the tray, marking
 * accounts active or showing their crawl status, popping messages at a MessageLevel, and asking
 * whether logging is on for a source.
 */
package com.velledex.manager;

import com.velledex.common.crawl.CrawlStatus;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.logging.MoboLogger$LOGGER_SOURCE;

public interface SystemTrayIconAPI {

	public abstract void displayMessage(String title, String message, SystemTrayIcon.MessageLevel level);

	public abstract boolean isLoggingEnabled(MoboLogger$LOGGER_SOURCE source);

	public abstract void setActive(Account account, String message, boolean tempDisplay);

	public abstract void setActive(Account account, boolean active);

	public abstract void showSystemTray();

	public abstract void stop();

	public abstract void updateActive(Account account, CrawlStatus crawlStatus);

	public abstract void updateIcon();

	public abstract void updateSystemTray();

}
