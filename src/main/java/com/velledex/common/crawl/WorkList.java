/*
 * Sums the weights of its Trackable items to report the done percentage, the current item's weight
 * and the total.
 */
package com.velledex.common.crawl;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.ArrayList;

/**
 * One level of crawl work. Progress is the share of the total weight that is done.
 */
public class WorkList extends ArrayList<Trackable>
{
	private static final long serialVersionUID = 2750394617752319428L;

	/**
	 * @return 0-100; 0 for an empty list
	 */
	public int getProgress()
	{
		int done = 0;
		int total = 0;
		for (Trackable item : this) {
			total += item.getWeight();
			if (item.isDone()) {
				done += item.getWeight();
			}
		}
		// Integer percentage, truncated: weights 3 and 1 with only the 3 done give 300/4 = 75.
		return total == 0 ? 0 : (done * 100) / total;
	}

	/**
	 * @return the weight of the item being worked on, the first one not done
	 * @throws NotFoundException if every item is done
	 */
	public int getWeightCurrent() throws NotFoundException
	{
		// Items are scanned in list order, so the current item is the earliest unfinished one.
		for (Trackable item : this) {
			if (!item.isDone()) {
				return item.getWeight();
			}
		}
		throw new NotFoundException("No work left");
	}

	/**
	 * @throws NotFoundException if the list holds no weight
	 */
	public int getWeightTotal() throws NotFoundException
	{
		int total = 0;
		for (Trackable item : this) {
			total += item.getWeight();
		}
		// An empty list and a list of all-zero weights both end here.
		if (total == 0) {
			throw new NotFoundException("No work weight");
		}
		return total;
	}
}
