/*
 * Exercises in-app updates in Robolectric: the PetCallUpdates plugin's state, check and install
 * calls on a MainActivity, the update JobService and the boot broadcast. The stub server's update
 * host serves an APK file that the tests rewrite to bring about hash and manifest failures. Setup
 * gives the installed package a fixed signature that a downloaded archive must carry, and
 * parsesDownloadedApkAs sets what the package manager shadow reports when the app parses the
 * downloaded files.
 */
package de.norderio.petcall.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import de.norderio.petcall.MainActivity;
import de.norderio.petcall.PluginCall;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** In-app updates through UpdatePlugin's calls, the job and the boot receiver, against the stub server's update host. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  /**
   * The APK the stub server's update host answers with; the server reads it again for every
   * request, so rewriting it here changes the next manifest and download.
   */
  static final Path PUBLISHED = Path.of("target/stub-data/petcall-android.apk");
  /**
   * Given to the installed package as its only signature; an archive reported with it counts as
   * signed by the same key.
   */
  static final Signature SIGNATURE = new Signature("30820122300d06092a864886f70d01010105000382010f00");
  Application application;
  byte[] published;

  @Before public void grantAndSign() throws Exception {
    application = RuntimeEnvironment.getApplication();
    // Granted so the check can post its notification, which the first test reads back.
    shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).signatures =
        new Signature[] {SIGNATURE};
    published = Files.readAllBytes(PUBLISHED);
  }

  /**
   * Runs even when an assertion fails, so the next test gets the original APK again.
   */
  @After public void restorePublishedApk() throws Exception { Files.write(PUBLISHED, published); }

  /** Android's archive parser, stood in: what it reads from the downloaded APK's manifest and signature. */
  void parsesDownloadedApkAs(int versionCode, Signature signature) {
    PackageInfo archive = new PackageInfo();
    archive.packageName = "de.norderio.petcall";
    archive.setLongVersionCode(versionCode);
    archive.applicationInfo = new ApplicationInfo();
    archive.applicationInfo.minSdkVersion = 24;
    archive.signatures = new Signature[] {signature};
    // Both names in the folder of UpdateEngine.file get the same info, so the archive reads alike
    // whichever of the two files is parsed.
    for (String name : new String[] {"download.part", "update.apk"}) {
      shadowOf(application.getPackageManager()).setPackageArchiveInfo(
          new java.io.File(UpdateEngine.file(application).getParentFile(), name).getAbsolutePath(), archive);
    }
  }

  @Test public void checkStoresANewerVersionAndNotifiesAndABadManifestStoresTheError() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    JSONObject state = PluginCall.run(activity, "PetCallUpdates", "state").json();
    assertEquals("1.0.13", state.getString("installedVersion"));

    state = PluginCall.run(activity, "PetCallUpdates", "check").json();
    assertTrue(state.getBoolean("available"));
    assertEquals("1.0.14", state.getString("version"));
    // The server measures the served file for each manifest, so sizeBytes equals its length.
    assertEquals(published.length, state.getLong("sizeBytes"));
    NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notice = shadowOf(notifications).getNotification(UpdateEngine.NOTICE_ID);
    assertEquals("PetCall 1.0.14 verfügbar", notice.extras.getString(Notification.EXTRA_TITLE));

    // Only the served file changes: the server now reports a size of 2 and this file's hash. The
    // check is expected to store an error while keeping the version it found before.
    Files.write(PUBLISHED, new byte[] {'P', 'K'});
    state = PluginCall.run(activity, "PetCallUpdates", "check").json();
    assertEquals("Update-Prüfung derzeit nicht möglich. Deine App bleibt weiter nutzbar.", state.getString("error"));
    assertEquals("1.0.14", state.getString("version"));
  }

  @Test public void installAsksForUnknownSourcesThenOpensTheInstallerWithTheProviderUri() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    PluginCall.run(activity, "PetCallUpdates", "check");
    // Version 15 with the installed signature: an archive that install should accept.
    parsesDownloadedApkAs(15, SIGNATURE);

    assertTrue(PluginCall.run(activity, "PetCallUpdates", "install").json().getBoolean("ready"));
    // The dialog appears after install has answered, so the test polls for it.
    AlertDialog dialog = PluginCall.eventually(ShadowAlertDialog::getLatestAlertDialog);
    assertTrue(Files.isRegularFile(UpdateEngine.file(application).toPath()));
    assertEquals("PetCall-Update installieren", shadowOf(dialog).getTitle().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the work the click posted on the main looper, which starts the settings screen for
    // unknown sources.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity shadow = shadowOf(activity);
    Intent settings = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

    // Allowed before the result comes back, so on that result the app can go on to the installer.
    shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
    shadow.receiveResult(settings, Activity.RESULT_OK, null);
    ShadowActivity.IntentForResult installer = PluginCall.eventually(shadow::getNextStartedActivityForResult);
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
    assertEquals("content://de.norderio.petcall.updates/petcall_updates/update.apk", installer.intent.getDataString());

    shadow.receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
    assertTrue(UpdateEngine.message.startsWith("Android-Installer geschlossen."));
  }

  @Test public void aDownloadSignedByAnotherKeyOrWhoseBytesDontMatchIsRefused() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    PluginCall.run(activity, "PetCallUpdates", "check");
    // A different signature on an archive with a valid newer version is refused.
    parsesDownloadedApkAs(15, new Signature("3082012230"));
    assertEquals("Die APK gehört nicht zur installierten PetCall-App oder ihre Signatur ist ungültig.",
        PluginCall.run(activity, "PetCallUpdates", "install").message());

    parsesDownloadedApkAs(15, SIGNATURE);
    byte[] tampered = published.clone();
    // Flips the lowest bit of the middle byte (byte 500 of a 1000-byte file, say). The hash the
    // server gives for the served bytes is then no longer the one it gave at the check above.
    tampered[tampered.length / 2] ^= 1;
    Files.write(PUBLISHED, tampered);

    PluginCall install = PluginCall.run(activity, "PetCallUpdates", "install");
    assertEquals("Die Datei stimmt nicht mit der veröffentlichten Version überein. Bitte erneut prüfen.", install.message());
    // A refused download leaves no file behind, and state no longer reports it ready.
    assertFalse(UpdateEngine.file(application).exists());
    assertFalse(PluginCall.run(activity, "PetCallUpdates", "state").json().getBoolean("ready"));
  }

  @Test public void theJobChecksAsJobSchedulerRunsIt() throws Exception {
    UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
    // True tells JobScheduler the work goes on in the background; the test then waits for
    // jobFinished.
    assertTrue(job.onStartJob(null));
    PluginCall.eventually(shadowOf(job)::getIsJobFinished);
    // The manifest the job stored carries the stub server's versionCode, 15, the same number the
    // install tests give their archives.
    assertEquals(15, UpdateEngine.manifest(application).getLong("versionCode"));
  }

  @Test public void theBootReceiverSchedulesThePeriodicJobOnce() {
    // Two boots: the second must not leave a second pending job.
    for (int boot = 0; boot < 2; boot++) {
      application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
      shadowOf(Looper.getMainLooper()).idle();
    }
    JobScheduler scheduler = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    assertEquals(1, scheduler.getAllPendingJobs().size());
    JobInfo job = scheduler.getPendingJob(UpdateEngine.JOB_ID);
    assertEquals(UpdateEngine.INTERVAL, job.getIntervalMillis());
    assertTrue(job.isPersisted());
  }
}
