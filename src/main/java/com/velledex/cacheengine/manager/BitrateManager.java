/*
 * Chooses a throttle rate for a connection. It returns the configured byte rate when all of these
 * hold: video throttling is on, the network is not Wi-Fi or Wi-Fi throttling is enabled, and the
 * app uid or request domain is on a throttle list. Otherwise it returns 0. The rate and both lists
 * are static, so every instance reads and adds to the same shared state.
 */
package com.velledex.cacheengine.manager;

import com.velledex.cache.CacheEngine;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.proxyserver.BitrateManagerAPI;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class BitrateManager implements BitrateManagerAPI
{
	private static int maxBytesPerSecond = 0;
	
    private static HashSet throttledUids = new HashSet();
    private static List throttledDomains = new ArrayList();

    private static Logger LOGGER = MoboLogger.INSTANCE.getLogger(BitrateManager.class.getSimpleName());
    
    public static void setMaxBytesPerSecond(int bps)
    {
    	// Integer arithmetic in kilobits: 250000 bytes per second logs 2000.
    	LOGGER.warn("Max kbps: " + bps * 8/1000);
    	
    	maxBytesPerSecond = bps;
    }
    
    public void addThrottledDomain(String domain)
    {
    	throttledDomains.add(Pattern.compile(domain));
    }

    public void addThrottledUid(int uid)
    {
    	throttledUids.add(uid);
    }

    @Override
    public int getBytesPerSecond(int uid, String domain, HttpRequest request)
    {
    	// 0 is also the "no throttle" result, so a maxBytesPerSecond of 0 turns off all matching.
    	if (MobolizeSharedPrefs.INSTANCE.isUseVideoThrottle() 
    			&& (maxBytesPerSecond > 0) 
    			&& ((CacheEngine.getConnectionTypeInfo().getConnectionType() != ConnectionType.WIFI)
    					|| (MobolizeSharedPrefs.INSTANCE.isWifiVideoThrottlingEnabled())))
    	{
    		if (LOGGER.isTraceEnabled())
    			LOGGER.trace("Looking up: " + uid + ", " + domain + ", " + request);
    		
    		if (throttledUids.contains(uid))
    		{
    			if (LOGGER.isDebugEnabled())
    				LOGGER.debug("Throttled uid: " + uid);
    			
    			return maxBytesPerSecond;
    		}
    		
    		// When no domain is passed, the request's Host header is used instead. It can include
    		// a port, which a pattern must then allow for.
    		if ((domain == null) && (request != null) && (request.getHeaders() != null))
    		{
    			domain = request.getHeaders().getValue(HttpHeaderType.HOST);
    		}
    		
    		if (domain != null)
    		{
    			Iterator domainIt = throttledDomains.iterator();
    			while (domainIt.hasNext())
    			{
    				Pattern pattern = (Pattern)domainIt.next();
    				Matcher matcher = pattern.matcher(domain);
    				if (matcher.matches())
    				{
    		    		if (LOGGER.isDebugEnabled())
    		    			LOGGER.debug("Throttled domain: " + domain);
    		    		
    					return maxBytesPerSecond;
    				}
    			}
    		}
    	}
    	
    	return 0;
    }
}
