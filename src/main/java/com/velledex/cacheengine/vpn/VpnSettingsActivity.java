package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the VPN caching settings.
 */
public class VpnSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new VpnSettingsFragment()).commit();
        }
    }
}
