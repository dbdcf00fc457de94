/*
 * Decides whether two pending write requests carry the same values for their configured unique
 * identifiers. The constructor parses each request's identifiers into a name-to-value map, turning
 * parse and I/O failures into NotFoundException, so a constructed instance holds two non-empty
 * maps. isEqual() then checks that both maps have the same size and that every name in the first
 * has an equal non-null value in the second. Only String or byte[] values can ever compare equal.
 */
package com.velledex.common.database.cache;

import com.velledex.common.config.ParsedRequestValue;
import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.crawl.ProtocolCrawlRequest;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class is used to compare two pending items to see if they represent
 * the same action on the site. The same action is defined as having the same
 * value for all unique identifiers defined on the website.
 * 
 * If there are no unique identifiers defined, then values cannot be returned
 * for any of the unique identifiers.
 */
public class PendingItemUniqueIdentifierComparison
{
	private static final Logger LOGGER = 
		MoboLogger.INSTANCE.getLogger(PendingItemUniqueIdentifierComparison.class.getName());
	
	/**
	 * Identifier name to parsed value for the first request; holds at least one entry once
	 * construction succeeds.
	 */
	private Map _ids1;
	private Map _ids2;

	
	public PendingItemUniqueIdentifierComparison(CrawlRequest crawlRequest1,
			CrawlRequest crawlRequest2) throws NotFoundException
	{
		try
		{
			_ids1 = getUniqueIdentifiers(crawlRequest1);
		}
		catch (ParseException e)
		{
			LOGGER.warn("Error parsing request:" + crawlRequest1 , e);
			throw new NotFoundException(e);
		}
		catch (IOException e)
		{
			LOGGER.warn("Error parsing request" + crawlRequest1, e);
			throw new NotFoundException(e);
		}
		try
		{
			_ids2 = getUniqueIdentifiers(crawlRequest2);
		}
		catch (ParseException e)
		{
			LOGGER.warn("Error parsing request:" + crawlRequest2 , e);
			throw new NotFoundException(e);
		}
		catch (IOException e)
		{
			LOGGER.warn("Error parsing request" + crawlRequest2, e);
			throw new NotFoundException(e);
		}
	}

	private Map getUniqueIdentifiers(CrawlRequest crawlRequest)
			throws NotFoundException, IOException, ParseException 
	{
		// A request that is not a pending write, or lacks any link down to its request config,
		// cannot supply identifiers.
		if (!crawlRequest.isPendingWrite() || 
			crawlRequest.getWriteRequestMetaInfo() == null || 
			crawlRequest.getWriteRequestMetaInfo().getWriteRequestConfig() == null || 
			crawlRequest.getWriteRequestMetaInfo().getWriteRequestConfig().getRequest() == null)
		{
			throw new NotFoundException(crawlRequest + " has no unique ID configured");
		}
		
		ParsedRequestValue[] parsedRequestValues = crawlRequest.getWriteRequestMetaInfo().getWriteRequestConfig().getRequest().getUniqueIdentifiers();
		
		// Only the first step of the request's sequence supplies the URL, headers and body the
		// identifiers are parsed from.
		ProtocolCrawlRequest protocolCrawlRequest = (ProtocolCrawlRequest) crawlRequest;
		HttpRequest httpRequest = new HttpRequest(protocolCrawlRequest._sequence[0]._verb,
				protocolCrawlRequest._sequence[0]._url, protocolCrawlRequest._sequence[0]._headers,
					   (protocolCrawlRequest._sequence[0]._bodyData == null)
			       ? null : protocolCrawlRequest._sequence[0]._bodyData.getBytes());
		Map ids = new HashMap();
		for (int i=0; i < parsedRequestValues.length; i++)
		{
			try
			{
				Object value  = parsedRequestValues[i].parse(protocolCrawlRequest._sequence[0]._url, 
					httpRequest, crawlRequest.getAcctUid());
				ids.put(parsedRequestValues[i].getName(), value);
			} 
			catch (NotFoundException e)
			{
				LOGGER.debug("No value found for variable: " + 
					parsedRequestValues[i].getName());
			}
		}
		// The request is treated as unidentifiable only when none of its identifiers produced a
		// value.
		if (ids.size() == 0)
		{
			throw new NotFoundException(
				crawlRequest + " has no unique ID configured");
		}
		
		return ids;
	}
	
	/**
	 * A String paired with a byte[], or any other type, compares unequal.
	 */
	private boolean isEqual(Object idValue1, Object idValue2)
	{
		if (idValue1 instanceof String && idValue2 instanceof String)
		{
			return ((String)idValue1).equals((String) idValue2);
		}
		if (idValue1 instanceof byte[] && idValue2 instanceof byte[])
		{
			return Arrays.equals((byte[])idValue1, (byte[])idValue2);
		}
		return false;
	}
	
	private boolean isEqual(String idKey)
	{
		Object idValue1 = _ids1.get(idKey);
		Object idValue2 = _ids2.get(idKey);

		// A name absent from either map never matches.
		if (idValue1 != null && idValue2 != null)
		{
			return isEqual(idValue1, idValue2);
		}
		return false;
	}
	
	public boolean isEqual()
	{
		// Equal sizes plus every first-map name found non-null in the second mean both maps hold
		// the same names; {a,b} against {a,c} passes the size check but fails on b.
		if (_ids1.size() == _ids2.size())
		{
			Set idNames = _ids1.keySet();
			for (Iterator iten = idNames.iterator(); iten.hasNext(); ) 
			{
				String idName = (String) iten.next();
				
				if (!isEqual(idName))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
