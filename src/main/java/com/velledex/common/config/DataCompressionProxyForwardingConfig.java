package com.velledex.common.config;

import com.velledex.utilities.DcpServerRegion;
import com.velledex.utilities.StringHelper;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.log4j.Logger;

public class DataCompressionProxyForwardingConfig implements MoboConfigBase{
	private static final long serialVersionUID = -2737279692994673893L;

	private DcpServerRegion serverRegion = DcpServerRegion.AUTO;
	private boolean enableForwarding = true;
	private boolean enableForwardingCellularOnly = false;
	private boolean enableProxyAuth = false;
	private boolean enableMoboProxyAuth = true;
	private int proxyPort = 80;
	private boolean useSSL = false;
	private String proxyAuthHeader = "ps=<PROXY_AUTH_PS>, sid=<PROXY_AUTH_SID>, b=2125, p=114, c=android";
	private String moboProxyAuthHeader = "MoboProxy <MOBO_PROXY_AUTH_TOKEN>";
	private String moboDcpResponseHeader = "x-mobo-proxy";
	/**
	 * These are the loopback and private IPv4 ranges. They take effect only once
	 * setProxyBypassSubnets has parsed them.
	 */
	private String[] proxyBypass = {"127.0.0.0/8","10.0.0.0/8","172.16.0.0/12","192.168.0.0/16"};
	private int forwardingErrorBackoffMS = 30000;
	private int consecutiveErrorsForBackoff = 5;
	private int accessibilityTestTimeoutMS = 5000;
	private String dcpTestUserAgent = "mobo-dcp-tester";
	/**
	 * With the defaults, 6 retries spaced 5000 ms apart add up to 30000 ms of delay.
	 */
	private int testRetryDelayMS = 5000;
	private int testRetryMax = 6;
	private RequestMatcherConfig[] excludes = new RequestMatcherConfig[0];
	private String[] excludedApps = new String[]{"(?i)com\\.netflix\\.mediaclient","(?i)org\\.zwanoo\\.android\\.speedtest","(?i)com\\.birdstep\\.android\\.cm"};
	private List<Pattern> excludedAppsRegEx = new ArrayList<Pattern>();
	/**
	 * Null means no retry prompts and no bypass cookies apply.
	 */
	private NonSecureDCPRetryPromptConfig[] nonSecureRetryRequests = null;
	
	private Map<DcpServerRegion, String> proxyHostnameMap = new HashMap<DcpServerRegion, String>();
	private List<SubnetUtils> proxyBypassSubnets;	// this is used to check for addresses that need to bypass the proxy
	
	public DataCompressionProxyForwardingConfig() {
		// set default DCPHostnames by region
		proxyHostnameMap.put(DcpServerRegion.AUTO, "dcp.compress-service.example");
		proxyHostnameMap.put(DcpServerRegion.US_WEST, "dcp-usw.compress-service.example");
		proxyHostnameMap.put(DcpServerRegion.US_EAST, "dcp-use.compress-service.example");
		proxyHostnameMap.put(DcpServerRegion.EU, "dcp-eu.compress-service.example");
		proxyHostnameMap.put(DcpServerRegion.ASIA_PACIFIC, "dcp-ap.compress-service.example");		
	}

	/**
	 * Create the list of app packages that will be excluded from DCP processing
	 */
	private void createExcludedAppsRegEx() {
		if (excludedApps != null) {
			for (String excludedApp : excludedApps) {
				try {
					// Compiled patterns are added to whatever excludedAppsRegEx already holds. A
					// pattern that fails to compile is skipped, so one bad entry doesn't drop the
					// others.
					this.excludedAppsRegEx.add(Pattern.compile(excludedApp));
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * If the User-Agent header exists and is set to the Dcp testing agent value, then return true, otherwise false
	 * @param req
	 * @return
	 */
	private boolean isDcpTesterUserAgent(HttpRequest req) {
		boolean result = false;
		
		if (req.getHeaders() != null) {
			String ua = StringHelper.getSafeString(req.getHeaders().getValue(HttpHeaderType.USER_AGENT));
			// equals is called on ua, so a null dcpTestUserAgent gives false instead of throwing.
			result = ua.equals(dcpTestUserAgent);
		}	
		
		return result;
	}

	/**
	 * Set the private list of subnets that will bypass the proxy (noted in the config file as a list of cidrs)
	 */
	private void setProxyBypassSubnets() {
		SubnetUtils subnet = null;
		
		if (proxyBypass != null) {
			this.proxyBypassSubnets = new ArrayList<SubnetUtils>();
			for (String cidr :proxyBypass) {
				try {
					// SubnetUtils throws IllegalArgumentException on a malformed CIDR. That entry
					// is skipped and the rest are still used.
					subnet = new SubnetUtils(cidr);
					this.proxyBypassSubnets.add(subnet);
				} catch (IllegalArgumentException e) {
				}
			}
		}
	}

	/**
	 * This will remove the Mobo Proxy Auth header as well as any Chrome Proxy Authorization header
	 * in the case where those headers (which are added for DCP forwarding), are found in the request headers and the request is NOT a DCP tester request.
	 *  
	 * @param req
	 * @return
	 */
	public HttpRequest cleanNonDcpRequest(HttpRequest req) {
		if (req != null) {
			// delete mobo proxy header from request if present
			if (!isDcpTesterUserAgent(req)) {
				req.getHeaders().remove(HttpHeaderType.MOBO_PROXY_AUTHORIZATION);

				// delete chrome proxy auth header as well since it is only used by dcp
				req.getHeaders().remove(HttpHeaderType.CHROME_PROXY);
			}
		}
		
		return req;
	}

    /**
    * Output some debug about this object
    * @param logger
    */
    public void debugDump(Logger logger) {
        // The guard avoids building the string when debug logging is off.
        if (logger.isDebugEnabled()) {
	    	StringBuilder sb = new StringBuilder(this.toString());
	    	
	    	sb.append(" serverRegion=").append(this.serverRegion.toString());
	    	sb.append(" proxyHostnameMap keys=").append(Arrays.toString(this.proxyHostnameMap.keySet().toArray(new DcpServerRegion[0])));
	    	sb.append(" proxyHostnameMap values=").append(Arrays.toString(this.proxyHostnameMap.values().toArray(new String[0])));
	    	logger.debug(sb.toString());        	
        }
    }

	/**
	 * @return the accessibilityTestTimeoutMS
	 */
	public int getAccessibilityTestTimeoutMS() {
		return accessibilityTestTimeoutMS;
	}

	/**
	 * @return the consecutiveErrorsForBackoff
	 */
	public int getConsecutiveErrorsForBackoff() {
		return consecutiveErrorsForBackoff;
	}

	/**
	 * @return the dcpTestUserAgent
	 */
	public String getDcpTestUserAgent() {
		return dcpTestUserAgent;
	}

	/**
	 * @return the excludedApps
	 */
	public String[] getExcludedApps() {
		return excludedApps;
	}

	/**
	 * @return the excludes
	 */
	public RequestMatcherConfig[] getExcludes() {
		return excludes;
	}

	/**
	 * @return the forwardingErrorBackoffMS
	 */
	public int getForwardingErrorBackoffMS() {
		return forwardingErrorBackoffMS;
	}

	/**
	 * @return the moboDcpResponseHeader
	 */
	public String getMoboDcpResponseHeader() {
		return moboDcpResponseHeader;
	}

	/**
	 * @return the moboProxyAuthHeader
	 */
	public String getMoboProxyAuthHeader() {
		return moboProxyAuthHeader;
	}

	/**
	 * @return the first non-secure retry prompt config that has prompt html for the request, or null
	 * if SSL is not used or none matches
	 */
	public NonSecureDCPRetryPromptConfig getNonSecureRetryPromptConfig(String url, HttpRequest req) {
		NonSecureDCPRetryPromptConfig result = null;

		// Retry prompts only apply when SSL is used. Otherwise this always returns null.
		if (useSSL) {
			if (nonSecureRetryRequests != null) {
				// The first matching entry in array order wins, so put more specific entries
				// first.
				for (NonSecureDCPRetryPromptConfig entry : nonSecureRetryRequests) {
					if (entry.getPromptHtmlForRequest(url, req) != null) {
						result = entry;
						break;
					}
				}
			}
		}		
		
		return result;
	}


	/**
	 * @return the proxyAuthHeader
	 */
	public String getProxyAuthHeader() {
		return proxyAuthHeader;
	}

	/**
	 * @return the proxyBypass
	 */
	public String[] getProxyBypass() {
		return proxyBypass;
	}

	/**
	 * @return a valid hostname for accessing the DCP servers
	 */
	public String getProxyHostname() {
		// Returns null when serverRegion has no entry in proxyHostnameMap.
		return this.proxyHostnameMap.get(this.serverRegion);
	}

	/**
	 * @return the proxyPort
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * @return the serverRegion
	 */
	public DcpServerRegion getServerRegion() {
		return serverRegion;
	}

	/**
	 * @return the testRetryDelayMS
	 */
	public int getTestRetryDelayMS() {
		return testRetryDelayMS;
	}

	/**
	 * @return the testRetryMax
	 */
	public int getTestRetryMax() {
		return testRetryMax;
	}

	/**
	 * @return the enableForwarding
	 */
	public boolean isEnableForwarding() {
		return enableForwarding;
	}

	/**
	 * @return the enableForwardingCellularOnly
	 */
	public boolean isEnableForwardingCellularOnly() {
		return enableForwardingCellularOnly;
	}

	/**
	 * @return the enableMoboProxyAuth
	 */
	public boolean isEnableMoboProxyAuth() {
		return enableMoboProxyAuth;
	}

	/**
	 * @return the enableProxyAuth
	 */
	public boolean isEnableProxyAuth() {
		return enableProxyAuth;
	}

    /**
	 * Signals that the url and request should be excluded from DCP processing.
	 * 
	 * Return back true if the request matches any one of the configured excludes,
     * or if the application package matches any one of the excluded app patterns.
     * 
     * @param applicationPackage package name, if known, that is sending the request.  May be null.
     * @return true if the url and request should NOT pass through to DCP compression.
     */
	public boolean isExcludedRequest(String requestURL, HttpRequest req, String applicationPackage) {
		boolean result = false;

		if (this.excludes != null) {
			// Request matchers are only tried when req is non-null. The app-name check below still
			// runs when req is null.
			if (req != null) {
				for (RequestMatcherConfig entry : this.excludes) {
					if (entry.isMatch(true, requestURL, req.getHeadersString(), req.getBodyString())) {
						result = true;
						break;
					}
				}
			}
		}
		
		if (!result) {
			// check the app name against the app exclude list
			if (applicationPackage != null) {
				// This list stays empty until setExcludedApps or validate runs, so before then no
				// package is excluded by app name. matches() needs the whole package name to
				// match, and the default patterns use (?i) to ignore case.
				for (Pattern pattern: this.excludedAppsRegEx) {
					if (pattern.matcher(applicationPackage).matches()) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Return true if the ipAddress is within the proxyBypassSubnets (local connections, etc.)
	 * @param ipAddress
	 * @return
	 */
	public boolean isProxyBypassAddress(String ipAddress) {
		boolean result = false;

		// This stays null until validate or setProxyBypass builds it, and until then no address
		// bypasses the proxy.
		if (this.proxyBypassSubnets != null) {
			for (SubnetUtils subnet :this.proxyBypassSubnets) {
				try {
					if (subnet.getInfo().isInRange(ipAddress)) {
						result = true;
						break;
					}
				} catch (IllegalArgumentException e) {
				}
			}
		}
		
		return result;
	}

	/**
	 * @return the useSSL
	 */
	public boolean isUseSSL() {
		return useSSL;
	}
	
	/**
	 * If the request contains the NonSecureDCPRetryPromptConfig.bypassCookieName, 
	 * this means we want to bypass DCP processing
	 * @param req
	 * @return
	 */
	public boolean requestHasBypassCookie(HttpRequest req) {
		boolean result = false;
		String cookie = req.getHeaders().getValue(HttpHeaderType.COOKIE);
		
		if (cookie != null) {
			if (nonSecureRetryRequests != null) {
				for (NonSecureDCPRetryPromptConfig entry : nonSecureRetryRequests) {
					if (entry.getPromptHtml() != null) {
						if (entry.getPromptHtml().getBypassCookieName() != null) {
							// if the cookie matches the bypass cookie then return true
							if (cookie.contains(entry.getPromptHtml().getBypassCookieName())) {
								result = true;
								break;
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * @param accessibilityTestTimeoutMS the accessibilityTestTimeoutMS to set
	 */
	public void setAccessibilityTestTimeoutMS(int accessibilityTestTimeoutMS) {
		this.accessibilityTestTimeoutMS = accessibilityTestTimeoutMS;
	}

	/**
	 * @param consecutiveErrorsForBackoff the consecutiveErrorsForBackoff to set
	 */
	public void setConsecutiveErrorsForBackoff(int consecutiveErrorsForBackoff) {
		this.consecutiveErrorsForBackoff = consecutiveErrorsForBackoff;
	}

	/**
	 * @param dcpTestUserAgent the dcpTestUserAgent to set
	 */
	public void setDcpTestUserAgent(String dcpTestUserAgent) {
		this.dcpTestUserAgent = dcpTestUserAgent;
	}
	
	/**
	 * @param enableForwarding the enableForwarding to set
	 */
	public void setEnableForwarding(boolean enableForwarding) {
		this.enableForwarding = enableForwarding;
	}

	/**
	 * @param enableForwardingCellularOnly the enableForwardingCellularOnly to set
	 */
	public void setEnableForwardingCellularOnly(boolean enableForwardingCellularOnly) {
		this.enableForwardingCellularOnly = enableForwardingCellularOnly;
	}

	/**
	 * @param enableMoboProxyAuth the enableMoboProxyAuth to set
	 */
	public void setEnableMoboProxyAuth(boolean enableMoboProxyAuth) {
		this.enableMoboProxyAuth = enableMoboProxyAuth;
	}

	/**
	 * @param enableProxyAuth the enableProxyAuth to set
	 */
	public void setEnableProxyAuth(boolean enableProxyAuth) {
		this.enableProxyAuth = enableProxyAuth;
	}
	
	/**
	 * @param excludedApps the excludedApps to set
	 */
	public void setExcludedApps(String[] excludedApps) {
		this.excludedApps = excludedApps;
		// The patterns are compiled immediately, so app exclusion works without waiting for
		// validate.
		this.createExcludedAppsRegEx();
	}

    /**
     * @param excludes: array of request matchers that exclude a request from DCP processing
     */
    public void setExcludes(RequestMatcherConfig[] excludes) {
		// This copies the array, so later changes to the caller's array don't reach this config.
		// The matchers themselves are shared, and a null argument throws NullPointerException.
		this.excludes = excludes.clone();
	}

	/**
	 * @param forwardingErrorBackoffMS the forwardingErrorBackoffMS to set
	 */
	public void setForwardingErrorBackoffMS(int forwardingErrorBackoffMS) {
		this.forwardingErrorBackoffMS = forwardingErrorBackoffMS;
	}

	/**
	 * @param moboDcpResponseHeader the moboDcpResponseHeader to set
	 */
	public void setMoboDcpResponseHeader(String moboDcpResponseHeader) {
		this.moboDcpResponseHeader = moboDcpResponseHeader;
	}

	/**
	 * @param moboProxyAuthHeader the moboProxyAuthHeader to set
	 */
	public void setMoboProxyAuthHeader(String moboProxyAuthHeader) {
		this.moboProxyAuthHeader = moboProxyAuthHeader;
	}

	public void setNonSecureRetryRequests(NonSecureDCPRetryPromptConfig[] nonSecureRetryRequests) {
		this.nonSecureRetryRequests = nonSecureRetryRequests;
	}

	/**
	 * @param proxyAuthHeader the proxyAuthHeader to set
	 */
	public void setProxyAuthHeader(String proxyAuthHeader) {
		this.proxyAuthHeader = proxyAuthHeader;
	}

	/**
	 * @param proxyBypass the proxyBypass to set
	 */
	public void setProxyBypass(String[] proxyBypass) {
		this.proxyBypass = proxyBypass;
		// The subnets are rebuilt immediately from the new CIDR list. A null list leaves the
		// previous subnets in place.
		this.setProxyBypassSubnets();
	}

	/**
	 * @param proxyHostnameMap the proxyHostnameMap to set
	 */
	public void setProxyHostnameMap(Map proxyHostnameMap) {
		Iterator iter = proxyHostnameMap.keySet().iterator();
		
		while (iter.hasNext()) {
			String key = (String) iter.next();
			// Keys must be Strings that name a DcpServerRegion constant exactly. Otherwise valueOf
			// throws IllegalArgumentException, or the cast throws ClassCastException. The entries
			// are merged over the defaults, so regions that aren't given keep their default
			// hostname.
			this.proxyHostnameMap.put(DcpServerRegion.valueOf(key), (String) proxyHostnameMap.get(key));
		}
	}

	/**
	 * Set the proxy hostname map directly instead of using strings
	 * @param proxyHostnameMap
	 */
	public void setProxyHostnameMapDirectly(Map proxyHostnameMap) {
		// This replaces the whole map, defaults included, and keeps the caller's map by reference.
		// A region missing from it makes getProxyHostname return null.
		this.proxyHostnameMap = proxyHostnameMap;
	}

	/**
	 * @param proxyPort the proxyPort to set
	 */
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * @param serverRegion the serverRegion to set
	 */
	public void setServerRegion(DcpServerRegion serverRegion) {
		this.serverRegion = serverRegion;
	}

	/**
	 * @param testRetryDelayMS the testRetryDelayMS to set
	 */
	public void setTestRetryDelayMS(int testRetryDelayMS) {
		this.testRetryDelayMS = testRetryDelayMS;
	}

	/**
	 * @param testRetryMax the testRetryMax to set
	 */
	public void setTestRetryMax(int testRetryMax) {
		this.testRetryMax = testRetryMax;
	}

	/**
	 * @param useSSL the useSSL to set
	 */
	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	@Override
	public String toString() {
		return "DCPConfig: enableForwarding="+this.enableForwarding+" proxyHostname="+this.proxyHostnameMap.get(this.serverRegion)+" proxyPort="+this.proxyPort+" useSSL="+this.useSSL;
	}
	
	/**
	 * Take the given request and add (if it doesn't exist already) the chrome proxy
	 * authorization header and the mobo proxy authorization header and return the updated
	 * request.
	 * 
	 * @param req
	 * @return
	 */
	public HttpRequest updateDcpRequest(HttpRequest req) {
		// if the mobo proxy authorization header isn't present, add it.
		if (this.isEnableMoboProxyAuth() && (req.getHeaders().getValue(HttpHeaderType.MOBO_PROXY_AUTHORIZATION) == null)) {
			req.getHeaders().setValue(HttpHeaderType.MOBO_PROXY_AUTHORIZATION, this.getMoboProxyAuthHeader());
		}

		// if the chrome proxy header isn't present, add it.
		if (this.isEnableProxyAuth() && (req.getHeaders().getValue(HttpHeaderType.CHROME_PROXY) == null)) {
			req.getHeaders().setValue(HttpHeaderType.CHROME_PROXY, this.getProxyAuthHeader());
		}

		return req;
	}
	
	/**
	* Not all properties require validation, but some, such as complex objects containing lists, do.
	*/
	@Override
	public void validate() {
		// Nested entries are validated before the derived lists are rebuilt. If an entry's
		// validate throws, the subnets and app patterns are not rebuilt.
		if (this.excludes != null) {
			for (RequestMatcherConfig entry : this.excludes) {
				entry.validate();
			}
		}
		
		if (this.nonSecureRetryRequests != null) {
			for (NonSecureDCPRetryPromptConfig entry : this.nonSecureRetryRequests) {
				entry.validate();
			}
		}
		
		// create the list of subnets from the cidrs in the config file.
		this.setProxyBypassSubnets();
			
		// compile the regex for excluded apps
		this.createExcludedAppsRegEx();
	}

}
