/*
 * Holds one plugin's settings as a mutable bean: a queue limit, a send limit, an enabled flag and
 * a name, each read and written through its own accessor with no checks.
 */
package com.velverex.agent.messaging.model;

public class PluginConfiguration {
	private int maxRecordsInQue;
	private int maxRecordsToSend;
	private boolean enabled;
	private String pluginName;

	/**
	 * Sets nothing, so a new instance has both limits at 0, enabled false and a null name until
	 * the setters run.
	 */
	public PluginConfiguration() {
	}

	public int getMaxRecordsInQue() {
		return this.maxRecordsInQue;
	}

	public int getMaxRecordsToSend() {
		return this.maxRecordsToSend;
	}

	public String getPluginName() {
		return this.pluginName;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setMaxRecordsInQue(int maxRecordsInQue) {
		this.maxRecordsInQue = maxRecordsInQue;
	}

	public void setMaxRecordsToSend(int maxRecordsToSend) {
		this.maxRecordsToSend = maxRecordsToSend;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}
}
