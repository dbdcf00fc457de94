/*
 * Abstract callback holding one no-argument action that subclasses supply through invoke.
 */
package com.velledex.common.database.core;

public abstract class CallbackWrapperAPI {
	public abstract void invoke();
}
