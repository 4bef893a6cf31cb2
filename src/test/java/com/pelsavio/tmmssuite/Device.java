package com.pelsavio.tmmssuite;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device of the tests: the state that enrolment and policy sync leave, and the system's part
 * of starting services (each intent that the app starts for a service reaches one running instance
 * of it, as on a device).
 */
public final class Device {
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final Map<Class<?>, Integer> delivered = new HashMap<>();
    private int startId = 0;
    public final Application app = RuntimeEnvironment.getApplication();

    /** Registered with the enterprise server at 127.0.0.1:port, as enrolment and the policy leave it. */
    public Device enrol(int port) {
        app.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", Context.MODE_PRIVATE).edit().putString("REGISTER_STATE", "true")
                .putString("KEY_TOKEN_STRING", "token-1").putString("KEY_DEVICE_GUID", "guid-1").putString("KEY_EK", "ek-1")
                .putString("KEY_SERVER_URL", "http://127.0.0.1:" + port).commit();
        app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit().putString("internet_ip", "127.0.0.1")
                .putInt("internet_port_flag", 1).putInt("internet_http_port", port).commit();
        return this;
    }

    /** Runs the intents started so far for these services, each class in one instance. */
    @SafeVarargs
    public final void runServices(Class<? extends Service>... classes) {
        List<Intent> started = shadowOf(app).getAllStartedServices();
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
        delivered.put(cls, shadowOf(app).getAllStartedServices().size());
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
