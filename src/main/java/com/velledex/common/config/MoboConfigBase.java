/*
 * Contract shared by every config section: it is serializable and validates itself.
 */
package com.velledex.common.config;

import java.io.Serializable;

public interface MoboConfigBase extends Serializable
{
	void validate();
}
