/*
 * Pairs a client-side statistics model with a server-side manager result; both fields are final,
 * set once at construction and returned as given.
 */
package com.velledex.manager.statistics;

import com.velverex.agent.messaging.model.MoboManagerResult;

public class DualStatModel {
	
	private final ClientStatModel clientStatModel;
	private final MoboManagerResult serverStatModel;
	
	public DualStatModel( final ClientStatModel clientStatModel, final MoboManagerResult serverStatModel ) {
		this.clientStatModel = clientStatModel;
		this.serverStatModel = serverStatModel;
	}

	public ClientStatModel getClientStatModel() {
		return clientStatModel;
	}
	public MoboManagerResult getServerStatModel() {
		return serverStatModel;
	}
	
	
}
