/*
 * Process-wide singleton implementing the manager interface with mostly fixed answers: the object
 * getters other than getAccountManager return null, the boolean getters return false, and the
 * setters other than setResponseHashDataSourceAPI discard their input. The one piece of state it
 * holds is the response-hash data source. setResponseHashDataSourceAPI must run before
 * getResponseHashDataSourceAPI, or that getter throws NotFoundException. Account management is
 * passed through to the account manager's own singleton on each call.
 */
package com.velledex.common.manager;

import com.velledex.common.database.core.ObjectManagerAPI;
import com.velledex.common.database.datasources.ResponseHashDataSourceAPI;
import com.velledex.manager.ManagerAPI;
import com.velledex.manager.servers.LocalAccountManager;
import com.velledex.manager.utilities.IndexerHeartbeat;
import com.velledex.utilities.exceptions.NotFoundException;

import java.security.Key;
import java.util.Timer;

/**
 * Silences the IDE warning that methods touching no instance state could be static, which applies
 * to most methods here.
 */
@SuppressWarnings({
    "static-method"
})
public class Manager implements ManagerAPI {

    private static Manager INSTANCE = null;

    // Synchronized, so concurrent first calls still end up sharing one instance; every later call
    // returns that same object.
    public static synchronized Manager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Manager();
        }
        return INSTANCE;
    }
    // Null until setResponseHashDataSourceAPI stores a value; storing null again puts the getter
    // back into throwing.
    private ResponseHashDataSourceAPI _responseHashDataSourceAPI = null;

    /*
     * (non-Javadoc)
     * 
     * @see com.velledex.manager.ManagerAPI#getAccountManager()
     */
    @Override
    public LocalAccountManager getAccountManager() {
        // Looked up on each call rather than held in a field, so this class keeps no reference to
        // the account manager.
        return LocalAccountManager.getInstance();
    }

    // ///////////////////////////////////////
    //
    // noop stubs for mmc client
    //
    // //////////////////////////////////////

    @Override
    public int[] getColumnWidth() {
        return null;
    }

    @Override
    public IndexerHeartbeat getIndexerHeartBeat() {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velledex.manager.ManagerAPI#getPreferencesManager()
     */
    @Override
    public ObjectManagerAPI getPreferencesManager() {
        return null;
    }

    @Override
    public Key getPwKey() {
        return null;
    }

    @Override
    public ResponseHashDataSourceAPI getResponseHashDataSourceAPI() throws NotFoundException {
        // A missing source is reported by an exception, not a null return, so callers must handle
        // NotFoundException.
        if (this._responseHashDataSourceAPI == null) {
            throw new NotFoundException("No ResponseHashDataSourceAPI configured");
        }
        return this._responseHashDataSourceAPI;
    }

    @Override
    public Timer getTimer() {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velledex.manager.ManagerAPI#isHealthy()
     */
    @Override
    public boolean isHealthy() {
        // Fixed at false, and setHealthy ignores its argument, so the health reported here can
        // never change.
        return false;
    }

    @Override
    public boolean isSetupWizardComplete() {
        return false;
    }

    @Override
    public boolean isSetupWizardLaunch() {
        return false;
    }

    @Override
    public boolean isSilentLaunch() {
        return false;
    }

    @Override
    public void setColumnWidth(int[] dimensions) {
    }

    @Override
    public void setHealthy(boolean isHealthy) {
    }

    @Override
    public void setResponseHashDataSourceAPI(ResponseHashDataSourceAPI responseHashDataSourceAPI) {
        this._responseHashDataSourceAPI = responseHashDataSourceAPI;
    }

    @Override
    public void stop(boolean exit, boolean close) {
    }

}
