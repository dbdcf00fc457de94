/*
 * Runs the home screen of the Wi-Fi protection app: a master switch, three feature rows for data
 * saving, encryption and virtual location with their current settings, the trial days left, and an
 * animated status line. updateUI reads the VPN state from ExternalVpnServiceManager and the
 * "enabled" preference, then syncs the switch, the row texts, their colors and clickability. It
 * runs when the view is created, on resume, on local VPN_STATE_CHANGE broadcasts, and on
 * preference changes while resumed. While resumed, a main-thread Runnable reschedules itself to
 * animate or rotate the status line. The host activity must implement OnHomeButtonClicked, which
 * receives row taps and user switch toggles.
 */
package com.lanretro.android.wifisecurity.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.android.wifisecurity.DataSaver.DataSavingLevel;
import com.lanretro.android.wifisecurity.DataSavingsReporter;
import com.lanretro.android.wifisecurity.DataSavingsReporter.DataSavingsFrequency;
import com.lanretro.android.wifisecurity.mobolize.ExternalVpnServiceManager;
import com.lanretro.android.wifisecurity.LicenseChecker;
import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.RegionRedirector.Region;
import com.lanretro.android.wifisecurity.WifiConnectionReceiver;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;
import com.lanretro.android.wifisecurity.ui.base.HandleBackPressedFragment;

public class HomeFragment extends HandleBackPressedFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "HomeFragment";
	private static final String STATUS_TOKEN = "status_token";

	Switch mMasterSwitch;
	LinearLayout mDataThrottleLayout;
	LinearLayout mWifiEncryptionLayout;
	LinearLayout mLocationLayout;

	private TextView mDataThrottleStatus;
	private TextView mWifiEncryptionStatus;
	private TextView mLocationStatus;
	private TextView mRemainingDays;
	private ImageView mDataReportIcon;
	private TextView mDataReportText;
	
	Handler mMainHandler;
	/**
	 * Counter kept in 0..2 by mUpdateStatusReport; it picks the dot suffix and, in state 4, which
	 * of the three reports is shown.
	 */
	int mCurrentStatus;
	OnHomeButtonClicked mClickCallback; // Parent activity callback.
	
	/**
	 * updateUI clears this just before a programmatic setChecked so the switch listener skips that
	 * one callback and sets it back to true; while true, a change is treated as the user's.
	 */
	boolean mIsManuallyUpdate = true;
	/**
	 * True only while the listener forwards a user toggle, so an updateUI run synchronously by
	 * that toggle leaves the switch alone.
	 */
	boolean mInSwitchListener = false;
	/**
	 * Set in onResume and cleared in onPause; the status Runnable reschedules itself only while
	 * this is true, so a tick that runs after pausing ends the loop.
	 */
	boolean mIsAlive = false;
	
	public interface OnHomeButtonClicked {
		public static final int FRAGMENT_WIFI_ENCRYPTION = 1;
		public static final int FRAGMENT_VIRTUAL_LOCATION = 2;
		public static final int FRAGMENT_DATA_SAVING =3;
		
		public void onFragmentSelected(int featureId);
		public void onFeatureEnabled(boolean isEnabled);
	}

	/**
	 * Registered in onCreate and removed in onDestroy; each VPN state broadcast triggers a full
	 * updateUI.
	 */
	private BroadcastReceiver mVpnStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "vpn state changed");
			updateUI();
		}
	};
	
	/**
	 * Each tick reschedules itself first, 5000 ms in state 4 and 500 ms otherwise, then advances
	 * the counter mod 3; for example 2 becomes 3 and wraps to 0, giving suffix " ." and, in state
	 * 4, the data caching report, so each report stays about 5 s.
	 */
	private final Runnable mUpdateStatusReport = new Runnable() {
		
		public void run() {
			if (mIsAlive) {
				int vpnState = ExternalVpnServiceManager.getVpnState();
				mMainHandler.postDelayed(this, vpnState == 4 ? 5000 : 500);
				mCurrentStatus++;
				if (mCurrentStatus >= 3) {
					mCurrentStatus = 0;
				}
				String status_suffix = ".";
				if (mCurrentStatus == 0) {
					status_suffix = " .";
				} else if (mCurrentStatus == 1) {
					status_suffix = " ..";
				} else if (mCurrentStatus == 2) {
					status_suffix = " ...";
				}
				// States 0 and 1 both show the disconnected text in red without dots; states 2 and
				// 3 and any unlisted state animate orange text with the suffix.
				if (vpnState == 4) {
					if (mCurrentStatus == 0) {
						updateStatusReportDataCaching();
					} else if (mCurrentStatus == 1) {
						updateStatusReportEncryption();
					} else if (mCurrentStatus == 2) {
						updateStatusReportLocation();
					}
				} else if (vpnState == 2) {
					updateStatusReport(HomeFragment.this.getString(R.string.vpn_status_disconnecting) + status_suffix, HomeFragment.this.getResources().getColor(R.color.orange));
				} else if (vpnState == 3) {
					updateStatusReport(HomeFragment.this.getString(R.string.vpn_status_connecting) + status_suffix, HomeFragment.this.getResources().getColor(R.color.orange));
				} else if (vpnState == 1) {
					updateStatusReport(HomeFragment.this.getString(R.string.vpn_status_disconnected), HomeFragment.this.getResources().getColor(R.color.red));
				} else if (vpnState == 0) {
					updateStatusReport(HomeFragment.this.getString(R.string.vpn_status_disconnected), HomeFragment.this.getResources().getColor(R.color.red));
				} else {
					updateStatusReport(HomeFragment.this.getString(R.string.vpn_status_enabling) + status_suffix, HomeFragment.this.getResources().getColor(R.color.orange));
				}
			}
		}
	};

	/**
	 * Maps the tapped row to its feature id for the host; updateUI makes the rows unclickable
	 * outside state 4.
	 */
	private View.OnClickListener mFragmentLayoutClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mClickCallback != null) {
				if (v == mDataThrottleLayout) {
					mClickCallback.onFragmentSelected(OnHomeButtonClicked.FRAGMENT_DATA_SAVING);
				} else if (v == mWifiEncryptionLayout) {
					mClickCallback.onFragmentSelected(OnHomeButtonClicked.FRAGMENT_WIFI_ENCRYPTION);
				} else if (v == mLocationLayout) {
					mClickCallback.onFragmentSelected(OnHomeButtonClicked.FRAGMENT_VIRTUAL_LOCATION);
				}
			}
		}
	};

	/**
	 * Clamps negative results to zero, so a seat that expired 3 days ago (-3) shows 0 days.
	 */
	private long getNumberOfRemainingDaysLeftInTrial() {
		long number = 0;
		AppStateSettings appStateSettings = new AppStateSettings(getActivity().getApplicationContext());
		String expire_date = appStateSettings.getSeatExpireDate();
		long daysLeft = LicenseChecker.getDaysLeft(expire_date);
		number = Math.max(daysLeft, 0);

		return number;
	}

	/**
	 * Disables the switch while the host acts on the toggle; updateUI re-enables it once the state
	 * is 0, 1 or 4.
	 */
	final void masterSwitchChecked(boolean isChecked) {
		mMasterSwitch.setEnabled(false);
		if (mClickCallback != null) {
			mClickCallback.onFeatureEnabled(isChecked);
		}
	}

	/**
	 * The text follows the encryption preference but is always set green; updateUI greys it
	 * afterwards outside state 4.
	 */
	private void updateEncryptionStatus() {
		boolean isProtected = WifiPrivacyManager.getWifiEncryption().getWifiEncryptionPrefs();
		String statusText = getString(isProtected ?
				R.string.encryption_status_protected : R.string.encryption_status_not_protected);

		mWifiEncryptionStatus.setText(statusText);
		mWifiEncryptionStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
	}

	private void updateLocation() {
		Region region = WifiPrivacyManager.getRegionRedirector().getRegion();
		mLocationStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
		mLocationStatus.setText(RegionSelectActivity.getRegionText(getActivity(), region));
	}

	/**
	 * The long is narrowed to int and used both to choose the plural form and as the format
	 * argument.
	 */
	private void updateRemainingDays() {
		int days = (int)getNumberOfRemainingDaysLeftInTrial();
		String statusText = getResources().getQuantityString(R.plurals.day_count_remaining_trial, days, days);
		mRemainingDays.setText(statusText);
	}

	/**
	 * There is no default branch, so any other level leaves the previous text in place.
	 */
	private void updateSaveLevel() {
		mDataThrottleStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

		DataSavingLevel level = WifiPrivacyManager.getDataSaver().getDataSavingLevel();
		switch (level) {
			case LOW:
				mDataThrottleStatus.setText(getString(R.string.label_datasave_low));
				break;
			case MEDIUM:
				mDataThrottleStatus.setText(getString(R.string.label_datasave_medium));
				break;
			case HIGH:
				mDataThrottleStatus.setText(getString(R.string.label_datasave_high));
				break;
		}
	}

	/**
	 * Shows a plain colored message with the icon hidden; it is used for connection-state text and
	 * the disconnected message.
	 */
	final void updateStatusReport(String text, int color) {
		mDataReportIcon.setVisibility(View.GONE);
		mDataReportText.setText(text);
		mDataReportText.setTextColor(color);
	}
	
	/**
	 * Shows weekly saved bytes in MB when at least 1 MB, else in KB, both by integer division;
	 * 3,500,000 bytes gives 3 MB, while 900,000 bytes gives mb = 0 and 878 KB.
	 */
	final void updateStatusReportDataCaching() {
		String text = null;
		mDataReportIcon.setVisibility(View.GONE);
		
        DataSavingsReporter dataSavingsReporter = new DataSavingsReporter(getActivity());
        long bytes = dataSavingsReporter.getTotalDataSavings(DataSavingsFrequency.WEEKLY);
        
        long kb = bytes / 1024;
        long mb = bytes / (1024 * 1024);
        
        int number_index = -1;
        int status_index = -1;
        if (mb != 0) {
        	text = getString(R.string.status_text_data_caching_mb, mb);
        	// number_index is the character just before the unit token, which ends the number
        	// span; if the token is not found, indexOf gives -1, the index becomes -2 and the
        	// number span is skipped.
        	number_index = text.indexOf(getString(R.string.status_text_data_caching_mb_token)) - 1;
        } else {
            text = getString(R.string.status_text_data_caching_kb, kb);
            number_index = text.indexOf(getString(R.string.status_text_data_caching_kb_token)) - 1;        	
        }
		
        // The spans split the text into number [0, number_index), token [number_index+1,
        // status_index) and status [status_index+1, end); for a unit token starting at 3,
        // number_index is 2 and the token span starts at 3.
        status_index = text.indexOf(getString(R.string.status_text_data_caching_token)) - 1;
        
        // The SPANNABLE buffer type is what makes the cast to Spannable below valid.
        mDataReportText.setText(text, TextView.BufferType.SPANNABLE);
		mDataReportText.setTextColor(getResources().getColor(R.color.white));
        
		Spannable wordToSpan = (Spannable) mDataReportText.getText();

        if (number_index > 0) {
        	TextAppearanceSpan tas = new TextAppearanceSpan(getActivity(), R.style.StatusReportNumber);
        	wordToSpan.setSpan(tas, 0, number_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        	
        }
        
        if (status_index > 0 && status_index > number_index) {
        	TextAppearanceSpan tas2 = new TextAppearanceSpan(getActivity(), R.style.StatusReportToken);
        	wordToSpan.setSpan(tas2, number_index + 1, status_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);           	
        }
        
    	TextAppearanceSpan tas3 = new TextAppearanceSpan(getActivity(), R.style.StatusReportStatus);
    	wordToSpan.setSpan(tas3, status_index + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	/**
	 * Shows the check or x icon and two lines, the encryption label and then the protection
	 * status.
	 */
	final void updateStatusReportEncryption() {
		String token = null;
		String text = null;
		boolean isProtected = WifiPrivacyManager.getWifiEncryption().getWifiEncryptionPrefs();
		mDataReportIcon.setVisibility(View.VISIBLE);
		token = getString(isProtected ?
				R.string.encryption_status_protected : R.string.encryption_status_not_protected);
		mDataReportIcon.setImageResource(isProtected ? R.drawable.report_check : R.drawable.report_x);
		text = getString(R.string.status_text_encryption) + "\n" + token;
		
		mDataReportText.setText(text);
		mDataReportText.setTextColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * The region name follows a newline, so regionNameIndex is normally that newline; a label of
	 * length 8 puts the region at 9, giving a label span [0,8) and a region span [9,end). indexOf
	 * finds the first match, so a region name that also appears inside the label moves the split.
	 */
	final void updateStatusReportLocation() {
		Region region = WifiPrivacyManager.getRegionRedirector().getRegion();
		mDataReportIcon.setVisibility(View.GONE);
		String location = getString(R.string.status_text_location);
		String regionName = RegionSelectActivity.getRegionText(getActivity(), region);
		String text = location + "\n" + regionName; 
		int regionNameIndex = text.indexOf(regionName) - 1;
        mDataReportText.setText(text, TextView.BufferType.SPANNABLE);
		mDataReportText.setTextColor(getResources().getColor(R.color.white));
	      
		Spannable wordToSpan = (Spannable) mDataReportText.getText();
	    if (regionNameIndex > 0) {
	    	TextAppearanceSpan tas = new TextAppearanceSpan(getActivity(), R.style.StatusReportLocation);
	    	wordToSpan.setSpan(tas, 0, regionNameIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        	
	    }
	    
	    TextAppearanceSpan tas2 = new TextAppearanceSpan(getActivity(), R.style.StatusReportRegion);
	    wordToSpan.setSpan(tas2, regionNameIndex + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    
	}

	/**
	 * The switch counts as on only when the "enabled" preference (default true) is set and the
	 * state is 4.
	 */
	final void updateUI() {
		Log.i(TAG, "updateUI");
		int vpn_state = ExternalVpnServiceManager.getVpnState();
		boolean is_enabled = WifiPrivacyManager
				.getMobolizeSharedPrefs()
				.getBoolean("enabled", true)
				&& vpn_state == 4;

		// setChecked fires the listener only when the value actually changes, and not from inside
		// the listener (the user's toggle commits prefs that land here). So the flag is cleared
		// only then; clearing it otherwise would leave it false and swallow the user's next toggle.
		if (is_enabled != mMasterSwitch.isChecked() && !mInSwitchListener) {
			mIsManuallyUpdate = false;
			mMasterSwitch.setChecked(is_enabled); // Listener ignores this change
		}
		
		// The status line is replaced at once when not enabled; the Runnable may overwrite it on
		// its next tick.
		if (!is_enabled) {
			updateStatusReport(getString(R.string.vpn_status_disconnected), getResources().getColor(R.color.red));
		}

		updateRemainingDays();
		updateEncryptionStatus();
		updateSaveLevel();
		updateLocation();
		
		Log.i(TAG, "vpn state = " + vpn_state);
		// This must follow the update calls, which set the status texts green, so that outside
		// state 4 the grey colors win.
		if (vpn_state != 4) {
			mDataThrottleLayout.setClickable(false);
			mWifiEncryptionLayout.setClickable(false);
			mLocationLayout.setClickable(false);

			mDataThrottleStatus.setTextColor(getResources().getColor(R.color.button_background_disable));
			mWifiEncryptionStatus.setTextColor(getResources().getColor(R.color.button_background_disable));
			mLocationStatus.setTextColor(getResources().getColor(R.color.button_background_disable));
		} else {
			mDataThrottleLayout.setClickable(true);
			mWifiEncryptionLayout.setClickable(true);
			mLocationLayout.setClickable(true);
		}
		
		// Only states 0, 1 and 4 let the user toggle; this also re-enables the switch after
		// masterSwitchChecked disabled it.
		if (vpn_state == 0 ||
			vpn_state == 4 ||
			vpn_state == 1) {
			 Log.i(TAG, "master switch enabled.");
			 mMasterSwitch.setEnabled(true);
		} else {
			Log.i(TAG, "master switch disabled.");
			mMasterSwitch.setEnabled(false);
		}
	}

	@Override
	public boolean onBackPressed() {
        return false;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	mClickCallback = (OnHomeButtonClicked) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnFragmentSelectedListener");
        }
    }

	/**
	 * The preference listener, main-looper handler and broadcast receiver set up here are released
	 * in onDestroy or stopped in onPause.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = WifiPrivacyManager
				.getMobolizeSharedPrefs();
		if (sharedPref != null) {
			sharedPref.registerOnSharedPreferenceChangeListener(this);
		}
        mMainHandler = new Handler(Looper.getMainLooper()); 

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mVpnStateReceiver,
				new IntentFilter("com.lanretro.android.wifisecurity.VPN_STATE_CHANGE"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// All view fields are bound before updateUI runs at the end, since it touches each of
		// them.
		View layout = inflater
				.inflate(R.layout.home, container, false);
		
		mDataReportIcon = (ImageView)layout.findViewById(R.id.statusIcon);
		mDataReportText = (TextView)layout.findViewById(R.id.status_text);
		
		mDataThrottleLayout = (LinearLayout) layout
				.findViewById(R.id.data_saving);
		mDataThrottleLayout.setOnClickListener(mFragmentLayoutClickListener);
		mWifiEncryptionLayout = (LinearLayout) layout
				.findViewById(R.id.wifi_encryption);
		mWifiEncryptionLayout.setOnClickListener(mFragmentLayoutClickListener);
		mLocationLayout = (LinearLayout) layout
				.findViewById(R.id.virtual_location);
		mLocationLayout.setOnClickListener(mFragmentLayoutClickListener);

		mDataThrottleStatus = (TextView) layout
				.findViewById(R.id.data_saving_status);
		mWifiEncryptionStatus = (TextView) layout
				.findViewById(R.id.wifi_encryption_status);
		mLocationStatus = (TextView) layout
				.findViewById(R.id.virtual_location_status);
		
		mRemainingDays = (TextView) layout
				.findViewById(R.id.remain_days);
		
		mMasterSwitch = (Switch) layout
				.findViewById(R.id.Switch_master);
		mMasterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Turning on with no network shows a toast and unchecks the switch; that uncheck
				// re-enters this listener with the flag still true and isChecked false, so the
				// host is notified of disabling.
				if (!mIsManuallyUpdate) {
					Log.i(TAG, "update master switched automatically");
					mIsManuallyUpdate = true;
				} else {
					if (isChecked
							&& !WifiConnectionReceiver
									.isNetworkAvailable(getActivity())) {
						Toast.makeText(getActivity(), R.string.no_network_available,
								Toast.LENGTH_LONG).show();
						mMasterSwitch.setChecked(false);
					} else {
						mInSwitchListener = true;
						masterSwitchChecked(isChecked);
						mInSwitchListener = false;
					}
				}

			}

		});
		
		Log.i(TAG, "initializa.");
		updateUI();
		return layout;
	}

	@Override
	public void onDestroy() {
		SharedPreferences sharedPref = WifiPrivacyManager
				.getMobolizeSharedPrefs();
		if (sharedPref != null) {
			sharedPref.unregisterOnSharedPreferenceChangeListener(this);
		}

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mVpnStateReceiver);
		super.onDestroy();
	}
	
    /**
     * Removing the pending Runnable and clearing mIsAlive together stop the status animation.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsAlive = false;
        mMainHandler.removeCallbacks(mUpdateStatusReport);
    }
	
    /**
     * Refreshes immediately and then starts the status loop after 500 ms; mIsAlive is set before
     * that first tick can run on the main thread.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
        mMainHandler.postDelayed(mUpdateStatusReport, 500);
        mIsAlive = true;
    }
	
	/**
	 * Changes made while the fragment is not resumed are ignored here, because onResume calls
	 * updateUI anyway.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.i(TAG, "shared preference changed.");
		if (isResumed()) {
			updateUI();
		}
	}
}
