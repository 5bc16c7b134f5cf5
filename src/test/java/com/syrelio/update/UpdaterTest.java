package com.syrelio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;


import com.android.apksig.ApkSigner;
import com.syrelio.app.MainActivity;
import com.syrelio.stubs.UpdatePanel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The updater's jobs, each from its real start, against the panel's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  static final HeldCertificate SIGNER = new HeldCertificate.Builder().rsa2048().build();
  static final String RELEASE = "content://com.syrelio.app.updates/updates/release.apk";

  Application app;
  PackageManager pm;
  File updates;
  UpdatePanel panel;
  Updater u;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    pm = app.getPackageManager();
    updates = new File(app.getCacheDir(), "updates");
    SigningInfo installed = new SigningInfo();
    shadowOf(installed).setSignatures(new Signature[] {new Signature(SIGNER.certificate().getEncoded())});
    shadowOf(pm).getInternalMutablePackageInfo("com.syrelio.app").signingInfo = installed;
    ResolveInfo installer = new ResolveInfo();
    installer.activityInfo = new ActivityInfo();
    installer.activityInfo.packageName = "com.android.packageinstaller";
    installer.activityInfo.name = "InstallStart";
    installer.activityInfo.applicationInfo = new ApplicationInfo();
    installer.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_INSTALL_PACKAGE)
        .setDataAndType(Uri.parse(RELEASE), "application/vnd.android.package-archive"), installer);
    panel = new UpdatePanel(release(SIGNER));
    fresh();
  }

  @After
  public void tearDown() throws Exception {
    panel.server.shutdown();
  }

  /** The updater as a new process starts it; FileProvider's roots are per process too. */
  void fresh() throws Exception {
    Field singleton = Updater.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    singleton.set(null, null);
    Field roots = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
    roots.setAccessible(true);
    ((java.util.Map<?, ?>) roots.get(null)).clear();
    u = Updater.get(app);
  }

  /** The release at version 2 signed by signer, registered with the host as Android would parse it. */
  byte[] release(HeldCertificate signer) throws Exception {
    byte[] apk = signed("target/release/unsigned.apk", signer);
    File parsed = File.createTempFile("release", ".apk");
    Files.write(parsed.toPath(), apk);
    PackageInfo archive = pm.getPackageArchiveInfo(parsed.getPath(), 0);
    shadowOf(pm).setPackageArchiveInfo(new File(updates, "release.part").getPath(), archive);
    shadowOf(pm).setPackageArchiveInfo(new File(updates, "release.apk").getPath(), archive);
    return apk;
  }

  static byte[] signed(String unsigned, HeldCertificate signer) throws Exception {
    File output = File.createTempFile("signed", ".apk");
    ApkSigner.SignerConfig config = new ApkSigner.SignerConfig.Builder(
        "release", signer.keyPair().getPrivate(), List.of(signer.certificate())).build();
    new ApkSigner.Builder(List.of(config)).setInputApk(new File(unsigned)).setOutputApk(output).build().sign();
    return Files.readAllBytes(output.toPath());
  }

  /** Runs what the worker and the main thread have queued until both are quiet. */
  void settle() throws Exception {
    for (int round = 0; round < 3; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      u.worker.submit(() -> {}).get();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  UpdateActivity open(boolean download) {
    return Robolectric.buildActivity(UpdateActivity.class,
        new Intent(app, UpdateActivity.class).putExtra("download", download)).setup().get();
  }

  String status(UpdateActivity activity) { return activity.status.getText().toString(); }

  void assertNoFiles() {
    assertFalse(new File(updates, "release.apk").exists());
    assertFalse(new File(updates, "release.part").exists());
  }

  Updater.Bridge bridge(MainActivity main) {
    WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    return (Updater.Bridge) shadowOf(web).getJavascriptInterface("FireGoodUpdaterNative");
  }

  @Test
  public void manualCheckShowsTheOfferTheLatestOrNoConnection() throws Exception {
    UpdateActivity activity = open(false);
    activity.check.performClick();
    settle();
    assertEquals("Nova versão disponível", status(activity));
    assertTrue(activity.details.getText().toString().contains("Versão 2.0\n"));
    assertTrue(activity.details.getText().toString().endsWith(" MB"));

    panel.apk = Files.readAllBytes(Paths.get("target/app.ap_"));
    activity.check.performClick();
    settle();
    assertEquals("Aplicativo atualizado", status(activity));

    panel.server.shutdown();
    activity.check.performClick();
    settle();
    assertEquals("Sem conexão com o painel. Verifique sua internet.", status(activity));
  }

  @Test
  public void pageCheckOffersEachVersionOnce() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Updater.Bridge bridge = bridge(main);
    bridge.check("startup");
    settle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(dialog);
    assertTrue(shadowOf(dialog).isCancelable());
    assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

    int requests = panel.server.getRequestCount();
    bridge.check("login");
    settle();
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(panel.server.getRequestCount() > requests);

    requests = panel.server.getRequestCount();
    bridge.check("periodic");
    bridge.check("resume");
    settle();
    assertEquals(requests, panel.server.getRequestCount());

    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(started.getBooleanExtra("download", false));

    panel.required = true;
    fresh();
    bridge.check("startup");
    settle();
    AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(required != dialog && required.isShowing());
    assertFalse(shadowOf(required).isCancelable());
    assertEquals(View.GONE, required.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
  }

  @Test
  public void settingsOpensTheUpdateScreen() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge(main).settings();
    assertEquals(UpdateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void downloadValidatesThenInstallsByItself() throws Exception {
    shadowOf(pm).setCanRequestPackageInstalls(true);
    List<String> seen = new ArrayList<>();
    u.listen(() -> seen.add(u.status));
    UpdateActivity activity = open(false);
    activity.check.performClick();
    settle();
    activity.download.performClick();
    settle();
    assertTrue(seen.toString(), seen.contains("Download validado. Pronto para instalar."));
    assertEquals("Aguardando confirmação no instalador do Android", status(activity));
    ShadowActivity.IntentForResult installing = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, installing.intent.getAction());
    assertEquals(RELEASE, installing.intent.getData().toString());

    shadowOf(activity).receiveResult(installing.intent, Activity.RESULT_OK, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Instalação concluída", status(activity));
    assertNoFiles();
  }

  @Test
  public void downloadRejectsAWrongHashOrAnotherSigner() throws Exception {
    panel.sha256 = "ab".repeat(32);
    UpdateActivity activity = open(true);
    settle();
    assertEquals("A atualização não pôde ser validada", status(activity));
    assertNoFiles();

    panel.sha256 = null;
    panel.apk = release(new HeldCertificate.Builder().rsa2048().build());
    activity.download.performClick();
    settle();
    assertEquals("A atualização não pôde ser validada", status(activity));
    assertNoFiles();
  }

  @Test
  public void cancelStopsTheDownload() throws Exception {
    panel.slow = true;
    UpdateActivity activity = open(true);
    for (long end = System.currentTimeMillis() + 10_000; u.progress <= 0 && System.currentTimeMillis() < end; ) Thread.sleep(20);
    assertTrue(u.downloading && u.progress > 0);
    activity.cancel.performClick();
    settle();
    assertEquals("Download interrompido. Tente novamente.", status(activity));
    assertNoFiles();
  }

  @Test
  public void installAsksForTheSourceThenStartsTheSystemInstaller() throws Exception {
    shadowOf(pm).setCanRequestPackageInstalls(false);
    UpdateActivity activity = open(true);
    settle();
    assertTrue(new File(updates, "release.apk").exists());
    ShadowActivity.IntentForResult source = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, source.intent.getAction());
    assertEquals("package:com.syrelio.app", source.intent.getDataString());
    shadowOf(activity).receiveResult(source.intent, Activity.RESULT_CANCELED, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Toque em Instalar para continuar após permitir esta fonte.", status(activity));

    shadowOf(pm).setCanRequestPackageInstalls(true);
    activity.install.performClick();
    settle();
    ShadowActivity.IntentForResult installing = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(RELEASE, installing.intent.getData().toString());
    assertEquals("com.android.packageinstaller", installing.intent.getComponent().getPackageName());
    shadowOf(activity).receiveResult(installing.intent, Activity.RESULT_CANCELED, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Instalação cancelada ou não concluída. Você pode tentar novamente.", status(activity));
    assertNoFiles();
  }

  @Test
  public void leftoversOfAnEarlierProcessAreDeleted() throws Exception {
    updates.mkdirs();
    Files.write(new File(updates, "release.part").toPath(), new byte[] {1});
    Files.write(new File(updates, "release.apk").toPath(), new byte[] {1});
    fresh();
    assertEquals("Download anterior interrompido. Verifique e tente novamente.", status(open(false)));
    assertNoFiles();
  }
}
