package com.lanretro.android.wifisecurity.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.TextView;

import com.lanretro.android.analytics.Screen;
import com.lanretro.android.analytics.WifiSecurityTracker;
import com.lanretro.android.wifisecurity.R;

public class EulaActivity extends Activity {

	/**
	 * Set only by the terms link click and read only by the accept click. It is a plain field, so
	 * it resets to false if the activity is recreated.
	 */
	boolean mTermsAndConditionViewed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula_layout);

		TextView copyright = (TextView) findViewById(R.id.intro_view_copy_right);
		copyright.setText(Html.fromHtml(getString(R.string.eula_intro_copy_right)));

		initializeAcceptEulaButton();
		initializeTermsAndConditionsTextView();
		WifiSecurityTracker.getInstance().trackScreen(Screen.IntroAndEula, new AppStateSettings(this).getDayOfTrial());

	}

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.eula_dialog, null);
        Spanned spanned = Html.fromHtml(getString(R.string.eula_full_text));
        TextView eulaTextView = (TextView) dialogView.findViewById(R.id.full_eula_text);
        eulaTextView.setText(spanned);
        // LinkMovementMethod makes the links in the HTML text clickable inside the dialog.
        eulaTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return new AlertDialog.Builder(this).setView(dialogView).create();
    }

	private void initializeAcceptEulaButton() {
		Button acceptEulaButton = (Button) findViewById(R.id.intro_view_accept_eula_button);
		acceptEulaButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppStateSettings appStatusPreference = new AppStateSettings(EulaActivity.this);
				// The view flag and trial day are reported before acceptance is stored and the
				// next screen is started.
				WifiSecurityTracker.getInstance().trackTermAndConditionView(mTermsAndConditionViewed, appStatusPreference.getDayOfTrial());
				appStatusPreference.setEulaAsAccepted();
				Intent intent = new Intent(EulaActivity.this, ParticipationSuccessActivity.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so Back does not return to
				// the EULA.
				finish();
			}
		});
	}

	private void initializeTermsAndConditionsTextView() {
		TextView viewTermsAndContionsTextView = (TextView) findViewById(R.id.intro_view_terms_and_conditions);
		viewTermsAndContionsTextView.setText(Html.fromHtml(getString(R.string.terms_and_condition)));
		viewTermsAndContionsTextView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Darkens the text while pressed and restores it on release as touch feedback.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((TextView) v).setTextColor(Color.LTGRAY);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((TextView) v).setTextColor(Color.BLACK);
				}
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires.
				return false;
			}
		});
		viewTermsAndContionsTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(0);
				mTermsAndConditionViewed = true;
			}
		});
	}

}
