package com.velledex.cache.statistics;

import java.util.concurrent.atomic.AtomicInteger;

public class CacheStats
{
	/**
	 * Public fields, so callers increment them directly; nothing in this class resets them.
	 */
	public AtomicInteger cachables = new AtomicInteger();
	public AtomicInteger uncachables = new AtomicInteger();
	public AtomicInteger cachable_misses = new AtomicInteger();
	public AtomicInteger found_minFreshes = new AtomicInteger();
	public AtomicInteger found_forceCaches = new AtomicInteger();
	public AtomicInteger headerReads = new AtomicInteger();
	public AtomicInteger headerWrites = new AtomicInteger();
	public AtomicInteger bodyReads = new AtomicInteger();
	public AtomicInteger bodyWrites = new AtomicInteger();

	/**
	 * Each counter's value is read separately, so the output need not be a single consistent
	 * snapshot. The last line has no trailing newline.
	 */
	public String toString()
	{
		return new StringBuilder().
			append("Cachables=").append(cachables).append('\n').
			append("Uncachables=").append(uncachables).append('\n').
			append("Cachable-misses=").append(cachable_misses).append('\n').
			append("Found-minFreshes=").append(found_minFreshes).append('\n').
			append("Found-forceCaches=").append(found_forceCaches).append('\n').
			append("Header-reads=").append(headerReads).append('\n').
			append("Header-writes=").append(headerWrites).append('\n').
			append("Body-reads=").append(bodyReads).append('\n').
			append("Body-writes=").append(bodyWrites).
			toString();
	}
}
