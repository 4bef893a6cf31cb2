package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.util.Utils;

/**
 * The launcher screen (AppConfig's login class). It shows nothing itself: until the user has
 * accepted the agreement it opens AgreementActivity, which comes back here on agree; until the
 * device is registered it opens the enrolment; after that the main entry that AppConfig names.
 */
public class TmmsEnterpriseSplashScreen extends Activity {
    private static final String LOG_TAG = "tmmssuite.TmmsEnterpriseSplashScreen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The boot receiver starts the enterprise services only once the user has opened the app.
        getSharedPreferences("ENTERPRISE_REGISTER_SHARED", MODE_PRIVATE).edit().putBoolean("TmmsNeverOpened", false).apply();
        Intent next = new Intent();
        if (!Utils.isAppAgreement(this)) {
            next.setClass(this, AgreementActivity.class);
        } else if (!RegisterSharedPreferencesHandler.getRegisterState(this)) {
            next.setClass(this, EnrolmentActivity.class);
        } else {
            next.setClassName(this, AppConfig.mainEntryClass);
        }
        Log.d(LOG_TAG, "start " + next.getComponent().getClassName());
        startActivity(next);
        finish();
    }
}
