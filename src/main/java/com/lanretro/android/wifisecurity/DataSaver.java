/*
 * Maps the stored optimization level string onto the three-value DataSavingLevel enum that the
 * data saving screen reads.
 */
package com.lanretro.android.wifisecurity;

import android.content.SharedPreferences;

import com.lanretro.android.wifisecurity.mobolize.MobolizeConstants;

/**
 * The data saving feature: its level is the engine's optimization level ("optimization_level"
 * in the engine's user settings, "1", "3" or "7").
 */
public class DataSaver {

    public enum DataSavingLevel {
        LOW, MEDIUM, HIGH
    }

    private static final String PREF_OPTIMIZATION_LEVEL = "optimization_level";

    private final SharedPreferences mSettings;

    public DataSaver(SharedPreferences settings) {
        mSettings = settings;
    }

    /** The stored level; MEDIUM when none (or another value) is stored. */
    public DataSavingLevel getDataSavingLevel() {
        // With nothing stored the value is null and neither comparison matches, so a fresh install
        // reads as MEDIUM. The constant is always the receiver of equals, so a null level never
        // throws.
        String level = mSettings.getString(PREF_OPTIMIZATION_LEVEL, null);
        if (MobolizeConstants.OPTIMIZATION_LEVEL_VALUE_LOW.equals(level)) {
            return DataSavingLevel.LOW;
        } else if (MobolizeConstants.OPTIMIZATION_LEVEL_VALUE_HIGH.equals(level)) {
            return DataSavingLevel.HIGH;
        }
        return DataSavingLevel.MEDIUM;
    }
}
