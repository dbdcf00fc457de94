package com.velledex.common.crawl;

import com.velledex.common.database.core.ObjectManagerMatcher;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 *  Matches CrawlRequests
 */
public class CrawlRequestMatcher extends ObjectManagerMatcher {

	/**
	 * For serialization 
	 */
	private static final long serialVersionUID = -2100482792681158681L;
	
	/**
	 * Can the CrawlRequest show for user opening.
	 */
	private Boolean _canOpen;
	
	/**
	 * Should the CrawlRequest match a pending item that is user visible
	 */
	private Boolean _isUserVisible;
	
	/**
	 * Should the CrawlRequest match a pending item that is pending item viewable. 
	 */
	private Boolean _isPendingItemVisible;
	
	/**
	 * OpenUrl from CrawlRequest
	 */
	private String _openUrl;
	
	/**
	 * Create a matcher that matches all the CrawlRequests associated with the
	 * given account uid.
	 * 
	 * @param acctUid
	 *            The account to perform matches on.
	 */
	public CrawlRequestMatcher(int acctUid) {
		// Only the account is constrained. Every other criterion is null and therefore ignored.
		this(acctUid, null, null, null, null, null, null);
	}
	
	/**
	 * @param acctUid
	 *            The account uid to match.
	 * @param aOpenUrl
	 *            The open url to match
	 * @param uid
	 *            The object uid to match.
	 * @param isDone
	 *            The done state to match
	 * @param canOpen
	 *            Is the CrawlRequest can open for user viewing 
	 */
	public CrawlRequestMatcher(Integer acctUid, String aOpenUrl, Integer uid, Boolean isDone, Boolean canOpen) {
		this(acctUid, aOpenUrl, uid, isDone, canOpen, null, null);
	}

	/**
	 * @param acctUid
	 *            The account uid to match.
	 * @param aOpenUrl
	 *            The open url to match
	 * @param uid
	 *            The object uid to match.
	 * @param isDone
	 *            The done state to match
	 * @param canOpen
	 *            Not null to match can open to equal value. if null, will ignore
	 * @param isUserVisble
	 *            Not null to test if the CrawlRequest is visible to the user
	 * @param isPendingItemViewable
	 *            Not null to test if PendingItem is viewable
	 */
	public CrawlRequestMatcher(Integer acctUid, String aOpenUrl, Integer uid, Boolean isDone, Boolean canOpen, Boolean isUserVisble, Boolean isPendingItemViewable) {
		// Stored fields go through setField and are checked by super.match. Open URL, canOpen and
		// the visibility flags come from methods, so they are kept here and checked first.
		if(acctUid != null) setField("_accountUid", acctUid);
		
		if(aOpenUrl != null) _openUrl = aOpenUrl;
		
		if(uid != null) setField("_uid", uid);
		
		if(isDone != null) setField("_isDone", isDone);
		
		if(canOpen != null) _canOpen = canOpen;
		
		if(isUserVisble != null) _isUserVisible = isUserVisble;
			
		if(isPendingItemViewable != null) _isPendingItemVisible = isPendingItemViewable;
	}	
	
	/**
	 * @param aCR
	 * 		The CrawlRequest to match 
	 * 
	 * @return - True if the CrawlRequest matches
	 */
	public final boolean match(CrawlRequest aCR) {
		boolean retVal = false;
		
        try {
            // The open URL matches if the URL without params equals the filter, or if the full URL
            // equals the decoded filter, ignoring case both times. A filter "a%20b" is compared
            // decoded as "a b".
            if( 
            	(_openUrl != null && !aCR.getOpenUrl(false).equalsIgnoreCase(_openUrl)
            		&& !aCR.getOpenUrl().equalsIgnoreCase(
                            URLDecoder.decode(_openUrl, HttpMessage.DEFAULT_CHARSET.name()))) ||
            	(_canOpen != null && aCR.canOpen() != _canOpen.booleanValue()) ||
            	(_isUserVisible != null && aCR.isUserVisible() != _isUserVisible.booleanValue()) ||				
            	(_isPendingItemVisible != null && aCR.isPendingItemViewable() != _isPendingItemVisible.booleanValue()) )
            	return retVal;
        }
        catch (NotFoundException e) {
        	// A request without an open URL never matches when any criterion is set.
        	return retVal;
        }
        catch (UnsupportedEncodingException e) {
        	return retVal;
        }
		
		// The field checks run only after every method-based check has passed.
		retVal = super.match(aCR);
		
		return retVal;
	}
	
	/**
	 * @see com.velledex.common.database.core.ObjectManagerMatcher#match(java.lang.Object)
	 */
	public boolean match(Object aObj) {
		// Any non-CrawlRequest argument throws ClassCastException.
		return match((CrawlRequest)aObj);
	}
}
