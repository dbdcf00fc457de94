/*
 * Startup screen that decides whether the user may use the app by checking a test seat, then
 * routes on to the next onboarding or features screen. On first run checkSeatAvailable starts a
 * SeatAvailableTask, which stores the answer in mAppState and calls handleSeatAvailableCheck back
 * on the main thread. Later runs validate the stored seat and expiry date locally and refresh the
 * expiry date from the server on a background thread. Each show method first resets the views with
 * hideAll and then shows one state: spinner, network retry, no seats or trial ended. proceed is
 * the only place that opens another screen, and it finishes this activity.
 */
package com.lanretro.android.wifisecurity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretro.android.wifisecurity.LicenseChecker;
import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.notification.WifiSecurityNotify;
import com.lanretro.android.wifisecurity.util.PropertyManager;
import com.lanretro.android.wifisecurity.util.TelemetryCollector;

import java.text.ParseException;

/** Main/Startup activity */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    /**
     * User agent sent with license requests, and SeatAvailableTask reads it too. A fixed string is
     * used when the system property is unset.
     */
    final String mUserAgent = System.getProperty("http.agent", "Norton_Labs_2.3.0");

    AppStateSettings mAppState;

    private ProgressWheel mProgressBar;
    private TextView mInfoTitle;
    private TextView mInfoText;
    private ImageView mInfoIcon;
    private Button mRetryBtn;

    /**
     * Kept so onDestroy can cancel a check that is still running.
     */
    private AsyncTask mSeatAvailableTask;

    /**
     * Features page to open after routing. The value -1 means none was requested, and then no
     * extra is passed on.
     */
    private int mFeatrueActivityPageNum = -1;

    /**
     * Asks the server whether a test seat is available. Without a network
     * connection a retry option is shown instead.
     */
    final void checkSeatAvailable() {
        if (!isNetworkAvailable()) {
            showNetworkRetry();
        } else {
            showSeatChecking();
            // The task runs the request off the main thread and reports back through
            // handleSeatAvailableCheck, or with a timeout result after 5 seconds.
            mSeatAvailableTask = new SeatAvailableTask(this)
                    .execute(PropertyManager.getInstance().getLicenseCheckUrl());
        }
    }

    /**
     * Use stored values to check if license is available and still valid.
     */
    private boolean handleLocalSeatValidation() {
        // With a stored negative answer the no-seats screen is shown and no new server check is
        // started from this path.
        if (!mAppState.isSeatAvailable()) {
            Log.i(TAG, "sorry, the test seat been taken :(");
            showNoSeats();
            return true;
        }

        String seatExpiresAt = mAppState.getSeatExpireDate();
        Log.i(TAG, "testing expires at " + seatExpiresAt);
        try {
            // An empty date, a date that fails to parse or one LicenseChecker reports as expired
            // all fall through to the trial-ended screen.
            if (!TextUtils.isEmpty(seatExpiresAt) &&
                    !LicenseChecker.isLicenseExpired(seatExpiresAt)) {
                proceed();
                return true;
            }
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }
        Log.i(TAG, "sorry, testing expired. Thanks!");
        showTrialEnd();
        // Removes the app's notification once the trial has ended.
        WifiSecurityNotify.cancelNotification(this);
        return true;
    }

    final void handleSeatAvailableCheck(Pair<Boolean, Integer> result) {
        // Code -1 comes from SeatAvailableTask's timeout, so the user gets a retry. For any other
        // code the availability flag decides; for example, (false, -2) after a rejected URL shows
        // no seats.
        if (result.second == -1) {
            showNetworkRetry();
        } else if (result.first) {
            proceed();
        } else {
            showNoSeats();
        }
    }

    private void hideAll() {
        mProgressBar.stopSpinning();
        mProgressBar.setVisibility(View.INVISIBLE);
        mInfoIcon.setVisibility(View.INVISIBLE);
        // The title is GONE so it takes no room, while the other views keep their layout space
        // when hidden.
        mInfoTitle.setVisibility(View.GONE);
        mInfoText.setVisibility(View.INVISIBLE);
        mRetryBtn.setVisibility(View.INVISIBLE);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A connection that is still being set up counts as available, so the check can start
        // before it completes.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * To which ever activity we need to continue.
     */
    private void proceed() {
        Class<?> activity;
        // Order matters: the EULA comes first, then the trust step, and the features list only
        // once both are done.
        if (!mAppState.isEulaAccepted()) {
            activity = EulaActivity.class;
        } else if (!mAppState.userTrustsApplication()) {
            activity = ParticipationSuccessActivity.class;
        } else {
            activity = FeaturesListActivity.class;
        }

        Intent pageIntent = new Intent(this, activity);
        if (mFeatrueActivityPageNum != -1) {
            pageIntent.putExtra("OPEN_TO_PAGE_NUMBER", mFeatrueActivityPageNum);
        }
        // Telemetry starts only once the seat has been accepted, on every route out of this
        // screen.
        TelemetryCollector.getInstance().start();
        startActivity(pageIntent);
        // Finishing removes this screen from the back stack, so Back does not return to the seat
        // check.
        finish();
    }

    private void showNetworkRetry() {
        hideAll();
        mInfoIcon.setVisibility(View.VISIBLE);
        mInfoIcon.setImageResource(R.drawable.ic_alert);
        mInfoText.setText(R.string.no_network_text);
        mInfoText.setVisibility(View.VISIBLE);
        mRetryBtn.setVisibility(View.VISIBLE);
    }

    private void showNoSeats() {
        hideAll();
        mInfoIcon.setVisibility(View.VISIBLE);
        mInfoIcon.setImageResource(R.drawable.ic_full);
        mInfoTitle.setText(R.string.no_seats_title);
        mInfoTitle.setVisibility(View.VISIBLE);
        mInfoText.setText(R.string.no_seats_text);
        mInfoText.setVisibility(View.VISIBLE);
    }

    private void showSeatChecking() {
        hideAll();
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.spin();
    }

    private void showTrialEnd() {
        hideAll();
        mInfoIcon.setVisibility(View.VISIBLE);
        mInfoIcon.setImageResource(R.drawable.ic_watch);
        mInfoTitle.setText(R.string.trial_ended_title);
        mInfoTitle.setVisibility(View.VISIBLE);
        mInfoText.setText(R.string.trial_ended_text);
        mInfoText.setVisibility(View.VISIBLE);
    }

    final void updateExpiryDate() {
        // The expiry request is a blocking network call, so it runs on its own thread instead of
        // the main thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String seatExpiresUrl = PropertyManager.getInstance().getLicenseExpiryUrl();
                Pair<String, Integer> expiryDate =
                        LicenseChecker.getExpiryDate(seatExpiresUrl, mUserAgent);
                Log.i(TAG, "seat expired at: " + expiryDate.first
                        + ", resp code = " + expiryDate.second);
                // Only a 200 response replaces the stored date. On any other code the date written
                // earlier, such as the 30-day default from SeatAvailableTask, stays.
                if (expiryDate.second == 200) {
                    mAppState.setSeatExpireDate(expiryDate.first);
                }
            }
        });
        t.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAppState = new AppStateSettings(getApplicationContext());
        // Page number requested by the launching intent, forwarded later by proceed.
        mFeatrueActivityPageNum = getIntent().getIntExtra("OPEN_TO_PAGE_NUMBER", -1);
        mProgressBar = (ProgressWheel)findViewById(R.id.progressBar);
        mProgressBar.setText(getString(R.string.seat_checking));
        mInfoIcon = (ImageView)findViewById(R.id.info_icon);
        mInfoText = (TextView)findViewById(R.id.info_text);
        mInfoTitle = (TextView)findViewById(R.id.info_title);
        mRetryBtn = (Button) findViewById(R.id.retry_btn);
        mRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check seat if network available
                checkSeatAvailable();
            }
        });

        // validate the stored seat if it was checked before,
        // otherwise ask the server if a seat is available
        if (mAppState.isSeatChecked()) {
            // Validation uses the date already stored. The refreshed date from updateExpiryDate
            // arrives asynchronously and only affects later validations.
            handleLocalSeatValidation();
            updateExpiryDate();
        } else {
            checkSeatAvailable();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mSeatAvailableTask != null) {
            // cancel(false) lets a running request finish, but AsyncTask then skips onPostExecute,
            // so the result never reaches this destroyed activity.
            mSeatAvailableTask.cancel(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // remember which features page to open
        if (intent != null && intent.hasExtra("OPEN_TO_PAGE_NUMBER")) {
            // A newer request that arrives while this activity is alive replaces the page number
            // used by proceed.
            mFeatrueActivityPageNum = intent.getIntExtra(
                    "OPEN_TO_PAGE_NUMBER", -1);
        }
    }
}
