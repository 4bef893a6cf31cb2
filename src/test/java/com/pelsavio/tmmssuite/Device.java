package com.pelsavio.tmmssuite;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TabHost;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrollByEkActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.ManualEnrolActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.RegisteringActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.TmmsEulaWebView;
import com.pelsavio.tmmssuite.enterprise.service.TmmsSuiteServiceEnterprise;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.EnterpriseServer;
import standin.LicenseServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device of the tests: the state that enrolment and policy sync leave, and the system's part
 * of starting services (each intent that the app starts for a service reaches one running instance
 * of it, as on a device).
 */
public final class Device {
    /** The tabs as Android adds them (Robolectric's own TabHost shadow keeps them out of the tab widget); robolectric.properties names these. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final Map<Class<?>, Integer> delivered = new HashMap<>();
    private int startId = 0;
    public final Application app = RuntimeEnvironment.getApplication();

    /**
     * Enrolled with this server through the program's own enrolment, after the services of the
     * program's start have run and the user has granted the device admin: the user enters the server
     * and a key that it holds (ek-1) on the local server screens, which go on to the registering
     * screen; the policy sync that registration starts leaves the server's address.
     */
    public Device enrol(EnterpriseServer server) {
        server.enrollmentKeys.add("ek-1");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        runServices(TmmsSuiteServiceEnterprise.class);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, TMMSDeviceAdminReceiver.class));
        ManualEnrolActivity manual = Robolectric.buildActivity(ManualEnrolActivity.class).setup().get();
        ((EditText) manual.findViewById(R.id.serverAddress)).setText("127.0.0.1");
        ((EditText) manual.findViewById(R.id.serverPort)).setText(String.valueOf(server.port()));
        manual.findViewById(R.id.lcsEnrolButton).performClick();
        EnrollByEkActivity keyScreen = Robolectric.buildActivity(EnrollByEkActivity.class, next(manual, EnrollByEkActivity.class)).setup().get();
        ((EditText) keyScreen.findViewById(R.id.enrollKey)).setText("ek-1");
        keyScreen.findViewById(R.id.ekEnrolButton).performClick();
        TmmsEulaWebView eula = Robolectric.buildActivity(TmmsEulaWebView.class, next(keyScreen, TmmsEulaWebView.class)).setup().get();
        next(Robolectric.buildActivity(RegisteringActivity.class, next(eula, RegisteringActivity.class)).setup().get(), TmmsEnterpriseMainTab.class);
        // the sync that the registration's broadcast starts has ended
        waitFor(() -> {
            List<String> sent = shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
            int registered = sent.indexOf("com.pelsavio.tmmssuite.REGSUCCESS");
            return registered >= 0 && sent.lastIndexOf("com.pelsavio.tmmssuite.SYNCED") > registered;
        });
        assertNotNull(PolicySharedPreference.getInternetAddress(app, false));
        // the screens that enrolment opened and its broadcasts have been seen
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        shadowOf(app).clearBroadcastIntents();
        return this;
    }

    /** Signed in with an account that the licence server holds, through the program's sign-in job. */
    public Device signIn(LicenseServer server) {
        server.accounts.put("user@example.com", "secret");
        NetworkJobManager.JobArguments login = new NetworkJobManager.JobArguments();
        login.args = new Object[]{false, "user@example.com", "secret", true, "login1"};
        NetworkJobManager.getInstance(app).dispatchJob(login, "com.pelsavio.tmmssuite.start.GetAuthKeyRequest", "login1");
        waitFor(() -> NetworkJobManager.getInstance(app).isLoggedIn(), NetworkCommunicationService.class);
        return this;
    }

    /** Enrolled, as above, with a server that has since gone away. */
    public Device enrol() {
        try (EnterpriseServer server = new EnterpriseServer()) {
            return enrol(server);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The next screen that this one starts, of this class (others, such as the admin request, are passed over). */
    public Intent next(Activity screen, Class<?> cls) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(cls.getName()));
        return started[0];
    }

    /** Runs the intents started so far for these services, each class in one instance. */
    @SafeVarargs
    public final void runServices(Class<? extends Service>... classes) {
        List<Intent> started = startedServices();
        for (Class<? extends Service> cls : classes) {
            int from = delivered.getOrDefault(cls, 0);
            for (int i = from; i < started.size(); i++) {
                Intent intent = started.get(i);
                if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName())) continue;
                ServiceController<?> controller = services.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    services.put(cls, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            delivered.put(cls, started.size());
        }
    }

    /** Drops the intents started so far for this service, as a process that ends before running them. */
    public void forget(Class<? extends Service> cls) {
        delivered.put(cls, startedServices().size());
    }

    /** The intents started so far for services (a background thread may be starting one meanwhile). */
    private List<Intent> startedServices() {
        while (true) {
            try {
                return shadowOf(app).getAllStartedServices();
            } catch (java.util.ConcurrentModificationException e) {
                continue;
            }
        }
    }

    /** Whether the system would hand this broadcast to the receiver: its manifest filter takes the action and each category. */
    public boolean delivers(Intent broadcast, Class<?> receiver) {
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
            if (info.activityInfo.name.equals(receiver.getName())) return true;
        }
        return false;
    }

    public <S extends Service> S service(Class<S> cls) {
        ServiceController<?> controller = services.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Runs the services' intents and the main looper until the condition holds (10 s at most). */
    @SafeVarargs
    public final void waitFor(BooleanSupplier condition, Class<? extends Service>... classes) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            runServices(classes);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Background threads may still be adding broadcasts that the condition reads.
                if (condition.getAsBoolean()) return;
                Thread.sleep(20);
            } catch (java.util.ConcurrentModificationException e) {
                continue;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in 10 s");
    }
}
