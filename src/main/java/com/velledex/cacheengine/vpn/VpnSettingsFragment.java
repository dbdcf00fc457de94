/*
 * Settings screen that allows Chrome data-compression-proxy caching whenever the global config
 * turns it on.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.cacheengine.fragments.SettingsFragment;
import com.velledex.common.config.MoboConfigInstance;

public class VpnSettingsFragment extends SettingsFragment
{
  @Override
  protected boolean allowChromeDCPCaching()
  {
    return MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching();
  }
}
