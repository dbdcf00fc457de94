/*
 * Root configuration object that a parser fills through its setters, made of app configs, auth
 * configs, a global section and an optional proxy section. Lookups scan the arrays in order and
 * return the first match, with "*" standing for any app. validate cascades into each section and
 * creates a default proxy when none was given. getDefaultApp caches its choice after the first
 * call.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import org.apache.commons.lang3.StringUtils;

/**
 * Main Mobolize config
 */
public class MoboConfig implements MoboConfigBase
{
	private static final String REG_CONFIG_KEY = "Software\\Mobolize\\Config";

	private static final String REG_STRING_DOWNLOAD_URL = "DownloadUrl";
	private static final String REG_STRING_LICENSE_SERVER_ADDRESS = "LicenseServerAddress";
	private static final String REG_STRING_MMC_ADDRESS = "ManagementConsoleAddress";
	private static final String REG_STRING_MMC_PORT = "ManagementConsolePort";
	private static final String REG_STRING_MMC_SSL_PORT = "ManagementConsoleSSLPort";
	private static final String REG_STRING_PROBLEM_REPORT_SERVER_ADDRESS = "ProblemReportServerAddress";

	private static final long serialVersionUID = -1610030955580478174L;
	private static final String DEFAULT_APPNAME = AppConfig.AppConfigName.GENERIC.getName();

	private static String currentVersion = "0.0.0.0";

	public static String getCurrentVersion()
	{
		return currentVersion;
	}

	public static void setCurrentVersion(final String currentVersion)
	{
		MoboConfig.currentVersion = currentVersion;
	}

	private AppConfig[] apps;
	private AppConfig defaultApp;
	private GlobalConfig global;
	private AuthConfig[] auths;
	private ProxyConfig proxy;

	public void applyRegistryConfigOverrides()
	{
	}

	public boolean existsAppType(final String appType)
	{
		boolean result = false;

		for (AppConfig app : getApps())
		{
			// A "*" argument matches the first app checked, so the result is true whenever at
			// least one app is configured.
			if (("*".equals(appType)) || (StringUtils.equals(appType, app.getName())))
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * 
	 * @param appName
	 *            - name of desired app to return
	 * @return - the application config for the passed in name or if the name is * return first app in list
	 * @throws NotFoundException
	 */
	public AppConfig getApp(final String appName) throws NotFoundException
	{
		AppConfig result = null;

		for (AppConfig app : getApps())
		{
			// Array order decides the winner: for "*" or for duplicate names, the earliest app is
			// returned.
			if ("*".equals(appName) || (StringUtils.equals(appName, app.getName())))
			{
				result = app;
				break;
			}
		}

		//Throw a not found exception
		if (result == null)
		{
			throw new NotFoundException("App config not found: " + appName);
		}

		return result;
	}

	public AppConfig[] getApps()
	{
		return apps;
	}

	public AuthConfig getAuthByName(final String name) throws NotFoundException
	{
		for (AuthConfig auth : this.auths)
		{
			// Names compare case-insensitively, so "Main" finds an auth named "main"; the first
			// match in array order wins.
			if (auth.getName().equalsIgnoreCase(name))
			{
				return auth;
			}
		}

		throw new NotFoundException("No auth config matches name: " + name);
	}

	public AuthConfig getAuthByUrl(final String loginUrl) throws NotFoundException
	{
		for (AuthConfig auth : this.auths)
		{
			// The URL test is delegated to each auth's form-auth settings, and the first auth that
			// accepts the URL wins.
			if (auth.getFormAuth().isLoginUrl(loginUrl))
			{
				return auth;
			}
		}

		throw new NotFoundException("No auth config matches URL: " + loginUrl);
	}

	public AuthConfig[] getAuths()
	{
		return auths;
	}

	public synchronized AppConfig getDefaultApp()
	{
		if (defaultApp == null)
		{
			try
			{
				// Prefers the app with the generic app-config name. If none exists, the catch
				// falls back to apps[0], which validate requires to exist; the choice is cached,
				// so a later setApps does not change it.
				defaultApp = getApp(DEFAULT_APPNAME);
			}
			catch (NotFoundException e)
			{
				// Fall back to the first configured app
				defaultApp = apps[0];
			}
		}

		return defaultApp;
	}

	public GlobalConfig getGlobal()
	{
		return global;
	}

	public ProxyConfig getProxy()
	{
		// A missing proxy section is replaced by a default ProxyConfig on first access, so this
		// getter never returns null.
		if (this.proxy == null)
		{
			this.proxy = new ProxyConfig();
		}

		return this.proxy;
	}

	public void setApps(AppConfig[] apps)
	{
		this.apps = apps;
	}

	public void setAuths(AuthConfig[] auths)
	{
		this.auths = auths;
	}

	public void setGlobal(GlobalConfig global)
	{
		this.global = global;
	}

	public void setProxy(ProxyConfig proxy)
	{
		this.proxy = proxy;
	}

	@Override
	public void validate()
	{
		// The global section is validated first and without a null check, so a config lacking one
		// fails here before apps are examined.
		global.validate();

		// There must be at least one application configured
		if (apps == null || apps.length == 0) throw new IllegalArgumentException("No apps configured");

		for (AppConfig app : apps)
		{
			app.validate();
		}

		// Auths are optional, and a null array skips their validation.
		if (auths != null)
		{
			for (AuthConfig authConfig : auths)
			{
				authConfig.validate();
			}
		}

		if (proxy == null)
		{
			proxy = new ProxyConfig();
		}

		proxy.validate();
	}
}
