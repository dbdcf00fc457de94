/*
 * Implements the GUI interface without any behaviour: every void method returns at once, every
 * method returning an object returns null, and every boolean method returns false. getManagerGUI
 * creates one shared instance on first request and hands back that same instance afterwards.
 * Callers therefore get no frames, tables, buttons or checkboxes, and they must cope with null
 * results from getters such as getJServerTable, getPreferences and the createButton overloads.
 * Account, crawl and sync arguments are accepted and ignored, so nothing passed in is stored or
 * displayed.
 */
package com.velledex.common.manager;

import com.velledex.common.crawl.CrawlPlan;
import com.velledex.common.crawl.CrawlStatus;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.ManagerGuiAPI;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTable;

/**
 * Stubbed implementation to allow for non-mmc builds
 * 
 */
public class ManagerGUI implements ManagerGuiAPI {

    /**
     * Typed as the interface, so holders of the shared instance see only ManagerGuiAPI methods.
     */
    private static ManagerGuiAPI managerGUI = null;

    /**
     * Synchronized lazy creation: concurrent first calls still yield a single instance, and later
     * calls skip construction.
     */
    public static synchronized ManagerGuiAPI getManagerGUI() {
        if (managerGUI == null) {
            managerGUI = new ManagerGUI();
        }
        return managerGUI;
    }

    @Override
    public void addAccountToGui(final Account a, final boolean changePending) {
    }

    @Override
    public void applyChanges() {
    }

    @Override
    public void clearSliderSelection() {
    }

    @Override
    public void closeSplashScreen() {
    }

    @Override
    public void createAndShowGUI() {
    }

    @Override
    public void createAndShowGUI(final boolean isSetupWizardLaunch, final String url) {
    }

    @Override
    public void createAndShowSplashScreen() {
    }

    /**
     * The three createButton overloads all return null whatever the position, index or enabled
     * flag, so the listener passed in is never attached to anything.
     */
    @Override
    public JButton createButton(final String name, final String tooltip, final int index, final int pos, final int xPosition,
            final ActionListener al) {
        return null;
    }

    @Override
    public JButton createButton(final String name, final String tooltip, final int index, final int pos, final int xPosition,
            final ActionListener al, final boolean enabled) {
        return null;
    }

    @Override
    public JButton createButton(final String name, final String tooltip, final int xPosition, final ActionListener al) {
        return null;
    }

    @Override
    public void deleteAccountFromGui(final Account a) {
    }

    @Override
    public void enableGui() {
    }

    @Override
    public void exportCache() {
    }

    /**
     * Null rather than an empty string, so any caller that builds display text from it has to
     * check first.
     */
    @Override
    public String getCacheUsage(final Account a) {
        return null;
    }

    /**
     * Stays false even after addAccountToGui with changePending set, because no state is kept.
     */
    @Override
    public boolean getChangesPending() {
        return false;
    }

    @Override
    public JCheckBox getDisableMobolizeCheckbox() {
        return null;
    }

    /**
     * Null table and frame mean any caller that goes on to use these Swing objects must test for
     * null first.
     */
    @Override
    public JTable getJServerTable() {
        return null;
    }

    @Override
    public JFrame getManagerControlFrame() {
        return null;
    }

    @Override
    public Preferences getPreferences() {
        return null;
    }

    @Override
    public void importCache() {
    }

    @Override
    public void populateServerTable() {
    }

    @Override
    public void reflectLicenseStatus() {
    }

    @Override
    public void reinitGui() {
    }

    /**
     * Nothing is started; false is returned for any account, sequence or pending flag.
     */
    @Override
    public boolean runCrawler(final Account account, final CrawlPlan.CrawlSequence seq, final boolean changePending) {
        return false;
    }

    @Override
    public void setServerPanelButtonsStatus() {
    }

    /**
     * Both startSync overloads, by account or by row index, report false; stopSync likewise
     * ignores its row.
     */
    @Override
    public boolean startSync(final Account a, final CrawlPlan.CrawlSequence seq) {
        return false;
    }

    @Override
    public boolean startSync(final int row, final CrawlPlan.CrawlSequence seq) {
        return false;
    }

    @Override
    public void stopSync(final int row) {
    }

    @Override
    public void updateAccountColumn(final Account a, final ManagerGUI$AccountColumn col, final String message) {
    }

    @Override
    public void updateAccountInGui(final Account a) {
    }

    @Override
    public void updateColumnConnStatus(final Account a, final boolean up) {
    }

    @Override
    public void updateColumnLastSync(final Account a) {
    }

    @Override
    public void updateColumnNextSync(final Account a) {
    }

    /**
     * Neither the column nor the progress value is kept or shown.
     */
    @Override
    public void updateColumnSyncStatus(final Account a, final ManagerGUI$AccountColumn syncStatus, final CrawlStatus progress) {
    }

    @Override
    public void updateStatsLabels() {
    }

}
