package com.syrelio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Set;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;

/** The rules that the updater's jobs rest on: ReleasePolicy and ApkTrust.verify. */
public class RulesTest {

  @Test
  public void newerPrefersTheCodeThenComparesNumericNames() {
    assertTrue(ReleasePolicy.newer(3L, "1.0", 2, "9.0"));
    assertFalse(ReleasePolicy.newer(2L, "9.0", 2, "1.0"));
    assertTrue(ReleasePolicy.newer(null, "1.10", 5, "1.9"));
    assertFalse(ReleasePolicy.newer(null, "1.2", 5, "1.2.0"));
    assertFalse(ReleasePolicy.newer(null, "2.0-beta", 5, "1.0"));
    assertFalse(ReleasePolicy.newer(null, null, 5, "1.0"));
  }

  @Test
  public void validHashTakesNoneOrSixtyFourHexDigits() {
    assertTrue(ReleasePolicy.validHash(null));
    assertTrue(ReleasePolicy.validHash("AB".repeat(32)));
    assertFalse(ReleasePolicy.validHash("ab".repeat(31) + "a"));
    assertFalse(ReleasePolicy.validHash("zz".repeat(32)));
  }

  @Test
  public void dueAfterSixHoursNeverOrABackwardClock() {
    long now = 1_000_000_000L;
    assertTrue(ReleasePolicy.due(now, 0));
    assertFalse(ReleasePolicy.due(now, now - ReleasePolicy.INTERVAL + 1));
    assertTrue(ReleasePolicy.due(now, now - ReleasePolicy.INTERVAL));
    assertTrue(ReleasePolicy.due(now, now + 1));
  }

  @Test
  public void officialUrlAcceptsOnlyTheDownloadAddress() throws Exception {
    assertEquals(ReleasePolicy.DOWNLOAD, ReleasePolicy.officialUrl("/download/app/sample-app"));
    assertEquals(ReleasePolicy.DOWNLOAD, ReleasePolicy.officialUrl(ReleasePolicy.DOWNLOAD));
    assertThrows(SecurityException.class, () -> ReleasePolicy.officialUrl("https://evil.example/download/app/sample-app"));
    assertThrows(SecurityException.class, () -> ReleasePolicy.officialUrl("http://updates.example/download/app/sample-app"));
    assertThrows(SecurityException.class, () -> ReleasePolicy.officialUrl("/download/app/other"));
  }

  @Test
  public void installableNeedsThisPackageAtAHigherCode() {
    assertTrue(ReleasePolicy.installable("com.syrelio.app", 2, 1));
    assertFalse(ReleasePolicy.installable("com.syrelio.app", 1, 1));
    assertFalse(ReleasePolicy.installable("com.other.app", 2, 1));
  }

  @Test
  public void verifyAcceptsOnlyTheTrustedSignerTheHashAndADexArchive() throws Exception {
    HeldCertificate signer = UpdaterTest.SIGNER;
    Set<String> trusted = Set.of(ApkTrust.hex(MessageDigest.getInstance("SHA-256").digest(signer.certificate().getEncoded())));
    File release = write(UpdaterTest.signed("target/release/unsigned.apk", signer));
    ApkTrust.verify(release, ApkTrust.hash(release), trusted, 35);

    File other = write(UpdaterTest.signed("target/release/unsigned.apk", new HeldCertificate.Builder().rsa2048().build()));
    assertThrows(SecurityException.class, () -> ApkTrust.verify(other, null, trusted, 35));
    assertThrows(SecurityException.class, () -> ApkTrust.verify(release, "ab".repeat(32), trusted, 35));
    File noDex = write(UpdaterTest.signed("target/app.ap_", signer));
    assertThrows(SecurityException.class, () -> ApkTrust.verify(noDex, ApkTrust.hash(noDex), trusted, 35));
  }

  static File write(byte[] bytes) throws Exception {
    File file = File.createTempFile("apk", ".apk");
    Files.write(file.toPath(), bytes);
    return file;
  }
}
