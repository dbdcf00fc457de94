/*
 * Supplies MoboConfigParser instances; the loader asks for a new one on each load.
 */
package com.velledex.common.config;

public interface MoboConfigParserFactory
{
	public MoboConfigParser create();
}
