/*
 * Alternate proxy-forwarding settings that add a rule for which network connection types
 * forwarding applies to. The constructor presets port 443, SSL and a single WIFI entry. isMatch
 * scans the entries and succeeds on the first whose name matches and whose security rule admits
 * the connection. validate runs the parent's check first, then each entry's check that its name is
 * a real ConnectionType.
 */
package com.velledex.common.config;

import com.velledex.utilities.StringHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.ArrayList;
import java.util.List;

public class DataCompressionProxyForwardingAlternateConfig extends DataCompressionProxyForwardingConfig
{
	private static final long serialVersionUID = -714036687780465469L;
	private ConfigurationConnectionType[] configurationConnectionTypes;

	/**
	 * With these defaults the WIFI entry has nonSecureOnly true and no listed non-secure security
	 * types, so it matches a WIFI connection only when the secure flag passed to isMatch is false.
	 */
	public DataCompressionProxyForwardingAlternateConfig()
	{
		// auto-configure defaults when no explicit values are specified
		setProxyPort(443); // default SSL port
		setUseSSL(true);
		List<ConfigurationConnectionType> connectionTypes = new ArrayList<ConfigurationConnectionType>();
		connectionTypes.add(new ConfigurationConnectionType(ConnectionType.WIFI.name(), true, null));
		configurationConnectionTypes = connectionTypes.toArray(new ConfigurationConnectionType[0]);
	}

	/**
	 * Null and empty are both reported as NotFoundException, while isMatch treats a null array as
	 * no match.
	 */
	public ConfigurationConnectionType[] getConfigurationConnectionTypes() throws NotFoundException{
		if(configurationConnectionTypes == null||configurationConnectionTypes.length ==0) {
			throw new NotFoundException("No configurationConnectionTypes");
			
		}
		return configurationConnectionTypes;
	}
	
	/**
	 * The second argument reaches each entry's isMatch in its secure position. With the default
	 * entry, (WIFI, true, 'WPA2') fails because that security type is not listed, while (WIFI,
	 * false, any type) succeeds.
	 */
	public boolean isMatch(ConnectionType connectionType, boolean nonSecureOnly, String securityType)
	{
		boolean match = false;
		if (configurationConnectionTypes != null)
		{
			for (ConfigurationConnectionType configConnType : configurationConnectionTypes)
			{
				if (configConnType.isMatch(connectionType, nonSecureOnly, securityType))
					return true;
			}
		}
		return match;
	}

	public void setConfigurationConnectionTypes(ConfigurationConnectionType[] configurationConnectionTypes)
	{
		this.configurationConnectionTypes = configurationConnectionTypes;
	}

	@Override
	public void validate()
	{
		super.validate();
		if (configurationConnectionTypes != null)
		{
			for (ConfigurationConnectionType configConnType : configurationConnectionTypes)
			{
				configConnType.validate();
			}
		}
	}

	public static class ConfigurationConnectionType implements MoboConfigBase
	{
		/**
		 * When true, a secure connection matches only if its security type is listed in
		 * securityTypesConsideredNonSecure.
		 */
		protected boolean nonSecureOnly = true;
		private String[] securityTypesConsideredNonSecure;
		private static final long serialVersionUID = -590554042676608268L;
		protected String connectionTypeName;

		public ConfigurationConnectionType()
		{
		}

		public ConfigurationConnectionType(String connectionTypeName, boolean nonSecureOnly, String[] securityTypesConsideredNonSecure)
		{
			this.connectionTypeName = connectionTypeName;
			this.nonSecureOnly = nonSecureOnly;
			this.securityTypesConsideredNonSecure = securityTypesConsideredNonSecure;
		}

		public String getConnectionTypeName()
		{
			return connectionTypeName;
		}
		
		public String[] getSecurityTypesConsideredNonSecure() {
			return securityTypesConsideredNonSecure;
		}

		/**
		 * Compares case-insensitively against each listed type after passing the input through
		 * StringHelper.getSafeString; a null list means no type counts as non-secure.
		 */
		public boolean isConsideredNonSecure(String securityType)
		{
			boolean nonsecure = false;
			if (securityTypesConsideredNonSecure != null)
			{
				securityType = StringHelper.getSafeString(securityType).toLowerCase();

				for (String secType : securityTypesConsideredNonSecure)
				{
					if (secType.toLowerCase().equals(securityType))
						return true;
				}
			}
			return nonsecure;
		}

		/**
		 * Matches the connection type by name; when only non-secure connections are accepted and the
		 * connection is secure, the security type must also be considered non-secure.
		 */
		public boolean isMatch(ConnectionType connectionType, boolean secure, String securityType)
		{		
			// Needs connectionTypeName to be set, which validate enforces; names compare
			// case-insensitively, so 'wifi' matches WIFI.
			return connectionType != null && 
					this.connectionTypeName.toLowerCase().equals(connectionType.name().toLowerCase()) &&
					(!nonSecureOnly || !secure || isConsideredNonSecure(securityType));
		}

		public boolean isNonSecureOnly()
		{
			return nonSecureOnly;
		}

		public void setConnectionTypeName(String connectionTypeName)
		{
			this.connectionTypeName = connectionTypeName;
		}

		public void setNonSecureOnly(boolean nonSecureOnly)
		{
			this.nonSecureOnly = nonSecureOnly;
		}

		public void setSecurityTypesConsideredNonSecure(String[] securityTypesConsideredNonSecure)
		{
			this.securityTypesConsideredNonSecure = securityTypesConsideredNonSecure;
		}

		@Override
		public void validate()
		{
			if (this.connectionTypeName == null || this.connectionTypeName.isEmpty())
			{
				throw new IllegalArgumentException("Invalid connectionTypeName");
			}
			// The name must equal some ConnectionType constant, ignoring case, or an
			// IllegalArgumentException naming the bad value is thrown.
			boolean isValid = false;
			String connTypeName = this.connectionTypeName.toLowerCase();
			for (ConnectionType connectionType : ConnectionType.values())
			{
				if (connectionType.name().toLowerCase().equals(connTypeName))
				{
					isValid = true;
					break;
				}
			}
			if (!isValid)
				throw new IllegalArgumentException("Invalid connectionTypeName: " + this.connectionTypeName);
		}
	}
}
