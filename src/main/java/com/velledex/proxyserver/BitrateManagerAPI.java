/*
 * Bytes-per-second lookup per connection; UNKNOWN (-1) means undetermined.
 */
package com.velledex.proxyserver;

import com.velledex.web.http.HttpRequest;

public interface BitrateManagerAPI {

	static final	int	UNKNOWN	= -1;

	int getBytesPerSecond(int srcUid, String useOverride, HttpRequest httpRequest);

}
