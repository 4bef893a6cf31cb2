package com.pelsavio.tmmssuite.wtp.ui;

import android.content.Intent;
import android.webkit.WebView;

import com.pelsavio.tmmssuite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BlockPageWebView shows the block page that fits the block type, with the blocked address escaped. */
@RunWith(RobolectricTestRunner.class)
public class BlockPageWebViewTest {

    private String show(int blockType, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlockPageWebView.class)
                .putExtra("blocktype", blockType).putExtra("type", 92).putExtra("score", 12).putExtra("risk", 3)
                .putExtra("url", url).putExtra("browsername", "com.android.browser");
        BlockPageWebView screen = Robolectric.buildActivity(BlockPageWebView.class, intent).setup().get();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) screen.findViewById(R.id.webview_compontent))
                .getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", page.baseUrl);
        return page.data;
    }

    @Test
    public void reputationBlockShowsTheAddressCategoryAndRisk() {
        String page = show(0, "malware.example/a?b=<c>");
        assertTrue(page, page.contains("malware.example/a?b=&lt;c&gt;"));
        assertTrue(page, page.contains(RuntimeEnvironment.getApplication().getString(R.string.block_type_name_92)));
        assertTrue(page, page.contains(RuntimeEnvironment.getApplication().getString(R.string.risk_type_name_3)));
    }

    @Test
    public void blockedListPagesServeTheLocalAndTheServerList() {
        String local = show(2, "listed.example/");
        assertTrue(local, local.contains("listed.example/"));
        assertEquals(local, show(5, "listed.example/"));
    }
}
