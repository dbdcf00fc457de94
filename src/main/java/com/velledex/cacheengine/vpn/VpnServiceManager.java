/*
 * Service manager for VPN mode that turns pause, resume, restart, start and stop into VPN commands
 * sent through sendCommand. After boot or upgrade it opens VpnCacheFrontActivity with
 * "enable_and_close", so that activity handles VPN consent and then closes.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.manager.CacheStateListener;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;

/**
 * Service manager that starts caching in VPN mode.
 * 
 */
public class VpnServiceManager extends ServiceManager
{
  @Override
  protected void checkMultiUser(Context context)
  {
    // For VPN mode the multi-user check is only a state check.
    checkState(context);
  }

  @Override
  protected void onBoot(Context context)
  {
    super.onBoot(context);

    SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();

    SharedPreferences.Editor editor = prefs.edit();

    // Clearing hasVpn makes the service reconfirm consent after every boot, and clearing
    // "pref_whitelist_shown" lets the compatibility warning appear again.
    editor.putBoolean(VpnCacheFrontActivity.PREF_HASVPN, false);
    editor.putBoolean("pref_whitelist_shown", false);
    editor.commit();

    // Restarts only when both "enable_on_reboot" (default true) and "enabled" (default false) are
    // set.
    if (prefs.getBoolean("enable_on_reboot", true) && prefs.getBoolean("enabled", false))
    {
      startActivity(context);
    }
  }

  @Override
  protected void onUpgrade(Context context)
  {
    LOGGER.warn("Package upgraded");

    // upgrade mobo_config.yml
    String path = MoboPaths.BIN_DIR + File.separator + "mobo_config.yml";
    // Copies the bundled mobo_config.yml asset over the copy in the binary directory.
    CacheUtilities.moveAssetToDirectory(context.getResources(), "mobo_config.yml", path, true);

    SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();

    checkState(context);

    prefs.edit().putBoolean("navigated", true).commit();

    cleanupDeprecatedSettings(context);

    if (prefs.getBoolean("enabled", false))
    {
      startActivity(context);
    }
  }

  @Override
  protected void pauseCaching(Context context)
  {
    sendCommand(context, CacheStateListener.VPN_PAUSE);
  }

  @Override
  protected void restartCaching(Context context)
  {
    sendCommand(context, CacheStateListener.VPN_RESTART);
  }

  @Override
  protected void resumeCaching(Context context)
  {
    sendCommand(context, CacheStateListener.VPN_RESUME);
  }

  /**
   * The flags clear any existing task, and "enable_and_close" makes the activity finish after it
   * sends the enable command.
   */
  protected void startActivity(Context context)
  {
    Intent intent = new Intent(context, VpnCacheFrontActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("enable_and_close", true);
    context.startActivity(intent);
  }

  @Override
  protected void startCaching(Context context)
  {
    // start caching
    ServiceManager.sendCommand(context, CacheStateListener.VPN_ENABLE);
  }

  @Override
  protected void stopCaching(Context context)
  {
    // stop caching
    ServiceManager.sendCommand(context, CacheStateListener.VPN_DISABLE);
  }
}
