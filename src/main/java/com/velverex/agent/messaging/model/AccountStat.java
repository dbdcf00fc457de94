/*
 * Serializable record of one account's status as reported by some source. It holds several
 * strings, a numeric uid and two flags. Every field is a reference starting as null, and the
 * accessors pass values through unchanged.
 */
package com.velverex.agent.messaging.model;

import java.io.Serializable;

public class AccountStat implements Serializable {

	/**
	 * Fixed at 1L; changing it makes previously serialized stats fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String appType;
	/**
	 * Boolean rather than boolean, so online and usedCache have a third, unknown state of null;
	 * unboxing null throws NullPointerException.
	 */
	private Boolean online;
	private String readCacheMode;
	private String statSource;
	private String statSourceVersion;
	private Integer uid;
	private String url;
	private Boolean usedCache;
	private String user;

	public String getAppType() {
		return appType;
	}

	public Boolean getOnline() {
		return online;
	}

	public String getReadCacheMode() {
		return readCacheMode;
	}

	public String getStatSource() {
		return statSource;
	}

	public String getStatSourceVersion() {
		return statSourceVersion;
	}

	public Integer getUid() {
		return uid;
	}

	public String getUrl() {
		return url;
	}

	public Boolean getUsedCache() {
		return usedCache;
	}

	public String getUser() {
		return user;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public void setReadCacheMode(String readCacheMode) {
		this.readCacheMode = readCacheMode;
	}

	public void setStatSource(String statSource) {
		this.statSource = statSource;
	}

	public void setStatSourceVersion(String statSourceVersion) {
		this.statSourceVersion = statSourceVersion;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsedCache(Boolean usedCache) {
		this.usedCache = usedCache;
	}

	public void setUser(String user) {
		this.user = user;
	}

}
