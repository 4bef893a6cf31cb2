package com.pelsavio.tmmssuite.ikb;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.security.UpdateResultDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IKB: a failed pattern update shows the support link of its failure. */
@RunWith(CoreTestRunner.class)
public class IkbLinkTest {
    private final Device device = new Device();

    @Test
    public void failedUpdateLinksToItsSupportPage() {
        Robolectric.buildActivity(UpdateResultDialog.class, new Intent(device.app, UpdateResultDialog.class)
                .putExtra("logresult", device.app.getString(R.string.update_failed))).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView link = dialog.findViewById(R.id.ikb_support_link);
        assertEquals(View.VISIBLE, link.getVisibility());
        String url = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class)[0].getURL();
        assertTrue(url, url.contains("/ikb/PatternUpdate?product=TMMS25&id=PaU3&lang=en"));
    }
}
