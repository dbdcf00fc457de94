/*
 * Keeps a process-wide screen flag in step with screen-off and screen-on broadcasts. On each real
 * change it also broadcasts a numeric command on the cache engine's command action.
 */
package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

public class ScreenReceiver extends BroadcastReceiver {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ScreenReceiver.class.getName());
    /**
     * Starts true, so a first screen-on broadcast sends nothing, and only a screen-off can send
     * the first command.
     */
    private static boolean screenOn = true;

    public static boolean isScreenOn() {
        return screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // The flag check drops repeated broadcasts of the same state, so each transition sends
            // exactly one command.
            if (screenOn) {
                LOGGER.debug("The screen is OFF ");
                screenOn = false;
                context.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 31));
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            if (!screenOn) {
                LOGGER.debug("The screen is ON ");
                screenOn = true;
                context.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 30));
            }

        }
    }

}
