/*
 * Holds the username settings and the labels shown for entering and confirming a password, with
 * English defaults; validate checks passwordLabel against LABEL_MAX_LEN through
 * SetupWizardConfig.validateFieldLength and then delegates to the username config.
 */
package com.velledex.common.config;

public class CredentialsConfig implements MoboConfigBase
{
	/**
	 * Only passwordLabel is checked against this limit; the default labels are 15 and 17
	 * characters long.
	 */
	private static final int LABEL_MAX_LEN = 20;
	private static final long serialVersionUID = -2188234064017598958L;
	private UsernameConfig username = new UsernameConfig();
	private String passwordLabel = "Enter password:";
	private String passwordConfirmLabel = "Confirm password:";

	public String getPasswordConfirmLabel()
	{
		return passwordConfirmLabel;
	}

	public String getPasswordLabel()
	{
		return passwordLabel;
	}

	public UsernameConfig getUsername()
	{
		return username;
	}

	public void setPasswordConfirmLabel(String passwordConfirmLabel)
	{
		this.passwordConfirmLabel = passwordConfirmLabel;
	}

	public void setPasswordLabel(String passwordLabel)
	{
		this.passwordLabel = passwordLabel;
	}

	public void setUsername(UsernameConfig username)
	{
		this.username = username;
	}

	@Override
	public void validate()
	{
		SetupWizardConfig.validateFieldLength("passwordLabel", passwordLabel, LABEL_MAX_LEN);

		username.validate();
	}
}
