/*
 * Stand-in for the update panel at https://updates.example, which can't be had here. A local
 * HTTPS server that holds one release APK and serves the bootstrap feed computed from it and its
 * bytes. The JVM's proxy setting points the app at it, as a tunnel to updates.example, and the JVM
 * is told to trust its certificate; the app's FEED, BOOTSTRAP and DOWNLOAD stay as they are.
 */
package com.syrelio.stubs;

import com.android.apksig.apk.ApkUtils;
import com.android.apksig.internal.apk.AndroidBinXmlParser;
import com.android.apksig.util.DataSources;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class UpdatePanel extends Dispatcher {
  public final MockWebServer server = new MockWebServer();
  /** The release it serves. */
  public volatile byte[] apk;
  /** The sha256 the feed gives; null gives the served bytes' own. */
  public volatile String sha256;
  public volatile boolean required, slow;

  public UpdatePanel(byte[] apk) throws Exception {
    this.apk = apk;
    HeldCertificate certificate = new HeldCertificate.Builder()
        .addSubjectAlternativeName("updates.example").build();
    HandshakeCertificates served = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
    HandshakeCertificates trusted = new HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate()).build();
    server.setDispatcher(this);
    server.useHttps(served.sslSocketFactory(), true);
    server.start();
    HttpsURLConnection.setDefaultSSLSocketFactory(trusted.sslSocketFactory());
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
  }

  @Override public MockResponse peek() { return tunnel(); }

  @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
    if ("CONNECT".equals(request.getMethod())) return tunnel();
    try {
      switch (request.getPath()) {
        case "/api/v1/apps/app/bootstrap":
          return new MockResponse().setHeader("Content-Type", "application/json").setBody(feed());
        case "/download/app/sample-app":
          MockResponse bytes = new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
              .setBody(new Buffer().write(apk));
          return slow ? bytes.throttleBody(512, 1, TimeUnit.SECONDS) : bytes;
        default:
          return new MockResponse().setResponseCode(404);
      }
    } catch (Exception error) {
      return new MockResponse().setResponseCode(500);
    }
  }

  private static MockResponse tunnel() {
    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
  }

  String feed() throws Exception {
    byte[] release = apk;
    ByteBuffer manifest = ApkUtils.getAndroidManifest(DataSources.asDataSource(ByteBuffer.wrap(release)));
    long code = ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate());
    String hash = sha256;
    if (hash == null) {
      StringBuilder hex = new StringBuilder();
      for (byte item : MessageDigest.getInstance("SHA-256").digest(release)) hex.append(String.format(Locale.US, "%02x", item & 255));
      hash = hex.toString();
    }
    return String.format(Locale.US, "{\"latest_release\": {\"url\": \"/download/app/sample-app\", \"version_code\": %d, "
        + "\"version_name\": \"%s\", \"size_bytes\": %d, \"sha256\": \"%s\", \"update_required\": %b}}",
        code, versionName(manifest), release.length, hash, required);
  }

  private static String versionName(ByteBuffer manifest) throws Exception {
    AndroidBinXmlParser parser = new AndroidBinXmlParser(manifest);
    for (int event = parser.getEventType(); event != AndroidBinXmlParser.EVENT_END_DOCUMENT; event = parser.next()) {
      if (event != AndroidBinXmlParser.EVENT_START_ELEMENT || !"manifest".equals(parser.getName())) continue;
      for (int index = 0; index < parser.getAttributeCount(); index++) {
        if ("versionName".equals(parser.getAttributeName(index))) return parser.getAttributeStringValue(index);
      }
    }
    return "";
  }
}
