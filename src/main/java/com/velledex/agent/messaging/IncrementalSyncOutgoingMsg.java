/*
 * Outgoing incremental sync message holding a crawl request string and a client version, reported
 * under the type string of MoboPostLogType.INCREMENTAL_SYNC_PUBLISH.
 */
package com.velledex.agent.messaging;

import com.velverex.agent.messaging.model.Message;

import java.io.Serializable;

public class IncrementalSyncOutgoingMsg implements Message, Serializable {

    private static final long serialVersionUID = 1L;

    private final String crawlRequestStr;

    private final String clientVersion;

    public IncrementalSyncOutgoingMsg(String crawlRequestStr, String clientVersion) {
        super();
        this.crawlRequestStr = crawlRequestStr;
        this.clientVersion = clientVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getCrawlRequestStr() {
        return crawlRequestStr;
    }

    public String getMessageType() {
        return MoboPostLogType.INCREMENTAL_SYNC_PUBLISH.getMessageTypeString();
    }

    /**
     * No server timestamp is kept: this always returns null, and the setter below discards its
     * argument.
     */
    public Long getServerDateTimeMillis() {
        return null;
    }

	/**
	 * Always reports the message as not real-time.
	 */
	public boolean isRealTime() {
		return false;
	}

	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
	}
}
