package com.velledex.cacheengine;

import android.content.DialogInterface;

/**
 * Click listener that does nothing.
 */
final class NoActionClickListener implements DialogInterface.OnClickListener {
    /**
     * Intentionally empty; a click has no effect beyond the dialog's own handling.
     */
    public void onClick(DialogInterface dialog, int which) {
    }
}
