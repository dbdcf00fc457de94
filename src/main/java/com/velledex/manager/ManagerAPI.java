/*
 * Contract for the manager's core services: data managers, a shared timer and key, health and
 * launch-mode flags, stored table column widths, and shutdown.
 */
package com.velledex.manager;

import com.velledex.common.database.core.ObjectManagerAPI;
import com.velledex.common.database.datasources.ResponseHashDataSourceAPI;
import com.velledex.manager.utilities.IndexerHeartbeat;
import com.velledex.utilities.exceptions.NotFoundException;

import java.security.Key;
import java.util.Timer;

public interface ManagerAPI {

    public ObjectManagerAPI getAccountManager();

    public int[] getColumnWidth();

    public IndexerHeartbeat getIndexerHeartBeat();

    public Key getPwKey();

    public ObjectManagerAPI getPreferencesManager();

    /**
     * Declared to throw NotFoundException, so callers must handle the data source being
     * unavailable.
     */
    public ResponseHashDataSourceAPI getResponseHashDataSourceAPI() throws NotFoundException;

    public Timer getTimer();

    public boolean isHealthy();

    public boolean isSetupWizardComplete();

    public boolean isSetupWizardLaunch();

    public boolean isSilentLaunch();

    public void setColumnWidth(int[] dimensions);

    public void setHealthy(boolean hqOk);

    public void setResponseHashDataSourceAPI(ResponseHashDataSourceAPI api);

    /**
     * The two flags separate a restart from a plain stop, and a command-line request from other
     * callers.
     */
    public void stop(boolean restart, boolean fromCmdLine);
}
