/*
 * Shows the weekly data-savings detail page. Building the views and wiring the close button are
 * delegated to an anonymous DataSavingsDetailAdapter, whose onPageClose finishes this activity.
 * onCreate sets up the views and logs the screen view with the trial day, and onResume reloads the
 * data each time the page returns to the foreground.
 */
package com.lanretro.android.wifisecurity.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.lanretro.android.analytics.Screen;
import com.lanretro.android.analytics.WifiSecurityTracker;
import com.lanretro.android.wifisecurity.R;

public class DataSavingDetailActivity extends AppCompatActivity {

    private DataSavingsDetailAdapter mDataSavingsAdapter;
    public static final int DATA_SAVING_DETAIL_REQUEST = 3721;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_saving_detail_dialog);
        LinearLayout rootElement = (LinearLayout) findViewById(R.id.feedback_root);

        mDataSavingsAdapter = new DataSavingsDetailAdapter() {
            @Override
            void onPageClose() {
                finish();
            }
        };
        mDataSavingsAdapter.onCreateView(this, rootElement);

        WifiSecurityTracker.getInstance().trackScreen(Screen.DataSavingDetail, new AppStateSettings(this).getDayOfTrial());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate has created the adapter's list, which updateDataSavings requires.
        // Calling it here refreshes the figures on every resume, not only the first time.
        mDataSavingsAdapter.updateDataSavings(this);
    }
}
