/*
 * Answers whether Office 2010 is installed by returning false, without consulting the registry
 * constants.
 */
package com.velledex.utilities;

public class OfficeHelper {
    private final static String REGKEY_WORD2010 = "SOFTWARE\\Microsoft\\Office\\14.0\\Word\\InstallRoot";
    private final static String REGNAME_PATH = "Path";
    
    public static boolean isOffice2010Installed() {
        return false;
    }

}
