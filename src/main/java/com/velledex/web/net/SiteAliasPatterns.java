package com.velledex.web.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pattern matcher for site aliases, including protocol, host and port patterns.
 * <p>This class translates alias rules into regular expressions.
 *
 */
public class SiteAliasPatterns {

	private final Pattern _protocolAliasPattern;
	private final Pattern _hostAliasPattern;
	private final Pattern _portAliasPattern;

	/**
	 * Pattern breaks apart aliases into protocol, host and port parts.
	 */
	private static final String ALIASREGEX = 
		"((.*)://)?([^/:]*)(:([\\d*]*))?";

	private static final int GROUP_COUNT = 5;
	private static final int PROTOCOL_GROUP = 2;
	private static final int HOST_GROUP = 3;
	private static final int PORT_GROUP = 5;
	private static final String PORT_WILDCARD = "(80|443)";
	private static final Pattern ALIASPATTERN;

	static {
		ALIASPATTERN = Pattern.compile(ALIASREGEX);
	}

	public SiteAliasPatterns(String alias) {
		Pattern protocolPattern = null;
		Pattern hostPattern = null;
		Pattern portPattern = null;
		// The groups of a failed match cannot be read, so that case falls to the else branch.
		Matcher m = ALIASPATTERN.matcher(alias);
		if (m.matches()) {
			assert m.groupCount() == GROUP_COUNT;
			protocolPattern = makePattern(m.group(PROTOCOL_GROUP));
			hostPattern = makePattern(m.group(HOST_GROUP));
			portPattern = makePortPattern(alias, 
					m.group(PROTOCOL_GROUP), m.group(PORT_GROUP));
		}
		else {
	  	// Alias did not match the expected format; treat it all as a host.
			hostPattern = makePattern(alias);
		}
		_protocolAliasPattern = protocolPattern;
		_hostAliasPattern = hostPattern;
		_portAliasPattern = portPattern;

	}

	private Pattern makePattern(String alias) {

		// Return null if this part is missing from the alias.
		if (alias == null) {
			return null;
		}

		// Assume the correct format of the originating alias and just 
		// modify any pieces that would cause problems with the regular
		// expression evaluation. For example dots and wildcards.
		alias = alias.replaceAll("\\.", "\\\\.");
		alias = alias.replaceAll("\\*", "\\.\\*");

		return Pattern.compile(alias, Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Make a pattern for the port, using information found in the original
	 * URL alias itself.
	 */
	@SuppressWarnings("synthetic-access")
	private Pattern makePortPattern(String urlAlias, String protocol, String aliasPort) {
		String port = aliasPort;
		// "host:" gives an empty port group, which is handled the same as no port.
		if ((port == null) || port.isEmpty()) {
			try {
				URL url = new URL(urlAlias);
				port = Integer.valueOf(
						(url.getPort() == -1) ? url.getDefaultPort() : url.getPort()).toString();
			}
			catch (MalformedURLException e) {
				if (protocol != null && protocol.equals("*")) {
					// Contains no dots or stars, so makePattern leaves it unchanged.
					port = PORT_WILDCARD;
				}
				else {
					// No default port and no wildcard protocol -- leave the
					// port pattern unset.
					port = null;
				}
			}
		}

		return makePattern(port);
	}

	public static boolean validateAlias(String alias) {
		boolean valid = true;
		Matcher m = ALIASPATTERN.matcher(alias);
		if (m.matches()) {
			assert m.groupCount() == GROUP_COUNT;
			valid = validateProtocolAlias(m.group(PROTOCOL_GROUP))
			    && validateHostAlias(m.group(HOST_GROUP))
			    && validatePortAlias(m.group(PORT_GROUP));
		}
		else {
			// Alias did not match the expected format; validate it as a host.
			valid = validateHostAlias(alias);
		}
		return valid;
	}

	private static boolean validateHostAlias(String hostAlias) {
		// Host name should consist of lower and uppercase letters, numbers,
		// underscores, dots, dashes and wildcard characters, and should not
		// start or end with dots or dashes.
		if (hostAlias.matches(".*[^_0-9a-zA-Z\\.\\-\\*].*")) {
			// Invalid characters
			return false;
		}
		else if (hostAlias.matches("[\\.\\-]+.*")) {
			// Leading dots or dashes.
			return false;
		}
		else if (hostAlias.matches(".*[\\.\\-]+")) {
			// Trailing dots or dashes.
			return false;
		}
				
		return true;
	}

	private static boolean validatePortAlias(String portAlias) {
		// Port is not validated.
		return true;
	}

	private static boolean validateProtocolAlias(String protocolAlias) {
		// Need to know what protocols look like for others to tell if the protocol
		// is valid.
		return true;
	}

	public Pattern getHostAliasPattern() {
		return _hostAliasPattern;
	}

	public Pattern getPortAliasPattern() {
		return _portAliasPattern;
	}

	public Pattern getProtocolAliasPattern() {
		return _protocolAliasPattern;
	}
}
