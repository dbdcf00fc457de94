/*
 * Enumerates the header names a request may carry, each tied to its wire token, and lets a parser
 * turn a token back into its constant through TOKEN_MAP. Each constant also supplies parseValue,
 * which turns raw header text into the object AgentControlMessage stores; most keep the string,
 * while AGENT_VERSION and CONTENT_LENGTH yield Integers.
 */
package com.velverex.agent.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * These enums define the headers passed along from the agent. The text equivalent is
 * posted in the request header along with the NameValue pair. When a request message
 * is parsed from an input source, each of these token values are parsed into the
 * AgentRequestHeader values.
 */
public enum AgentRequestHeader
{
	AGENT_GUID("agentGuid"),
	
	IP_ADDRESS("ipAddress"),
	
	OWNER_GUID("ownerGuid"),
	
	HOST_NAME("hostName"),
	
	FORCE_UPDATE("forceUpdate"),
	
	AGENT_BUILD("agentBuild"),
	
	AGENT_VERSION("agentVersion")
	{
		public Object parseValue(String s)
		{
			// An empty value becomes 0; any other non-numeric text throws NumberFormatException.
			return (s.equals("") ? Integer.valueOf(0) : Integer.parseInt(s));
		}
	},
	
	AGENT_LICENSE_INFO("agentLicenseInfo"),
	
	CONTENT_LENGTH("contentLength")
	{
		public Object parseValue(String s)
		{
			// Unlike AGENT_VERSION, an empty string throws NumberFormatException here.
			return Integer.valueOf(s);
		}
	},
	
	CONTENT_TYPE("contentType"),
	
	SERVER_PROPERTY_HASH("serverPropertyHash"),
	
	UPDATED("updated"),
	
	PHONE_NUMBER("phoneNumber"),
	
	DEVICE_GUID("deviceGuid"),
	
	CONNECTION_TYPE("connectionType");
	
	
	
	/**
	 * Map which lets you do tokenMap.get("token");
	 */
	public final static Map TOKEN_MAP;

	static
	{
		Map tokenMap = new HashMap();
		AgentRequestHeader[] allTokens = values();
		for (int z = 0; z < allTokens.length; z++)
		{
			// Runs after every constant exists; two constants sharing a token make class
			// initialization fail.
			if (tokenMap.put(allTokens[z].getToken(), allTokens[z]) != null)
				throw new IllegalArgumentException("Duplicate token value: " + allTokens[z].getToken());
		}
		
		TOKEN_MAP = Collections.unmodifiableMap(tokenMap);
	}
	
	

	private final String token;
	
	
	
	
	private AgentRequestHeader(String token)
	{
		this.token = token;
	}
	
	

	public String getToken()
	{
		return token;
	}
	

	
	public Object parseValue(String s)
	{
		return s;
	}
}
