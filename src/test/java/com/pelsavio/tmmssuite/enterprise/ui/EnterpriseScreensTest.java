package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antitheft.setting.AntiTheftSetting;
import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The enterprise screens that show stored policy and device data, and the password and certificate screens. */
@RunWith(CoreTestRunner.class)
public class EnterpriseScreensTest {
    private final Device device = new Device();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void passwordHintAsksForTheComplexityThatTheStoredPolicyNeeds() {
        AntiTheftSetting.setSystemPasswordPolicyId(3);
        Activity screen = Robolectric.setupActivity(SystemPwdHintActivity.class);
        assertEquals(device.app.getString(R.string.set_system_pwd_medium), text(screen, R.id.tv_hint));
        screen.findViewById(R.id.btn_ok).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, next.getAction());
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM, next.getIntExtra(DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY, 0));
    }

    @Test
    public void nonComplianceShowsTheEncryptionThatThePolicyRequires() {
        device.app.getSharedPreferences("CompliancePolicy", Context.MODE_PRIVATE).edit().putBoolean("ENABLE_ENCRYPTION", true).commit();
        Activity screen = Robolectric.setupActivity(NonCompliancePolicyActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.encrypt_uncompliance).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.root_uncompliance).getVisibility());
    }

    @Test
    public void featureLockDetailListsTheLockedFeatures() {
        PolicySharedPreference.setCameraLock(device.app, true);
        device.app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit().putBoolean("WIFI_LOCK", true).commit();
        FeatureLockDetailActivity screen = Robolectric.setupActivity(FeatureLockDetailActivity.class);
        ListView rows = screen.getListView();
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getChildCount());
        assertEquals(screen.getString(R.string.camera_lock), ((TextView) rows.getChildAt(0).findViewById(R.id.featureName)).getText());
        assertEquals(screen.getString(R.string.wifi_lock), ((TextView) rows.getChildAt(1).findViewById(R.id.featureName)).getText());
    }

    @Test
    public void aboutShowsTheServerAndTheVersion() {
        device.enrol();
        RegisterSharedPreferencesHandler.setHostName(device.app, "mdm.example.com");
        RegisterSharedPreferencesHandler.setPort(device.app, "8080");
        TmmsAboutActivity about = Robolectric.setupActivity(TmmsAboutActivity.class);
        device.waitFor(() -> text(about, R.id.serverValue).length() > 0);
        assertEquals("mdm.example.com", text(about, R.id.serverValue));
        assertEquals("8080", text(about, R.id.portValue));
        assertEquals(VersionInfo.getVersion(), text(about, R.id.versionValue));
    }

    @Test
    public void certificateFileGoesToTheInstallerAndItsResultIsStored() throws Exception {
        byte[] pfx = {0x30, 0x03, 0x02, 0x01, 0x03};
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "test.pfx"))) {
            out.write(pfx);
        }
        ActivityController<CertFileInstallActivity> controller = Robolectric.buildActivity(CertFileInstallActivity.class).setup();
        Intent installer = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.android.certinstaller.CertInstaller", installer.getComponent().getClassName());
        assertArrayEquals(pfx, installer.getByteArrayExtra("PKCS12"));

        shadowOf(controller.get()).receiveResult(installer, Activity.RESULT_OK, null);
        assertTrue(device.app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).getBoolean("certificate_installed", false));
        assertTrue(controller.get().isFinishing());
    }
}
