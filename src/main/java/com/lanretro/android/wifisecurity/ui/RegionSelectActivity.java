/*
 * Lets the user pick one of four fixed redirection regions from a list and applies the choice.
 * onCreate fills the shared region list through RegionChoiceListAdapter and highlights the region
 * the redirector currently holds. Item clicks go through onRegionChoice to onRegionSelected, which
 * sets the redirector, stores explicit regions in AppStateSettings and records the change with
 * WifiSecurityTracker before the activity closes. RegionRedirectionFragment also calls the static
 * helpers getRegionText and onRegionSelected, so region names and the apply path are shared by
 * both screens.
 */
package com.lanretro.android.wifisecurity.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.android.analytics.Feature;
import com.lanretro.android.analytics.WifiSecurityTracker;
import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.RegionRedirector;
import com.lanretro.android.wifisecurity.RegionRedirector.Region;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;
import com.lanretro.android.wifisecurity.util.TelemetryCollector;

import java.util.ArrayList;

/**
 * The activity shows list of regions which user could select.
 */
public class RegionSelectActivity extends AppCompatActivity {
    private final static String TAG = "RegionSelectActivity";

    /**
     * Get the currently selected region string to show on the list
     * @param context Application context
     * @return The current selected region readable string
     */
    public static String getRegionText(Context context, final Region currentRegion) {
        // Any region not matched below leaves this empty string as the result.
        String region = "";
        switch (currentRegion) {
            case US_WEST:
                region = context.getString(R.string.region_us_west);
                break;
            case US_EAST:
                region = context.getString(R.string.region_us_east);
                break;
            case EUROPE:
                region = context.getString(R.string.region_europe);
                break;
            case ASIA:
                region = context.getString(R.string.region_asia_pacific);
                break;
            case AUTOMATIC:
                region = context.getString(R.string.region_automatic);
                break;
        }
        return region;
    }

    /**
     * Callback for user selected the region from the list
     * @param context Application context
     */
    public static void onRegionSelected(Context context, final Region currentRegion) {
        final RegionRedirector regionRedirector =
                WifiPrivacyManager.getRegionRedirector();
        // Without a redirector nothing changes: no region is set or stored, nothing is tracked,
        // and only an error is logged.
        if (regionRedirector == null) {
            Log.e(TAG, "Unable to get region redirector instance");
        } else if (currentRegion == null) {
            Log.e(TAG, "Invalid region value");
        } else {
            regionRedirector.setRegion(currentRegion);
            // AUTOMATIC is applied but never stored, so the stored preferred location keeps the
            // last explicit region. RegionRedirectionFragment reads that value back when its
            // switch is turned on again.
            if (currentRegion != Region.AUTOMATIC) {
                AppStateSettings appSettings = new AppStateSettings(context);
                appSettings.setPreferredLocation(currentRegion);
            }
            // Logs the region read back from the redirector rather than the argument, so the log
            // shows what the redirector actually holds.
            Log.i(TAG, "Successfully changed redirection region: "
                    + regionRedirector.getRegion());
            // Tracking happens only on this successful branch, after the region is set; both error
            // branches skip it.
            WifiSecurityTracker.getInstance().trackSettingChanged(Feature.LocationCloak,
                    TelemetryCollector.getInstance().getLocationCloakSetting(),
                    new AppStateSettings(context).getDayOfTrial());
        }
    }

    /**
     * The region data class
     */
    static class RegionData {
        /**
         * String resource used as the list label.
         */
        final int mRegionNameResId;
        /**
         * Icon shown when this item is not the selected one.
         */
        final int mRegionIconResId;
        /**
         * Icon shown when this item is the selected one.
         */
        final int mSelectedRegionIconResId;
        /**
         * Region applied through onRegionSelected when this item is clicked.
         */
        final Region mRegionCode;
        RegionData(final int regionNameResId, final int regionIconResId,
                   final int selectedRegionIconResId, final Region regionCode) {
            mRegionNameResId = regionNameResId;
            mRegionIconResId = regionIconResId;
            mSelectedRegionIconResId = selectedRegionIconResId;
            mRegionCode = regionCode;
        }
    }

    /**
     * List adapter
     */
    static class RegionChoiceListAdapter extends ArrayAdapter<RegionData> {
        /**
         * List position of the highlighted item, where -1 highlights nothing. It starts at 0, so
         * the first item is highlighted until setCurrentRegion runs.
         */
        private int mCurrentRegionPosition = 0;

        RegionChoiceListAdapter(Context context,
                                ArrayList<RegionData> data) {
            // Resource id 0 is passed because getView inflates its own row layout. The adapter
            // works on the caller's list, which is cleared and refilled below in a fixed order, so
            // positions 0 to 3 match what onRegionChoice indexes and what setCurrentRegion
            // assumes.
            super(context, 0, data);

            // Prepare data
            data.clear();
            // US West -> US East -> Europe -> Asia
            data.add(new RegionData(R.string.region_us_west,
                    R.drawable.ic_ca_off,
                    R.drawable.ic_ca,
                    Region.US_WEST));
            data.add(new RegionData(R.string.region_us_east,
                    R.drawable.ic_va_off,
                    R.drawable.ic_va,
                    Region.US_EAST));
            data.add(new RegionData(R.string.region_europe,
                    R.drawable.ic_ir_off,
                    R.drawable.ic_ir,
                    Region.EUROPE));
            data.add(new RegionData(R.string.region_asia_pacific,
                    R.drawable.ic_sg_off,
                    R.drawable.ic_sg,
                    Region.ASIA));
        }

        /**
         * Update current selected region.
         * US_WEST, US_EAST, EUROPE and ASIA select their list item;
         * any other region clears the selection.
         * @param currentRegion Current selected Region code
         */
        final void setCurrentRegion(final Region currentRegion) {
            // Positions must match the add order in the constructor: EUROPE is the third entry
            // added, so it maps to 2. AUTOMATIC and any other value give -1.
            switch (currentRegion) {
                case US_WEST:
                    mCurrentRegionPosition = 0;
                    break;
                case US_EAST:
                    mCurrentRegionPosition = 1;
                    break;
                case EUROPE:
                    mCurrentRegionPosition = 2;
                    break;
                case ASIA:
                    mCurrentRegionPosition = 3;
                    break;
                case AUTOMATIC:
                    mCurrentRegionPosition = -1;
                    // No break
                default:
                    mCurrentRegionPosition = -1;
            }
        }

        @Override
        public View getView(final int position, final View convertView,
                            final ViewGroup parent) {
            // A recycled row is reused as it is, so both the text color and the icon are set on
            // every call to overwrite the previous row's look.
            View itemView = convertView;
            if (itemView == null) {
                itemView = LayoutInflater.from(getContext()).inflate(
                        R.layout.region_list_item, parent, false);
            }

            ImageView iconView = (ImageView) itemView.findViewById(
                    R.id.region_image_view);
            TextView nameView = (TextView) itemView.findViewById(
                    R.id.region_name_text_view);
            // When position equals mCurrentRegionPosition, the row gets blue text and the selected
            // icon; with -1 no row matches and every row uses black text and the plain icon.
            RegionData data = getItem(position);
            if (data.mRegionNameResId >= 0) {
                nameView.setText(data.mRegionNameResId);
                nameView.setTextColor(mCurrentRegionPosition == position ?
                        getContext().getResources().getColor(
                                android.R.color.holo_blue_light) :
                        getContext().getResources().getColor(
                                android.R.color.black));
            }

            if (data.mRegionIconResId >= 0) {
                iconView.setImageResource(mCurrentRegionPosition == position ?
                        data.mSelectedRegionIconResId : data.mRegionIconResId);
            }

            return itemView;
        }
    }

    /**
     * The list of region items to be shown
     */
    private final ArrayList<RegionData> mRegionList =
            new ArrayList<>();

    /**
     * Click a item on the list
     * @param position Position number on the list (start from 0)
     */
    final void onRegionChoice(final int position) {
        // Positions outside the list are logged and ignored, and the activity stays open.
        if (position < 0 || position >= mRegionList.size()) {
            Log.e(TAG, "invalid click.");
        } else {
            onRegionSelected(this,
                    mRegionList.get(position).mRegionCode);
            // The activity closes even when onRegionSelected only logged an error.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set layout content view
        setContentView(R.layout.region_select);
        // The close button finishes without changing the region.
        Button close_btn = (Button)findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Setup the list view
        final ListView regionActivitiesList =
                (ListView)findViewById(R.id.region_activity_list);
        // Constructing the adapter is what fills mRegionList, so the list is empty before this
        // line.
        RegionChoiceListAdapter regionActivitiesListAdapter =
                new RegionChoiceListAdapter(this, mRegionList);
        regionActivitiesList.setAdapter(regionActivitiesListAdapter);

        // Setup the callback for item clicking
        regionActivitiesList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                // The view and id parameters are not used here
                                onRegionChoice(position);
                            }
                        });
        // Update the current selected region
        regionActivitiesListAdapter.setCurrentRegion(
                WifiPrivacyManager.getRegionRedirector().getRegion());
        // Redraws the rows so the highlight set just above becomes visible.
        regionActivitiesListAdapter.notifyDataSetChanged();
    }
}
