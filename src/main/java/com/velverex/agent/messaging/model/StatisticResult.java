/*
 * Groups a list of statistics with an account stat, a URL and a key type string as one
 * serializable result, each set and read through plain accessors.
 */
package com.velverex.agent.messaging.model;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Represents statistic results.
 */
public class StatisticResult implements Serializable {
	private static final long serialVersionUID = -8446439395602832240L;

	private LinkedList statisticList;
	private AccountStat accountStat;
	private String url;
	private String statKeyType;

	/**
	 * Starts with an empty list so getStatisticList is non-null until setStatisticList is given
	 * null; accountStat, statKeyType and url start null.
	 */
	public StatisticResult() {
		this.statisticList = new LinkedList();
		this.accountStat = null;
		this.statKeyType = null;
	}

	public AccountStat getAccountStat() {
		return this.accountStat;
	}

	public String getStatKeyType() {
		return this.statKeyType;
	}

	/**
	 * Returns the held list itself, so adding to it changes this result.
	 */
	public LinkedList getStatisticList() {
		return this.statisticList;
	}

	public String getUrl() {
		return this.url;
	}

	public void setAccountStat(AccountStat accountStat) {
		this.accountStat = accountStat;
	}

	public void setStatKeyType(String statKeyType) {
		this.statKeyType = statKeyType;
	}

	public void setStatisticList(LinkedList statisticList) {
		this.statisticList = statisticList;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
