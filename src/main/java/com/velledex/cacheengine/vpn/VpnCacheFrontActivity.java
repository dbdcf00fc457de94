/*
 * Activity that confirms VPN permission and then asks the caching service to enable VPN mode. On
 * each resume it starts VpnCacheService and, if caching is enabled, calls checkVpn. checkVpn
 * either sends VPN_ENABLE right away or opens the system consent screen, whose answer comes back
 * through onActivityResult. The showVpnDialog flag stops the consent screen from reopening
 * straight after a cancel. The "enable_and_close" extra makes the activity finish once it has sent
 * the enable command or the user has cancelled.
 */
package com.velledex.cacheengine.vpn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.velledex.cacheengine.CacheFrontActivity;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.R;
import com.velledex.cacheengine.manager.CacheStateListener;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.MoboConfigInstance;

/**
 * Entry point for VpnCacheService.
 *
 */
public class VpnCacheFrontActivity extends CacheFrontActivity
{
  /**
   * OEM whitelist, loaded from the global config on the first compatibility check and kept for
   * later checks.
   */
  private String[] oems = null;
  private SharedPreferences prefs;
  /**
   * Cleared on a consent cancel so the onResume that follows skips checkVpn; onPause sets it true
   * again.
   */
  private boolean showVpnDialog = true;

  /**
   * Preference key recording whether VPN consent was confirmed; VpnCacheService reads the same key
   * through getPrefHasVpn.
   */
  public static final String PREF_HASVPN = "hasVpn";

  /**
   * Matches Build.MANUFACTURER against the whitelist, ignoring case, so a null or empty whitelist
   * marks no device as supported; the warning appears only on unlisted devices at SDK level 19
   * when "pref_whitelist_checkbox" is false and "pref_whitelist_shown" is not yet set.
   */
  private void OEMCompatability(final Context context)
  {
    boolean supported = false;
    boolean showDialog = false;

    if (oems == null)
    {
      oems = MoboConfigInstance.get().getGlobal().getOemWhitelist();
    }

    String userOEM = android.os.Build.MANUFACTURER;

    if ((oems != null && oems.length > 0) && userOEM != null)
    {
      for (String oem : oems)
      {
        if (oem.equalsIgnoreCase(userOEM))
        {
          supported = true;
          break;
        }
      }
    }

    if (!supported)
    {
      SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();

      if (!prefs.getBoolean("pref_whitelist_checkbox", false))
      {
        // We haven't seen the dialog yet
        if ((!prefs.getBoolean("pref_whitelist_shown", false) && android.os.Build.VERSION.SDK_INT == 19))
        {
          showDialog = true;
        }
      }
    }

    if (showDialog)
    {
      showIncompatabilityDialog(prefs, context);
    }
  }

  /**
   * First checks to ensure the app has VPN permissions, then calls
   * {@link #starVpn()} to begin caching.
   */
  final void checkVpn()
  {
    // prepare returns null when this app already holds VPN consent, otherwise an intent for the
    // system consent screen.
    Intent intent = VpnService.prepare(this);

    // If intent is null, service has vpn permissions. Start caching
    if (intent == null)
    {
      prefs.edit().putBoolean(PREF_HASVPN, true).commit();
      starVpn();
    }
    else
    {
      // Else show vpn permissions with a system dialog
      prefs.edit().putBoolean(PREF_HASVPN, false).commit();
      // The answer arrives in onActivityResult, which reads only the result code and not this
      // request code.
      startActivityForResult(intent, 0);
    }
  }

  /**
   * VpnServiceManager.startActivity sets this extra after boot or upgrade, so the activity closes
   * once the enable request is handled.
   */
  private boolean shouldCloseActivity()
  {
    return this.getIntent().getBooleanExtra("enable_and_close", false);
  }

  /**
   * The OK button stores the checkbox state in "pref_whitelist_checkbox" and then continues to
   * checkVpn; "pref_whitelist_shown" is written before the dialog opens, so it is marked shown
   * even if the dialog is cancelled.
   */
  private void showIncompatabilityDialog(final SharedPreferences preferences, final Context context)
  {
    // show incompatability warning
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    LayoutInflater inflater = LayoutInflater.from(context);

    View view = inflater.inflate(R.layout.compatability_dialog, null);

    builder.setTitle("Compatibility Warning").
      setCancelable(true).
      setView(view);

    final AlertDialog dialog = builder.create();

    final CheckBox box = (CheckBox) view.findViewById(R.id.whitelist_checkbox);

    View btn = view.findViewById(R.id.whitelist_ok_button);

    btn.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        if (box.isChecked())
        {
          preferences.edit().putBoolean("pref_whitelist_checkbox", false).commit();
        }
        else
        {
          preferences.edit().putBoolean("pref_whitelist_checkbox", true).commit();
        }

        dialog.dismiss();

        checkVpn();
      }
    });

    // Show this only once!
    preferences.edit().putBoolean("pref_whitelist_shown", true).commit();

    dialog.show();
  }

  /**
   * Sends the enable command to the service and finishes only for launches that carry
   * "enable_and_close".
   */
  private void starVpn()
  {
    // vpn permissions are granted, start caching
    ServiceManager.sendCommand(this, CacheStateListener.VPN_ENABLE);

    if (shouldCloseActivity())
    {
      this.finish();
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data)
  {
    // RESULT_OK from the consent screen means the permission was granted.
    if (result == RESULT_OK)
    {
      prefs.edit().putBoolean(PREF_HASVPN, true).commit();
      starVpn();
    }
    else if (result == RESULT_CANCELED)
    {
      showVpnDialog = false;

      // user manually closed the vpn activity.
      if (shouldCloseActivity())
      {
        this.finish();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The prefs field is used later by onResume, checkVpn and onActivityResult.
    prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();

    prefs.edit().putBoolean("allowDisable", false).commit();

    super.onCreate(savedInstanceState);
  }

  public void onNewIntent(Intent intent)
  {
    // Replaces the stored intent, so onResume and shouldCloseActivity read the extras of the
    // newest launch when an existing instance is reused.
    this.setIntent(intent);
  }

  @Override
  public void onPause()
  {
    showVpnDialog = true;

    super.onPause();
  }

  @Override
  public void onResume()
  {
    Bundle extra = getIntent().getExtras();

    if (extra != null)
    {
      // Notifications that open this activity may carry this extra, which switches "enabled" back
      // on so the check below runs.
      if (extra.getBoolean("bundle_extra_cf_stopped"))
      {
        prefs.edit().putBoolean("enabled", true).commit();
      }
    }

    startService(new Intent(this.getApplicationContext(), VpnCacheService.class));

    // "enabled" defaults to true here, so the consent check runs when the preference has never
    // been written.
    if (prefs.getBoolean("enabled", true) && showVpnDialog)
    {
      checkVpn();
    }

    super.onResume();
  }

  @Override
  public void onStateChanged(final Context context, int state)
  {
    super.onStateChanged(context, state);

    switch (state)
    {
      default:
      {
        break;
      }
    }
  }

  // start caching engine
  @Override
  protected void startCacheService()
  {
    // create and start vpn service
    this.startService(new Intent(this, VpnCacheService.class));
  }

  @Override
  public void startSettingsActivity()
  {
    startActivity(new Intent(this, VpnSettingsActivity.class));
  }
}
