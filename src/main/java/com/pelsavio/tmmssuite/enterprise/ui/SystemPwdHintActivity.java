/*
 * Prompts the user to raise the screen lock to the complexity required by the anti-theft config
 * when legacy password policy is not supported; every method is annotated for Android Q and later.
 * launchHintIfNeeded compares the current and required complexity and opens this screen in a new
 * task when the current one is lower. onCreate sets up the action bar and layout, leaves at once
 * if legacy policy is supported, and then setupHintView shows the hint for the required level and
 * wires OK to the system set-password screen. onResume closes the screen as soon as the
 * requirement is met. Each check relies on the platform's PASSWORD_COMPLEXITY constants growing in
 * value with strength.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.android.base.util.DisplayUtil;
import com.pelsavio.tmmssuite.antitheft.policy.model.AntiTheftConfig;
import com.pelsavio.tmmssuite.antitheft.deviceadmin.DeviceAdmin;
import com.pelsavio.tmmssuite.antitheft.setting.AntiTheftSetting;
import com.pelsavio.tmmssuite.enterprise.R;

public class SystemPwdHintActivity extends AppCompatActivity {
    private final static String LOG_TAG = "SetSystemPwdHintActivity";

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void setupHintView() {
        int newPwdComplexity = AntiTheftConfig.getRequiredComplexity(AntiTheftSetting.getConfig());
        int currentPwdComplexity = DeviceAdmin.getPasswordComplexity(getApplicationContext());

        // Plain integer comparison works because stronger levels have larger constants; for
        // example, a current LOW against a required MEDIUM goes on to show the hint.
        if (currentPwdComplexity >= newPwdComplexity) {
            finish();
            return;
        }
        int hintStringId;
        switch (newPwdComplexity) {
            case DevicePolicyManager.PASSWORD_COMPLEXITY_LOW:
                hintStringId = R.string.set_system_pwd_low;
                break;
            case DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH:
                hintStringId = R.string.set_system_pwd_high;
                break;
            case DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM:
                hintStringId = R.string.set_system_pwd_medium;
                break;
            // Any other required level, such as PASSWORD_COMPLEXITY_NONE, has no hint text, so the
            // screen just closes.
            default:
                finish();
                return;
        }

        SpannableString hintText = new SpannableString(getString(hintStringId));
        // Hanging indent: the first line starts at the margin and wrapped lines are indented by 8
        // dp.
        LeadingMarginSpan marginSpan = new LeadingMarginSpan.Standard(0, DisplayUtil.dpToPx(this, 8));
        hintText.setSpan(marginSpan, 0, hintText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        TextView tv = findViewById(R.id.tv_hint);
        tv.setText(hintText);

        findViewById(R.id.btn_ok).setOnClickListener( v -> {
            // The required complexity is passed to the set-password screen, and this screen
            // finishes right after launching it.
            Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY, newPwdComplexity);
            startActivity(intent);
            finish();
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.getSupportActionBar().setCustomView(R.layout.main_actionbar_title);
        setContentView(R.layout.activity_set_system_pwd);
        // With legacy policy supported the hint is not needed, so the screen closes after its
        // layout is set.
        if (DeviceAdmin.isLegacyPolicySupported(this)) {
            finish();
            return;
        }
        setupHintView();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    public void onResume() {
        super.onResume();
        // Re-checks on each return to the front and closes once the lock meets the requirement.
        int newPwdComplexity = AntiTheftConfig.getRequiredComplexity(AntiTheftSetting.getConfig());
        int currentPwdComplexity = DeviceAdmin.getPasswordComplexity(getApplicationContext());
        if (currentPwdComplexity >= newPwdComplexity) {
            finish();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static void launchHintIfNeeded(Context context) {
        if (DeviceAdmin.isLegacyPolicySupported(context)) {
            return;
        }
        int currentPwdComplexity = DeviceAdmin.getPasswordComplexity(context);
        int newPwdComplexity = AntiTheftConfig.getRequiredComplexity(AntiTheftSetting.getConfig());
        Log.e(LOG_TAG, "password complexity, current: " + Integer.toHexString(currentPwdComplexity) + ", needed: " + Integer.toHexString(newPwdComplexity));
        if (currentPwdComplexity < newPwdComplexity) {
            Intent intent = new Intent(context, SystemPwdHintActivity.class);
            // NEW_TASK is needed because the caller's context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
