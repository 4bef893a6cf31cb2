package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The social privacy scanner, as far as the social site's stand-in (Robolectric's WebView, which loads nothing) lets it run. */
@RunWith(CoreTestRunner.class)
public class SocialPrivacyScannerTest {
    private final Device device = new Device();

    @Test
    public void scannerOpensTheSitesLoginOrTheNoNetworkScreen() {
        MainActivity scanner = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://m.facebook.com/login.php", shadowOf(scanner.storeWebView).getLastLoadedUrl());

        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        scanner = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(NoNetworkActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resultProviderKeepsTheLastResult() {
        Uri uri = Uri.parse("content://com.pelsavio.tmmssuite.enterprise.provider.private/private");
        ContentValues values = new ContentValues();
        values.put("_id", "1");
        values.put("content", "first");
        device.app.getContentResolver().insert(uri, values);
        values.put("content", "second");
        device.app.getContentResolver().update(uri, values, null, null);
        try (Cursor c = device.app.getContentResolver().query(uri, null, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("second", c.getString(c.getColumnIndex("content")));
        }
    }
}
