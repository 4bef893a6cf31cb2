package com.pelsavio.tmmssuite.enterprise.ui;

import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.util.jni.TmEncrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app store opens the server's store page for this device and keeps the sign-in that the user gives, encrypted. */
@RunWith(CoreTestRunner.class)
public class AppStoreWebViewTest {
    private final Device device = new Device();

    @Test
    public void opensTheStoreOfTheDeviceAndKeepsTheSignIn() throws Exception {
        EnterpriseServer server = new EnterpriseServer();
        device.enrol(server);
        server.close();
        AppStoreWebView store = Robolectric.setupActivity(AppStoreWebView.class);
        WebView web = (WebView) store.findViewById(R.id.store_webviw);
        assertEquals("http://127.0.0.1:" + server.port() + "/officescan/pls_tmms_cgi/cgiShowApp.dll?ID=" + RegisterSharedPreferencesHandler.getDeviceGuid(device.app), shadowOf(web).getLastLoadedUrl());

        String[] given = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        };
        // the sign-in of the enrolment (an empty one) is tried first, and the server asks again
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "store");
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "store");
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) signIn.findViewById(R.id.appstore_user)).setText("alice");
        ((EditText) signIn.findViewById(R.id.appstore_pwd)).setText("secret");
        signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("alice", given[0]);
        assertEquals("secret", given[1]);
        String kept = device.app.getSharedPreferences("share_preference", Context.MODE_PRIVATE).getString("AUTH_PASSWORD", null);
        assertNotEquals("secret", kept);
        assertEquals("secret", TmEncrypt.decryptStr(kept));
    }
}
