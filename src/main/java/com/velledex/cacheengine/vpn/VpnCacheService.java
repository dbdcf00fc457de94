/*
 * Caching service for VPN mode; it fills in notification and activity hooks for
 * BaseVpnCacheService based on the inherited state field. handleState shows the persistent
 * foreground notification: state 1 shows the stopped text with an intent carrying
 * "bundle_extra_cf_stopped", so tapping it turns caching back on in VpnCacheFrontActivity, and
 * other states show the normal text. Notification id 2 holds the data-compression-proxy notice,
 * which is shown, updated or cleared on its own. A change to "show_notification_bar" shows the
 * foreground notification again or takes the service out of the foreground.
 */
package com.velledex.cacheengine.vpn;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.R;
import com.velledex.cacheengine.manager.CacheStateListener;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.channelserver.ChannelFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.vpnserver.VpnManager;

public class VpnCacheService extends BaseVpnCacheService implements
  SharedPreferences.OnSharedPreferenceChangeListener, CacheStateListener, ChannelFactory, SimpleCallbackAPI, VpnManager
{
  /**
   * NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with SINGLE_TOP
   * reuses an existing front activity, which gets the intent in onNewIntent.
   */
  private Intent getTargetIntent()
  {
    return new Intent(getApplicationContext(), VpnCacheFrontActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  }

  @Override
  protected void doDcpAccessibleNotification(boolean liveData)
  {
    // Both branches post under id 2, so the live text and the counting text replace each other.
    if (liveData)
    {
      ServiceManager.showNotification(
        this.getApplicationContext(), 
        2,
        this.getString(R.string.dcp_notification_title), 
        this.getString(R.string.dcp_notification_live), 
        R.drawable.dcp_accessible, 
        getTargetIntent());
    }
    else
    {
      ServiceManager.showNotification(
        this.getApplicationContext(), 
        2, 
        this.getString(R.string.dcp_notification_title), 
        this.getString(R.string.dcp_notification_counting), 
        R.drawable.dcp_accessible,
        getTargetIntent());
    }
  }

  @Override
  protected void doOnWifiPrivacychanged(boolean privacyEnabled)
  {
    if (privacyEnabled)
    {
      // Turning privacy on shows the live notice only in states 3 and 4; turning it off clears id
      // 2 in every state.
      if (state == 4 || state == 3)
      {
        ServiceManager.showNotification(
          this.getApplicationContext(), 
          2,
          this.getString(R.string.dcp_notification_title), 
          this.getString(R.string.dcp_notification_live), 
          R.drawable.dcp_accessible, 
          getTargetIntent());
      }
    }
    else
    {
      ServiceManager.clearNotification(this.getApplicationContext(), 2);
    }
  }

  @Override
  public String getPrefHasVpn()
  {
    return VpnCacheFrontActivity.PREF_HASVPN;
  }

  @Override
  protected Class getServiceClass()
  {
    return VpnCacheService.class;
  }

  @Override
  protected SimpleCallbackAPI getSimpleCallbackAPI()
  {
    return this;
  }

  /**
   * Each call rebuilds the foreground notification for the current state.
   */
  @Override
  protected void handleState()
  {
    Intent targetIntent;

    switch (state)
    {
      case 1:
      {
        targetIntent = getTargetIntent();
        targetIntent.putExtra("bundle_extra_cf_stopped", true);

        ServiceManager.showForegroundNotification(
          this,
          this.getString(com.velledex.cacheengine.R.string.persistent_notification_stopped_title),
          this.getString(com.velledex.cacheengine.R.string.persistent_notification_stopped_text),
          com.velledex.cacheengine.R.drawable.ic_mobo_notification,
          targetIntent);

        // In the stopped state the id 2 notice is also cleared.
        ServiceManager.clearNotification(this.getApplicationContext(), 2);
        break;
      }
      default:
        targetIntent = getTargetIntent();
        ServiceManager.showForegroundNotification(
          this,
          this.getString(com.velledex.cacheengine.R.string.persistent_notification_title),
          this.getString(com.velledex.cacheengine.R.string.persistent_notification_text),
          com.velledex.cacheengine.R.drawable.ic_mobo_notification,
          targetIntent);
    }
  }

  /**
   * A missing key reads as false, and VpnServiceManager.onBoot resets the key, so after install or
   * reboot the service opens the UI for consent and returns true.
   */
  @Override
  protected boolean isStartActivity()
  {
    SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();

    if (!prefs.getBoolean(getPrefHasVpn(), false))
    {
      // start ui to obtain vpn permissions
      startActivity(new Intent(getApplicationContext(), VpnCacheFrontActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

      return true;
    }

    return false;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
  {
    if (key.equalsIgnoreCase("show_notification_bar"))
    {
      // The global config value is the default when the preference is unset.
      boolean notficationBar = prefs.getBoolean("show_notification_bar", MoboConfigInstance.get().getGlobal().isShowNotificationBar());

      if (notficationBar)
      {
        String title = this.getString(R.string.persistent_notification_title);
        String text = this.getString(R.string.persistent_notification_text);
        int icon = com.velledex.cacheengine.R.drawable.ic_mobo_notification;

        if (state == 1)
        {
          title = getString(com.velledex.cacheengine.R.string.persistent_notification_stopped_title);
          text = getString(com.velledex.cacheengine.R.string.persistent_notification_stopped_text);
        }

        Intent intent = new Intent(getApplicationContext(), VpnCacheFrontActivity.class);
        intent.putExtra("bundle_extra_cf_stopped", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ServiceManager.showForegroundNotification(this, title, text, icon, intent);
      }
      else
      {
       // Hiding the bar cancels notification id 1 and leaves the foreground state, removing its
       // notification too.
       NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
       manager.cancel(1);
        
        // leave foreground, remove notification
        stopForeground(true);
      }
    }
  }
}
