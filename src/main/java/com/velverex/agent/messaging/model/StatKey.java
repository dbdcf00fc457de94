/*
 * Base for serializable statistic keys, each of which supplies a persistent and a transient key
 * string.
 */
package com.velverex.agent.messaging.model;

import java.io.Serializable;

public abstract class StatKey implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract String getPersistentKey();

	public abstract String getTransientKey();
}
