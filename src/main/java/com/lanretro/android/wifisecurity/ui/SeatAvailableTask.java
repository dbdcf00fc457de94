/*
 * Background seat check for MainActivity. doInBackground queries the license URL and stores a
 * definite answer in the activity's app state, and onPostExecute hands the result back on the main
 * thread. A 5-second timer reports a timeout through publishProgress, which shows the retry screen
 * and cancels the task.
 */
package com.lanretro.android.wifisecurity.ui;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.lanretro.android.wifisecurity.LicenseChecker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * SeatAvailableTask
 *
 * Task to check if a license seat is available.
 */
class SeatAvailableTask extends AsyncTask<String, Void, Pair<Boolean, Integer>> {

    final MainActivity activity;

    SeatAvailableTask(MainActivity activity) {
        this.activity = activity;
    }

    private void createTimeoutListener() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Fires only if the request has not finished. publishProgress moves the timeout
                // handling onto the main thread through onProgressUpdate.
                if (getStatus() != Status.FINISHED) {
                    publishProgress();
                }
            }
        }, 5000);
    }

    protected Pair<Boolean, Integer> doInBackground(String... url) {
        Pair<Boolean, Integer> result;
        createTimeoutListener();
        try {
            result = LicenseChecker.isSeatAvailable(url[0], activity.mUserAgent);
        } catch (IllegalArgumentException e) {
            // A rejected URL counts as a definite no: code -2 is stored as checked and
            // unavailable.
            result = new Pair<>(false, -2);
        }
        // A -1 result is not saved, so the next launch asks the server again.
        if (result.second != -1) {
            // save results to app state
            activity.mAppState.setSeatChecked(true);
            activity.mAppState.setSeatAvailable(result.first);
            // trial expires 30 days from now
            Date expirePlusOneMonth = new Date(new Date().getTime() +
                    2592000000L);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // 2592000000 ms is 30 × 86,400,000 ms. This default is replaced if updateExpiryDate
            // gets a 200 response.
            activity.mAppState.setSeatExpireDate(dateFormat.format(expirePlusOneMonth));
            activity.mAppState.setSeatActivateDate(System.currentTimeMillis());
            activity.updateExpiryDate();
        }
        return result;
    }

    protected void onPostExecute(Pair<Boolean, Integer> result) {
        Log.i("MainActivity", "seat available " + result.first + ", resp code = " + result.second);
        activity.handleSeatAvailableCheck(result);
    }

    protected void onProgressUpdate(Void... v) {
        // Act on main thread when waiting time is over
        Log.d("MainActivity", "Update ui when timeout limit");
        activity.handleSeatAvailableCheck(new Pair<>(false, -1));
        // cancel(true) keeps onPostExecute from reporting a late result as well.
        cancel(true);
    }
}
