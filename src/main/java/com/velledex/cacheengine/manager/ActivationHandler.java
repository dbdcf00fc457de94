/*
 * Resolves the owner GUID and writes it into the global configuration as the management console
 * owner. A non-empty group stashed in shared preferences is used first; the activation URL is only
 * requested when there is none. An activated reply is stashed, so later calls skip the network.
 * The request retries failed IO before giving up. needActivation is separate: it is true when an
 * activation URL is configured and no "mmc_owner_guid" preference is stored.
 */
package com.velledex.cacheengine.manager;

import android.content.SharedPreferences;
import android.os.Build;

import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.ManagerUtility;
import com.velledex.utilities.exceptions.ActivationFailedException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpResponse;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class ActivationHandler {

	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ActivationHandler.class.getName());
	private static final String STASHED_ACTIVATION_GROUP = "activation_group";

	private static final long ACTIVATION_RETRY_SLEEP = 5000;
	private static final int MAX_ACTIVATION_RETRIES = 3;
	
	public static void checkActivation() throws ActivationFailedException, IOException
	{
		// A NotFoundException from a config lookup leaves the owner GUID unchanged and returns
		// normally, while ActivationFailedException and IOException still reach the caller.
		try {
            MoboConfigInstance.get().getGlobal().setManagementConsoleOwnerGuid(getActivationGroup());
        } catch (NotFoundException e) {
        }
	}

    private static String getActivationGroup() throws ActivationFailedException, NotFoundException, IOException
    {
        String group = null;
        int activationCount = 0;

        SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
        // An empty stored string counts as no stash, so the request path runs again.
        if (prefs.contains(STASHED_ACTIVATION_GROUP) && !prefs.getString(STASHED_ACTIVATION_GROUP, "").isEmpty())
        {
            group = prefs.getString(STASHED_ACTIVATION_GROUP, "");
            LOGGER.warn("Using stashed group=" + group);
        }
        else
        {
            ActivationResponse activationResponse = getActivationResponse();
            // Only an activated reply yields a group. getOwnerGuid throws
            // ActivationFailedException when the "group" field is absent, so nothing is stashed
            // then.
            if (activationResponse.isActivated())
            {
                group = activationResponse.getOwnerGuid();
                // stash it
                prefs.edit().putString(STASHED_ACTIVATION_GROUP, activationResponse.getOwnerGuid()).commit();
            }

            // The count only feeds the failure message below. On the stashed path it stays 0, but
            // group is then non-null.
            activationCount = activationResponse.getActivationCount();
        }

        if (group != null)
            return group;
        else
            throw new ActivationFailedException("No activations available, activation count=" + activationCount);
    }

	private static ActivationResponse getActivationResponse() throws ActivationFailedException, NotFoundException, IOException
	{
		String url = MoboConfigInstance.get().getGlobal().getActivationRequestUrl();
		url = url + "?model=" + URLEncoder.encode(Build.MODEL, "UTF-8");
		
		HttpResponse response = null;
		
		// There are three attempts at most. After a failure on attempt 0 or 1 the loop sleeps 5000
		// ms, so a lasting failure rethrows the third IOException after about 10 seconds of
		// waiting. An interrupt only cuts the current sleep short.
		for (int retry = 0; retry < MAX_ACTIVATION_RETRIES; retry++)
		{
			try
			{
				response = ManagerUtility.downloadResponseEx(url, false);
				break;
			}
			catch (IOException e)
			{
				if (retry == MAX_ACTIVATION_RETRIES - 1)
				{
					throw e;
				}
				
				try
				{
					LOGGER.warn("Error getting activation, retrying in " + ACTIVATION_RETRY_SLEEP + " ms");
					Thread.sleep(ACTIVATION_RETRY_SLEEP);
				}
				catch(InterruptedException ie)
				{ }
			}
		}
		
		LOGGER.warn("Activation URL: " + url + " response: " + response);
		ActivationResponse activationResponse = new ActivationResponse(response);
		
		return activationResponse;
	}
	
	public static boolean needActivation()
	{
		boolean retVal = false;
		
		try
		{
			// Activation is only needed when an activation URL is configured
			MoboConfigInstance.get().getGlobal().getActivationRequestUrl();
			
			SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
			if (prefs.getString("mmc_owner_guid", null) == null)
			{
				retVal = true;
			}
		}
		catch (Exception e)
		{ }
		
		return retVal;
	}

}
