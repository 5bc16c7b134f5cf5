package com.quavonex.app.Engine;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.quavonex.app.Tools.FileDownloader;

/**
 * The page's way into the upload, registered on the app's WebView as "WebEngine", and the way its
 * result gets back to the page.
 */
public class WebEngine {

    private final Activity activity;

    public WebEngine(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called by the page. FileDownloader starts an AsyncTask, so it is run on the UI thread.
     */
    @JavascriptInterface
    public void downloadAndUploadFile(String fileUrl, String uploadUrl, String token, String id) {
        activity.runOnUiThread(() -> new FileDownloader().downloadAndUploadFile(activity, fileUrl, uploadUrl, token, id));
    }

    /**
     * Calls the page's onUploadResult(success) on the activity's WebView; callers are on the UI
     * thread.
     */
    public void sendCallback(boolean success) {
        WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view.evaluateJavascript("window.onUploadResult && onUploadResult(" + success + ")", null);
    }
}
