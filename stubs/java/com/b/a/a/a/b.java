/*
 * Stand-in for the Samsung Knox 2 SDK's container manager (obfuscated as com.b.a.a.a.b):
 * registering creation parameters, creating and removing containers, and reaching a container's
 * browser and application policies. The device answers a creation with the broadcast
 * com.samsung.knox.container.creation.status and a removal with com.samsung.knox.container.removed.
 */
package com.b.a.a.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.b.a.a.f;

import java.util.HashMap;
import java.util.Map;

public class b {
    private static final Map<String, a> registered = new HashMap<String, a>();
    private static Context appContext = null;
    private static int nextRequestId = 1;
    private static int nextContainerId = 1000;

    private final int id;
    private final android.app.enterprise.b browserPolicy = new android.app.enterprise.b();
    private final android.app.enterprise.a_2 applicationPolicy = new android.app.enterprise.a_2();

    private b(int id) {
        this.id = id;
    }

    /** The configuration type of this name. */
    public static c b(String typeName) {
        return new c();
    }

    /** Registers creation parameters, so that a container can be created with their name. */
    public static synchronized boolean a(Context context, a parameters) {
        appContext = context.getApplicationContext();
        registered.put(parameters.name, parameters);
        return true;
    }

    /**
     * Creates a container from registered parameters. Returns the request id, which the creation
     * broadcast carries with the new container id, or -1 when no parameters have that name.
     */
    public static int a(String containerName) {
        b container;
        int requestId;
        synchronized (b.class) {
            a parameters = registered.get(containerName);
            if (parameters == null || appContext == null) {
                return -1;
            }
            container = new b(nextContainerId++);
            requestId = nextRequestId++;
        }
        f.addContainer(container);
        Intent status = new Intent("com.samsung.knox.container.creation.status");
        status.putExtra("requestId", requestId);
        status.putExtra("code", container.id);
        appContext.sendBroadcast(status);
        return requestId;
    }

    /** Removes a container. Returns 0 on success and -1 when there is no such container. */
    public static int a(int containerId) {
        if (!f.removeContainer(containerId)) {
            return -1;
        }
        Context context;
        synchronized (b.class) {
            context = appContext;
        }
        if (context != null) {
            Bundle extras = new Bundle();
            extras.putInt("containerid", containerId);
            Intent removed = new Intent("com.samsung.knox.container.removed");
            removed.putExtra("intent", extras);
            context.sendBroadcast(removed);
        }
        return 0;
    }

    public int getId() {
        return id;
    }

    public android.app.enterprise.a_2 a() {
        return applicationPolicy;
    }

    public android.app.enterprise.b b() {
        return browserPolicy;
    }
}
