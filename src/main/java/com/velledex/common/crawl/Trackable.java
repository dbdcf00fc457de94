/*
 * Holds a done flag that stays false until setDone(true) and leaves the weight to subclasses;
 * WorkList reads both.
 */
package com.velledex.common.crawl;

import java.io.Serializable;

/**
 * An item of crawl work. Its weight sets its share of the progress of the list holding it.
 */
public abstract class Trackable implements Serializable
{
	private static final long serialVersionUID = -5617386212471309857L;

	private boolean _done = false;

	public abstract int getWeight();

	public boolean isDone()
	{
		return _done;
	}

	public void setDone(boolean done)
	{
		_done = done;
	}
}
