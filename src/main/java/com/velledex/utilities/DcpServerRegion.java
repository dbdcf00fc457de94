/*
 * Lists server regions, each holding the text it prints as and is parsed from. Text that matches
 * no region maps to automatic selection.
 */
package com.velledex.utilities;

public enum DcpServerRegion {
    AUTO("AUTOSELECT"),
    US_WEST("US_WEST"),
    US_EAST("US_EAST"),
    EU("EU"),
    ASIA_PACIFIC("ASIA_PACIFIC");

    private String text;

    DcpServerRegion(String _text) {
        text = _text;
    }

    /**
     * Compares the input with each region's text, ignoring case. Text that matches nothing gives
     * AUTO. The text for AUTO is "AUTOSELECT", so "auto" gets AUTO only through the fallback. A
     * null argument throws NullPointerException.
     */
    public static DcpServerRegion getDcpServerRegionEnumFromString(String enumString) {
        return (enumString.equalsIgnoreCase(AUTO.toString()) ? AUTO :
                (enumString.equalsIgnoreCase(US_EAST.toString()) ? US_EAST :
                (enumString.equalsIgnoreCase(US_WEST.toString()) ? US_WEST :
                (enumString.equalsIgnoreCase(EU.toString()) ? EU :
                (enumString.equalsIgnoreCase(ASIA_PACIFIC.toString()) ? ASIA_PACIFIC : AUTO)))));
    }

    @Override
    public String toString() {
        return text;
    }


}
