/*
 * Lists three logging sources; their ordinals follow the order BROWSER, SYNC, MANAGER.
 */
package com.velledex.utilities.logging;

public enum MoboLogger$LOGGER_SOURCE
{
	BROWSER,
	SYNC,
	MANAGER
}
