package com.syrelio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syrelio.app.MainActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The page's image cache and sound, called on the bridge registered on MainActivity's WebView. */
@RunWith(RobolectricTestRunner.class)
public class VisualBridgeTest {
  static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

  MockWebServer media = new MockWebServer();
  String base;
  ActivityController<MainActivity> controller;
  VisualBridge bridge;
  File cache;
  final List<ShadowMediaPlayer> players = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    media.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    media.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (path.startsWith("/missing")) return new MockResponse().setResponseCode(404);
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".ogg") ? "audio/ogg" : "text/html";
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(PNG));
      }
    });
    media.start();
    base = "https://localhost:" + media.getPort();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    bridge = (VisualBridge) shadowOf(web).getJavascriptInterface("FireGoodVisualNative");
    cache = new File(controller.get().getFilesDir(), "visual-v2");
    AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
  }

  @After
  public void tearDown() throws Exception {
    media.shutdown();
  }

  static void await(BooleanSupplier done) throws Exception {
    for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }
  }

  String cachedAsset(String url) throws Exception {
    String[] value = {""};
    await(() -> !(value[0] = bridge.asset(url)).isEmpty());
    return value[0];
  }

  @Test
  public void assetIsFetchedOnceThenServedAsADataUrl() throws Exception {
    String url = base + "/logo.png";
    assertEquals("", bridge.asset(url));
    assertEquals("data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP), cachedAsset(url));
    assertEquals(1, media.getRequestCount());
  }

  @Test
  public void assetRefusesAndCachesNothingElse() throws Exception {
    String[] refused = {"http://localhost:" + media.getPort() + "/plain.png", base + "/a.png?token=1",
        base + "/page.html", base + "/missing.png"};
    for (String url : refused) assertEquals("", bridge.asset(url));
    cachedAsset(base + "/after.png");
    for (String url : refused) assertEquals(url, "", bridge.asset(url));
    assertEquals(3, media.getRequestCount());
    assertEquals(2, cache.list().length);
  }

  @Test
  public void prefetchedSoundIsNoImage() throws Exception {
    String url = base + "/beep.ogg";
    bridge.prefetchSound(url);
    await(() -> cache.list().length == 2);
    assertEquals("", bridge.asset(url));
    assertEquals(1, media.getRequestCount());
  }

  @Test
  public void splashBeginsOncePerActivity() {
    assertTrue(bridge.beginSplash());
    assertFalse(bridge.beginSplash());
  }

  @Test
  public void soundPlaysOnceAndIsReleasedByItsCap() throws Exception {
    String url = base + "/beep.ogg";
    bridge.sound(url, 8000);
    await(() -> !players.isEmpty() && players.get(0).isReallyPlaying());
    bridge.sound(url, 8000);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
    assertEquals(1, players.size());
    assertTrue(players.get(0).isReallyPlaying());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    assertEquals(1, media.getRequestCount());
  }

  @Test
  public void soundIsSilentInTheBackgroundAndEndsOnStop() throws Exception {
    String url = base + "/beep.ogg";
    controller.pause();
    bridge.sound(url, 3000);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, media.getRequestCount());
    controller.resume();
    bridge.sound(url, 3000);
    await(() -> !players.isEmpty() && players.get(0).isReallyPlaying());
    bridge.stop();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
  }

  @Test
  public void diagnosticsAreUnavailableInTheApp() {
    assertEquals("unavailable", bridge.diagnostics());
  }

  @Test
  public void trimKeepsFortyMebibytesOldestFirstWithTheirTypes() throws Exception {
    cache.mkdirs();
    File[] old = new File[3];
    for (int index = 0; index < 3; index++) {
      old[index] = new File(cache, String.valueOf(index).repeat(64));
      try (RandomAccessFile file = new RandomAccessFile(old[index], "rw")) { file.setLength(15L << 20); }
      Files.write(new File(cache, old[index].getName() + ".mime").toPath(), "image/png".getBytes(StandardCharsets.UTF_8));
      old[index].setLastModified(1_000_000L * (index + 1));
    }
    cachedAsset(base + "/new.png");
    assertFalse(old[0].exists());
    assertFalse(new File(cache, old[0].getName() + ".mime").exists());
    assertTrue(old[1].exists() && old[2].exists());
    assertEquals(6, cache.list().length);
  }
}
