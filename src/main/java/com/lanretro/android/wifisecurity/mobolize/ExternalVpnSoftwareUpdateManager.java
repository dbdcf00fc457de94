package com.lanretro.android.wifisecurity.mobolize;

import com.velledex.cacheengine.manager.SoftwareUpdateManager;

/**
 * SoftwareUpdateManager is a broadcast listener that allows us to start your completion service as soon as new software/safelog is downloaded to the device returns the service class of the service we want to be called as soons as the sw/safelog is downloaded.
 *
 */
public class ExternalVpnSoftwareUpdateManager extends SoftwareUpdateManager {

    @Override
    protected Class getServiceClass() {
        // Same service class as ExternalVpnCacheService.getServiceClass, so updates start that one
        // service.
        return ExternalVpnCacheService.class;
    }
}
