/*
 * Checks a release feed for a newer build of the app, downloads the APK, verifies it and hands it
 * to the Android package installer. A WebView triggers checks through Bridge. Both check and
 * download call fetchRelease on one worker thread, and the checking and downloading flags keep
 * them from overlapping. Results are shared through volatile fields such as release, available,
 * status and progress, and every change calls changed() to rerun the registered listeners on the
 * main thread. The expected order is a check or download, then install, then result when the
 * installer or settings screen returns.
 */
package com.syrelio.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class Updater {
    private static final String FEED = "https://updates.example/api/v1/apps/app/bootstrap";
    private static final String PREFS = "firegood.updater";
    private static final String LAST_KEY = "last_check";
    private static final String RELEASE_KEY = "last_release";
    /**
     * Both request codes are matched in result to tell an installer return from a return from the
     * unknown-sources settings screen.
     */
    private static final int PACKAGE_INSTALL_REQUEST = 4101;
    private static final int SOURCE_SETTINGS_REQUEST = 4102;
    /**
     * There is one instance per process, created lazily by get.
     */
    private static Updater singleton;

    /**
     * A WebView page reaches this object once attach registers it. It holds the activity weakly,
     * so a page that outlives its activity gets no-ops instead of keeping the activity alive.
     */
    public static final class Bridge {
        final WeakReference<Activity> activity;
        Bridge(Activity value) { activity = new WeakReference<>(value); }
        @JavascriptInterface public void check(String trigger) {
            Activity current = activity.get();
            if (current == null) return;
            // Only the three known trigger names are accepted, and any other value returns
            // silently.
            if (!java.util.Arrays.asList("startup", "login", "periodic").contains(trigger)) return;
            Updater updater = Updater.get(current);
            // JavascriptInterface calls arrive off the UI thread, so the work is posted to the
            // main handler. A trigger other than "periodic" counts as manual and skips the
            // due-time gate. The dialog is offered only if a newer release was found and the
            // activity is still usable.
            updater.main.post(() -> updater.check(!"periodic".equals(trigger), () -> {
                if (updater.available && !current.isFinishing() && !current.isDestroyed()) updater.offer(current);
            }));
        }
        @JavascriptInterface public void settings() {
            Activity current = activity.get();
            // UpdateActivity is started on the UI thread because this call also arrives from the
            // WebView's own thread.
            if (current != null) current.runOnUiThread(() -> current.startActivity(new Intent(current, UpdateActivity.class)));
        }
    }

    final Context context;
    final SharedPreferences prefs;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The worker writes these fields and the main thread reads them. checking and downloading also
     * act as the busy guard inside the synchronized check and download.
     */
    volatile boolean checking, downloading, cancelled, available;
    volatile JSONObject release;
    volatile HttpURLConnection connection;
    volatile long checked;
    volatile String status = "Nenhuma verificação nesta sessão";
    /**
     * A value of -1 means no known percentage. It runs 0 to 99 while bytes arrive with a known
     * size and becomes 100 only after validation.
     */
    volatile int progress = -1;
    /**
     * Holds the version key last shown in a dialog, so the same release is offered at most once
     * per process.
     */
    String offered = "";
    long installedCode;
    String installedName;
    /**
     * This is the final, validated APK path. In-progress bytes go to release.part beside it, and
     * the rename happens only after all checks pass.
     */
    File file;
    /**
     * changed() iterates over a copy of this list, so a listener can unlisten itself while it
     * runs.
     */
    private final List<Runnable> listeners = new ArrayList<>();

    private Updater(Context value) {
        context = value;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        checked = prefs.getLong(LAST_KEY, 0);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installedCode = packageInfo.getLongVersionCode();
            installedName = packageInfo.versionName;
        } catch (Exception error) { installedName = "Indisponível"; }
        File directory = new File(context.getCacheDir(), "updates");
        directory.mkdirs();
        file = new File(directory, "release.apk");
        // A leftover APK or partial file from an earlier session is deleted here. install
        // therefore never uses a file that this session did not download and verify, and the
        // status tells the user the download was interrupted.
        boolean interrupted = file.exists() || new File(directory, "release.part").exists();
        file.delete(); new File(directory, "release.part").delete();
        if (interrupted) status = "Download anterior interrompido. Verifique e tente novamente.";
        // Restores the last normalized release from preferences. If the stored text can't be
        // parsed, release stays null.
        try { release = new JSONObject(prefs.getString(RELEASE_KEY, "{}")); } catch (Exception ignored) {}
    }

    static synchronized Updater get(Context context) {
        // The application context is stored so the process-wide singleton never holds an Activity.
        if (singleton == null) singleton = new Updater(context.getApplicationContext());
        return singleton;
    }

    public static void attach(Activity activity, WebView webView) {
        webView.addJavascriptInterface(new Bridge(activity), "FireGoodUpdaterNative");
    }

    void listen(Runnable runnable) { listeners.add(runnable); }
    void unlisten(Runnable runnable) { listeners.remove(runnable); }
    void changed() { main.post(() -> { for (Runnable listener : new ArrayList<>(listeners)) listener.run(); }); }

    void offer(Activity activity) {
        // The key prefers version_code and falls back to version_name, so a release with code 42
        // gives "42". A null release gives "", which equals the initial offered value, so no
        // dialog is shown.
        String version = release == null ? "" : release.optString("version_code", release.optString("version_name"));
        if (version.equals(offered)) return;
        offered = version;
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle("Nova versão do FireGood")
                .setMessage(description())
                .setPositiveButton("Atualizar agora", (item, button) -> activity.startActivity(new Intent(activity, UpdateActivity.class).putExtra("download", true)))
                .setCancelable(!required());
        if (!required()) dialog.setNegativeButton("Mais tarde", null);
        dialog.show();
    }

    boolean required() { return release != null && release.optBoolean("update_required", false); }

    synchronized void check(boolean manual, Runnable complete) {
        // A non-manual check runs only when ReleasePolicy.due accepts the time since the last
        // check. Manual checks skip that gate but are still refused while a check or download is
        // running.
        if (checking || downloading || (!manual && !ReleasePolicy.due(System.currentTimeMillis(), checked))) return;
        checking = true; status = "Verificando atualizações…"; changed();
        // complete is posted only after checking is cleared in the finally block, so a callback
        // that starts another check isn't rejected as busy.
        worker.execute(() -> {
            try { fetchRelease(); status = available ? "Nova versão disponível" : "Aplicativo atualizado"; }
            catch (Exception error) { available = false; status = networkMessage(error, "Não foi possível verificar atualizações. Tente novamente."); }
            finally { checking = false; changed(); if (complete != null) main.post(complete); }
        });
    }

    String description() {
        if (release == null) return "";
        long bytes = release.optLong("size_bytes", 0);
        // Bytes are shown in MiB with one decimal. For example, 15728640 / 1048576 = 15.0 gives
        // "15.0 MB", and zero or a missing size gives the fallback text.
        return "Versão " + release.optString("version_name", "não informada") + "\n" + (bytes > 0 ? String.format(Locale.US, "%.1f MB", bytes / 1048576d) : "Tamanho não informado pelo painel");
    }

    HttpURLConnection open(String value) throws Exception {
        HttpURLConnection current = (HttpURLConnection) new URL(value).openConnection();
        // Redirects are not followed. A 3xx response fails the 200 check, so only the exact URL is
        // ever read.
        current.setInstanceFollowRedirects(false);
        current.setConnectTimeout(15_000); current.setReadTimeout(20_000);
        current.setRequestProperty("User-Agent", "Mozilla/5.0 FireGood-Updater/1.0");
        // Identity encoding keeps the body uncompressed, so the bytes counted in download can be
        // compared with the declared Content-Length.
        current.setRequestProperty("Accept-Encoding", "identity");
        return current;
    }

    void fetchRelease() throws Exception {
        // The timestamp is saved before the request, so a failed attempt also counts toward the
        // due-time gate.
        checked = System.currentTimeMillis();
        prefs.edit().putLong(LAST_KEY, checked).apply();
        HttpURLConnection current = open(FEED);
        try {
            if (current.getResponseCode() != 200) throw new IOException();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream stream = current.getInputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = stream.read(buffer)) != -1) {
                    // The feed body is capped at 1 MiB, and a larger response aborts the read.
                    if (body.size() + read > 1_048_576) throw new IOException();
                    body.write(buffer, 0, read);
                }
            }
            JSONObject latest = new JSONObject(body.toString("UTF-8")).optJSONObject("latest_release");
            // A feed without latest_release clears both the in-memory and the cached release.
            if (latest == null) { release = null; available = false; prefs.edit().remove(RELEASE_KEY).apply(); return; }
            // The feed URL goes through ReleasePolicy.officialUrl here, and the stored URL passes
            // through it again in download before it is opened.
            String url = ReleasePolicy.officialUrl(latest.getString("url"));
            String sha = latest.isNull("sha256") ? null : latest.getString("sha256");
            if (!ReleasePolicy.validHash(sha)) throw new SecurityException();
            Long code = null;
            // version_code may arrive as a number or a string. Its text must be digits only, so 42
            // or "42" becomes 42L and "12a" is rejected. An overlong digit string fails in
            // parseLong and also aborts the check.
            if (!latest.isNull("version_code")) { String value = String.valueOf(latest.get("version_code")); if (!value.matches("[0-9]+")) throw new SecurityException(); code = Long.parseLong(value); }
            String name = latest.optString("version_name", ""); if (name.length() > 80) throw new SecurityException();
            long size = latest.optLong("size_bytes", 0); if (size < 0 || size > ReleasePolicy.MAX_APK) throw new SecurityException();
            // Only vetted fields are copied into this object. It is what gets persisted and what
            // validate and install compare the APK against.
            JSONObject normalized = new JSONObject().put("url", url).put("version_name", name).put("size_bytes", size).put("update_required", latest.optBoolean("update_required", false));
            if (code != null) normalized.put("version_code", code); if (sha != null) normalized.put("sha256", sha);
            // release and available are assigned only after every field check passes. A rejected
            // feed therefore leaves the previous release in place.
            release = normalized; available = ReleasePolicy.newer(code, name, installedCode, installedName);
            prefs.edit().putString(RELEASE_KEY, normalized.toString()).apply();
        } finally { current.disconnect(); }
    }

    synchronized void download() {
        if (downloading || checking) return;
        downloading = true; cancelled = false; progress = 0; status = "Preparando download…"; changed();
        worker.execute(() -> {
            File temporary = new File(file.getParentFile(), "release.part");
            file.delete(); temporary.delete();
            try {
                // download fetches the feed again, so it always works on current metadata rather
                // than what an earlier check saw.
                fetchRelease();
                if (cancelled) throw new InterruptedIOException();
                if (!available) { status = "Aplicativo atualizado"; return; }
                JSONObject current = release;
                long expected = current.optLong("size_bytes", 0);
                // Free space must cover the expected size plus a 16 MiB margin. If the size is
                // unknown, 32 MiB is assumed. For example, 20 MiB expected needs 36 MiB, and an
                // unknown size needs 48 MiB.
                long required = (expected > 0 ? expected : 32L * 1024 * 1024) + 16L * 1024 * 1024;
                if (file.getParentFile().getUsableSpace() < required) throw new NoSpace();
                connection = open(ReleasePolicy.officialUrl(current.getString("url")));
                if (connection.getResponseCode() != 200) throw new IOException();
                long declared = connection.getContentLengthLong();
                // getContentLengthLong returns -1 when no length is declared. A declared length
                // must not exceed MAX_APK and, when both are known, must equal size_bytes.
                if (declared > ReleasePolicy.MAX_APK || (expected > 0 && declared > 0 && declared != expected)) throw new SecurityException();
                long total = 0; long startedAt = System.currentTimeMillis(); MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[65536]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (cancelled) throw new InterruptedIOException();
                        // Besides the socket read timeout, the whole transfer is capped at 30
                        // minutes of wall time.
                        if (System.currentTimeMillis() - startedAt > 30L * 60 * 1000) throw new SocketTimeoutException();
                        total += read;
                        if (total > ReleasePolicy.MAX_APK) throw new SecurityException();
                        // Free space is checked again before each chunk, so a disk filling up from
                        // elsewhere ends the download as NoSpace rather than as a generic write
                        // error.
                        if (file.getParentFile().getUsableSpace() < read + 16L * 1024 * 1024) throw new NoSpace();
                        out.write(buffer, 0, read); digest.update(buffer, 0, read);
                        // -1 marks an unknown size
                        int percent = expected > 0 ? (int) Math.min(99, total * 100 / expected) : -1;
                        // Listeners fire only when the percentage changes. A known size gives
                        // about 100 updates. An unknown size moves progress from 0 to -1 once and
                        // then stays there.
                        if (percent != progress) { progress = percent; status = "Baixando atualização"; changed(); }
                    }
                    // Flushes the partial file to disk before it is hashed, parsed and renamed.
                    out.getFD().sync();
                }
                if (cancelled) throw new InterruptedIOException();
                // Catches a truncated body: the total must match size_bytes when that is known and
                // Content-Length when that was declared.
                if ((expected > 0 && total != expected) || (declared >= 0 && total != declared)) throw new EOFException();
                String actualHash = hex(digest.digest());
                String expectedHash = current.has("sha256") ? current.getString("sha256") : null;
                if (expectedHash != null && !actualHash.equalsIgnoreCase(expectedHash)) throw new SecurityException();
                // Any failure in validate is rethrown as SecurityException, so the user sees the
                // validation message and not a network one.
                try { validate(temporary, current); } catch (Exception error) { throw new SecurityException(); }
                if (cancelled) throw new InterruptedIOException();
                // The rename is the last step, so an existing release.apk means a download that
                // passed every check in this session.
                if (!temporary.renameTo(file)) throw new IOException();
                progress = 100; status = "Download validado. Pronto para instalar.";
            } catch (Exception error) {
                temporary.delete(); file.delete(); progress = -1;
                // Messages are chosen in this order: validation, then lack of space, then
                // cancellation, then a network cause or the generic text.
                status = error instanceof SecurityException ? "A atualização não pôde ser validada" : noSpace(error) ? "Espaço insuficiente para baixar a atualização" : cancelled ? "Download interrompido. Tente novamente." : networkMessage(error, "Download interrompido. Tente novamente.");
            } finally { if (connection != null) connection.disconnect(); connection = null; downloading = false; changed(); }
        });
    }

    /**
     * Disconnecting the live connection unblocks a pending read. The resulting exception is
     * reported as an interruption because cancelled is already true.
     */
    void cancel() { cancelled = true; HttpURLConnection current = connection; if (current != null) current.disconnect(); }
    static class NoSpace extends IOException {}
    static boolean noSpace(Throwable error) {
        // Walks the whole cause chain, so an ENOSPC wrapped inside an IOException is still
        // recognised.
        for (Throwable current = error; current != null; current = current.getCause()) if (current instanceof NoSpace || (current instanceof android.system.ErrnoException && ((android.system.ErrnoException) current).errno == android.system.OsConstants.ENOSPC)) return true;
        return false;
    }
    /**
     * Formats each byte as two lowercase hex digits, so -1 becomes "ff" and a SHA-256 digest
     * becomes 64 characters.
     */
    static String hex(byte[] bytes) { StringBuilder output = new StringBuilder(); for (byte item : bytes) output.append(String.format(Locale.US, "%02x", item & 0xff)); return output.toString(); }

    void validate(File file, JSONObject metadata) throws Exception {
        PackageManager manager = context.getPackageManager();
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // The archive must parse, and ReleasePolicy.installable must accept its package name and
        // its version code relative to the installed one.
        if (candidate == null || !ReleasePolicy.installable(candidate.packageName, candidate.getLongVersionCode(), installedCode)) throw new SecurityException();
        if (metadata.has("version_code") && candidate.getLongVersionCode() != metadata.getLong("version_code")) throw new SecurityException();
        // A non-empty version_name in the metadata must equal the archive's versionName exactly.
        // An empty one skips this check.
        if (!metadata.optString("version_name", "").isEmpty() && !metadata.getString("version_name").equals(candidate.versionName)) throw new SecurityException();

        // SHA-256 digests of the installed app's signing certificates
        java.util.Set<String> trusted = new java.util.HashSet<>();
        for (android.content.pm.Signature signature : current.signingInfo.getApkContentsSigners()) trusted.add(ApkTrust.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        // ApkTrust.verify receives the file, the optional expected hash, the trusted certificate
        // digests and the SDK level.
        ApkTrust.verify(file, metadata.has("sha256") ? metadata.getString("sha256") : null, trusted, Build.VERSION.SDK_INT);
    }

    void install(UpdateActivity activity) {
        if (!file.exists()) return;
        // Installation runs only in the package named com.syrelio.app. Other builds stop here
        // with a status message.
        if (!"com.syrelio.app".equals(context.getPackageName())) {
            status = "Homologação QA: instalação do pacote oficial desativada para preservar o aplicativo de produção.";
            changed();
            return;
        }
        // Without the install-from-this-source permission, the user is sent to settings. result
        // then sets a prompt to tap Install again.
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            status = "Permita a instalação por esta fonte e volte para tocar em Instalar.";
            changed();
            try {
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName())), SOURCE_SETTINGS_REQUEST);
            } catch (Exception ignored) {
                status = "Abra Configurações do Android e permita a instalação por esta fonte.";
                changed();
            }
            return;
        }
        worker.execute(() -> {
            try {
                // The file is validated and rehashed before every install attempt, because it may
                // have sat on disk since the download. A failure deletes it.
                validate(file, release);
                if (release.has("sha256")) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = new FileInputStream(file)) {
                        byte[] buffer = new byte[65536]; int read;
                        while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
                    }
                    if (!hex(digest.digest()).equalsIgnoreCase(release.getString("sha256"))) throw new SecurityException();
                }
                main.post(() -> {
                    try {
                        // FileProvider is looked up by reflection with the authority package +
                        // ".updates". If the class or authority is missing, the exception is
                        // caught and reported as the installer failing to open.
                        Class<?> provider = Class.forName("androidx.core.content.FileProvider");
                        Method method = provider.getMethod("getUriForFile", Context.class, String.class, File.class);
                        Uri uri = (Uri) method.invoke(null, context, context.getPackageName() + ".updates", file);
                        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        install.setClipData(ClipData.newRawUri("FireGood", uri));
                        ResolveInfo target = context.getPackageManager().resolveActivity(install, PackageManager.MATCH_DEFAULT_ONLY);
                        // The intent is pinned to the resolved installer only if it is a system or
                        // updated-system app. Any other resolver aborts.
                        if (target == null || target.activityInfo == null ||
                                (target.activityInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) throw new SecurityException();
                        install.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
                        activity.startActivityForResult(install, PACKAGE_INSTALL_REQUEST);
                        status = "Aguardando confirmação no instalador do Android"; changed();
                    } catch (Exception error) { status = "Não foi possível abrir o instalador do Android"; changed(); }
                });
            } catch (Exception error) { file.delete(); status = "A atualização não pôde ser validada"; changed(); }
        });
    }

    /**
     * Request codes not listed here return without notifying listeners. An installer return
     * deletes the APK whether or not the install succeeded.
     */
    void result(int request, int code) {
        if (request == PACKAGE_INSTALL_REQUEST) {
            file.delete(); progress = -1;
            status = code == Activity.RESULT_OK ? "Instalação concluída" : "Instalação cancelada ou não concluída. Você pode tentar novamente.";
        } else if (request == SOURCE_SETTINGS_REQUEST) status = "Toque em Instalar para continuar após permitir esta fonte.";
        else return;
        changed();
    }

    /**
     * Only the top-level exception type is examined here, unlike noSpace, which walks the cause
     * chain.
     */
    static String networkMessage(Exception error, String fallback) {
        if (error instanceof SocketTimeoutException) return "Tempo de conexão esgotado. Tente novamente.";
        if (error instanceof java.net.UnknownHostException || error instanceof java.net.ConnectException) return "Sem conexão com o painel. Verifique sua internet.";
        return fallback;
    }
}
