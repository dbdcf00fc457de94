package com.lanretro.android.analytics;

import java.util.Locale;

/**
 * Maps a numeric rating to Zero through Five, or to None for any other value, and renders it as
 * "Rate N" or "Rate None".
 */
public enum InternalScale$Rating {
    None(Integer.MAX_VALUE), Zero(0), One(1), Two(2), Three(3), Four(4), Five(5);

    private final int mRate;

    private InternalScale$Rating(int rate) {
        mRate = rate;
    }

    boolean fits(int rate) {
        return rate == mRate;
    }

    @Override
    public String toString() {
        return Integer.MAX_VALUE == mRate ? "Rate None" : String.format(Locale.US
                , "Rate %s", mRate);
    }

    /**
     * Math.round rounds halves up, so 3.5 becomes Four, while 5.6 rounds to 6 and gives None.
     */
    static InternalScale$Rating getByValue(float rate) {
        return getByValue(Math.round(rate));
    }

    static InternalScale$Rating getByValue(int rate) {
        return Zero.fits(rate) ? Zero
                : One.fits(rate) ? One
                : Two.fits(rate) ? Two
                : Three.fits(rate) ? Three
                : Four.fits(rate) ? Four
                : Five.fits(rate) ? Five
                : None;
    }

}
