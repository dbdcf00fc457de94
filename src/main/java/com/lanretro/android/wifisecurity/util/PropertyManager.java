/*
 * Process-wide singleton that picks an environment properties resource, parses it and exposes an
 * analytics tracker XML resource id and two license URLs. Calling init drives the whole flow:
 * loadProperties asks getEnvResourceId for prod or test, opens that raw resource and hands it to
 * parseProperties. parseProperties then maps the tracker config name to an R.xml id by reflection.
 * Until init runs, or when loading fails, the getters return the compiled defaults held in the
 * fields.
 */
package com.lanretro.android.wifisecurity.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import com.lanretro.android.wifisecurity.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Properties;

/**
 * Property Manager, which retrieves property from properties file.
 *
 */
public class PropertyManager {

    private static final String TAG = "PropertyManager";

    /**
     * The file is looked for at the root of external storage. Only its env entry is read, and only
     * to choose between the two raw resources.
     */
    private static final String PROPERTIES_FILE_NAME = "wifisecurity.properties";
    private static final String PROPERTIES_ENV_TAG = "env";
    private static final String PROPERTIES_ENV_TEST = "env_test";

    private static final String ANALYTICS_APP_TRACKER_CONFIG_KEY = "analytics.app.tracker_config";
    private static final String DEFAULT_APP_TRACKER_CONFIG = "app_tracker_prod";

    private static final String WIFI_PRIVACY_LICENSE_CHECK_KEY = "wifiprivacy.license.check_url";
    private static final String WIFI_PRIVACY_LICENSE_EXPIRY_KEY = "wifiprivacy.license.expiry_url";

    private static final String DEFAULT_WIFI_PRIVACY_LICENSE_CHECK_URL
            = "https://license.example/beta/register/APP_ID_PLACEHOLDER";
    private static final String DEFAULT_WIFI_PRIVACY_LICENSE_EXPIRY_URL
            ="https://license.example/beta/expiration/APP_ID_PLACEHOLDER";

    /**
     * Set only by init, which is the only caller of loadProperties, the method that reads it.
     */
    private Context mContext;
    /**
     * Properties.load adds or replaces entries without clearing. A second init therefore keeps
     * keys from the earlier load that the new resource lacks.
     */
    private final Properties mProperties = new Properties();

    // Resource IDs (to XML static config data)
    private final int DEFAULT_TRACKER_CONFIG_ID  = R.xml.app_tracker_prod;

    /**
     * These three fields start at the defaults and keep their previous values when parsing fails.
     */
    private int mAppTrackerConfigID = DEFAULT_TRACKER_CONFIG_ID;
    private String mLicenseCheckUrl = DEFAULT_WIFI_PRIVACY_LICENSE_CHECK_URL;
    private String mLicenseExpiryUrl = DEFAULT_WIFI_PRIVACY_LICENSE_EXPIRY_URL;

    private static final PropertyManager INSTANCE = new PropertyManager();

    private PropertyManager() {
    }

    /**
     * Synchronized so that concurrent init calls load one after the other instead of interleaving
     * writes to the shared fields.
     */
    public synchronized void init(Context context) {
        mContext = context;
        loadProperties();
    }

    /**
     * Starts from env_prod. Only an env value equal to env_test ignoring case, for example
     * "ENV_TEST", switches to env_test. A missing file, a missing env key, another value, or any
     * exception while reading keeps env_prod.
     */
    private int getEnvResourceId() {
        int resId = R.raw.env_prod;
        // If there is a specified environment file, use it.
        try {
            File file = new File(Environment.getExternalStorageDirectory() + File.separator
                    + PROPERTIES_FILE_NAME);
            if (file.exists()) {
                Properties properties = new Properties();
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file.getAbsoluteFile());
                    properties.load(fis);
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                } 
                if (PROPERTIES_ENV_TEST.equalsIgnoreCase(properties.getProperty(PROPERTIES_ENV_TAG))) {
                    resId = R.raw.env_test;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } 

        if (resId == R.raw.env_prod) {
            Log.i(TAG, "Use env_prod environment.");
        } else if (resId == R.raw.env_test) {
            Log.i(TAG, "Use env_test environment.");
        } else {
            Log.i(TAG, "Unknown evn. Use env_prod environment instead.");
        }
        return resId;
    }

    public static PropertyManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the public static int field named keyVal on R.xml, so "app_tracker_prod" yields the id
     * of R.xml.app_tracker_prod. An unknown name or a reflection failure logs the problem and
     * falls back to DEFAULT_TRACKER_CONFIG_ID.
     */
    @SuppressWarnings("unchecked")
    private int getTrackingConfigFromResXML(String keyVal) {
        Class<R.xml> rc = R.xml.class;

        Field field;
        try {
            field = rc.getField(keyVal);
            // The field is static, so the object argument to getInt is ignored.
            return field.getInt(R.xml.class);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "no such field exists, defaulting to app_tracker_prod, given filename ="
                    + keyVal);
        } catch (SecurityException e) {
            Log.e(TAG, "Security exception, defaulting to app_tracker_prod, given filename ="
                    + keyVal);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException exception, defaulting to app_tracker_prod, given filename ="
                    + keyVal);
        }
        // Default value
        return DEFAULT_TRACKER_CONFIG_ID;
    }

    private void loadProperties() {
        InputStream properties = null;
        try {
            // NotFoundException from an absent resource id is caught below. IOException from
            // reading the stream is handled inside parseProperties.
            properties = mContext.getResources().openRawResource(getEnvResourceId());
            parseProperties(properties);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Properties load error: " + e.toString());
        } finally {
            // The stream is closed whether parsing succeeded or not. A failed close is only
            // logged.
            if (properties != null) {
                try {
                    properties.close();
                } catch (IOException e) {
                    Log.e(TAG, "close input stream error: " + e.toString());
                }
            }
        }
    }

    /**
     * Each value falls back to its default when its key is absent. If load throws, no field is
     * updated, but the debug lines still run, so the values in effect are always logged.
     */
    private void parseProperties(InputStream properties) {
        try {
            mProperties.load(properties);
            String appTrackerConfig = mProperties.getProperty(ANALYTICS_APP_TRACKER_CONFIG_KEY,
                    DEFAULT_APP_TRACKER_CONFIG);
            // A missing tracker key yields "app_tracker_prod", which resolves to the same id as
            // the default.
            mAppTrackerConfigID = getTrackingConfigFromResXML(appTrackerConfig);
            mLicenseCheckUrl = mProperties.getProperty(
                    WIFI_PRIVACY_LICENSE_CHECK_KEY,
                    DEFAULT_WIFI_PRIVACY_LICENSE_CHECK_URL);
            mLicenseExpiryUrl = mProperties.getProperty(
                    WIFI_PRIVACY_LICENSE_EXPIRY_KEY,
                    DEFAULT_WIFI_PRIVACY_LICENSE_EXPIRY_URL);
        } catch (IOException e) {
            Log.e(TAG, "Failed to load properties: " + e.getMessage(), e);
        }
        
        Log.d(TAG, String.format(Locale.US, "Using as app tracker config=[%d]", mAppTrackerConfigID));
        Log.d(TAG, String.format(Locale.US, "Using as license check URL=[%s]", mLicenseCheckUrl));
        Log.d(TAG, String.format(Locale.US, "Using as license expiry URL=[%s]", mLicenseExpiryUrl));
    }

    public int getAppTrackingConfig(){
        return mAppTrackerConfigID;
    }

    public String getLicenseCheckUrl() {
        return mLicenseCheckUrl;
    }

    public String getLicenseExpiryUrl() {
        return mLicenseExpiryUrl;
    }
}
