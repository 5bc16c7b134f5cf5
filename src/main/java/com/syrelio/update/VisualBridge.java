package com.syrelio.update;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** JavaScript bridge that caches external images and plays at most one short sound. */
public final class VisualBridge implements Application.ActivityLifecycleCallbacks {
  /**
   * Weak keys let finished activities be collected. The set is static, so the splash starts once
   * per activity across all bridges.
   */
  private static final Set<Activity> openings =
      Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
  private final Activity activity;
  private final File directory;
  /**
   * A single thread runs fetches one at a time, so a later request sees files written by an
   * earlier one.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Holds the sources queued or downloading, so each source has at most one fetch in flight.
   */
  private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
  private final Handler main = new Handler(Looper.getMainLooper());
  private MediaPlayer player;
  private long deadline;
  private volatile String soundState = "idle";
  /**
   * Only touched from main-handler posts and lifecycle callbacks; consumed limits sound to one
   * attempt per bridge.
   */
  private boolean foreground = false, stopped = true, consumed = false;
  /**
   * Access-ordered map that keeps the three most recently used data URLs in memory.
   */
  private final Map<String, String> hot = Collections.synchronizedMap(
      new LinkedHashMap<String, String>(8, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> entry) {
          return size() > 3;
        }
      });

  private VisualBridge(Activity activity) {
    this.activity = activity;
    directory = new File(activity.getFilesDir(), "visual-v2");
    directory.mkdirs();
    // Lifecycle callbacks keep the foreground flag current; they are unregistered in
    // onActivityDestroyed.
    activity.getApplication().registerActivityLifecycleCallbacks(this);
  }

  public static void attach(Activity activity, WebView view) {
    view.addJavascriptInterface(new VisualBridge(activity), "FireGoodVisualNative");
  }

  private URL allowed(String value) throws Exception {
    URL url = new URL(value);
    String query = url.getQuery();
    // Accepts only https with a host, no credentials in the URL and at most 4096 characters.
    if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getHost().isEmpty()
        || value.length() > 4096) {
      throw new IOException();
    }
    // Rejects any query that appears to carry a credential parameter.
    if (query != null && query.toLowerCase(Locale.ROOT)
        .matches(".*(?:username|password|token|authorization)=.*")) {
      throw new IOException();
    }
    return url;
  }

  /**
   * The cache file name is the 64-character hex SHA-256 of the URL, which is what trim's filter
   * matches.
   */
  private String key(String source) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes("UTF-8"));
    StringBuilder value = new StringBuilder();
    for (byte item : digest) value.append(String.format(Locale.US, "%02x", item & 255));
    return value.toString();
  }

  private File cached(String source) throws Exception {
    return new File(directory, key(source));
  }

  private File fetch(String source, boolean sound) throws Exception {
    URL url = allowed(source);
    File output = cached(source);
    // A cache hit refreshes the modification time so trim evicts the entry last.
    if (output.isFile()) {
      output.setLastModified(System.currentTimeMillis());
      return output;
    }
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // Redirects are not followed, so any 3xx fails the 200 check and only the URL that passed
    // allowed() is contacted.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(3000);
    connection.setReadTimeout(3000);
    connection.setRequestProperty("User-Agent", "Mozilla/5.0 FireGood-Visual/2.0");
    File temporary = new File(directory, output.getName() + ".part");
    try {
      if (connection.getResponseCode() != 200) throw new IOException();
      String declared = connection.getContentType();
      if (declared == null) throw new IOException();
      String mime = declared.split(";")[0].toLowerCase(Locale.ROOT);
      // Sounds accept any audio type; images accept only the listed formats.
      if (sound ? !mime.startsWith("audio/") : !Arrays.asList("image/png", "image/jpeg",
          "image/webp", "image/svg+xml", "image/gif").contains(mime)) {
        throw new IOException();
      }
      int total = 0;
      long started = System.currentTimeMillis();
      try (InputStream input = connection.getInputStream();
          FileOutputStream stream = new FileOutputStream(temporary)) {
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
          total += read;
          // Limits are 6 MiB for sound, 3 MiB for images and 6 s in total, checked after each
          // read.
          if (total > (sound ? 6 : 3) * 1024 * 1024
              || System.currentTimeMillis() - started > 6000) {
            throw new IOException();
          }
          stream.write(buffer, 0, read);
        }
      }
      // An empty body or a failed rename aborts. The .part file is deleted in finally either way,
      // and after a successful rename that delete does nothing.
      if (total == 0 || !temporary.renameTo(output)) throw new IOException();
      // The .mime sidecar is written after the data file; asset() serves an entry only when both
      // exist.
      try (FileOutputStream type = new FileOutputStream(new File(directory,
          output.getName() + ".mime"))) {
        type.write(mime.getBytes("UTF-8"));
      }
      trim();
      return output;
    } finally {
      connection.disconnect();
      temporary.delete();
    }
  }

  private void trim() {
    // Only 64-hex data files count, so .mime and .part files are left out of the total and the
    // sort.
    File[] files = directory.listFiles(file -> file.getName().matches("[a-f0-9]{64}"));
    if (files == null) return;
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    long size = 0;
    for (File file : files) size += file.length();
    for (File file : files) {
      // Deletes oldest first until the total is at most 40 MiB, removing each file's .mime with
      // it.
      if (size <= 40 * 1024 * 1024) break;
      size -= file.length();
      file.delete();
      new File(directory, file.getName() + ".mime").delete();
    }
  }

  private byte[] bytes(File file) throws Exception {
    try (InputStream input = new FileInputStream(file);
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int read; (read = input.read(buffer)) != -1; ) {
        // The same 6 MiB cap as the largest download, so an oversized file fails instead of
        // filling memory.
        if (output.size() + read > 6 * 1024 * 1024) throw new IOException();
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  @JavascriptInterface
  public String asset(String source) {
    try {
      allowed(source);
      String remembered = hot.get(source);
      if (remembered != null) return remembered;
      File file = cached(source);
      File meta = new File(directory, file.getName() + ".mime");
      if (file.isFile() && meta.isFile()) {
        String mime = new String(bytes(meta), "UTF-8");
        // Cached sounds share this directory and are never served as images.
        if (!mime.startsWith("image/")) return "";
        String value = "data:" + mime + ";base64,"
            + Base64.encodeToString(bytes(file), Base64.NO_WRAP);
        hot.put(source, value);
        return value;
      }
      // add returns false when the source is already pending, which prevents duplicate fetches.
      if (pending.add(source)) worker.execute(() -> {
        try {
          fetch(source, false);
        } catch (Exception ignored) {
        } finally {
          pending.remove(source);
        }
      });
    } catch (Exception ignored) {
    }
    return "";
  }

  @JavascriptInterface
  public void prefetchSound(String source) {
    try {
      allowed(source);
      if (pending.add(source)) worker.execute(() -> {
        try {
          fetch(source, true);
        } catch (Exception ignored) {
        } finally {
          pending.remove(source);
        }
      });
    } catch (Exception ignored) {
    }
  }

  @JavascriptInterface
  public boolean beginSplash() {
    synchronized (openings) {
      if (openings.contains(activity)) return false;
      openings.add(activity);
      return true;
    }
  }

  private boolean audible() {
    try {
      AudioManager audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
      NotificationManager notifications = (NotificationManager)
          activity.getSystemService(Activity.NOTIFICATION_SERVICE);
      // Audible only with the normal ringer, a non-zero music volume and no interruption filter
      // active.
      return audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
          && audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0
          && (notifications == null
          || notifications.getCurrentInterruptionFilter()
              == NotificationManager.INTERRUPTION_FILTER_ALL);
    } catch (Exception ignored) {
      return false;
    }
  }

  @JavascriptInterface
  public void sound(String source, int duration) {
    // Posted to the main thread so the flags and the player are used from one thread.
    main.post(() -> {
      if (consumed || duration <= 0) return;
      if (!foreground) {
        soundState = "background";
        return;
      }
      // Consumed is set before the mute check, so a muted attempt also uses up the single play. A
      // background call does not.
      consumed = true;
      stopped = false;
      // The play window is capped at 5 s: a duration of 8000 gives a deadline of now + 5000.
      deadline = SystemClock.elapsedRealtime() + Math.min(5000, duration);
      if (!audible()) {
        soundState = "system_muted";
        return;
      }
      soundState = "loading";
      worker.execute(() -> {
        try {
        File file = fetch(source, true);
        main.post(() -> {
          // Checked again after the download because focus, stop or the deadline may have changed
          // in the meantime.
          if (!foreground || stopped || SystemClock.elapsedRealtime() >= deadline
              || activity.isFinishing() || !audible()) return;
          try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setVolume(.25f, .25f);
            player.setDataSource(file.getAbsolutePath());
            player.setOnPreparedListener(mediaPlayer -> {
              if (foreground && !stopped && SystemClock.elapsedRealtime() < deadline && audible()) {
                mediaPlayer.start();
                soundState = "playing";
              } else release();
            });
            player.setOnCompletionListener(mediaPlayer -> {
              soundState = "completed";
              release();
            });
            player.setOnErrorListener((mediaPlayer, what, value) -> {
              soundState = "media_error";
              release();
              return true;
            });
            player.prepareAsync();
          } catch (Exception ignored) {
            soundState = "media_error";
            release();
          }
        });
        } catch (Exception ignored) {
          soundState = "download_failed";
        }
      });
      // Releases at the same cap whether the sound is still loading or playing.
      main.postDelayed(this::release, Math.min(5000, duration));
    });
  }

  private void release() {
    stopped = true;
    if (player != null) {
      try { player.release(); } catch (Exception ignored) {}
      player = null;
    }
  }

  @JavascriptInterface
  public String diagnostics() {
    // Internal state is exposed only when the package name ends in ".qa".
    return activity.getPackageName().endsWith(".qa")
        ? soundState + ":" + (player != null) + ":" + stopped
        : "unavailable";
  }

  @JavascriptInterface public void stop() { main.post(this::release); }

  @Override public void onActivityResumed(Activity value) { if (value == activity) foreground = true; }
  /**
   * Pausing stops any sound, and clearing foreground keeps a pending one from starting.
   */
  @Override public void onActivityPaused(Activity value) { if (value == activity) { foreground = false; release(); } }
  @Override public void onActivityDestroyed(Activity value) {
    if (value == activity) {
      release();
      // Interrupts running fetches and drops queued ones for this activity.
      worker.shutdownNow();
      hot.clear();
      activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }
  }
  @Override public void onActivityCreated(Activity value, Bundle state) {}
  @Override public void onActivityStarted(Activity value) {}
  @Override public void onActivityStopped(Activity value) {}
  @Override public void onActivitySaveInstanceState(Activity value, Bundle state) {}
}
