/*
 * Shows the data saving feature page. Its seek bar positions stand for the three optimization
 * levels, and moving the bar writes the matching level string to the engine's shared preferences
 * and flags the change for telemetry. Tapping the statistics text opens the detail screen. The
 * page has no switch and always reports itself as enabled.
 */
package com.lanretro.android.wifisecurity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;
import com.lanretro.android.wifisecurity.mobolize.MobolizeConstants;
import com.lanretro.android.wifisecurity.ui.base.BaseFeatureFragment;

/**
 * Data saving Fragment: the seek bar sets the optimization level, and the statistics text opens
 * the data savings detail.
 */
public class DataSavingFragment extends BaseFeatureFragment {
    /**
     * This is the same key that DataSaver reads back when the seek bar is set up.
     */
    private static final String PREF_OPTIMIZATION_LEVEL = "optimization_level";
    /**
     * The optimization level of each seek bar position, in DataSaver.DataSavingLevel's order.
     */
    private static final String[] LEVELS = {
            MobolizeConstants.OPTIMIZATION_LEVEL_VALUE_LOW,
            MobolizeConstants.OPTIMIZATION_LEVEL_VALUE_MEDIUM,
            MobolizeConstants.OPTIMIZATION_LEVEL_VALUE_HIGH};

    private final SeekBar.OnSeekBarChangeListener mLevelChange =
            new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // LEVELS[progress] turns positions 0, 1 and 2 into low, medium and high, the same
            // mapping as the ordinal used to set the bar. LEVELS must therefore keep
            // DataSavingLevel's order. commit writes synchronously, so the level is stored before
            // the flag below is set.
            WifiPrivacyManager.getMobolizeSharedPrefs().edit()
                    .putString(PREF_OPTIMIZATION_LEVEL, LEVELS[progress]).commit();
            // Telemetry reports the change once, then clears the flag.
            new AppStateSettings(getActivity()).setDataSavingSettingChanged(true);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // do nothing
        }
    };

    private final View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The detail screen is started through the activity, so its result returns to the
            // activity's onActivityResult rather than to this fragment.
            getActivity().startActivityForResult(
                    new Intent(getActivity(), DataSavingDetailActivity.class),
                    DataSavingDetailActivity.DATA_SAVING_DETAIL_REQUEST);
        }
    };

    @Override
    public String getFeatureDescription() {
        return getString(R.string.data_saving_feature_description);
    }

    @Override
    public String getFeatureName() {
        return AppStateSettings.FEATURE_NAME_DATA_SAVING;
    }

    @Override
    public String getFeatureTitle() {
        return getString(R.string.data_saving);
    }

    /**
     * Data saving is always on; only its level is chosen.
     */
    @Override
    public boolean hasEnableSwitch() {
        return false;
    }

    @Override
    public boolean hasSecondaryView() {
        return false;
    }

    @Override
    public boolean isFeatureEnabled() {
        return true;
    }

    @Override
    public View onCreateFeatureView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        // With a parent given, inflate attaches the layout to the parent and returns the parent,
        // so the lookups below search the parent's view tree.
        View rootView = inflater.inflate(R.layout.data_saving, parent);

        SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.data_saving_seeking);
        // Set before the listener is attached, so showing the stored level does not store it.
        seekBar.setProgress(WifiPrivacyManager.getDataSaver().getDataSavingLevel().ordinal());
        seekBar.setOnSeekBarChangeListener(mLevelChange);
        rootView.findViewById(R.id.data_saving_statistics_text).setOnClickListener(mClick);

        return rootView;
    }

    @Override
    public View onCreateSecondaryView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    @Override
    public void onSwitchChecked(CompoundButton buttonView, boolean isChecked) {
        // no enable switch
    }
}
