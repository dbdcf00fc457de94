/*
 * Holds two client-side result containers, an account-usage map built eagerly and a statistics
 * list built on first read.
 */
package com.velledex.manager.statistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientStatModel {
	
	private Map accountUsageResultMap = new HashMap();
	private List statisticResultList = null;
	
	public Map getAccountUsageResultMap() {
		return accountUsageResultMap ;
	}

	public List getStatisticResultList() {
		// A null list, including one passed to the setter, is replaced here by a new empty list,
		// so this getter never returns null.
		if (null == statisticResultList) {
			statisticResultList = new ArrayList();
		}
		return statisticResultList;
	}
	public void setStatisticResultList(List statisticResultList) {
		this.statisticResultList = statisticResultList;
	}	
	
}
