package com.syrelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavonex.app.Engine.WebEngine;
import com.syrelio.update.UpdateActivity;
import com.syrelio.update.Updater;
import com.syrelio.update.VisualBridge;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as its launcher does: README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheThreeBridgesAndTheStartPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadow.getJavascriptInterface("FireGoodUpdaterNative") instanceof Updater.Bridge);
        assertTrue(shadow.getJavascriptInterface("FireGoodVisualNative") instanceof VisualBridge);
        assertTrue(shadow.getJavascriptInterface("WebEngine") instanceof WebEngine);
        assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("index.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("FireGoodUpdaterNative.check('startup')"));
            assertTrue(html.contains("FireGoodUpdaterNative.settings()"));
        }
        System.out.println("MainActivity started: " + shadow.getLastLoadedUrl());
    }

    @Test
    public void updateScreenShowsTheInstalledVersion() {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String details = ((TextView) root.getChildAt(1)).getText().toString();
        assertTrue(details, details.startsWith("Versão instalada: 1.0 (1)"));
    }
}
