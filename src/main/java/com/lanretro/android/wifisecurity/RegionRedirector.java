package com.lanretro.android.wifisecurity;

import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.utilities.DcpServerRegion;

/**
 * Allows getting and setting the server region from the rest of the app.
 */
public class RegionRedirector {

    /**
     * The server region.
     */
    public enum Region {
        AUTOMATIC,
        ASIA,     // asia-pacific
        EUROPE,
        US_EAST,
        US_WEST
    }

    // The app uses its own region enum and converts to and from the library's enum.

    private static DcpServerRegion convertExternalRegionToInternal(Region region) {
        // AUTOMATIC and any value not listed map to the library's AUTO. A null region throws here,
        // because a switch on a null enum throws.
        switch(region) {
            case US_EAST:
                return DcpServerRegion.US_EAST;
            case US_WEST:
                return DcpServerRegion.US_WEST;
            case EUROPE:
                return DcpServerRegion.EU;
            case ASIA:
                return DcpServerRegion.ASIA_PACIFIC;
            case AUTOMATIC:
            default:
                return DcpServerRegion.AUTO;
        }
    }

    private static Region convertInternalRegionToExternal(DcpServerRegion region) {
        // This is the inverse of the mapping above. Any library region without a case reads back
        // as AUTOMATIC.
        switch(region) {
            case US_EAST:
                return Region.US_EAST;
            case US_WEST:
                return Region.US_WEST;
            case EU:
                return Region.EUROPE;
            case ASIA_PACIFIC:
                return Region.ASIA;
            case AUTO:
            default:
                return Region.AUTOMATIC;
        }
    }


    private final MobolizeSharedPrefs mMobolizeSharedPrefs;

    /**
     * This is package-private, so only code in this package, such as
     * WifiPrivacyManager.initialize, builds it.
     */
    RegionRedirector(MobolizeSharedPrefs mobolizeSharedPrefs) {
        mMobolizeSharedPrefs = mobolizeSharedPrefs;
    }

    /**
     * Retrieve the current server region.
     *
     * @return The current server region.
     */
    public synchronized Region getRegion() {
        return convertInternalRegionToExternal(mMobolizeSharedPrefs.getServerRegion());
    }

    /**
     * Set the server region.
     *
     * @param region New default server region.
     */
    public synchronized void setRegion(Region region) {
        mMobolizeSharedPrefs.setServerRegion(convertExternalRegionToInternal(region));
    }
}
