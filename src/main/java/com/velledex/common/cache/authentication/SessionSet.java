package com.velledex.common.cache.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks session URLs by session id.
 */
public class SessionSet {
	
	/**
	 * Package-private, so classes in this package can reset or replace the instance without going
	 * through getInstance.
	 */
	static SessionSet _instance = null;
	
	private Map _sessionUrlMap;
	
	private SessionSet()
	{
		_sessionUrlMap = new HashMap();
	}
	
	/**
     * Return the instance of this class and instantiate the instance if
     * necessary. Instantiate the instance and return the instance.
     */
	public synchronized static SessionSet getInstance()
    {
		if( _instance == null )
		{
			_instance = new SessionSet();
		}
        return _instance;
    }
	
	public synchronized void addSessionUrl(Long sessionId, String url)
	{
		// A second URL for the same session id replaces the first.
		_sessionUrlMap.put(sessionId, url);
	}

	public synchronized String deleteSessionUrl(Long sessionId) 
	{
		// Returns null when no URL is stored for the id.
		return (String) _sessionUrlMap.remove(sessionId);
	}

	public synchronized String getSessionUrl(Long sessionId) 
	{
		return (String) _sessionUrlMap.get(sessionId);
	}

}
