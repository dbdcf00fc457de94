/*
 * Dispatches two custom broadcast actions to a single CacheStateListener. Commands go to onCommand
 * with their int and string extras, and state changes go to onStateChanged.
 */
package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class CacheStateReceiver extends BroadcastReceiver {

    public static final String EXTRA_STATE = "state";
	public static final String EXTRA_INT = "int";
	public static final String EXTRA_STRING = "string";
	public static final String EXTRA_COMMAND = "command";
	
	public static final String STATE_CHANGE = "com.velledex.cacheengine.STATE_CHANGE";
	public static final String ACTION_COMMAND = "com.velledex.cacheengine.ACTION_COMMAND";
		
	/**
	 * A per-instance filter that the constructor extends with ACTION_COMMAND, so registering with
	 * it delivers both actions.
	 */
	public final IntentFilter BROADCASTFILTER = new IntentFilter(STATE_CHANGE);

	private CacheStateListener listener;
	
	public CacheStateReceiver(CacheStateListener listener) {
		this.listener = listener;
		BROADCASTFILTER.addAction(ACTION_COMMAND);
	}
	
	@Override
	public void onReceive(Context context, Intent receiveIntent) {
        
		String action = receiveIntent.getAction();
		// Intents with a null action are logged and dropped. Any action other than the two below
		// is ignored without a log.
		if (action == null) {
			
			Log.e("CacheStateReceiver", "Invalid broadcast received");
			
		} else if (action.equals(ACTION_COMMAND)) {
			listener.onCommand(context, receiveIntent.getIntExtra(EXTRA_COMMAND, 0), receiveIntent.getIntExtra(EXTRA_INT, 0), receiveIntent.getStringExtra(EXTRA_STRING));
		} else if (action.equals(STATE_CHANGE)) {
			listener.onStateChanged(context, receiveIntent.getIntExtra(EXTRA_STATE, 0));
		}
    }
}
