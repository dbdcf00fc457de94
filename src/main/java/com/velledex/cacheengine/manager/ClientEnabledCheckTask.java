/*
 * Runs two management console exchanges off the main thread. First it reports, once per
 * transition, that the client went from enabled to disabled. Then, when ClientEnabledScheduler
 * says a check is due, it asks the console whether a console-disabled client has been re-enabled;
 * if so, it clears the disabled flag and starts the given service. Both requests turn off
 * HttpFileEx's preferences requirement while they run and restore it in finally. Errors are
 * logged, not thrown, so the task returns true only after a confirmed re-enable.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.statistics.ManagementConsoleManager;
import com.velledex.utilities.MobolizeSharedPrefsApi;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.extended.HttpFileEx;
import com.velverex.agent.messaging.AgentControlMessage;
import com.velverex.agent.messaging.AgentRequestHeader;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.Map;

import org.apache.log4j.Logger;

public class ClientEnabledCheckTask extends AsyncTask<Context, Void, Boolean> {

    private Context mContext;
    private static final String TAG = "ClientEnabledCheckTask";
    private MobolizeSharedPrefsApi androidSharedPrefs;
    /**
     * The service started when the console re-enables the client; it is also passed to
     * setMmcDisabled.
     */
    private final Class serviceClass;
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ClientEnabledCheckTask.class.getName());

    public ClientEnabledCheckTask(Class serviceClass) {
		super();
		this.serviceClass = serviceClass;
	}
    
    private Boolean doClientEnabledCheck(Context context) {
    	
    	//Set up a parameter map suitable for Management Console communication
        Map<String, String> parameters = null;
        
		// isCheckTime has already moved the next check time forward before this runs. Skipping
		// here on a non-Wi-Fi network therefore delays the check by a full interval rather than
		// retrying soon.
		if (MoboConfigInstance.get().getGlobal().isSoftwareUpdateWifiOnly())
		{
			// Check the current connection type: Don't perform the activation request from the agent
			// when this is not Wi-Fi
            ConnectionType connectionType = ServiceManager.getActiveNetwork(context);
			if (connectionType != ConnectionType.WIFI)
			{
				Log.d(TAG, "Skipping client enabled check, ConnectionType=" + connectionType);
				return false;
			}
		}
    	
        mContext = context;
        androidSharedPrefs = MobolizeSharedPrefs.INSTANCE;
        
        // Only check when the client was disabled via the Management Console
        if (!androidSharedPrefs.isMmcDisabled())
        {
        	return Boolean.valueOf(false);
        }
        
        boolean updated = false;
        
        try {
            LOGGER.debug("Check with MMC for enabled client");
        	Log.d(TAG, "Check with MMC for enabled client");
            
            parameters = MmcMsgUtils.buildBasicParameterMap(context);
            String ownerGuid = CacheUtilities.getOwnerGuid(context, TAG);
            parameters.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
    		parameters.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
    		
    		HttpFileEx.setRequirePreferencesObject(false);
        	AgentControlMessage agentControlMessage = MmcMsgUtils.sendMessage("checkClientEnabled", parameters, null, true);
        	
        	String updatedFlag = (String) agentControlMessage.getHeader(AgentRequestHeader.UPDATED);
    		String agentGuid = agentControlMessage.getAgentGuid();

    		String responseCode = agentControlMessage.getResponseCode();
    		// A missing UPDATED header, a missing response code or any code other than "200"
    		// throws, and the catch below turns each into a false result.
    		if (updatedFlag == null || updatedFlag.equals("")) {
    			throw new RuntimeException("Updated flag missing (response: " + responseCode + ", agentGuid:"
    					+ agentGuid + ") server response:" + ((agentControlMessage.getContentText() != null) ? agentControlMessage.getContentText() : ""));
    		}
    		if (responseCode == null || responseCode.equals("")) {
    			throw new RuntimeException("Missing response code.");
    		}
    		if (!responseCode.equals("200")) {
    			throw new RuntimeException("Exception on server side, error code: " + responseCode);
    		}

			// Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" count as
			// not updated.
			updated = Boolean.valueOf(updatedFlag);
        	if (updated) {
        		LOGGER.warn("Client enabled - activate the client!");
        		Log.e(TAG, "Client enabled - activate the client!");
        		androidSharedPrefs.setMmcDisabled(false, serviceClass);
                // The service starts only when isEnabled() also reports true; otherwise only the
                // console-disabled flag is cleared.
                if (androidSharedPrefs.isEnabled()) 
                {
                	mContext.startService(new Intent(mContext, serviceClass));
                }
        	}
        } catch (Throwable e) {
            LOGGER.error(e.toString(), e);
        	Log.w(TAG, e.toString());
        	updated = false;
        } finally {
        	HttpFileEx.setRequirePreferencesObject(true);
        }
        return Boolean.valueOf(updated);
    }
    
    /**
     * Check for a state change where the client became disabled.
     * 
     * This function should only report to the management console if we were previously
     * enabled.
     */
    private void doReportClientUserDisabled(Context context){
    	SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
    	MobolizeSharedPrefs sharedPrefs = MobolizeSharedPrefs.INSTANCE;
    	boolean enabledNow = sharedPrefs.isEnabled();
    	
    	// The "enabled" key must exist, so a device that never stored the setting is not reported.
    	// Last-seen true with enabled now false is the enabled-to-disabled edge.
    	if (!enabledNow && prefs.contains("enabled") && sharedPrefs.getLastSeenEnabledState())
    	{
    		//Only report when we are moving from enabled to disabled
    		reportClientUserDisabledToMmc(context);
    	}
    	
    	// This is stored even when the report fails, since reportClientUserDisabledToMmc swallows
    	// its errors, so a failed report is never sent again.
    	sharedPrefs.setLastSeenEnabledState(enabledNow);
    }
    
	/**
	 * Get the device GUID for the current device.
	 */
	private String getDeviceGuid(Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return ManagementConsoleManager.getDeviceGuid(CacheUtilities.getDeviceId(tm), CacheUtilities.getPhoneNumber(tm));
	}
    
    private void reportClientUserDisabledToMmc(Context context)
    {
		try {
            LOGGER.warn("Report user disabled client to MMC");
        	Log.d(TAG, "Report user disabled client to MMC");
            String ownerGuid = CacheUtilities.getOwnerGuid(context, TAG);
    		Map<String, String> parameters = MmcMsgUtils.buildBasicParameterMap(context);

    		//Default is to send the device GUID.
    		// If this option is set, the phone number is posted instead when the client is disabled.
    		String deviceGuid = getDeviceGuid(context);
    		// The PHONE_NUMBER header carries the device GUID by default. With this option it
    		// carries the phone number instead, and a "NULL" value is sent as an empty string.
    		if (MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmcWhenDisabled() ) {
    			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    			deviceGuid = CacheUtilities.getPhoneNumber(tm);
    			if ("NULL".equals(deviceGuid)) {
    				deviceGuid = "";
    			}
    		}
    		
            parameters.put(AgentRequestHeader.PHONE_NUMBER.getToken(), deviceGuid);
            parameters.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
            parameters.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
    		HttpFileEx.setRequirePreferencesObject(false);
            AgentControlMessage agentControlMessage = MmcMsgUtils.sendMessage("userDisabledCacheFront", parameters, null, true);
    		String responseCode = agentControlMessage.getResponseCode();
    		if (responseCode == null || responseCode.equals("")) {
    			throw new RuntimeException("Missing response code.");
    		}
    		if (!responseCode.equals("200")) {
    			throw new RuntimeException("Exception on server side, error code: " + responseCode);
    		}

    	} catch (Throwable e) {
    	    Log.w(TAG, e.toString());
            LOGGER.warn(e.toString(),e);
    	} finally {
    		HttpFileEx.setRequirePreferencesObject(true);
    	}
    }

	@Override
	protected Boolean doInBackground(Context... params) {
		
		// The disabled report runs on every execution. The enable check runs only once the
		// scheduler's stored time has passed, and isCheckTime schedules the next check as a side
		// effect.
		doReportClientUserDisabled(params[0]);

		if (ClientEnabledScheduler.INSTANCE.isCheckTime(params[0])) {
			return doClientEnabledCheck(params[0]);
		}
		
		return Boolean.valueOf(false);
	}
}
