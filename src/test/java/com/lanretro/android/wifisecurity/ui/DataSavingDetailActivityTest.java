/*
 * Robolectric tests of DataSavingDetailActivity. With no statistics provider registered, the
 * activity shows its empty view and hides the guide text, and its close button finishes it. Once
 * DataSavingsReporterTest.Stats answers under the statistics authority and one package with an
 * icon is installed, the list holds one row with that app's usage, and the guide text reports the
 * amount saved.
 */
package com.lanretro.android.wifisecurity.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.android.wifisecurity.DataSavingsReporterTest;
import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.mobolize.MobolizeConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** The weekly per-app savings list, fed by the statistics provider. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DataSavingDetailActivityTest {

    @Test
    public void noStatisticsShowTheEmptyView() {
        Activity a = Robolectric.buildActivity(DataSavingDetailActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.data_saving_guide_text).getVisibility());
        a.findViewById(R.id.data_saving_close_button).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void installedAppsAreListedWithTheirSavings() {
        // The provider is registered before the activity is built, so the activity's setup reads
        // from it.
        Robolectric.buildContentProvider(DataSavingsReporterTest.Stats.class).create(MobolizeConstants.CONTENT_PROVIDER_STATISTICS_AUTHORITY);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Package com.a is installed with an icon so the activity can resolve the app behind the
        // statistics; the single row asserted below is that app.
        pm.addPackage("com.a");
        pm.setApplicationIcon("com.a", new ColorDrawable());
        Activity a = Robolectric.buildActivity(DataSavingDetailActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.list_items);
        assertEquals(1, list.getAdapter().getCount());
        // Passing a null convertView makes the adapter inflate a fresh row, so its text can be
        // read without laying out the ListView.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1 KB", ((TextView) row.findViewById(R.id.apps_detail_list_item_app_usage)).getText().toString());
        // The guide text shows a different figure (2 KB) from the row (1 KB), so the two are read
        // from separate provider values.
        assertEquals("Saved 2 KB", ((TextView) a.findViewById(R.id.data_saving_guide_text)).getText().toString());
    }
}
