/*
 * Holds the account store that the processor injects into each delegate before configuring and
 * running it.
 */
package com.velledex.manager.agent;

public abstract class AbstractTaskDelegate implements AgentTaskDelegate {
	protected AccountStore _accountStore;
	
	public final AccountStore getAccountStore() { return _accountStore; }
	
	@Override
	public final void setAccountStore(AccountStore newValue)
	{
		_accountStore = newValue;
	}
}
