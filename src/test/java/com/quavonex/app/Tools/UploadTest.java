package com.quavonex.app.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quavonex.app.Engine.WebEngine;
import com.syrelio.app.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The upload as the page starts it: WebEngine on MainActivity's WebView, FileDownloader behind it. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
  static final String PLAYLIST = "#EXTM3U\nhttp://media.local/stream\n";

  MockWebServer files = new MockWebServer();
  MockWebServer uploads = new MockWebServer();
  WebEngine engine;
  ShadowWebView page;

  @Before
  public void setUp() throws Exception {
    files.start();
    uploads.start();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    page = shadowOf(web);
    engine = (WebEngine) page.getJavascriptInterface("WebEngine");
  }

  @After
  public void tearDown() throws Exception {
    files.shutdown();
    uploads.shutdown();
  }

  String awaitCallback() throws Exception {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (page.getLastEvaluatedJavascript() != null) return page.getLastEvaluatedJavascript();
    }
    throw new AssertionError("no callback");
  }

  @Test
  public void downloadsThenUploadsAndTellsThePage() throws Exception {
    files.enqueue(new MockResponse().setBody(PLAYLIST));
    uploads.enqueue(new MockResponse().setBody("ok"));
    engine.downloadAndUploadFile(files.url("/list.m3u").toString(), uploads.url("/upload").toString(), "secret", "42");
    assertEquals("window.onUploadResult && onUploadResult(true)", awaitCallback());

    RecordedRequest upload = uploads.takeRequest(1, TimeUnit.SECONDS);
    assertEquals("POST", upload.getMethod());
    assertEquals("secret", upload.getHeader("Authorization"));
    String body = upload.getBody().readString(StandardCharsets.UTF_8);
    assertTrue(body.contains("name=\"token\"\r\nContent-Length: 6\r\n\r\nsecret\r\n"));
    assertTrue(body.contains("name=\"id\"\r\nContent-Length: 2\r\n\r\n42\r\n"));
    assertTrue(body, body.matches("(?s).*name=\"data\"; filename=\"42\\.m3u[^\"]*\"\r\n.*\r\n\r\n" + java.util.regex.Pattern.quote(PLAYLIST) + "\r\n.*"));
    assertEquals(1, uploads.getRequestCount());
  }

  @Test
  public void failuresStopBeforeTheUploadOrReachThePage() throws Exception {
    files.enqueue(new MockResponse().setResponseCode(404));
    engine.downloadAndUploadFile(files.url("/gone.m3u").toString(), uploads.url("/upload").toString(), "secret", "42");
    CountDownLatch downloaded = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
    assertTrue(downloaded.await(10, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, uploads.getRequestCount());
    assertNull(page.getLastEvaluatedJavascript());

    files.enqueue(new MockResponse().setBody(PLAYLIST));
    uploads.shutdown();
    engine.downloadAndUploadFile(files.url("/list.m3u").toString(), uploads.url("/upload").toString(), "secret", "42");
    assertEquals("window.onUploadResult && onUploadResult(false)", awaitCallback());
  }
}
