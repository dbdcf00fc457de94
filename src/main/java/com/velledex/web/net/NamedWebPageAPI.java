/*
 * Contract for a web page with a URL, a set name and a detected name; the two name getters may
 * throw NotFoundException.
 */
package com.velledex.web.net;

import com.velledex.utilities.exceptions.NotFoundException;

public interface NamedWebPageAPI {

	void setUrl(String url);

	void setName(String name);

	void setDetectedName(String detectedName);

	String getDisplayName(Integer i);

	String getDisplayName();

	String getUrl();

	String getName() throws NotFoundException;

	String getDetectedName() throws NotFoundException;

}
