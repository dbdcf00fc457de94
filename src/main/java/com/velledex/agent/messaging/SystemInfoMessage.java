/*
 * Message carrying a MoboSystemInfo snapshot under the SYSTEM_INFO type string, with a settable
 * server timestamp. Both fields stay null until their setters are called, and isRealTime is always
 * false.
 */
package com.velledex.agent.messaging;

import com.velverex.agent.messaging.model.Message;

import java.io.Serializable;

public class SystemInfoMessage implements Message, Serializable {
    private static final long serialVersionUID = 1L;

    private MoboSystemInfo systemInfo;

    /**
     * Unlike in the incremental sync messages, this timestamp is stored and returned by its
     * getter.
     */
    private Long serverDateTimeMillis;

    public String getMessageType() {
        return MoboPostLogType.SYSTEM_INFO.getMessageTypeString();
    }

    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    public MoboSystemInfo getSystemInfo() {
        return systemInfo;
    }

	public boolean isRealTime() {
		return false;
	}

	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
		this.serverDateTimeMillis = serverDateTimeMillis;
	}

	public void setSystemInfo(MoboSystemInfo systemInfo) {
		this.systemInfo = systemInfo;
	}
}
