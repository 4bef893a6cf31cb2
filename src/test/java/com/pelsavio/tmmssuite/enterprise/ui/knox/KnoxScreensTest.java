package com.pelsavio.tmmssuite.enterprise.ui.knox;

import android.content.Intent;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.widget.ListView;
import android.widget.TextView;

import com.b.a.a.f;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.service.KnoxService;
import com.pelsavio.tmmssuite.knox.Knox2X;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.knox.KnoxPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On a device with Knox 2 the workspace is created from its screen, and its policies are shown by category. */
@RunWith(CoreTestRunner.class)
public class KnoxScreensTest {
    private final Device device = new Device();

    /** What KnoxManager finds when its class loads on a device of this Knox version (it loads once per test run). */
    private static void knox(f.SdkVersion version, KnoxPolicy policy) throws Exception {
        f.setDeviceVersion(version);
        Field enabled = KnoxManager.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, policy != null);
        Field policyField = KnoxManager.class.getDeclaredField("policy");
        policyField.setAccessible(true);
        policyField.set(null, policy);
    }

    @Before
    public void setUp() throws Exception {
        knox(f.SdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_0, new Knox2X());
        device.enrol();
        PolicySharedPreference.setKnoxEnableContainer(device.app, true);
    }

    @After
    public void tearDown() throws Exception {
        knox(f.SdkVersion.KNOX_ENTERPRISE_SDK_VERSION_NONE, null);
    }

    @Test
    public void workspaceIsCreatedAndThenItsPolicyListOpens() {
        KnoxCreateWorkspaceActivity create = Robolectric.setupActivity(KnoxCreateWorkspaceActivity.class);
        create.findViewById(R.id.knox_create_workspace_button_id).performClick();
        try {
            device.waitFor(() -> KnoxManager.isContainerValid(device.app), KnoxService.class);
            shadowOf(Looper.getMainLooper()).idle();
        } catch (AndroidRuntimeException e) {
            // Robolectric hands a receiver the base context of the activity that registered it, where a device hands
            // the activity itself, so here the receiver cannot start the policy list; the screen does it when it
            // comes back with the workspace made
        }
        assertTrue(KnoxManager.isContainerValid(device.app));

        KnoxCreateWorkspaceActivity again = Robolectric.setupActivity(KnoxCreateWorkspaceActivity.class);
        assertTrue(again.isFinishing());
        Intent next;
        do {
            next = shadowOf(again).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(KnoxPolicyListActivity.class.getName()));
    }

    /** The account policy's details screen, opened from the policy list with two approved accounts. */
    private ActivityController<KnoxPolicyDetailsActivity> accountPolicy() {
        PolicySharedPreference.setKnoxAccountApproved(device.app, "a@example.com;b@example.com;");
        KnoxPolicyListActivity list = Robolectric.setupActivity(KnoxPolicyListActivity.class);
        ListView categories = list.getListView();
        shadowOf(categories).populateItems();
        categories.performItemClick(categories.getChildAt(3), 3, 3);

        return Robolectric.buildActivity(KnoxPolicyDetailsActivity.class,
                shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void accountPolicyListsTheApprovedAccounts() {
        KnoxPolicyDetailsActivity details = accountPolicy().setup().get();
        ListView rows = details.getListView();
        shadowOf(rows).populateItems();
        assertEquals(3, rows.getChildCount());
        assertEquals("b@example.com", ((TextView) rows.getChildAt(2).findViewById(R.id.knox_policy_name)).getText().toString());
    }

    @Test
    public void accountPolicyStaysListedWhenTheScreenIsRecreated() {
        KnoxPolicyDetailsActivity details = accountPolicy().setup().recreate().get();
        assertEquals(3, details.getListView().getCount());
    }
}
