package com.syrelio.update;

import java.net.URI;

public final class ReleasePolicy {
  /**
   * 512 << 20 = 536,870,912 bytes (512 MiB).
   */
  public static final long MAX_APK = 512L << 20;
  /**
   * Six hours in milliseconds: 6 * 60 * 60 * 1000 = 21,600,000.
   */
  public static final long INTERVAL = 6L * 60L * 60L * 1000L;
  public static final String BOOTSTRAP = "https://updates.example/api/v1/apps/sample-app/bootstrap";
  public static final String DOWNLOAD = "https://updates.example/download/app/sample-app";

  public static String officialUrl(String reference) throws Exception {
    URI allowed = new URI(BOOTSTRAP);
    // Relative references resolve against BOOTSTRAP, so "/download/app/sample-app" becomes exactly
    // DOWNLOAD and passes the check below.
    URI target = allowed.resolve(reference);
    // Only the single official download address is accepted.
    if (!DOWNLOAD.equals(target.toString())) throw new SecurityException();
    return target.toString();
  }

  // A server version code takes precedence; otherwise numeric version names are compared.
  public static boolean newer(Long serverCode, String serverName, long installedCode, String installedName) {
    if (serverCode != null) return serverCode > installedCode;
    // Both names must be dot-separated digits; null or any other form means not newer.
    if (serverName == null || installedName == null || !serverName.matches("[0-9]+(\\.[0-9]+)*") || !installedName.matches("[0-9]+(\\.[0-9]+)*")) return false;
    String[] server = serverName.split("\\.");
    String[] local = installedName.split("\\.");
    try {
      // Missing parts count as 0, so 1.2 equals 1.2.0, and parts compare numerically, so 1.10 is
      // newer than 1.9.
      for (int index = 0; index < Math.max(server.length, local.length); index++) {
        long remote =
            index < server.length ? Long.parseLong(server[index]) : 0L;
        long installed = index < local.length ? Long.parseLong(local[index]) : 0L;
        if (remote != installed) return remote > installed;
      }
      return false;
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  public static boolean validHash(String value) {
    // Null is accepted and means no hash comparison; otherwise exactly 64 hex digits in either
    // case.
    return value == null || value.matches("(?i)[0-9a-f]{64}");
  }

  public static boolean due(long now, long lastCheck) {
    // A zero lastCheck means never checked. A clock that moved backwards (now < lastCheck) also
    // forces a check.
    return lastCheck == 0L || now < lastCheck || now - lastCheck >= INTERVAL;
  }

  public static boolean installable(String packageName, long candidateCode, long installedCode) {
    return "com.syrelio.app".equals(packageName) && candidateCode > installedCode;
  }
}
