/*
 * Runs Knox container and license work on the IntentService worker thread. Static helpers check
 * the container or Knox state and start the service with a cmd extra, and onHandleIntent
 * dispatches to the create, remove or license handler. These handlers register a temporary
 * BroadcastReceiver, start an asynchronous request and poll the shared done flag in waitUntilDone
 * until a callback or broadcast sets it. They then unregister the receiver and broadcast a status
 * intent. The done flag, containerRequestId and both license strings are instance state shared
 * between the worker thread and those callbacks.
 */
package com.pelsavio.tmmssuite.enterprise.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.db.AppPushDatabase;
import com.pelsavio.tmmssuite.enterprise.policymanager.KnoxPolicy;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.server.UrlBuilder;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;
import com.pelsavio.tmmssuite.knox.ContainerCallback;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.knox.RemoveCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class KnoxService extends IntentService {

    /**
     * Commands travel as their ordinal in the cmd extra, so reordering these constants changes
     * which handler an already-sent intent reaches.
     */
    public enum KnoxCommand {
        CREATE_CONTAINER,
        REMOVE_CONTAINER,
        UPDATE_LICENSE
    }

    public static final String TAG = "KnoxService";
    /**
     * Set to false before each asynchronous request and to true by the callback or receiver that
     * ends it. Access goes through the synchronized setDone and isDone because receivers run on
     * the main thread while onHandleIntent runs on the worker thread.
     */
    private boolean done = false;
    /**
     * Holds the id returned by the container creation request; the creation status receiver
     * ignores broadcasts carrying any other requestId. Stays -1 until the first request.
     */
    private int containerRequestId = -1;
    /**
     * Both license strings are filled by fetchLicense and read afterwards by the license handlers
     * and their receivers, so fetchLicense must run first.
     */
    private String elmLicense;
    private String knoxLicense;

    public KnoxService() {
        super("KnoxService");
    }

    /**
     * Returns false without starting anything when a valid container already exists. Otherwise it
     * queues CREATE_CONTAINER and returns true before the container exists; the outcome arrives
     * later as a container creation status broadcast.
     */
    public static synchronized boolean createContainer(Context context) {
       if (KnoxManager.isContainerValid(context)) {
           return false;
       }
       context.startService(new Intent(context, KnoxService.class)
            .putExtra("cmd", KnoxCommand.CREATE_CONTAINER.ordinal()));
       return true;
    }

    /**
     * Mirrors createContainer: returns false when there is no valid container to remove, and
     * otherwise queues REMOVE_CONTAINER.
     */
    public static synchronized boolean removeContainer(Context context) {
        if (!KnoxManager.isContainerValid(context)) {
           return false;
        }
        context.startService(new Intent(context, KnoxService.class)
            .putExtra("cmd", KnoxCommand.REMOVE_CONTAINER.ordinal()));
        return true;
    }

    /**
     * Drops what the server's Knox policy set up: with no Knox policy in force the container is
     * removed, as KnoxPolicyWorker does for a disabled policy.
     */
    public static synchronized boolean resetPolicies(Context context) {
        return removeContainer(context);
    }

    /**
     * Only checks that Knox is enabled; it does not test whether a license is already saved.
     */
    public static synchronized boolean updateLicense(Context context) {
        if (!KnoxManager.isEnabled()) {
            return false;
        }
        context.startService(new Intent(context, KnoxService.class)
             .putExtra("cmd", KnoxCommand.UPDATE_LICENSE.ordinal()));
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        // A missing cmd extra defaults to CREATE_CONTAINER, while an ordinal outside the enum
        // throws ArrayIndexOutOfBoundsException before the switch.
        KnoxCommand cmd = KnoxCommand.values()[intent.getIntExtra("cmd", KnoxCommand.CREATE_CONTAINER.ordinal())];
        switch(cmd) {
        case CREATE_CONTAINER:
            handleCreateContainer(intent);
            break;
        case REMOVE_CONTAINER:
            handleRemoveContainer(intent);
            break;
        case UPDATE_LICENSE:
            handleUpdateLicense(intent);
            break;
        default:
            Log.w(TAG, "Unsupported command " + cmd);
            break;
        }
    }

    /**
     * Limited to receivers holding the enterprise RECEIVER permission, and sent after a container
     * is created or removed so listeners can resync.
     */
    private void sendSyncBroadcast() {
        Intent i = new Intent();
        i.setAction("com.pelsavio.tmmssuite.SYNC");
        sendBroadcast(i, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
    }

    /**
     * Reached from both the ContainerCallback and the creation status receiver. A negative code
     * means failure and is still broadcast as containerId, but only a non-negative code is saved
     * as the container id.
     */
    private void onContainerCreated(int code) {
        if (code < 0) {
            Log.e(TAG, "faile to created container");
        }
        else {
            Log.e(TAG, "container ID is " + code);
            KnoxManager.saveContainerId(this, code);
        }
        // Both broadcasts go out before setDone(true), because releasing waitUntilDone lets
        // handleCreateContainer unregister its receiver and return.
        sendContainerCreationStatus(code);
        sendSyncBroadcast();
        this.setDone(true);
    }

    private void sendContainerCreationStatus(int code) {
        Intent i = new Intent();
        i.setAction("com.pelsavio.knox.container.creation.status")
        .putExtra("containerId", code);
        sendBroadcast(i, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
    }

    /**
     * If a valid container already exists, it reports the saved id and returns without making a
     * request. Otherwise it first obtains a license if none is saved, then requests a container
     * using the password rules of the stored Knox policy and blocks until onContainerCreated runs.
     */
    private void handleCreateContainer(Intent intent) {
        if (KnoxManager.isContainerValid(this)) {
            sendContainerCreationStatus(KnoxManager.getContainerId(this));
            return;
        }

        if (!KnoxManager.getLicense(this)) {
            handleUpdateLicense(intent);
        }

        // handleUpdateLicense just above ends with done set to true, so the flag must be cleared
        // here or the wait below would end at once.
        setDone(false);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Only the status for this service's own request counts; a missing requestId
                    // reads as 0.
                    if (containerRequestId == bundle.getInt("requestId")) {
                        onContainerCreated(bundle.getInt("code"));
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.knox.container.creation.status");
        // Registered before the request is sent, so a status broadcast that arrives quickly is not
        // missed.
        registerReceiver(receiver, filter);

        KnoxPolicy currentPolicy = PolicySharedPreference.getKnoxPolicy(this);
        ContainerCallback containerCreationCallback = new ContainerCallback() {
            @Override
            public void onCreated(int code) {
                onContainerCreated(code);
            }};
        // The returned request id is stored here so the receiver can match its broadcast against
        // it.
        containerRequestId = KnoxManager.getPolicy().createContainer(
            this, containerCreationCallback, currentPolicy.getPwdMinLength(), currentPolicy.getPwdMinComplexChars());
        // Blocks the worker thread in half-second polls. The receiver is delivered on the main
        // thread, so it can still run and end the wait.
        waitUntilDone();
        unregisterReceiver(receiver);
    }

    /**
     * On success it clears the Knox app records, saves -1 as the container id and sends the sync
     * broadcast. The remove status broadcast and setDone(true) happen whether or not removal
     * succeeded.
     */
    private void onContainerRemoved(boolean success) {
        if (success) {
            AppPushDatabase db = AppPushDatabase.getInstance(this);
            db.clearKnoxApps();
            db.close();
            KnoxManager.saveContainerId(this, -1);
            sendSyncBroadcast();
        }
        sendRemoveStatus();
        setDone(true);
    }

    private synchronized void setDone(boolean done) {
        this.done = done;
    }

    private synchronized boolean isDone() {
        return done;
    }

    /**
     * Returns only once setDone(true) has been called. An interrupt is printed and polling
     * continues.
     */
    private void waitUntilDone() {
        while (!isDone()) {
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendRemoveStatus() {
        Intent i = new Intent();
        i.setAction("com.pelsavio.knox.container.remove.status");
        sendBroadcast(i);
    }

    /**
     * With a valid container, it waits for either the RemoveCallback or a removed broadcast for
     * the saved id, and each of these ends in onContainerRemoved. Without a valid container it
     * only sends the remove status. In both cases a saved license is deactivated afterwards.
     */
    private void handleRemoveContainer(Intent intent) {
        if (KnoxManager.isContainerValid(this)) {
            setDone(false);

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                /* Container was deleted*/
                public void onReceive(Context context, Intent intent) {
                    // The removed broadcast nests its data in a Bundle extra named "intent". Its
                    // containerid is matched against the id KnoxManager has saved, so removal of
                    // any other container is ignored.
                    Bundle bundle = intent.getBundleExtra("intent");
                    if (bundle != null) {
                        int containerId = bundle.getInt("containerid");
                        if (KnoxManager.getContainerId(KnoxService.this) == containerId) {
                            onContainerRemoved(true);
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.samsung.knox.container.removed");
            registerReceiver(receiver, filter);

            // The saved container id is read here as the removal target; onContainerRemoved later
            // overwrites it with -1.
            KnoxManager.getPolicy().removeContainer(KnoxService.this, KnoxManager.getContainerId(this), new RemoveCallback() {
                @Override
                public void onResult(boolean success) {
                    onContainerRemoved(success);
                }
              });
              waitUntilDone();
              unregisterReceiver(receiver);
          }
          else {
              sendRemoveStatus();
          }
          // Runs after the container wait has ended, so license deactivation never overlaps
          // container removal.
          if (KnoxManager.getLicense(this)) {
              handleDeactivateLicense(intent);
          }
    }

    private void sendLicenseUpdateStatus(boolean success) {
        Intent i = new Intent();
        i.setAction("com.pelsavio.knox.container.update.license.status")
         .putExtra("result", success);
        sendBroadcast(i, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
    }

    /**
     * Returns true only when the server answers with RC=1 and both license lines are non-empty.
     * The body is read line by line as key=value text. For example, a line "RC=1" sets rc to "1",
     * and "knox_license= X " keeps the trimmed "X". Unknown lines are ignored. Once a response
     * entity exists, both license fields are reset to empty before reading.
     */
    private boolean fetchLicense() {
        String knoxUri = UrlBuilder.getKnoxLicenseUrl(this, true);
        // A null or empty URL ends the fetch with false before any request is made.
        if (knoxUri == null || knoxUri.length() == 0) {
            Log.w(TAG, "no uri");
            return false;
        }
        Log.d(TAG, "Knox License Server Uri is " + knoxUri);

        // Send HTTP GET request directly
        try {
            HttpGet httpGet = new HttpGet(knoxUri);
            HttpResponse response = new TMMSHttpClient(this).executeRequest(httpGet);
            Log.d(TAG, response.toString());
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(entity.getContent()));
                String line = null;
                String rc = "";
                elmLicense = "";
                knoxLicense = "";
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("RC=")) {
                        rc = line.substring("RC=".length()).trim();
                    }
                    else if (line.startsWith("elm_license=")) {
                        elmLicense = line.substring("elm_license=".length()).trim();
                    }
                    else if (line.startsWith("knox_license=")) {
                        knoxLicense = line.substring("knox_license=".length()).trim();
                    }
                }

                // A missing RC line leaves rc empty, which fails parsing and keeps returnCode at
                // -1, counted as failure.
                int returnCode = -1;
                try {
                    returnCode = Integer.valueOf(rc);
                } catch (Exception e) {
                    Log.e(TAG, "Integer.valueOf(return_code) exception");
                }
                if (returnCode != 1) {
                    Log.e(TAG, "Failed to get license from the server.");
                    return false;
                }
                if (elmLicense.length() == 0 || knoxLicense.length() == 0) {
                    Log.e(TAG, "No valid license. elm_license length: "
                                    + elmLicense.length()
                                    + "\t knox_license length: "
                                    + knoxLicense.length());
                    return false;
                }
            } else {
                Log.e(TAG, ">>> responseHandler() response entity is null.");
                return false;
            }
        } catch (ClientProtocolException e) {
            Log.d(TAG, e.toString());
            return false;
        } catch (IOException e) {
            Log.d(TAG, e.toString());
            return false;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return false;
        }
        return true;
    }

    /**
     * Activation runs in two stages linked by broadcasts. elmLicense is passed to the call below,
     * and the receiver waits for the first license status. On error code 0, the receiver passes
     * knoxLicense on and then waits for the knox_license status. A nonzero error at either stage
     * ends the wait.
     */
    private void handleUpdateLicense(Intent intent) {
        if (!fetchLicense()) {
            sendLicenseUpdateStatus(false);
        }
        // Cleared here because a previous command may have left done set to true.
        setDone(false);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("edm.intent.action.license.status".equals(action)) {
                    Bundle bundles = intent.getExtras();
                    if (null == bundles) {
                        Log.e(TAG, "intent.getExtras() returns null.");
                        return;
                    }
                    String license_status = bundles
                            .getString("edm.intent.extra.license.status");
                    int error_code = bundles.getInt("edm.intent.extra.license.errorcode");
                    String packageName = bundles
                            .getString("edm.intent.extra.license.perm_group");
                    int resultType = bundles.getInt("edm.intent.extra.license.result_type");
                    Log.d(TAG, "knoxReceiver >>>: " + license_status
                            + " " + error_code + " " + packageName + " " + resultType);

                    // A failed first stage sets done at once, so the second stage is never
                    // started.
                    if (error_code != 0) {
                        Log.w(TAG, "Activate the ELM license failed");
                        setDone(true);
                    }
                    else {
                        Log.d(TAG, "Begin active knox license");
                        com.b.a.a.b.a.a(KnoxService.this).a(knoxLicense);
                    }
                } else if ("edm.intent.action.knox_license.status".equals(action)) {
                    Bundle bundles = intent.getExtras();
                    if (null == bundles) {
                        Log.e(TAG, "intent.getExtras() returns null.");
                        return;
                    }
                    String knox_license_status = bundles
                            .getString("edm.intent.extra.knox_license.status");
                    int knox_error_code = bundles.getInt("edm.intent.extra.knox_license.errorcode");
                    int actInitiator = bundles
                        .getInt("edm.intent.extra.knox_license.activaton_initiator");
                    int resultType = bundles.getInt("edm.intent.extra.knox_license.result_type");
                    Log.d(TAG, "knoxReceiver >>>: " + knox_license_status
                            + " " + knox_error_code + " " + actInitiator + " " + resultType);
                    if (knox_error_code != 0) {
                        Log.w(TAG, "Activate the KNOX license failed");
                    }
                    else {
                        // Only a zero error code saves the license as held, but this status ends
                        // the wait either way.
                        KnoxManager.saveLicense(KnoxService.this, true);
                    }
                    setDone(true);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("edm.intent.action.license.status");
        filter.addAction("edm.intent.action.knox_license.status");
        // Both actions share one receiver, which branches on the action string.
        registerReceiver(receiver, filter);

        android.app.enterprise.a.a.a(this).a(elmLicense);
        waitUntilDone();
        // The reported result is read back from KnoxManager's saved license flag, not taken from
        // the receiver.
        sendLicenseUpdateStatus(KnoxManager.getLicense(this));
        unregisterReceiver(receiver);
    }

    private void sendDeactivateLicenseStatus(boolean success) {
        Intent i = new Intent();
        i.setAction("com.pelsavio.knox.container.deactivate.license.status")
         .putExtra("result", success);
        sendBroadcast(i, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
    }

    /**
     * Called from handleRemoveContainer when a license is saved. It fetches the license strings
     * again so knoxLicense holds a value to pass below, then waits for one knox_license status
     * broadcast; a zero error code saves the license as not held.
     */
    private void handleDeactivateLicense(Intent intent) {
        if (!fetchLicense()) {
            sendDeactivateLicenseStatus(false);
        }
        setDone(false);
        BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if ("edm.intent.action.knox_license.status".equals(action)) {
                        Bundle bundles = intent.getExtras();
                        if (null == bundles) {
                            Log.d(TAG, "intent.getExtras() returns null.");
                            return;
                        }
                        String knox_license_status = bundles
                                .getString("edm.intent.extra.knox_license.status");
                        int knox_error_code = bundles.getInt("edm.intent.extra.knox_license.errorcode");
                        Log.d(TAG, "knoxReceiver >>>: " + knox_license_status
                                + " " + knox_error_code);
                        if (knox_error_code != 0) {
                            Log.w(TAG, "deactivate the KNOX license failed");
                        }
                        else {
                            KnoxManager.saveLicense(KnoxService.this, false);
                        }
                        // Any knox_license status, successful or not, ends the wait.
                        setDone(true);
                    }
                }
            };

        IntentFilter filter = new IntentFilter();
        filter.addAction("edm.intent.action.knox_license.status");
        registerReceiver(receiver, filter);

        com.b.a.a.b.a.a(this).b(knoxLicense);
        waitUntilDone();
        // Reports the saved license flag as read back after the wait.
        sendDeactivateLicenseStatus(KnoxManager.getLicense(this));
        unregisterReceiver(receiver);
    }
}
