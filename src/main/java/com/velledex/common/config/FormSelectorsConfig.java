/*
 * Holds the selectors that locate a login form and its username, password and submit elements.
 * validate requires the form and submit selectors, and the form getter reports a missing one as a
 * checked NotFoundException.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

public class FormSelectorsConfig implements MoboConfigBase
{
	private static final long serialVersionUID = -7916826714105925468L;

	private String form;
	private String username;
	private String password;
	private String submit;

	public String getForm() throws NotFoundException
	{
		// Unlike the other getters, a null form is turned into NotFoundException rather than
		// returned, so callers never receive null here.
		if (form == null)
		{
			throw new NotFoundException("No form selector configured.");
		}

		return form;
	}

	public String getPassword()
	{
		return password;
	}

	public String getSubmit()
	{
		return submit;
	}

	public String getUsername()
	{
		return username;
	}

	public void setForm(String form)
	{
		this.form = form;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setSubmit(String submit)
	{
		this.submit = submit;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	@Override
	public void validate()
	{
		// The form and submit selectors are required
		if (form == null) throw new IllegalArgumentException("Form selector not specified");
		if (submit == null) throw new IllegalArgumentException("Form submit selector not specified");
	}
}
