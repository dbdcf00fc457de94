/*
 * Carries one engine total, a raw account list, a domain map and summary text together.
 */
package com.velledex.cacheengine.statistics;

import java.util.List;
import java.util.TreeMap;

public class StatisticsTransferObject {
    public CacheEngineTotal total;
    public List accounts;
    public TreeMap domains;
    public String summary;
}
