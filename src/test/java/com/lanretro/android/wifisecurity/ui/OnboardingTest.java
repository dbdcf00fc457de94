/*
 * Robolectric tests of onboarding. EulaActivity's accept button records acceptance, sends a
 * TermAndCondition hit and opens ParticipationSuccessActivity. That activity's trust button
 * records trust and starts ExternalVpnCacheService once the system's VPN consent is given.
 * ShadowVpnService.setPrepareResult chooses the path: null means consent is already given, and an
 * intent means VpnService.prepare returns it, so the activity must start it for a result. next()
 * gives the class name of the next started activity, or null if none was started.
 */
package com.lanretro.android.wifisecurity.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;
import com.lanretro.android.wifisecurity.mobolize.ExternalVpnCacheService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** EULA, then trust and the system's VPN consent. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OnboardingTest {
    final Application app = RuntimeEnvironment.getApplication();

    String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void acceptingTheEulaLeadsToTheTrustStep() {
        Activity a = Robolectric.buildActivity(EulaActivity.class).setup().get();
        a.findViewById(R.id.intro_view_accept_eula_button).performClick();
        assertEquals(ParticipationSuccessActivity.class.getName(), next(a));
        assertTrue(new AppStateSettings(app).isEulaAccepted());
        Map<String, String> last = WifiSecurityTrackerHits.last(app);
        // "&ec" and "&ea" are the event category and action fields of the hit map.
        assertEquals("TermAndCondition", last.get("&ec"));
        assertEquals("Not Viewed", last.get("&ea"));
    }

    @Test
    public void trustWithConsentGivenStartsTheVpnAndFinishesOnboarding() {
        ShadowVpnService.setPrepareResult(null);
        Activity a = Robolectric.buildActivity(ParticipationSuccessActivity.class).setup().get();
        a.findViewById(R.id.trust_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new AppStateSettings(app).userTrustsApplication());
        assertEquals(ExternalVpnCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With consent already given, it goes straight on to FeaturesListActivity and finishes.
        assertEquals(FeaturesListActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void consentAskedThenRefusedKeepsTheUserOnTheTrustStep() {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Activity a = Robolectric.buildActivity(ParticipationSuccessActivity.class).setup().get();
        a.findViewById(R.id.trust_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The consent intent is the one the shadow returned from prepare; the test answers it
        // through receiveResult.
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("consent", consent.getAction());
        shadowOf(a).receiveResult(consent, Activity.RESULT_CANCELED, null);
        // A cancel clears the stored enabled flag (the default of true makes a missing key fail)
        // and leaves the activity open, so the user can tap again.
        assertFalse(WifiPrivacyManager.getMobolizeSharedPrefs().getBoolean("enabled", true));
        assertFalse(a.isFinishing());
        // A later RESULT_OK for the same request starts the service and finishes the activity.
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(ExternalVpnCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
