/*
 * Carries one agent's batch of domain statistics as a message: an agent identifier, a server time
 * and a list of statistic entries, each a public field that is also reachable through accessors.
 * The message type comes from the DOMAIN_STATISTICS constant and isRealTime always returns false.
 */
package com.velverex.agent.messaging.model;

import com.velledex.agent.messaging.MoboPostLogType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class DomainStatisticResult implements Message, Serializable	{
	private static final long serialVersionUID = 1L;
	public String agentGuid;
	public Long serverDateTimeMillis;
	public List domainStatisticList = null;

	public String getAgentGuid() {
		return agentGuid;
	}

	/**
	 * While the field is null this returns Collections.emptyList(), which rejects add calls, so
	 * callers must set a list before filling it.
	 */
	public List getDomainStatisticList() {
		return (domainStatisticList == null) ? Collections.emptyList() : domainStatisticList;
	}

	@Override
	public String getMessageType() {
		return MoboPostLogType.DOMAIN_STATISTICS.getMessageTypeString();
	}

	@Override
	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}

	@Override
	public boolean isRealTime() {
		return false;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	public void setDomainStatisticList(List domainStatisticList) {
		this.domainStatisticList = domainStatisticList;
	}

	@Override
	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
		this.serverDateTimeMillis = serverDateTimeMillis;
	}
}
