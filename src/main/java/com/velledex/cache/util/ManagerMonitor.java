/*
 * Reports whether the manager process is reachable by looking up its registry binding. It returns
 * true on success, and false on any error or when no install directory is configured; synchronized
 * calls run one at a time.
 */
package com.velledex.cache.util;

import com.velledex.cache.CacheEngine;
import com.velledex.common.database.core.ObjectRegistryFactory;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.RemoteException;

import org.apache.log4j.Logger;

public class ManagerMonitor implements ManagerMonitorAPI
{

    /* (non-Javadoc)
     * @see com.velledex.cache.util.ManagerMonitorAPI#checkMgrProcess()
     */
    public synchronized boolean checkMgrProcess()
    {
        boolean result = false;
        Logger logger = CacheEngine.getLogger();
        // Without an install directory no lookup is tried and the result stays false.
        if ((CacheEngineStatics.getInstance().getInstallDir() != null))
        {
            try
            {
                ObjectRegistryFactory.getRegistry(true).lookup("ManagerServer");
                // A successful lookup resets the communication-error count kept in
                // CacheEngineStatics.
                CacheEngineStatics.getInstance().setMgrCommErrors(0);
                result = true;
            }
            catch (RemoteException re)
            {
                logger.error("Mgr communication error", re);
            }
            catch (NotBoundException nbe)
            {
                logger.error("Mgr not found", nbe);
            }
            catch (Throwable e)
            {
                logger.error("Error looking up the Manager", e);
            }
        }
        return result;
    }
}
