package com.velledex.common.crawl;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.Serializable;
import java.util.Stack;

public class WorkStack extends Stack implements Serializable
{
	private static final long	serialVersionUID	= 8463381360916186256L;
	
	public boolean contains(Trackable item) {
		return find(item) != null;
	}
	
	public Trackable find(Trackable item) {
		// Every element must be a WorkList. The first list holding an equal item wins, and the
		// stored element is returned rather than the argument.
		for (WorkList list : (Iterable<WorkList>)this) {
			int idx = list.indexOf(item);
			if (idx != -1) {
				return (Trackable) list.get(idx);
			}
		}
		return null;
	}

	public int getProgress() {
		int result = 0;
		int total = 100;
		
		// Perform a simple "collapsing" calc with sub percentages into a single 
		// range 0-100
		for (WorkList stack : (Iterable<WorkList>)this) {
			// Each list's progress is scaled into the current range. Stack iteration runs bottom
			// to top, so the first pushed list counts in full. For example, 50 then 40 with total
			// 25 gives 50 + 10 = 60.
			result = (result + ((stack.getProgress() * total) / 100));
			
			// And figure out the "finished" percentage for next sub stack
			try {
				// Share of the remaining range left for the next list, truncated by integer
				// division. For example, weight 1 of 4 with total 100 gives (25 * 100) / 100 = 25.
				// Without a weight total, total stays unchanged.
				total = (((stack.getWeightCurrent() * 100) / stack.getWeightTotal()) * total) / 100;
			} catch (NotFoundException notfound) {  }
		}
		
		return result;
	}
}
