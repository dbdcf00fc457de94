/*
 * Builds the shared page for one feature screen around content that subclasses supply through the
 * abstract hooks: a title, an optional enable switch, a description, a rating bar and a feedback
 * link. A subclass may also supply a secondary page. showSecondaryPageView animates the top and
 * bottom halves of the main page out in two chained stages each, then swaps in the secondary page,
 * and onBackPressed reverses this. Whether the secondary page is showing survives recreation
 * through the saved instance state. The feedback link's visibility follows a flag kept in
 * AppStateSettings, which this fragment watches for changes while it lives.
 */
package com.lanretro.android.wifisecurity.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.ui.AppFeedbackDialog;
import com.lanretro.android.wifisecurity.ui.AppStateSettings;

public abstract class BaseFeatureFragment extends HandleBackPressedFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Bundle key under which onSaveInstanceState stores whether the secondary page was showing;
	 * onCreateView reads it back.
	 */
	private static final String IS_DISPLAY_SECONDARY_PAGE = "is_display_secondary_page";
	/**
	 * Key passed to AppStateSettings for the feedback-submitted flag; onSharedPreferenceChanged
	 * reacts to any changed key that contains it.
	 */
	private static final String FEEDBACK_COMPLETE = "feedback_complete";
	/**
	 * Lets onActivityResult tell the feedback screen's result apart from other results this
	 * fragment receives.
	 */
	private static final int FEEDBACK_ACTIVITY_REQUEST_CODE = 3325;
	
	LinearLayout mFeaturePageLayout;
	LinearLayout mFeaturePageTopLayout;
	LinearLayout mFeaturePageBottomLayout;
	View mSecondaryPageView;
	private TextView mFeedbackLink;
	
	AppStateSettings mAppSettings;
	/**
	 * Set to true when a show starts and to false when a hide starts, not when the animations
	 * finish, so a back press during the show animation already starts the hide.
	 */
	private boolean mDisplaySecondaryPage = false;
	/**
	 * Number of second-stage animations still running in the current transition. It is set to 2
	 * before starting, and the shared last listener swaps visibility only when it reaches zero, so
	 * the swap runs once, after both halves finish.
	 */
	volatile int mAnimationCount = 0;
	
	protected abstract String getFeatureTitle();
	protected abstract String getFeatureName();
	protected abstract boolean hasEnableSwitch();
	protected abstract boolean isFeatureEnabled();
	protected abstract void onSwitchChecked(CompoundButton view, boolean isChecked);
	protected abstract String getFeatureDescription();
	
	protected abstract View onCreateFeatureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	protected abstract View onCreateSecondaryView(LayoutInflater inflater, ViewGroup container);
	protected abstract boolean hasSecondaryView();

	/**
	 * Explicit intent for AppFeedbackDialog, started for a result when the feedback link is
	 * tapped.
	 */
	final Intent getFeatureFeedbackActivityIntent() {
		return new Intent(getActivity(), AppFeedbackDialog.class);
	}
	
	@Override
	public boolean onBackPressed() {
		// True reports the press as consumed, which happens only when the secondary page was
		// showing and a hide animation has started; false leaves the press to the caller.
		boolean ret = false;
		
		if (mDisplaySecondaryPage) {
			hideSecondaryPageView();
			ret = true;
		}
		
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The feature name keys the stored rating, so an empty or null name is rejected before any
		// view is built.
		if (TextUtils.isEmpty((getFeatureName()))) {
			throw new IllegalArgumentException("invalid feature name provided.");
		}
		mAppSettings = new AppStateSettings(getActivity().getApplicationContext());
		// Paired with the unregister call in onDestroy; the two must stay matched.
		mAppSettings.registerListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Every id looked up below and in setupCommonFeatureViewItems is read from this inflated
		// base layout.
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.base_fragment_layout, container, false);
		
		if (hasSecondaryView()) {
			// mSecondaryPageView stays null when the subclass reports no secondary page;
			// showSecondaryPageView and hideSecondaryPageView throw before they touch it.
			mSecondaryPageView = onCreateSecondaryView(inflater, rootView);
		}
		
		mFeaturePageLayout = (LinearLayout) rootView.findViewById(R.id.feature_page_container);
		mFeaturePageTopLayout = (LinearLayout) rootView.findViewById(R.id.feature_page_top);
		mFeaturePageBottomLayout = (LinearLayout) rootView.findViewById(R.id.feature_page_bottom);
		
		// The subclass builds its content with the bottom scroll view as its container; the view
		// it returns is not used here.
		onCreateFeatureView(inflater, (ScrollView) rootView.findViewById(R.id.feature_page_bottom_scrollview), savedInstanceState);
		setupCommonFeatureViewItems(rootView);
		
		// On recreation with the secondary page showing, the swap is applied directly without
		// animation, and the flag is restored so the next back press hides the page again.
		if (savedInstanceState != null && savedInstanceState.getBoolean(IS_DISPLAY_SECONDARY_PAGE, false)) {
			mDisplaySecondaryPage = true;
			mFeaturePageLayout.setVisibility(View.INVISIBLE);
			mSecondaryPageView.setVisibility(View.VISIBLE);
		} else {
			mDisplaySecondaryPage = false;
		}
		
		return rootView;
	}
	
	public void showSecondaryPageView() {
		if (!hasSecondaryView()) {
			throw new IllegalStateException("does not have secondary page to show.");
		}
		
		// Both second-stage animations share this listener. Example: with the count at 2, the top
		// ends first and leaves 1, so nothing changes; the bottom then ends, the count reaches 0
		// and the swap runs. Clamping to zero keeps an extra end call from leaving a negative
		// count.
		final LayoutAnimationListener lastAnimationListener = new LayoutAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				--mAnimationCount;
				if (mAnimationCount <= 0) {
					mAnimationCount = 0;
					mSecondaryPageView.setVisibility(View.VISIBLE);
					mFeaturePageTopLayout.setVisibility(View.INVISIBLE);
					mFeaturePageBottomLayout.setVisibility(View.INVISIBLE);															
					mFeaturePageLayout.setVisibility(View.INVISIBLE);
				}
			}
		};
		mDisplaySecondaryPage = true;
		
		final FragmentActivity activity = getActivity();
		final Animation topLayoutFirstAnim = AnimationUtils.loadAnimation(activity, R.anim.top_out_first);
		final Animation topLayoutSecondAnim = AnimationUtils.loadAnimation(activity, R.anim.top_out_second);
		final Animation bottomLayoutFirstAnim = AnimationUtils.loadAnimation(activity, R.anim.bottom_out_first);
		final Animation bottomLayoutSecondAnim = AnimationUtils.loadAnimation(activity, R.anim.bottom_out_second);

		// Each half chains its second animation from the end of its first, so the two stages play
		// in turn within a half while the top and bottom halves run side by side.
		topLayoutFirstAnim.setAnimationListener(new LayoutAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mFeaturePageTopLayout.startAnimation(topLayoutSecondAnim);
			}
		});

		bottomLayoutFirstAnim.setAnimationListener(new LayoutAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mFeaturePageBottomLayout.startAnimation(bottomLayoutSecondAnim);
			}
		});
		topLayoutSecondAnim.setAnimationListener(lastAnimationListener);
		bottomLayoutSecondAnim.setAnimationListener(lastAnimationListener);
				
		// start the animation.
		mAnimationCount = 2;
		mFeaturePageTopLayout.startAnimation(topLayoutFirstAnim);
		mFeaturePageBottomLayout.startAnimation(bottomLayoutFirstAnim);
	}
	
	private void hideSecondaryPageView() {
		if (!hasSecondaryView()) {
			throw new IllegalStateException("does not have secondary page to show.");
		}
		
		// When both in-animations have ended, this makes the top and bottom halves visible again,
		// since the show transition left them invisible; the count works as in
		// showSecondaryPageView.
		final LayoutAnimationListener lastAnimationListener = new LayoutAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				--mAnimationCount;
				if (mAnimationCount <= 0) {
					mAnimationCount = 0;

					mFeaturePageTopLayout.setVisibility(View.VISIBLE);
					mFeaturePageBottomLayout.setVisibility(View.VISIBLE);
				}
			}
		};
		mDisplaySecondaryPage = false;
		
		// The secondary page is hidden at once, before the in-animations start, so the main
		// container is already visible while its halves animate back in.
		mFeaturePageLayout.setVisibility(View.VISIBLE);
		mSecondaryPageView.setVisibility(View.INVISIBLE);
		
		final FragmentActivity activity = getActivity();
		final Animation topLayoutFirstAnim = AnimationUtils.loadAnimation(activity, R.anim.top_in_first);
		final Animation topLayoutSecondAnim = AnimationUtils.loadAnimation(activity, R.anim.top_in_second);
		final Animation bottomLayoutFirstAnim = AnimationUtils.loadAnimation(activity, R.anim.bottom_in_first);
		final Animation bottomLayoutSecondAnim = AnimationUtils.loadAnimation(activity, R.anim.bottom_in_second);

		topLayoutFirstAnim.setAnimationListener(new LayoutAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mFeaturePageTopLayout.startAnimation(topLayoutSecondAnim);
			}
		});

		bottomLayoutFirstAnim.setAnimationListener(new LayoutAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mFeaturePageBottomLayout.startAnimation(bottomLayoutSecondAnim);
			}
		});
		topLayoutSecondAnim.setAnimationListener(lastAnimationListener);
		bottomLayoutSecondAnim.setAnimationListener(lastAnimationListener);
				
		// start the animation.
		mAnimationCount = 2;
		mFeaturePageTopLayout.startAnimation(topLayoutFirstAnim);
		mFeaturePageBottomLayout.startAnimation(bottomLayoutFirstAnim);
	}
	
	private void setupCommonFeatureViewItems(View rootView) {
		final TextView featureTitleView = (TextView) rootView.findViewById(R.id.feature_title);
		final String featureTitle = getFeatureTitle();
		// An empty or null title or description hides its view with GONE, so the view takes no
		// space.
		if (TextUtils.isEmpty(featureTitle)) {
			featureTitleView.setVisibility(View.GONE);
		} else {
			featureTitleView.setText(featureTitle);
		}
		
		final Switch enableSwitch = (Switch) rootView.findViewById(R.id.feature_switch);
		if (hasEnableSwitch()) {
			// The saved state is set before the listener is attached, so restoring it does not
			// call onSwitchChecked.
			enableSwitch.setChecked(isFeatureEnabled());
			enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onSwitchChecked(buttonView, isChecked);
				}
			});
		} else {
			enableSwitch.setVisibility(View.GONE);
		}
		
		final String featureDescription = getFeatureDescription();
		final TextView featureDescriptionView = (TextView) rootView.findViewById(R.id.feature_description);
		if (TextUtils.isEmpty(featureDescription)) {
			featureDescriptionView.setVisibility(View.GONE);
		} else {
			featureDescriptionView.setText(featureDescription);
		}
		
		RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.feature_rating);
		ratingBar.setRating(mAppSettings.getFeatureRating(getFeatureName()));
		// Every change is saved under the feature name, whether or not the user made it.
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				mAppSettings.setFeatureRating(getFeatureName(), rating);
			}
			
		});
		
		mFeedbackLink = (TextView) rootView.findViewById(R.id.feature_feedback_link);
		final boolean isAlreadySubmitted = mAppSettings.getFeatureFeedback(FEEDBACK_COMPLETE);
		// INVISIBLE rather than GONE keeps the link's space in the layout after feedback has been
		// submitted.
		mFeedbackLink.setVisibility(isAlreadySubmitted ? View.INVISIBLE : View.VISIBLE);
		mFeedbackLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// start the feedback page
				final Intent intent = BaseFeatureFragment.this.getFeatureFeedbackActivityIntent();
				if (intent != null) {
					startActivityForResult(intent, FEEDBACK_ACTIVITY_REQUEST_CODE);
				}
			}
		});
	}
	
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(IS_DISPLAY_SECONDARY_PAGE, mDisplaySecondaryPage);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FEEDBACK_ACTIVITY_REQUEST_CODE) {
			switch(resultCode) {
			// Only RESULT_OK hides the link and stores the submitted flag; any other result code
			// leaves the link offered.
			case Activity.RESULT_OK:
				mFeedbackLink.setVisibility(View.INVISIBLE);
				mAppSettings.setFeatureFeedback(FEEDBACK_COMPLETE, true);
				break;
				
			default:
				// we don't care about other return values.
				break;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		mAppSettings.unRegisterListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// update feedback status
		if (sharedPreferences != null && key != null && key.contains(FEEDBACK_COMPLETE)) {
			if (mAppSettings.getFeatureFeedback(FEEDBACK_COMPLETE)) {
				mFeedbackLink.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Leaves start and repeat as no-ops, so the transition listeners above implement only the end
	 * callback.
	 */
	abstract static class LayoutAnimationListener implements Animation.AnimationListener {
		public LayoutAnimationListener() {
			// do nothing
		}
		
		@Override
		public abstract void onAnimationEnd(Animation animation);

		@Override
		public void onAnimationRepeat(Animation animation) {
			// do nothing	
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// do nothing
		}
	}
}
