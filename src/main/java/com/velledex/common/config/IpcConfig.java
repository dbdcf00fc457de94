/*
 * Settings for reaching a registry service: host, port and a security policy file name, each with
 * a default and checked by validate.
 */
package com.velledex.common.config;

public class IpcConfig implements MoboConfigBase
{
	private static final long serialVersionUID = -910412354839033298L;

	private String _policy = "security.policy";
	private int _regPort = 3409;
	private String _regHost = "localhost";

	public String getPolicy()
	{
		return _policy;
	}

	public String getRegHost()
	{
		return _regHost;
	}

	public int getRegPort()
	{
		return _regPort;
	}

	public void setPolicy(String policy)
	{
		_policy = policy;
	}

	public void setRegHost(String regHost)
	{
		_regHost = regHost;
	}

	public void setRegPort(int regPort)
	{
		_regPort = regPort;
	}

	@Override
	public void validate()
	{
		if (_regHost == null) throw new IllegalArgumentException("Registry hostname not specified");
		// Ports below 1024 are rejected, so 1023 fails while the default 3409 passes; no upper
		// bound is checked.
		if (_regPort < 1024) throw new IllegalArgumentException("Registry port is invalid: " + _regPort);
		if (_policy == null) throw new IllegalArgumentException("Registry security policy not specified");
	}
}
