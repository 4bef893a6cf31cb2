package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.Activity;
import android.content.Intent;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen leads a new user through the agreement and the enrolment to the main tab. */
@RunWith(CoreTestRunner.class)
public class TmmsEnterpriseSplashScreenTest {
    private final Device device = new Device();

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String splashTarget() {
        Activity splash = Robolectric.setupActivity(TmmsEnterpriseSplashScreen.class);
        assertTrue(splash.isFinishing());
        return next(splash).getComponent().getClassName();
    }

    @Test
    public void newUserAgreesThenEnrolsThenReachesTheMainTab() {
        assertEquals(AgreementActivity.class.getName(), splashTarget());

        AgreementActivity agreement = Robolectric.setupActivity(AgreementActivity.class);
        agreement.findViewById(R.id.agree_button).performClick();
        assertEquals(TmmsEnterpriseSplashScreen.class.getName(), next(agreement).getComponent().getClassName());
        assertEquals(EnrolmentActivity.class.getName(), splashTarget());

        device.enrol();
        assertEquals(TmmsEnterpriseMainTab.class.getName(), splashTarget());
    }
}
