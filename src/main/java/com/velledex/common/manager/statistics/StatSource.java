/*
 * Three constants; because they are stored by name, renaming one breaks the match with rows
 * already stored.
 */
package com.velledex.common.manager.statistics;

/**
 * Origin of a statistic, stored by name in the stat_source columns.
 */
public enum StatSource {
	BROWSER, SYNC, WEBCLIENT
}
