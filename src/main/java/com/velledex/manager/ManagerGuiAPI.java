/*
 * Contract for the Swing window that lists accounts in a server table. Through it callers add,
 * update and remove account rows, start and stop syncs or crawls, show and close a splash screen,
 * and build buttons. Column-level updates take a ManagerGUI$AccountColumn to pick which cell of an
 * account's row changes.
 */
package com.velledex.manager;

import com.velledex.common.crawl.CrawlPlan.CrawlSequence;
import com.velledex.common.crawl.CrawlStatus;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.manager.ManagerGUI$AccountColumn;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTable;

public interface ManagerGuiAPI {

    /**
     * The flag says whether the table's first row should be selected once the account is added.
     */
    public void addAccountToGui(Account account, boolean setFirstRowAsSelected);

    public void applyChanges();

    public void clearSliderSelection();

    public void closeSplashScreen();

    public void createAndShowGUI();

    public void createAndShowGUI(boolean enableStartup, String managementConsoleAddress);

    public void createAndShowSplashScreen();

    /**
     * The shortest overload takes only name, tip, width and listener. The others add a height and
     * a position or x value, and one adds a flag for the last button.
     */
    public JButton createButton(String name, String tip, int wd, ActionListener listener);

    public JButton createButton(String name, String tip, int wd, int hight, int pos, ActionListener listener, boolean isLastbutton);

    public JButton createButton(String name, String tip, int wd, int hight, int x, ActionListener listener);

    public void deleteAccountFromGui(Account account);

    public void enableGui();

    public void exportCache();

    public String getCacheUsage(Account acc);

    public boolean getChangesPending();

    public JCheckBox getDisableMobolizeCheckbox();

    public JTable getJServerTable();

    public JFrame getManagerControlFrame();

    public Preferences getPreferences();

    public void importCache();

    public void populateServerTable();

    public void reflectLicenseStatus();

	public void reinitGui();

    public boolean runCrawler(Account account, CrawlSequence sequence, boolean sendStatusNotifications);

    public void setServerPanelButtonsStatus();

    /**
     * A sync can be started from an Account or from its sequence number, and each start call
     * reports success as a boolean. Stopping takes only the sequence number.
     */
    public boolean startSync(Account account, CrawlSequence crawl);

    public boolean startSync(int accountseq, CrawlSequence crawl);

    public void stopSync(int accountSeq);

    public void updateAccountColumn(Account account, ManagerGUI$AccountColumn column, String content);

    public void updateAccountInGui(Account account);

    public void updateColumnConnStatus(Account account, boolean isVisible);

    public void updateColumnLastSync(Account account);

    public void updateColumnNextSync(Account account);

    /**
     * Sets the sync-status cell from a CrawlStatus, whereas updateAccountColumn writes a plain
     * string.
     */
    public void updateColumnSyncStatus(Account account, ManagerGUI$AccountColumn column, CrawlStatus status);

    public void updateStatsLabels();
}
