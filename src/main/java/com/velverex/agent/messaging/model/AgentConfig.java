/*
 * Plain holder for an agent's ids, GUIDs, poll time and version, with pass-through accessors;
 * unlike its neighbours it does not implement Serializable.
 */
package com.velverex.agent.messaging.model;

public class AgentConfig {

	/**
	 * The ids are boxed Longs and null until set, while pollTime and version are ints starting at
	 * 0.
	 */
	private Long agentOid;
	private String baseGuid;
	private String guid;
	private int pollTime;
	private Long resourceOid;
	private int version;

	public Long getAgentOid() {
		return agentOid;
	}

	public String getBaseGuid() {
		return baseGuid;
	}

	public String getGuid() {
		return guid;
	}

	public int getPollTime() {
		return pollTime;
	}

	public Long getResourceOid() {
		return resourceOid;
	}

	public int getVersion() {
		return version;
	}

	public void setAgentOid(Long agentOid) {
		this.agentOid = agentOid;
	}

	public void setBaseGuid(String baseGuid) {
		this.baseGuid = baseGuid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setPollTime(int pollTime) {
		this.pollTime = pollTime;
	}

	public void setResourceOid(Long resourceOid) {
		this.resourceOid = resourceOid;
	}

	public void setVersion(int version) {
		this.version = version;
	}

}
