/*
 * Holds one message read from or bound for the protocol: the first line's method or response code,
 * a messaging version, a body kept either as bytes or as text, and headers split over two maps.
 * Known headers are keyed by AgentRequestHeader and hold the object its parseValue returned, so
 * AGENT_VERSION and CONTENT_LENGTH are Integers and the rest Strings. MessageManager.readMessage
 * fills an instance through the setters and putHeader, and the typed getters read back from the
 * recognized map.
 */
package com.velverex.agent.messaging;

import com.velverex.agent.messaging.model.ConnectionType;

import java.util.HashMap;
import java.util.Map;

/**
 * Object capturing the values of a message. The object holds the known fields used
 * in the protocol (methods and headers). The object will also capture headers it
 * doesnt recognize.
 */
public class AgentControlMessage
{
	/**
	 * Same strings MessageManager compares contentType against when choosing whether to gunzip the
	 * payload, keep it as text or keep it as bytes.
	 */
	public final static String CONTENT_TYPE_APPLICATION_ZIP            = "application/zip";
	public final static String CONTENT_TYPE_TEXT_XML                    = "text/xml";
	public final static String METHOD_BOOTSTRAP_CHECKIN                = "bootstrapCheckin";
	public final static String METHOD_CHECK_CLIENT_ENABLED             = "checkClientEnabled";
	public final static String METHOD_CHECK_FOR_PR                     = "checkForPR";
	public final static String METHOD_GET_AGENT_MESSAGE                = "getAgentMessage";
	public final static String METHOD_POST_LOGS                        = "postLogs";
	public final static String METHOD_USER_DISABLED_CF                 = "userDisabledCacheFront";

	/* Any data which is delivered as binary */
	private byte[]             contentBytes;
	
	/* Any data which is delivered as text (i.e. xml) */
	private String             contentText;
	
	/**
	 * Set from the text after the version on a request's first line; for a response that text goes
	 * to responseCode instead, so readMessage sets only one of the two.
	 */
	private String             requestMethod;

	private int                messagingVersion;
	
	private Map                recognizedHeaders;
	
	/* The various headers which are defined by this class are known by all nodes in the system. When
	 * someone encodes a message and sends it to another node, that node cant tell from the
	 * headers whether or not the sender is using the same or a newer version of the protocol. The 
	 * unrecognizedHeaders will contain any headers which the current version of this class doesnt 
	 * define. */
	private Map                unrecognizedHeaders;
	
	
	/**
	 * Kept as the raw text after the version, e.g. "200" from "SERVERA 1 200"; no numeric parse is
	 * done.
	 */
	private String             responseCode;
	
	
	
	
	public AgentControlMessage()
	{
		recognizedHeaders   = new HashMap();
		unrecognizedHeaders = new HashMap();
	}
	

	
	
	public String getAgentGuid()
	{
		return (String)recognizedHeaders.get(AgentRequestHeader.AGENT_GUID);
	}



	public int getAgentVersion()
	{
		Integer res = (Integer)recognizedHeaders.get(AgentRequestHeader.AGENT_VERSION);
		// An absent header reads as 0, the same result AGENT_VERSION.parseValue gives for an empty
		// value.
		return (res != null ? res.intValue() : 0);
	}



	public ConnectionType getConnectionType()
	{
		String res = (String)recognizedHeaders.get(AgentRequestHeader.CONNECTION_TYPE);
		try
		{
			// Missing or empty values, and names matching no constant (valueOf throws
			// IllegalArgumentException), all fall back to ConnectionType.NA; setConnectionType
			// stores name(), so values it wrote round-trip.
			return (res == null || res.isEmpty() ? ConnectionType.NA : ConnectionType.valueOf((String)recognizedHeaders.get(AgentRequestHeader.CONNECTION_TYPE)));
		}
		catch (IllegalArgumentException e)
		{
			return ConnectionType.NA;
		}
	}



	public byte[] getContentBytes()
	{
		return contentBytes;
	}



	public int getContentLength()
	{
		Integer res = (Integer)recognizedHeaders.get(AgentRequestHeader.CONTENT_LENGTH);
		return (res != null ? res.intValue() : 0);
	}



	public String getContentText()
	{
		return contentText;
	}



	public String getContentType()
	{
		return (String)recognizedHeaders.get(AgentRequestHeader.CONTENT_TYPE);
	}



	public Object getHeader(AgentRequestHeader requestHeader)
	{
		return recognizedHeaders.get(requestHeader);
	}



	public int getMessagingVersion()
	{
		return messagingVersion;
	}



	public String getPhoneNumber()
	{
		return (String)recognizedHeaders.get(AgentRequestHeader.PHONE_NUMBER);
	}



	public Map getRecognizedHeaders()
	{
		// Returns a new HashMap on each call, so changing the result leaves this message's headers
		// untouched.
		return new HashMap(recognizedHeaders);
	}



	public String getRequestMethod()
	{
		return requestMethod;
	}
	

	
	public String getResponseCode()
	{
		return responseCode;
	}
	

	
	public Map getUnrecognizedHeaders()
	{
		return new HashMap(unrecognizedHeaders);
	}
	
	
	
	/**
	 * 
	 * @param headerKey The key for the header.
	 * @param value The unparsed string value
	 * @return The previous value for the key, or null if there wasnt one.
	 */
	public Object putHeader(AgentRequestHeader headerKey, String value)
	{
		// Converts the wire text with the header's own parser, e.g. "42" for CONTENT_LENGTH
		// becomes Integer 42; non-numeric text for a numeric header throws NumberFormatException
		// before anything is stored.
		Object parsedValue = headerKey.parseValue(value);
		return recognizedHeaders.put(headerKey, parsedValue);
	}
	
	
	
	/**
	 * 
	 * @return The previous value for the key, or null if there wasnt one.
	 */
	public String putUnrecognizedHeader(String headerKey, String value)
	{
		// Refusing known tokens keeps each header name in only one of the two maps.
		if (AgentRequestHeader.TOKEN_MAP.containsKey(headerKey))
			throw new IllegalArgumentException("This is a known header");
		
		return (String)unrecognizedHeaders.put(headerKey, value);
	}
	
	
	
	public void setAgentGuid(String agentGuid)
	{
		recognizedHeaders.put(AgentRequestHeader.AGENT_GUID, agentGuid);
	}



	public void setAgentVersion(String agentVersion)
	{
		// Goes through putHeader rather than a direct put so the string is parsed into the Integer
		// that getAgentVersion casts to.
		putHeader(AgentRequestHeader.AGENT_VERSION, agentVersion);
	}



	public void setConnectionType(ConnectionType connectionType)
	{
		recognizedHeaders.put(AgentRequestHeader.CONNECTION_TYPE, connectionType.name());
	}



	public void setContentBytes(byte[] contentBytes)
	{
		this.contentBytes = contentBytes;
	}



	public void setContentLength(int contentLength)
	{
		// Stored as an autoboxed Integer, the type CONTENT_LENGTH.parseValue produces, so
		// getContentLength's cast holds whichever path set the value.
		recognizedHeaders.put(AgentRequestHeader.CONTENT_LENGTH, contentLength);
	}



	public void setContentText(String contentText)
	{
		this.contentText = contentText;
	}



	public void setContentType(String contentType)
	{
		recognizedHeaders.put(AgentRequestHeader.CONTENT_TYPE, contentType);
	}





	public void setMessagingVersion(int messagingVersion)
	{
		this.messagingVersion = messagingVersion;
	}



	public void setPhoneNumber(String phoneNumber)
	{
		recognizedHeaders.put(AgentRequestHeader.PHONE_NUMBER, phoneNumber);
	}



	public void setRequestMethod(String requestMethod)
	{
		this.requestMethod = requestMethod;
	}
	
	

	public void setResponseCode(String responseCode)
	{
		this.responseCode = responseCode;
	}
	
}
