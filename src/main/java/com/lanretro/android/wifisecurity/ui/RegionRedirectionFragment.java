/*
 * Shows and controls the region redirection feature, which counts as on whenever the redirector's
 * region is anything other than AUTOMATIC. updateUI reads that region and sets the switch, guide
 * text, map image and region button from it. It runs after the view is built, on resume, and on
 * every shared preference change; the fragment listens for those changes from onCreate until
 * onDestroy. Turning the switch on restores the last stored region from AppStateSettings, or opens
 * RegionSelectActivity if none is stored. Turning it off applies AUTOMATIC, and every change goes
 * through RegionSelectActivity.onRegionSelected.
 */
package com.lanretro.android.wifisecurity.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.RegionRedirector.Region;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;
import com.lanretro.android.wifisecurity.ui.base.BaseFeatureFragment;

/**
 * RegionRedirection Fragment
 */
public class RegionRedirectionFragment extends BaseFeatureFragment {
    /**
     * Created in onCreate and read by onSwitchChecked to recover the last region the user picked.
     */
    private AppStateSettings mAppSettings;
    private static final String FEATURE_NAME = "region_redirect";
    /**
     * Captured on the first onSwitchChecked call; until then updateUI cannot sync the switch and
     * skips it.
     */
    private Switch mEnableSwitch = null;

    private TextView mUserGuideText;
    private ImageView mWorldMap;
    private Button mRegionChoiceButton;

    /**
     * Region Map image view click listener
     * If region redirection is disabled,
     *     Nothing will happen when we click world image
     * If region redirection is enabled,
     *     Start the activity which shows list of region choice
     */
    private View.OnClickListener mRegionSelection = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both the map and the region button use this listener; the chosen region is applied
            // by RegionSelectActivity itself, not here.
            startActivity(new Intent(getActivity(),
                    RegionSelectActivity.class));
        }
    };

    private void updateUI() {
        // The region is read fresh on each call, so the UI follows whatever the redirector holds,
        // including changes made from RegionSelectActivity.
        final Region currentRegion =
                WifiPrivacyManager.getRegionRedirector().getRegion();
        final boolean isEnabled;
        if (currentRegion != Region.AUTOMATIC) {
            isEnabled = true;
        } else {
            isEnabled = false;
        }
        // The switch is only touched when it disagrees: for example, region ASIA with the switch
        // off turns it on, and a matching switch is left alone.
        if ((mEnableSwitch != null) && (mEnableSwitch.isChecked() != isEnabled)) {
            mEnableSwitch.setChecked(isEnabled);
        }
            // Update the static UI
        mUserGuideText.setText(getString(isEnabled ? R.string.region_guide_enabled :
                R.string.region_guide_disabled));
        // Each explicit region has its own map image; the default branch leaves the previous image
        // in place.
        switch (currentRegion) {
            case US_EAST:
                mWorldMap.setImageResource(R.drawable.world_map_va);
                break;
            case US_WEST:
                mWorldMap.setImageResource(R.drawable.world_map_ca);
                break;
            case EUROPE:
                mWorldMap.setImageResource(R.drawable.world_map_ir);
                break;
            case ASIA:
                mWorldMap.setImageResource(R.drawable.world_map_sg);
                break;
            case AUTOMATIC:
                mWorldMap.setImageResource(R.drawable.map_none);
                break;
            default:
                break;
        }
        // setOnClickListener marks a view clickable, so this call must come after the listener is
        // set in onCreateFeatureView to keep the map inert while the feature is off.
        mWorldMap.setClickable(isEnabled);
        // The button shows the region name, e.g. EUROPE gives the region_europe string, and is
        // removed from the layout entirely when the region is AUTOMATIC.
        if (isEnabled) {
            final String region = RegionSelectActivity.getRegionText(
                    getActivity(), currentRegion);
            mRegionChoiceButton.setVisibility(View.VISIBLE);
            mRegionChoiceButton.setText(region);
        } else {
            mRegionChoiceButton.setVisibility(View.GONE);
        }

    }

    @Override
    public String getFeatureDescription() {
        return getString(R.string.region_feature_description);
    }

    @Override
    public String getFeatureName() {
        return FEATURE_NAME;
    }

    @Override
    public String getFeatureTitle() {
        return getString(R.string.region_feature_title);
    }

    @Override
    public boolean hasEnableSwitch() {
        return true;
    }

    @Override
    public boolean hasSecondaryView() {
        return false;
    }

    /**
     * The feature is active unless the region is automatic.
     */
    @Override
    public boolean isFeatureEnabled() {
        return (WifiPrivacyManager.getRegionRedirector().getRegion()
                != Region.AUTOMATIC);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = WifiPrivacyManager.getMobolizeSharedPrefs();
        // When the preferences are unavailable the listener is never registered, and the UI then
        // refreshes only on view creation and resume.
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
        mAppSettings = new AppStateSettings(getActivity());
    }

    @Override
    public View onCreateFeatureView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.region_redirection,
                parent);

        mUserGuideText = (TextView) rootView
                .findViewById(R.id.user_guide_text_view);
        mWorldMap = (ImageView) rootView
                .findViewById(R.id.world_map_image_view);
        mRegionChoiceButton = (Button) rootView
                .findViewById(R.id.region_choice_button);

        // Both views open the same region list, but updateUI later disables clicks on the map
        // while the feature is off.
        mWorldMap.setOnClickListener(mRegionSelection);
        mRegionChoiceButton.setOnClickListener(mRegionSelection);

        // Update the UI
        updateUI();

        return rootView;

    }

    /**
     * Since the cloak has no secondary view, don't create it.
     */
    @Override
    public View onCreateSecondaryView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in onCreate, with the same null check, so change callbacks stop
        // once the fragment is destroyed.
        final SharedPreferences prefs = WifiPrivacyManager.getMobolizeSharedPrefs();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a region chosen in RegionSelectActivity while this screen was hidden.
        updateUI();
    }

    /**
     * Refresh the UI whenever the shared preferences change.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The UI is refreshed for any key, not only region keys, before the base class handles the
        // change.
        updateUI();
        super.onSharedPreferenceChanged(prefs, key);
    }

    @Override
    public void onSwitchChecked(CompoundButton buttonView, boolean isChecked) {
        // Kept so that later updateUI calls can correct the switch when the region changes
        // elsewhere.
        mEnableSwitch = (Switch) buttonView;
        Region region = Region.AUTOMATIC;
        if (isChecked) {
            // Turning on
            int lastRegion = mAppSettings.getPreferredLocation();
            // The stored value is a Region ordinal; matching AUTOMATIC means no explicit region is
            // stored, since onRegionSelected never stores AUTOMATIC. The region then stays
            // AUTOMATIC until the user picks one from the list.
            if (lastRegion == Region.AUTOMATIC.ordinal()) {
                // Haven't selected the region yet.
                // Jump to the RegionSelectActivity
                mRegionSelection.onClick(buttonView);
                // Return here not to call RegionSelectActivity.onRegionSelected twice
                return;
            } else if (lastRegion >= 0 && lastRegion < Region.values().length) {
                // For example, a stored 2 selects the third enum constant; an out-of-range value
                // leaves region at AUTOMATIC, so the feature is applied as off.
                region = Region.values()[lastRegion];
            }
        }
        // Set next region
        RegionSelectActivity.onRegionSelected(getActivity(), region);
    }

}
