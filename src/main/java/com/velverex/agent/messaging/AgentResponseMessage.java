/*
 * Carries one reply to an agent: a numeric response code, an optional agent GUID, an optional
 * updated flag and an optional body. MessageManager.encodeAgentResponseMessage writes the code
 * into the first line, takes headers from getHeaders and turns the body into XML.
 */
package com.velverex.agent.messaging;

import com.velverex.agent.messaging.model.AgentMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds a response message, with its headers and body, to be
 * encoded and returned to the agent.
 */
public class AgentResponseMessage
{
	private static final int CURRENT_MESSAGING_VERSION = 1;
	
	private String       agentGuid;
	
	private AgentMessage body;
	
	private Boolean      isUpdated;
	
	private int          responseCode;
	
	
	
	public AgentResponseMessage()
	{
	}
	
	
	
	public String getAgentGuid()
	{
		return agentGuid;
	}


	public AgentMessage getBody()
	{
		return body;
	}
	
	
	public Map getHeaders()
	{
		// Built fresh on each call with only non-null fields, so the encoder can add content
		// headers without changing this object.
		Map res = new HashMap();
		if (isUpdated != null)
			res.put(AgentResponseHeader.UPDATED.getToken(), isUpdated);
		if (agentGuid != null)
			res.put(AgentResponseHeader.AGENT_GUID.getToken(), agentGuid);		
	
		return res;
	}
	
	
	public Boolean getIsUpdated()
	{
		return isUpdated;
	}
	
	
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	
	
	public void setAgentGuid(String agentGuid)
	{
		this.agentGuid = agentGuid;
	}


	
	public void setBody(AgentMessage body)
	{
		this.body = body;
	}

	
	
	public void setIsUpdated(Boolean isUpdated)
	{
		this.isUpdated = isUpdated;
	}



	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	
}
