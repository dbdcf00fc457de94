/*
 * Drives AppFeedbackDialog like a user. A submit with nothing answered must toast and keep the
 * window open; once all answers are in, it must finish with RESULT_OK and add five
 * OverallAppFeedback hits. Hits are read through WifiSecurityTrackerHits and compared against a
 * count taken beforehand, because the tracker keeps earlier hits. A second test checks the
 * dialog's width.
 */
package com.lanretro.android.wifisecurity.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanretro.android.wifisecurity.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The survey built from res/xml, sent to the tracker once complete. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppFeedbackDialogTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void surveyIsSentOnlyWhenEveryQuestionIsAnswered() {
        Activity a = Robolectric.buildActivity(AppFeedbackDialog.class).setup().get();
        ViewGroup questions = (ViewGroup) a.findViewById(R.id.feedback_dialog_layout);
        // The layout is expected to hold four question views.
        assertEquals(4, questions.getChildCount());
        int before = WifiSecurityTrackerHits.all(app).size();
        a.findViewById(R.id.submit_view).performClick();
        assertEquals(app.getString(R.string.feedback_app_survey_not_complete), ShadowToast.getTextOfLatestToast());
        // An incomplete survey leaves the dialog open and sends nothing.
        assertFalse(a.isFinishing());

        // The first two questions are answered by clicking their first radio option.
        for (int q = 0; q < 2; q++) {
            ((RadioGroup) questions.getChildAt(q).findViewById(R.id.question_radio_group)).getChildAt(0).performClick();
        }
        ViewGroup ranks = (ViewGroup) questions.getChildAt(2).findViewById(R.id.question_rating_layout);
        // Options are ranked in click order, so clicking 2, 1, 0 gives option 2 the rank "1".
        for (int o = 2; o >= 0; o--) {
            ranks.getChildAt(o).performClick();
        }
        assertEquals("1", ((TextView) ranks.getChildAt(2).findViewById(R.id.feedback_rating_number)).getText().toString());
        a.findViewById(R.id.submit_view).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        List<Map<String, String>> hits = WifiSecurityTrackerHits.all(app);
        // Five new hits are expected for the completed survey.
        assertEquals(before + 5, hits.size());
        for (Map<String, String> hit : hits.subList(before, hits.size())) {
            assertEquals("OverallAppFeedback", hit.get("&ec"));
            // The question or option text travels in &cd3 and the answer in &ea.
            if ("Data saving".equals(hit.get("&cd3"))) assertEquals("1", hit.get("&ea"));
            if ("How easy is the app to use?".equals(hit.get("&cd3"))) assertEquals("Easy", hit.get("&ea"));
        }
    }

    @Test
    public void feedbackWindowIsWideEnoughToRead() {
        Activity a = Robolectric.buildActivity(AppFeedbackDialog.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int screen = app.getResources().getDisplayMetrics().widthPixels;
        // Integer arithmetic sets the bar, e.g. a 320-pixel-wide screen needs a window at least
        // 288 pixels wide.
        assertTrue(a.getWindow().getDecorView().getWidth() >= screen * 9 / 10);
    }
}
