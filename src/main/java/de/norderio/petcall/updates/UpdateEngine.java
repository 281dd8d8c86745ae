package de.norderio.petcall.updates;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Native, fail-closed Android in-app updater. The APK is downloaded only from
 * the HTTPS update host; its size, SHA-256, package id, version code and
 * signing certificates are checked against the manifest and the installed app.
 */
final class UpdateEngine {
  static final String ROOT = "https://app.example", CHANNEL = "petcall_updates";
  static final int JOB_ID = 7823, NOTICE_ID = 7824;
  /**
   * Six hours in milliseconds (6 × 3,600,000). It is both the job period and the check cooldown
   * while no error is stored.
   */
  static final long INTERVAL = 21_600_000L;
  /**
   * A single thread, so checks queued by UpdateJob run one after another.
   */
  static final java.util.concurrent.ExecutorService WORK =
      java.util.concurrent.Executors.newSingleThreadExecutor();
  /**
   * These flags stop a check or download from overlapping with itself. Both are reset in finally
   * blocks.
   */
  static final java.util.concurrent.atomic.AtomicBoolean CHECKING =
      new java.util.concurrent.atomic.AtomicBoolean(false),
      DOWNLOADING = new java.util.concurrent.atomic.AtomicBoolean(false);
  /**
   * UI status read by state(). Volatile so readers on other threads see the latest write.
   */
  static volatile String message = ""; static volatile int progress = 0;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("petcall_app_updates", Context.MODE_PRIVATE);
  }
  static boolean admin(Context context) { return context.getPackageName().equals("de.norderio.petcall.admin"); }
  static String channel(Context context) { return admin(context) ? "admin" : "owner"; }
  static PackageInfo installed(Context context) throws Exception {
    // Signatures are loaded so verify() can compare the installed signing certificates with the
    // APK's.
    return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
  }
  @SuppressWarnings("deprecation") static long code(PackageInfo info) {
    // getLongVersionCode exists only from API 28. Older releases only have the int versionCode.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }
  static org.json.JSONObject manifest(Context context) {
    // A missing or unparsable stored manifest yields an empty object, whose optLong("versionCode")
    // reads 0.
    try { return new org.json.JSONObject(prefs(context).getString("manifest", "{}")); }
    catch (Exception error) { return new org.json.JSONObject(); }
  }
  static File file(Context context) {
    File directory = new File(context.getCacheDir(), "petcall-updates");
    return new File(directory, "update.apk");
  }

  static void schedule(Context context) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // An existing schedule is kept, so boot broadcasts and repeated calls do not restart the
    // period.
    if (scheduler.getPendingJob(JOB_ID) != null) return;
    JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, UpdateJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(INTERVAL).setPersisted(true).build();
    scheduler.schedule(job);
  }

  static org.json.JSONObject state(Context context) throws Exception {
    PackageInfo current = installed(context); org.json.JSONObject update = manifest(context);
    boolean available = update.optLong("versionCode") > code(current);
    // Ready only when the cached file was recorded for exactly the manifest's version code. A file
    // left from an older manifest does not count.
    boolean ready = available && file(context).isFile()
        && prefs(context).getLong("downloadedCode", 0) == update.optLong("versionCode");
    return new org.json.JSONObject().put("installedVersion", current.versionName).put("installedCode", code(current))
        .put("available", available).put("version", update.optString("versionName"))
        .put("notes", update.optString("notes")).put("sizeBytes", update.optLong("sizeBytes"))
        .put("checking", CHECKING.get()).put("downloading", DOWNLOADING.get()).put("progress", progress)
        .put("ready", ready).put("lastChecked", prefs(context).getLong("lastChecked", 0))
        .put("message", message).put("error", prefs(context).getString("error", ""));
  }

  static HttpURLConnection connection(String address) throws Exception {
    URL url = new URL(address);
    // Accepts only HTTPS to the update host, on the default port and without user info.
    if (!"https".equals(url.getProtocol()) || !"app.example".equals(url.getHost())
        || url.getPort() != -1 || url.getUserInfo() != null) throw new Exception("Das Update stammt nicht von PetCall.");
    HttpURLConnection result = (HttpURLConnection) url.openConnection();
    // Redirects are not followed, so a 3xx response fails as a non-200 status instead of leaving
    // the checked host.
    result.setInstanceFollowRedirects(false); result.setConnectTimeout(12_000);
    result.setReadTimeout(20_000); result.setRequestProperty("Cache-Control", "no-cache");
    result.setRequestProperty("User-Agent", "PetCall-App-Updater/1.0"); return result;
  }

  static void validateManifest(Context context, org.json.JSONObject update) throws Exception {
    // The download URL must equal the channel's fixed address exactly.
    String expectedDownload = admin(context)
        ? ROOT + "/api/app-updates/admin/download" : ROOT + "/downloads/petcall-android.apk";
    long size = update.optLong("sizeBytes"), code = update.optLong("versionCode");
    // Bounds are: version code 1 to 2,100,000,000; size 1,000 bytes to 40 MiB (41,943,040); 64
    // lowercase hex digits; an x.y.z version name; notes of at most 2,000 characters. A missing
    // minSdk defaults to 1000 and fails.
    if (!update.optString("packageId").equals(context.getPackageName())
        || !update.optString("downloadUrl").equals(expectedDownload)
        || !update.optString("sha256").matches("[a-f0-9]{64}")
        || code < 1 || code > 2_100_000_000L || size < 1_000 || size > 40 * 1024 * 1024
        || update.optInt("minSdk", 1000) > Build.VERSION.SDK_INT
        || !update.optString("versionName").matches("[0-9]+\\.[0-9]+\\.[0-9]+")
        || update.optString("notes").length() > 2_000) {
      throw new Exception("Die Update-Angaben sind ungültig oder nicht mit diesem Android kompatibel.");
    }
  }

  static void check(Context context, boolean force) {
    long now = System.currentTimeMillis();
    long last = prefs(context).getLong("lastAttempt", 0);
    // While an error is stored, the cooldown drops from six hours to 15 minutes (900,000 ms).
    long cooldown = prefs(context).getString("error", "").isEmpty() ? INTERVAL : 15 * 60_000L;
    // When the clock has moved behind lastAttempt, now < last and the cooldown is skipped rather
    // than blocking checks.
    if (!force && now >= last && now - last < cooldown) return;
    if (!CHECKING.compareAndSet(false, true)) return;
    // The attempt is recorded before the request so failures still respect the cooldown.
    // lastChecked is set only on success.
    prefs(context).edit().putLong("lastAttempt", now).apply(); HttpURLConnection http = null;
    try {
      http = connection(ROOT + "/api/app-updates/" + channel(context));
      if (http.getResponseCode() != 200) throw new Exception("Update-Prüfung momentan nicht erreichbar. Bitte später erneut versuchen.");
      java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
      try (InputStream input = http.getInputStream()) {
        byte[] buffer = new byte[4096]; int read;
        while ((read = input.read(buffer)) != -1) {
          // Responses are capped at 16 KiB. The size is tested after each write, so up to one
          // extra 4 KiB buffer is held before the throw.
          raw.write(buffer, 0, read); if (raw.size() > 16384) throw new Exception("Ungültige Update-Antwort.");
        }
      }
      org.json.JSONObject update = new org.json.JSONObject(raw.toString(StandardCharsets.UTF_8.name()));
      validateManifest(context, update);
      // Clearing the error restores the six-hour cooldown.
      prefs(context).edit().putString("manifest", update.toString()).putString("error", "").putLong("lastChecked", now).apply();
      if (update.getLong("versionCode") > code(installed(context))) notifyAvailable(context, update);
      else { ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTICE_ID);
        file(context).delete(); prefs(context).edit().remove("downloadedCode").apply(); }
    } catch (Exception error) {
      // Any failure, including validation, keeps the previously stored manifest and records only a
      // generic error.
      prefs(context).edit().putString("error", "Update-Prüfung derzeit nicht möglich. Deine App bleibt weiter nutzbar.").apply();
    } finally { if (http != null) http.disconnect(); CHECKING.set(false); }
  }

  static void notifyAvailable(Context context, org.json.JSONObject update) throws Exception {
    // Notifies once per version code. notifiedCode is written only after notify(), so a suppressed
    // notice is retried on the next check.
    if (prefs(context).getLong("notifiedCode", 0) == update.getLong("versionCode")) return;
    // From API 33 posting requires the runtime POST_NOTIFICATIONS grant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (!manager.areNotificationsEnabled()) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new android.app.NotificationChannel(CHANNEL, "Verfügbare App-Updates", NotificationManager.IMPORTANCE_LOW));
      // The user may have switched the channel off. Recreating the channel does not override that
      // importance.
      if (manager.getNotificationChannel(CHANNEL).getImportance() == NotificationManager.IMPORTANCE_NONE) return;
    }
    Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // PendingIntents need FLAG_IMMUTABLE or FLAG_MUTABLE from API 31.
    PendingIntent target = PendingIntent.getActivity(context, NOTICE_ID, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
    Notification notice = builder.setSmallIcon(context.getResources().getIdentifier("ic_stat_petcall", "drawable", context.getPackageName()))
        .setContentTitle((admin(context) ? "PetCall Admin" : "PetCall") + " " + update.getString("versionName") + " verfügbar")
        .setContentText("App öffnen, Update herunterladen und Installation bestätigen.")
        .setContentIntent(target).setAutoCancel(true).setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_LOW).build();
    manager.notify(NOTICE_ID, notice);
    prefs(context).edit().putLong("notifiedCode", update.getLong("versionCode")).apply();
  }

  static String hex(byte[] bytes) {
    StringBuilder result = new StringBuilder();
    // Masking keeps each byte to two digits. For example, (byte) -1 becomes "ff" instead of a
    // sign-extended value.
    for (byte current : bytes) result.append(String.format(java.util.Locale.ROOT, "%02x", current & 0xff));
    return result.toString();
  }
  static java.util.HashSet<String> signatures(android.content.pm.Signature[] values) {
    // Null signatures give an empty set, which verify() rejects.
    java.util.HashSet<String> result = new java.util.HashSet<>(); if (values == null) return result;
    for (android.content.pm.Signature value : values) result.add(value.toCharsString()); return result;
  }
  static void verify(Context context, File file, org.json.JSONObject update) throws Exception {
    // The manifest is re-validated because the caller may pass a stored copy.
    validateManifest(context, update); if (file.length() != update.getLong("sizeBytes"))
      throw new Exception("Der Download ist unvollständig. Bitte erneut laden.");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[32768]; int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    // Lowercase hex, which matches the format validateManifest enforces.
    if (!hex(digest.digest()).equals(update.getString("sha256")))
      throw new Exception("Die Datei stimmt nicht mit der veröffentlichten Version überein. Bitte erneut prüfen.");

    PackageInfo downloaded = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    PackageInfo current = installed(context);
    // The sets must be non-empty, because two empty sets would otherwise compare equal.
    if (downloaded == null || !context.getPackageName().equals(downloaded.packageName)
        || code(downloaded) != update.getLong("versionCode") || code(downloaded) <= code(current)
        || downloaded.applicationInfo == null || downloaded.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
        || signatures(downloaded.signatures).isEmpty()
        || !signatures(downloaded.signatures).equals(signatures(current.signatures)))
      throw new Exception("Die APK gehört nicht zur installierten PetCall-App oder ihre Signatur ist ungültig.");
  }

  static File download(Context context) throws Exception {
    // Only one download runs at a time. A second caller gets an exception instead of waiting.
    if (!DOWNLOADING.compareAndSet(false, true))
      throw new Exception("Das Update wird bereits geladen.");
    HttpURLConnection http = null; File result = file(context);
    File temporary = new File(result.getParentFile(), "download.part");
    try {
      org.json.JSONObject update = manifest(context); validateManifest(context, update);
      if (update.getLong("versionCode") <= code(installed(context)))
        throw new Exception("Diese App ist bereits aktuell.");
      message = "Update wird heruntergeladen …"; progress = 0;
      prefs(context).edit().putString("error", "").apply();
      // A cached APK is reused only if it still verifies against the current manifest. Otherwise
      // it is deleted and fetched again.
      if (result.isFile()) {
        try { verify(context, result, update); DOWNLOADING.set(false); return result; }
        catch (Exception stale) { result.delete(); }
      }
      result.getParentFile().mkdirs(); http = connection(update.getString("downloadUrl"));
      if (admin(context)) {
        SharedPreferences sms = context.getSharedPreferences("petcall_sms_gateway", Context.MODE_PRIVATE);
        String gateway = sms.getString("gateway_token", "");
        // The gateway token takes precedence over the login token. The gateway id header is sent
        // only with the gateway token.
        String adminToken = gateway.isEmpty() ? sms.getString("token", "") : gateway;
        if (adminToken.isEmpty()) throw new Exception("Bitte zuerst in PetCall Admin anmelden, um das private Update zu laden.");
        http.setRequestProperty("Authorization", "Bearer " + adminToken);
        if (!gateway.isEmpty()) http.setRequestProperty("X-PetCall-Gateway-Id", sms.getString("gateway_id", ""));
      }
      int status = http.getResponseCode();
      if (status == 401 || status == 403) throw new Exception("Bitte erneut in PetCall Admin anmelden und das Update nochmals laden.");
      if (status != 200) throw new Exception("Download momentan nicht verfügbar. Bitte später erneut versuchen.");
      long expected = update.getLong("sizeBytes"), total = 0;
      try (InputStream input = http.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) {
        byte[] buffer = new byte[32768]; int read;
        while ((read = input.read(buffer)) != -1) {
          // Stops once more bytes arrive than sizeBytes. Progress uses long math, so 5,000,000 of
          // 20,000,000 bytes gives 25.
          total += read; if (total > expected) throw new Exception("Unerwartete Dateigröße. Bitte erneut nach Updates suchen.");
          output.write(buffer, 0, read); progress = (int) ((total * 100) / expected);
        }
        // Flushes to disk before the file is verified and renamed.
        output.getFD().sync();
      }
      // Verification runs on the temporary file, so update.apk only ever holds a checked file.
      message = "Datei und Signatur werden geprüft …"; verify(context, temporary, update);
      // The old file is deleted first because renameTo may fail when the target exists.
      result.delete(); if (!temporary.renameTo(result)) throw new Exception("Die geprüfte Datei konnte nicht gespeichert werden.");
      // Links the stored file to its version code, which state() uses to report ready.
      prefs(context).edit().putLong("downloadedCode", update.getLong("versionCode")).apply();
      message = "Update geprüft. Bitte die Installation in Android bestätigen."; return result;
    } catch (Exception error) {
      // The thrown message is stored for state() and then rethrown to the caller.
      message = ""; prefs(context).edit().putString("error", error.getMessage()).apply(); throw error;
    } finally { temporary.delete(); if (http != null) http.disconnect(); DOWNLOADING.set(false); }
  }
}
