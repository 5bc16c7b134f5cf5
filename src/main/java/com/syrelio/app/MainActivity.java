package com.syrelio.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.quavonex.app.Engine.WebEngine;
import com.syrelio.update.Updater;
import com.syrelio.update.VisualBridge;

/**
 * The app's start: a WebView with the page's three bridges, showing the start page from assets.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        Updater.attach(this, web);
        VisualBridge.attach(this, web);
        web.addJavascriptInterface(new WebEngine(this), "WebEngine");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }
}
