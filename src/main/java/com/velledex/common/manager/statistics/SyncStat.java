/*
 * Statistic key for sync runs of one URL. The persistent key uses only the URL, so every run of
 * that URL lands in one StatisticResult, while the transient key adds the start time, keeping
 * separate runs apart as open statistics.
 */
package com.velledex.common.manager.statistics;

public class SyncStat extends StatKey
{
    //------------
    // CONSTANTS
    //------------
    private static final long serialVersionUID = -5366942187782438892L;

    //------------
    // DATA MEMBERS
    //------------
    private Integer uid;
    private long start;

    //------------
    // CONSTRUCTORS
    //------------
    public SyncStat() {  }

    public SyncStat(String url, Integer uid, long start) {
        this.setUrl(url);
        this.uid = uid;
        this.start = start;
    }

    //------------
    // OVERRIDES
    //------------
    public String getPersistentKey() {
        // String.valueOf on a Class yields "class " followed by its name.
        return String.valueOf(SyncStat.class) + "-" + this.getUrl();
    }

    public String getTransientKey() {
        return SyncStat.class.getName() + "-" + this.getUrl() + "-" + (start);
    }

    //------------
    // METHODS
    //------------
    public Integer getUid() {
        return uid;
    }

    public int hashCode() {
        return this.getUrl().hashCode();
    }
}
