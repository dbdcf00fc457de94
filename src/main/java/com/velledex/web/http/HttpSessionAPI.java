/*
 * Session handle returned by openSession, exposing a single operation, close.
 */
package com.velledex.web.http;

public interface HttpSessionAPI {
	void close();
}
