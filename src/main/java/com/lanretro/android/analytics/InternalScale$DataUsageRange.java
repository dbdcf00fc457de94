/*
 * Sorts a data amount given in kilobytes into fixed megabyte ranges and turns each range into a
 * label. getByKb checks the ranges in ascending order; each has an inclusive lower bound and an
 * exclusive upper bound. Negative amounts fall to JunkData.
 */
package com.lanretro.android.analytics;

import java.util.Locale;

public enum InternalScale$DataUsageRange {
    M0toM1(0, 1), M1toM10(1, 10), M10toM25(10, 25), M25toM50(25, 50), M50toM100(50, 100)
    , M100toM250(100, 250), M250toM500(250, 500), M500toG1(500, 1024), G1toG2(1024, 2048)
    , G2toG3(2048, 3072), G3toG4(3072, 4096), G4toG5(4096, 5120), G5toMore(5120, Integer.MAX_VALUE)
    , JunkData(Integer.MIN_VALUE, 0);

    private final int mLower;
    private final int mUpper;

    private InternalScale$DataUsageRange(int lower, int upper) {
        mUpper = upper;
        mLower = lower;
    }

    boolean fits(long kb) {
        // Bounds are in MB; long arithmetic keeps the open-ended ranges from overflowing
        return kb >= 1024L*mLower && kb < 1024L*mUpper;
    }

    @Override
    public String toString() {
        // Examples: G5toMore gives "Greater than 5 GB", M500toG1 gives "500 MB-1 GB", and JunkData
        // gives "Junk Traffic Data".
        return Integer.MAX_VALUE == mUpper ?
                String.format(Locale.US, "Greater than %d GB", mLower / 1024)
                : Integer.MIN_VALUE == mLower
                ? "Junk Traffic Data"
                : String.format(Locale.US, "%s-%s", getFormattedValue(mLower), getFormattedValue(mUpper));
    }

    /**
     * Uses integer division by 1024, so 2048 becomes "2 GB".
     */
    private String getFormattedValue(int mb) {
        return mb >= 1024
                ? String.valueOf(mb / 1024) + " GB"
                : String.valueOf(mb) + " MB";
    }

    /**
     * Example: 1500 KB fails M0toM1, since 1500 is not below 1024, and fits M1toM10, since 1024 <=
     * 1500 < 10240.
     */
    static InternalScale$DataUsageRange getByKb(long kb) {
        return M0toM1.fits(kb) ? M0toM1
                : M1toM10.fits(kb) ? M1toM10
                : M10toM25.fits(kb) ? M10toM25
                : M25toM50.fits(kb) ? M25toM50
                : M50toM100.fits(kb) ? M50toM100
                : M100toM250.fits(kb) ? M100toM250
                : M250toM500.fits(kb) ? M250toM500
                : M500toG1.fits(kb) ? M500toG1
                : G1toG2.fits(kb) ? G1toG2
                : G2toG3.fits(kb) ? G2toG3
                : G3toG4.fits(kb) ? G3toG4
                : G4toG5.fits(kb) ? G4toG5
                : G5toMore.fits(kb) ? G5toMore
                : JunkData;
    }
}
