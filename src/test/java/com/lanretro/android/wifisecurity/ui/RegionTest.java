/*
 * Robolectric test of region selection. RegionSelectActivity lists four regions, and a row click
 * sets RegionRedirector's region, records a hit and finishes the activity. Page 1 of
 * FeaturesListActivity then shows the chosen region, and its feature switch toggles between
 * AUTOMATIC and the remembered choice.
 */
package com.lanretro.android.wifisecurity.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;

import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.RegionRedirector.Region;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The region feature page and the region list. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RegionTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void choosingARegionSetsTheServerRegionAndTheSwitchTurnsItOff() {
        // Starts from AUTOMATIC because the redirector is held by WifiPrivacyManager and may carry
        // a region set by another test.
        WifiPrivacyManager.getRegionRedirector().setRegion(Region.AUTOMATIC);
        RegionSelectActivity list = Robolectric.buildActivity(RegionSelectActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.region_activity_list);
        assertEquals(4, rows.getAdapter().getCount());
        // Row 2 is Europe, as both the stored region and the tracker's action confirm.
        shadowOf(rows).performItemClick(2);
        assertEquals(Region.EUROPE, WifiPrivacyManager.getRegionRedirector().getRegion());
        assertTrue(list.isFinishing());
        assertEquals("Europe", WifiSecurityTrackerHits.last(app).get("&ea"));

        FeaturesListActivity main = Robolectric.buildActivity(FeaturesListActivity.class).setup().get();
        main.mPager.setCurrentItem(1);
        // Idling the main looper lets the page's views be filled in before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.region_europe),
                ((android.widget.TextView) main.findViewById(R.id.region_choice_button)).getText().toString());
        Switch feature = (Switch) main.findViewById(R.id.feature_switch);
        assertTrue(feature.isChecked());
        // Turning the switch off returns to AUTOMATIC, and turning it on again restores EUROPE, so
        // the last chosen region is kept while the feature is off.
        feature.performClick();
        assertEquals(Region.AUTOMATIC, WifiPrivacyManager.getRegionRedirector().getRegion());
        feature.performClick();
        assertEquals(Region.EUROPE, WifiPrivacyManager.getRegionRedirector().getRegion());
    }
}
