/*
 * Software update manager that targets VpnCacheService as its service class.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.cacheengine.manager.SoftwareUpdateManager;

public class VpnSoftwareUpdateManager extends SoftwareUpdateManager
{
  @Override
  protected Class getServiceClass()
  {
    return VpnCacheService.class;
  }
}
