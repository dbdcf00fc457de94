package com.velledex.common.plugins;

/**
 * Container class for constants used to interact with Browser and Office plugins
 * via the Registry Manager.
 */
public class PluginRegistry {

    //----------------------------------------
    // Constants : Registry Keys and Subkeys
    //----------------------------------------

    // Key name for browser plugin item.
    public static final String KEYNAME_BROWSER_PLUGINS =
          "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Ext\\Settings";

    // Sub key name for browser plugin.
    public static final String SUBKEYNAME_BROWSERPLUGIN_GUID =
          "{5147157F-A082-4F23-BD35-DE02C0E2D132}";

    // Sub key name for browser toolbar
    public static final String SUBKEYNAME_BROWSERTOOLBAR_GUID =
          "{FB948A8A-17D5-4F3C-9DCF-2477467E2583}";

    // Key name for office plugins item.
    public static final String KEYNAME_OFFICE  =
          "SOFTWARE\\Microsoft\\Office";

    // Sub key name for office plugins
    public static final String SUBKEYNAME_OFFICE =
          "Addins\\Mobo.Office";

    //----------------------------------------
    // Constants : Registry Value Names and Values
    //----------------------------------------

    // Name of key value used to store the browser plugin enabled state
    public static final String KEYVAL_BROWSERENABLED_NAME =
          "Flags";

    // Value to enable browser plugin
    public static final long KEYVAL_BROWSERENABLED_VALUE = 0;

    // Name of key value used to store the office plugin enabled state
    public static final String KEYVAL_OFFICEENABLED_NAME =
          "LoadBehavior";

    // Value to enable office plugin
    public static final int KEYVAL_OFFICEENABLED_VALUE = 0x3;

    // Key name for Internet Explorer settings via group policy
    public static final String KEYNAME_GPO_IE =
            "SOFTWARE\\Policies\\Microsoft";
    
    // Subkey name for Internet Explorer settings via group policy
    public static final String SUBKEYNAME_GPO_IE =
            "Internet Explorer\\Main";
    
    // Value Name for enabling/disabling BHO
    public static final String KEYVAL_GPO_IE_ENABLEBHO_NAME =
            "Enable Browser Extensions";
    
    // Value Value for enabling BHO
    public static final String KEYVAL_GPO_IE_ENABLEBHO_VALUE =
            "yes";
    
    // Key name for group policy for add-on management
    public static final String KEYNAME_GPO_IE_ADDON_POLICIES =
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\policies\\EXT";

    // Value name for group policy for ListBox support 
    public static final String KEYVAL_GPO_IE_ADDON_LISTENABLE_NAME =
            "ListBox_Support_CLSID";
    
    // Value value for group policy for ListBox support
    public static final int    KEYVAL_GPO_IE_ADDON_LISTENABLE_VALUE =
            0x1;
    
    // Value name for group policy for RestrictToList
    public static final String KEYVAL_GPO_IE_ADDON_LISTRESTRICT_NAME =
            "RestrictToList";
    
    // Value value for group policy for RestrictToList
    public static final int    KEYVAL_GPO_IE_ADDON_LISTRESTRICT_VALUE =
            0x1;
    
    // Key name for group policy for add-on list items 
    public static final String KEYNAME_GPO_IE_ADDON_LISTITEMS =
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\policies\\Ext\\CLSID";

    // Private constructor prevents instances being created.
    private PluginRegistry() {}
}
