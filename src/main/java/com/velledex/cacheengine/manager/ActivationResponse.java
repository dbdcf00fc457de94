/*
 * Wraps the server's activation reply, a JSON body that must hold exactly one element. It reads
 * the count, group and active fields of that element, with fallbacks for missing or mistyped
 * values.
 */
package com.velledex.cacheengine.manager;

import com.velledex.utilities.JacksonUtils;
import com.velledex.utilities.exceptions.ActivationFailedException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpResponse;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;

public class ActivationResponse 
{
	private static final String FIELD_COUNT = "count";
	private static final String FIELD_ACTIVE = "active";
	private static final String FIELD_GROUP = "group";
	
	private final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ActivationResponse.class.getName());
	
	private final JsonNode activationResponse;
	
	public ActivationResponse(HttpResponse response) throws ActivationFailedException, IOException
	{
		try
		{
			JsonNode activationResponseJson = JacksonUtils.readJsonObject(response.getBodyString());
			
			// Only a single non-null element is accepted, e.g. a one-object array. Empty or
			// multi-element replies fail here.
			if ((activationResponseJson.size() != 1) || (activationResponseJson.get(0) == null))
			{
				throw new ActivationFailedException("Invalid server response");
			}
			this.activationResponse = activationResponseJson.get(0);
		}
		catch (RuntimeException e)
		{
			// Parse failures are reported as IOException
			throw new IOException("Invalid server response");
		}
	}
	
	public int getActivationCount()
	{
		int count = 0;
		
		// A non-integer count, such as the string "3", is treated as missing and yields 0.
		if (activationResponse.has(FIELD_COUNT) && activationResponse.get(FIELD_COUNT).isInt())
		{
			count = activationResponse.get(FIELD_COUNT).getIntValue();
		}
		else
		{
			LOGGER.warn("Activation count not returned");
		}
				
		return count;
	}
	
	public String getOwnerGuid() throws ActivationFailedException
	{
		String ownerGuid = JacksonUtils.readStringValue(activationResponse, FIELD_GROUP, null);

		if (ownerGuid == null)
		{
			LOGGER.error("No owner GUID from server");
			throw new ActivationFailedException("No group specified");
		}
		
		return ownerGuid;
	}
	
	public boolean isActivated()
	{
		// The match ignores case, so "TRUE" or "True" activate. A missing field gets the "false"
		// fallback, and any other text counts as not activated.
		return (JacksonUtils.readStringValue(activationResponse, FIELD_ACTIVE, "false").toLowerCase().equals("true"));
	}
}
