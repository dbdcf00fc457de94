/*
 * Checks LicenseChecker against LicenceServerStandIn on loopback: an expiry request it refuses, a
 * seat request with no server running, and the day arithmetic of a trial end date in yyyy-MM-dd.
 */
package com.lanretro.android.wifisecurity;

import static org.junit.Assert.*;

import android.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.licence.LicenceServerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class LicenseCheckerTest {
    /**
     * The base URL targets LicenceServerStandIn's PORT on 127.0.0.1.
     */
    static final String BASE = "http://127.0.0.1:" + LicenceServerStandIn.PORT + "/beta/";

    @Test
    public void refusingServerGivesNoExpiry() throws Exception {
        LicenceServerStandIn server = new LicenceServerStandIn();
        try {
            // The Pair holds the expiry text and the HTTP status; a 403 answer gives a null
            // expiry.
            Pair<String, Integer> expiry = LicenseChecker.getExpiryDate(BASE + "expiration/x", "ua");
            assertNull(expiry.first);
            assertEquals(403, (int) expiry.second);
        } finally {
            server.close();
        }
    }

    @Test
    public void unreachableServerIsMinusOneAndBadUrlThrows() {
        // No server is open in this test, so the connection fails and the status is -1.
        assertEquals(-1, (int) LicenseChecker.isSeatAvailable(BASE + "register/x", "ua").second);
        try {
            // Text that is not a URL throws IllegalArgumentException instead of yielding a status.
            LicenseChecker.isSeatAvailable("no url", "ua");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void trialEndsAfterItsLastDay() throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long day = 86400000L;
        String today = f.format(new Date());
        assertFalse(LicenseChecker.isLicenseExpired(today));
        // Today still counts as a day, so an end date of today leaves 1 and today plus 29 days
        // leaves 30.
        assertEquals(1, LicenseChecker.getDaysLeft(today));
        assertEquals(30, LicenseChecker.getDaysLeft(f.format(new Date(System.currentTimeMillis() + 29 * day))));
        assertTrue(LicenseChecker.isLicenseExpired(f.format(new Date(System.currentTimeMillis() - day))));
        // An impossible date string and an empty string both give 0 days left, while
        // isLicenseExpired throws ParseException on text that is not yyyy-MM-dd.
        assertEquals(0, LicenseChecker.getDaysLeft("2015-13-45"));
        assertEquals(0, LicenseChecker.getDaysLeft(""));
        try {
            LicenseChecker.isLicenseExpired("tomorrow");
            fail();
        } catch (ParseException expected) {
        }
    }
}
