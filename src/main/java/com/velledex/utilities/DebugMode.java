/*
 * Four request-handling modes of the proxy; the enum holds only constants, with no fields or
 * methods.
 */
package com.velledex.utilities;

/**
 * How the proxy handles requests. Stored by ordinal (pref "debug_mode", default "0"), so NORMAL
 * stays first and the order stays fixed.
 */
public enum DebugMode
{
	NORMAL,
	PASSTHROUGH_ONLY,
	WRITE_TO_CACHE,
	READ_FROM_CACHE
}
