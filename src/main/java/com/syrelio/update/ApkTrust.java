package com.syrelio.update;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipFile;

public final class ApkTrust {
  /**
   * Streams the file in 64 KiB chunks so a large APK is never held in memory whole, and returns
   * lowercase hex SHA-256.
   */
  public static String hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] chunk = new byte[1 << 16];
      for (int read; (read = input.read(chunk)) != -1; ) digest.update(chunk, 0, read);
    }
    return hex(digest.digest());
  }

  public static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder();
    // The & 255 maps each signed byte to 0..255 so -1 prints as "ff" with no sign extension; 32
    // digest bytes always give 64 characters.
    for (byte item : bytes) value.append(String.format(Locale.US, "%02x", item & 255));
    return value.toString();
  }

  /**
   * Every failure, including I/O errors, is reported as one SecurityException with a fixed
   * message. A null expected hash skips the hash comparison but never the signer check.
   */
  public static void verify(File file, String expectedHash, Set<String> signers, int sdk) throws Exception {
    try {
      if (!ReleasePolicy.validHash(expectedHash)
          || (expectedHash != null && !hash(file).equalsIgnoreCase(expectedHash))) {
        throw new SecurityException();
      }
      try (ZipFile archive = new ZipFile(file)) {
        // An archive without a manifest or classes.dex is rejected before the costlier signature
        // verification.
        if (archive.getEntry("AndroidManifest.xml") == null || archive.getEntry("classes.dex") == null) {
          throw new SecurityException();
        }
      }
      // Signatures are checked for the given platform version only; the signer set must match exactly.
      ApkVerifier.Result result =
          new ApkVerifier.Builder(file)
              .setMinCheckedPlatformVersion(sdk)
              .setMaxCheckedPlatformVersion(sdk)
              .build()
              .verify();
      if (!result.isVerified()) throw new SecurityException();
      Set<String> fingerprints = new HashSet<>();
      for (X509Certificate certificate : result.getSignerCertificates()) {
        fingerprints.add(hex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())));
      }
      // An empty allowed set always fails, so nothing passes by default; an extra or a missing
      // signer fails too.
      if (signers.isEmpty() || !signers.equals(fingerprints)) throw new SecurityException();
    } catch (Exception ignored) {
      throw new SecurityException("A atualização não pôde ser validada");
    }
  }
}
