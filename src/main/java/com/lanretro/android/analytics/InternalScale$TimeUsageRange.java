/*
 * Sorts a duration given in seconds into quarter-hour ranges below one hour and one-hour ranges
 * above it, and turns each range into a label. getBySecond checks the ranges in ascending order,
 * each with an inclusive lower and exclusive upper bound. Durations of 24 hours or more go to
 * GreaterThan24H, and negative durations pass every check and fall to the final JunkData.
 */
package com.lanretro.android.analytics;

import java.util.Locale;

public enum InternalScale$TimeUsageRange {
    M0toM15(0, 0.25), M15toM30(0.25, 0.5), M30to1H(0.5, 1), H1toH2(1, 2), H2to3H(2, 3),
    H3to4H(3, 4), H4to5H(4, 5), H5to6H(5, 6), H6to7H(6, 7), H7to8H(7, 8), H8to9H(8, 9),
    H9to10H(9, 10), H10to11H(10, 11), H11to12H(11, 12), H12to13H(12, 13), H13to14H(13, 14),
    H14to15H(14, 15), H15to16H(15, 16), H16to17H(16, 17), H17to18H(17, 18), H18to19H(18, 19),
    H19to20H(19, 20), H20to21H(20, 21), H21to22H(21, 22), H22to23H(22, 23), H23to24H(23, 24),
    GreaterThan24H(24, Double.MAX_VALUE), JunkData(Double.MIN_VALUE, 0);

    private final double mUpper;
    private final double mLower;

    private InternalScale$TimeUsageRange(double lower, double upper) {
        mUpper = upper;
        mLower = lower;
    }

    boolean fits(long duration) {
        // Bounds are in hours, duration is in seconds;
        // lower bound is inclusive, upper bound is exclusive
        return duration >= 60*60*mLower && duration < 60*60*mUpper;
    }

    @Override
    public String toString() {
        // Examples: GreaterThan24H gives "Longer than 24 hours", M15toM30 gives "15 Minute-30
        // Minute", and M30to1H gives "30 Minute-1 Hour".
        return Double.MAX_VALUE == mUpper
                ? String.format(Locale.US, "Longer than %d hours", (long) mLower)
                : Double.MIN_VALUE == mLower
                ? "Junk Time Data"
                : String.format(Locale.US, "%s-%s", getFormattedValue(mLower), getFormattedValue(mUpper));
    }

    /**
     * Values below one hour are shown in whole minutes, so 0.25 becomes "15 Minute".
     */
    private String getFormattedValue(double hour) {
        return hour >= 1
                ? String.valueOf((long) hour) + " Hour"
                : String.valueOf((long) (hour * 60)) + " Minute";
    }

    static InternalScale$TimeUsageRange getBySecond(long time) {
        // A duration within ten minutes of a full day counts as 23-24 hours
        if (Math.abs(time - 24 * 60 * 60) <= 10 * 60) {
            // This snap covers 85,800 to 87,000 s, but it only changes the result for 86,400 to
            // 87,000 s, which would otherwise be GreaterThan24H. Durations from 85,800 to 86,399 s
            // already fit H23to24H.
            return H23to24H;
        }

        // There are lots of TimeUsageRange, we use this order to check if time falls in
        // current step or not.
        return M0toM15.fits(time) ? M0toM15
                : M15toM30.fits(time) ? M15toM30
                : M30to1H.fits(time) ? M30to1H
                : H1toH2.fits(time) ? H1toH2
                : H2to3H.fits(time) ? H2to3H
                : H3to4H.fits(time) ? H3to4H
                : H4to5H.fits(time) ? H4to5H
                : H5to6H.fits(time) ? H5to6H
                : H6to7H.fits(time) ? H6to7H
                : H7to8H.fits(time) ? H7to8H
                : H8to9H.fits(time) ? H8to9H
                : H9to10H.fits(time) ? H9to10H
                : H10to11H.fits(time) ? H10to11H
                : H11to12H.fits(time) ? H11to12H
                : H12to13H.fits(time) ? H12to13H
                : H13to14H.fits(time) ? H13to14H
                : H14to15H.fits(time) ? H14to15H
                : H15to16H.fits(time) ? H15to16H
                : H16to17H.fits(time) ? H16to17H
                : H17to18H.fits(time) ? H17to18H
                : H18to19H.fits(time) ? H18to19H
                : H19to20H.fits(time) ? H19to20H
                : H20to21H.fits(time) ? H20to21H
                : H21to22H.fits(time) ? H21to22H
                : H22to23H.fits(time) ? H22to23H
                : H23to24H.fits(time) ? H23to24H
                : GreaterThan24H.fits(time) ? GreaterThan24H
                : JunkData;
    }
}
