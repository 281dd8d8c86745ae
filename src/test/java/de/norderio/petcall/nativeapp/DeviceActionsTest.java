/*
 * Checks PetCallNative actions that involve only Android: opening the portal and conversations in
 * a browser, waiting for the keyguard to unlock, the ringtone picker and test playback, and the
 * notification-permission request. It also checks moving to the background and opening an
 * autostart settings screen. Each test gets a new activity from the field initializer.
 * installRingtone registers RINGTONE with Robolectric's media player and stores it as the user's
 * pick; BackgroundDeliveryTest uses it too.
 */
package de.norderio.petcall.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;

import de.norderio.petcall.MainActivity;
import de.norderio.petcall.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The plugin actions that talk to Android alone. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {
  /**
   * The last path segment, 7, is what pickRingtone and getState report after a pick.
   */
  static final Uri RINGTONE = Uri.parse("content://media/internal/audio/media/7");
  /**
   * Ids that openConversation accepts; the test below shows that scan:1234567 is refused.
   */
  static final String IDS = "pet_12345678", SCAN = "scan-12345678", CALL = "call-12345678";
  final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  /** A ringtone that the device can play: the user's pick, known to Android's media player. */
  static void installRingtone(Context context) {
    // MediaInfo(4000, 0) gives a 4000 ms duration and no preparation delay, so playback can start.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RINGTONE), new ShadowMediaPlayer.MediaInfo(4000, 0));
    context.getSharedPreferences("petcall_native_companion", Context.MODE_PRIVATE).edit().putString("ringtone", RINGTONE.toString()).apply();
  }

  @Test public void openPortalAndConversationOpenTheBrowserWithTheAccessToken() throws Exception {
    String token = AccountJobsTest.login(activity, AccountJobsTest.OWNER, AccountJobsTest.PASSWORD);
    assertTrue(PluginCall.run(activity, "PetCallNative", "openPortal").ok());
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // The access token travels in the URL fragment after #access=.
    assertEquals("https://companion.example/mein-tier#access=" + token, browser.getDataString());

    assertTrue(PluginCall.run(activity, "PetCallNative", "openConversation", IDS, SCAN, CALL).ok());
    // The conversation appends pet, scan and call, and the call id is kept as
    // portal_handoff_ring_id.
    assertEquals("https://companion.example/mein-tier#access=" + token + "&pet=" + IDS + "&scan=" + SCAN + "&call=" + CALL,
        shadowOf(activity).getNextStartedActivity().getDataString());
    assertEquals(CALL, activity.getSharedPreferences("petcall_native_companion", Context.MODE_PRIVATE)
        .getString("portal_handoff_ring_id", ""));

    PluginCall malformed = PluginCall.run(activity, "PetCallNative", "openConversation", IDS, "scan:1234567", CALL);
    assertEquals("Das Fundgespräch ist ungültig.", malformed.message());
  }

  @Test public void aLockedPhoneOpensTheBrowserOnlyOnceUnlocked() throws Exception {
    KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    shadowOf(keyguard).setKeyguardLocked(true);
    // start returns without waiting, so the keyguard can change while the call is pending.
    PluginCall cancelled = PluginCall.start(activity, "PetCallNative", "openPortal");
    shadowOf(keyguard).setKeyguardLocked(true);
    // With the keyguard still locked, the call ends with the unlock message and opens no browser.
    assertEquals("Bitte entsperre dein Handy, um den Anruf anzunehmen.", cancelled.await().message());

    PluginCall unlocked = PluginCall.start(activity, "PetCallNative", "openConversation", IDS, SCAN, CALL);
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    // Still locked, so no browser has opened yet; unlocking then lets the call finish and open the
    // conversation.
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
    shadowOf(keyguard).setKeyguardLocked(false);
    assertTrue(unlocked.await().ok());
    assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("&call=" + CALL));
  }

  @Test public void pickRingtoneStoresThePickAndReportsACancelledPick() throws Exception {
    installRingtone(activity);
    ShadowActivity shadow = shadowOf(activity);
    // start returns at once, so the test can answer the picker activity afterwards.
    PluginCall cancelled = PluginCall.start(activity, "PetCallNative", "pickRingtone");
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
    shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertEquals("Klingelton-Auswahl abgebrochen.", cancelled.await().message());

    // Clearing the preferences means the stored value afterwards can only come from the pick.
    activity.getSharedPreferences("petcall_native_companion", Context.MODE_PRIVATE).edit().clear().apply();
    PluginCall picked = PluginCall.start(activity, "PetCallNative", "pickRingtone");
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, RINGTONE));
    // The answer is the picked URI's last path segment.
    assertEquals("7", picked.await().message());
    assertEquals("7", PluginCall.run(activity, "PetCallNative", "getState").json().getString("ringtone"));
  }

  @Test public void testRingtonePlaysThePickAndStopRingtoneStopsTheServiceRing() throws Exception {
    // Before a ringtone is installed, testRingtone answers with the unavailable message.
    assertEquals("Klingelton nicht verfügbar.", PluginCall.run(activity, "PetCallNative", "testRingtone").message());
    installRingtone(activity);
    assertTrue(PluginCall.run(activity, "PetCallNative", "testRingtone").ok());
    // The page's calls may arrive on a thread with no looper.
    PluginCall[] fromBridge = new PluginCall[1];
    // start runs on this thread, and the answer is awaited on the test thread.
    Thread bridge = new Thread(() -> {
      try { fromBridge[0] = PluginCall.start(activity, "PetCallNative", "testRingtone"); } catch (Exception error) { throw new AssertionError(error); }
    });
    bridge.start();
    bridge.join();
    assertTrue(fromBridge[0].await().ok());

    shadowOf(activity.getApplication()).clearStartedServices();
    // stopRingtone sends ACTION_STOP_RING to the background service.
    assertTrue(PluginCall.run(activity, "PetCallNative", "stopRingtone").ok());
    assertEquals(PetCallBackgroundMessagingService.ACTION_STOP_RING,
        shadowOf(activity.getApplication()).getNextStartedService().getAction());
  }

  @Test public void ensureNotificationPermissionAsksAndAnswersTheGrant() throws Exception {
    // Each round uses a new activity; the call succeeds only for the granted result.
    for (int grant : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
      MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
      PluginCall call = PluginCall.start(asking, "PetCallNative", "ensureNotificationPermission");
      ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
      assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
      asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
      assertEquals(grant == PackageManager.PERMISSION_GRANTED, call.await().ok());
    }
    // When the permission is already granted, the call succeeds without a request.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(PluginCall.run(activity, "PetCallNative", "ensureNotificationPermission").ok());
  }

  @Test public void moveToBackgroundAndTheVendorAutostartScreen() throws Exception {
    assertTrue(PluginCall.run(activity, "PetCallNative", "moveToBackground").ok());

    // With activity checks on, starting an intent that no activity resolves fails, so
    // openBackgroundProtection reports its error.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals("Die Autostart-Einstellung konnte nicht geöffnet werden.",
        PluginCall.run(activity, "PetCallNative", "openBackgroundProtection").message());

    // Once this component is known to the package manager, getState reports it available and
    // openBackgroundProtection opens it.
    ComponentName autostart = new ComponentName("com.siui.android.sboost", "com.siui.android.sboost.activity.AutoStartActivity");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(autostart);
    assertTrue(PluginCall.run(activity, "PetCallNative", "getState").json().getBoolean("backgroundProtectionAvailable"));
    assertTrue(PluginCall.run(activity, "PetCallNative", "openBackgroundProtection").ok());
    assertEquals(autostart, shadowOf(activity).getNextStartedActivity().getComponent());
  }
}
