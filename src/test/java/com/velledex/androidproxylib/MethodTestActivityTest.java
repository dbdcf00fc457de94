package com.velledex.androidproxylib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The test screen: a method button picks the strategy that Enable, Show and Disable then run. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MethodTestActivityTest {

    @Test
    public void buttonsRunTheChosenProxyMethod() {
        Activity a = Robolectric.buildActivity(MethodTestActivity.class).setup().get();
        a.findViewById(R.id.btnEnable).performClick();
        assertEquals("Unknown", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btnGlobal).performClick();
        assertEquals("WriteGlobalSettings", ((TextView) a.findViewById(R.id.textMethod)).getText().toString());
        a.findViewById(R.id.btnEnable).performClick();
        assertEquals("Write Global succeeded", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1:8080", Settings.Global.getString(a.getContentResolver(), Settings.Global.HTTP_PROXY));
        a.findViewById(R.id.btnShow).performClick();
        assertEquals("127.0.0.1:8080", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnDisable).performClick();
        assertEquals("Clear Global settings succeeded", ShadowToast.getTextOfLatestToast());
        // Disable leaves an empty string in the setting, not a missing one.
        assertEquals("", Settings.Global.getString(a.getContentResolver(), Settings.Global.HTTP_PROXY));

        ((TextView) a.findViewById(R.id.editPort)).setText("x");
        // A port that is not a number makes Enable toast the NumberFormatException message, so the
        // parse error is reported instead of being thrown.
        a.findViewById(R.id.btnEnable).performClick();
        assertEquals("For input string: \"x\"", ShadowToast.getTextOfLatestToast());
    }
}
