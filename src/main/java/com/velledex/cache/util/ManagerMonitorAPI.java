/*
 * Contract for checking whether the manager process is reachable.
 */
package com.velledex.cache.util;

public interface ManagerMonitorAPI
{
    public abstract boolean checkMgrProcess();
}
