/*
 * Checks that each help row opens HelpDetailActivity and that the detail screen loads the matching
 * bundled page into its WebView. Rows and page names are paired by index, and each page must exist
 * in the assets with content.
 */
package com.branolin.ble.ui.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.branolin.ble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void eachRowOpensItsPageInTheWebView() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        int[] rows = {R.id.layout_spd, R.id.layout_power};
        String[] pages = {"help_spd.html", "help_power.html"};
        for (int i = 0; i < rows.length; i++) {
            help.findViewById(rows[i]).performClick();
            // Runs the tasks the click posted, so the started activity is recorded before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(help).getNextStartedActivity();
            assertEquals(HelpDetailActivity.class.getName(), intent.getComponent().getClassName());
            HelpDetailActivity detail = Robolectric.buildActivity(HelpDetailActivity.class, intent).setup().get();
            WebView webView = detail.findViewById(R.id.webView);
            assertEquals("file:///android_asset/" + pages[i], shadowOf(webView).getLastLoadedUrl());
            // InputStream.read returns -1 on an empty stream, so a result above zero means the
            // asset opened and its first byte is nonzero.
            assertTrue(detail.getAssets().open(pages[i]).read() > 0);
        }
    }
}
