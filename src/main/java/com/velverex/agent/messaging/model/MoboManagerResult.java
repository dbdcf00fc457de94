/*
 * Bundles an agent identifier, a server time, a disk space value, an account usage map and a
 * statistic list into a message whose type is the fixed string mobo and which is never real-time.
 * The list getter substitutes an immutable empty list for null, while the map and disk space
 * getters return null until they are set.
 */
package com.velverex.agent.messaging.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MoboManagerResult implements Message, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Null means disk space was never set; the getter hands back null rather than 0.
	 */
	private Long diskSpace = null;
	private Map accountUsageResultMap = null;
	private List statisticResultList = null;
	private String agentGuid;
	private Long serverDateTimeMillis;
	
	public Map getAccountUsageResultMap() {
		return accountUsageResultMap;
	}

	public String getAgentGuid() {
		return agentGuid;
	}

	public Long getDiskSpace() {
		return diskSpace;
	}

	public String getMessageType() {
		return "mobo";
	}

	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}

	public List getStatisticResultList() {
		return (statisticResultList == null) ? Collections.emptyList() : statisticResultList;
	}

	public boolean isRealTime() {
		return false;
	}

	public void setAccountUsageResultMap(Map accountUsageResultMap) {
		this.accountUsageResultMap = accountUsageResultMap;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	public void setDiskSpace(Long diskSpace) {
		this.diskSpace = diskSpace;
	}

	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
		this.serverDateTimeMillis = serverDateTimeMillis;
	}

	public void setStatisticResultList(List statisticResultList) {
		this.statisticResultList = statisticResultList;
	}
}
