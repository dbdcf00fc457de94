/*
 * Lists the header tokens a response may carry and indexes them by token in TOKEN_MAP, failing
 * class initialization if two constants share a token. Values are never parsed here;
 * AgentResponseMessage uses the UPDATED and AGENT_GUID tokens as map keys.
 */
package com.velverex.agent.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum AgentResponseHeader
{
	AGENT_GUID("agentGuid"),
	
	OWNER_GUID("ownerGuid"),
	
	HOST_NAME("hostName"),
	
	FORCE_UPDATE("forceUpdate"),
	
	UPDATED("updated"),
	
	CONTENT_LENGTH("contentLength"),
	
	CONTENT_TYPE("contentType");
	
	
	
	/**
	 * Map which lets you do tokenMap.get("token");
	 */
	public final static Map TOKEN_MAP;

	
	static
	{
		Map tokenMap = new HashMap();
		AgentResponseHeader[] allTokens = values();
		for (int z = 0; z < allTokens.length; z++)
		{
			if (tokenMap.put(allTokens[z].getToken(), allTokens[z]) != null)
				throw new IllegalArgumentException("Duplicate token value: " + allTokens[z].getToken());
		}
		
		TOKEN_MAP = Collections.unmodifiableMap(tokenMap);
	}
	
	

	private final String token;
	
	
	
	
	private AgentResponseHeader(String token)
	{
		this.token = token;
	}
	
	

	public String getToken()
	{
		return token;
	}
}
