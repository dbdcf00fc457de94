/*
 * Parses the principal's RFC 2253 name once, in the constructor, into a map keyed by upper-cased
 * attribute names, which getCN and getO then read. An attribute that is absent gives null.
 */
package com.velledex.utilities;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Gives the attributes of an X.500 distinguished name (such as a licence holder's) by name.
 */
public class X500PrincipalHelper
{
	private final Map<String, String> _attributes = new HashMap<String, String>();

	public X500PrincipalHelper(X500Principal principal)
	{
		// RFC 2253 form: "CN=name,O=org"; escaped commas stay inside values. The first (most
		// specific) value of an attribute wins.
		for (String rdn : principal.getName(X500Principal.RFC2253).split("(?<!\\\\),"))
		{
			// A part with no '=' or starting with '=' is skipped. Keys are trimmed and
			// upper-cased, and backslashes are removed from values, so "CN=Ann\, B" gives CN "Ann,
			// B".
			int eq = rdn.indexOf('=');
			if (eq > 0 && !_attributes.containsKey(rdn.substring(0, eq).trim().toUpperCase()))
			{
				_attributes.put(rdn.substring(0, eq).trim().toUpperCase(), rdn.substring(eq + 1).replace("\\", ""));
			}
		}
	}

	/** @return the common name, or null */
	public String getCN()
	{
		return _attributes.get("CN");
	}

	/** @return the organisation, or null */
	public String getO()
	{
		return _attributes.get("O");
	}
}
