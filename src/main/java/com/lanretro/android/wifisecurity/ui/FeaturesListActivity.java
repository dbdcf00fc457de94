/*
 * Hosts the home page and three feature pages in a MasterSwipeViewPager backed by a fixed array of
 * fragment instances. Home buttons move the pager to a feature page. The master switch asks
 * WifiPrivacyManager to start or stop the VPN. The VPN consent result comes back through
 * onActivityResult, which stores it and starts the VPN only on approval. Back presses go to the
 * current page first.
 */
package com.lanretro.android.wifisecurity.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;

import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;
import com.lanretro.android.wifisecurity.ui.base.HandleBackPressedFragment;

/**
 * The main screen after onboarding: the home dashboard and the feature pages side by side in a
 * pager. "OPEN_TO_PAGE_NUMBER" opens a given page.
 */
public class FeaturesListActivity extends AppCompatActivity implements
        HomeFragment.OnHomeButtonClicked {

    /**
     * Page numbers are indexes into mPages, so they must follow the array's order.
     */
    private static final int PAGE_HOME = 0;
    private static final int PAGE_VIRTUAL_LOCATION = 1;
    /** The WiFi-protection notification opens page 2 (WifiSecurityNotify). */
    private static final int PAGE_WIFI_ENCRYPTION = 2;
    private static final int PAGE_DATA_SAVING = 3;

    MasterSwipeViewPager mPager;

    /**
     * The adapter hands out these same instances, so onBackPressed asks the same object the pager
     * was given for that position.
     */
    private final HandleBackPressedFragment[] mPages = {
            new HomeFragment(), new RegionRedirectionFragment(), new WifiEncryptionFragment(),
            new DataSavingFragment()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.features_list);
        mPager = (MasterSwipeViewPager) findViewById(R.id.main_pager);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mPages[position];
            }

            @Override
            public int getCount() {
                return mPages.length;
            }
        });
        // A missing extra opens the home page.
        mPager.setCurrentItem(getIntent().getIntExtra("OPEN_TO_PAGE_NUMBER", PAGE_HOME));
    }

    @Override
    public void onFragmentSelected(int featureId) {
        // Ids that match none of the three leave the pager where it is.
        if (featureId == FRAGMENT_VIRTUAL_LOCATION) {
            mPager.setCurrentItem(PAGE_VIRTUAL_LOCATION);
        } else if (featureId == FRAGMENT_WIFI_ENCRYPTION) {
            mPager.setCurrentItem(PAGE_WIFI_ENCRYPTION);
        } else if (featureId == FRAGMENT_DATA_SAVING) {
            mPager.setCurrentItem(PAGE_DATA_SAVING);
        }
    }

    /** The master switch: on asks for the VPN (consent first if needed), off stops it. */
    @Override
    public void onFeatureEnabled(boolean isEnabled) {
        if (isEnabled) {
            WifiPrivacyManager.checkVpnAccessibility(this);
        } else {
            WifiPrivacyManager.stopVpn();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WifiPrivacyManager.REQUEST_CODE_VPN_CONFIRM) {
            // The consent outcome is stored either way, so a refusal leaves the feature recorded
            // as off.
            WifiPrivacyManager.getMobolizeSharedPrefs().edit().putBoolean(
                    "enabled", resultCode == Activity.RESULT_OK).commit();
            if (resultCode == Activity.RESULT_OK) {
                WifiPrivacyManager.startVpn();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // A page that returns true has consumed the press; otherwise the activity's default back
        // handling runs.
        if (!mPages[mPager.getCurrentItem()].onBackPressed()) {
            super.onBackPressed();
        }
    }
}
