/*
 * Runs PetCallBackgroundMessagingService through Robolectric's ServiceController, started with the
 * configure intent that the plugin sent. Events are then posted to the server, and the
 * notifications that follow are read by tag and id. Before each test, signInAndRegister grants the
 * notification permission, signs in the finder-test account and registers a device, so one
 * configure intent waits for startService to take. The tests cover event types, replayed ring ids,
 * cancellation, rejected or expired tokens, stop actions, polling, notification taps reaching the
 * page, and the boot and watchdog receivers. stopService destroys any service a test built.
 */
package de.norderio.petcall.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import de.norderio.petcall.MainActivity;
import de.norderio.petcall.PluginCall;
import de.norderio.petcall.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The background service as Android runs it, polling the stub server, and the notification round trip. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDeliveryTest {
  /**
   * The account used here; its password is given in signInAndRegister.
   */
  static final String FINDER_TEST = "finder-test@companion.example";
  Application application;
  ActivityController<MainActivity> app;
  /**
   * Set by startService or directly by a test, so stopService can destroy it; it stays null when a
   * test builds no service.
   */
  ServiceController<PetCallBackgroundMessagingService> service;
  String token;

  @Before public void signInAndRegister() throws Exception {
    application = RuntimeEnvironment.getApplication();
    // Granted so that the service's notifications are allowed to post.
    shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    app = Robolectric.buildActivity(MainActivity.class).setup();
    token = AccountJobsTest.login(app.get(), FINDER_TEST, "Meerschweinchen-42");
    // Cleared after login, so the only queued start is registerDevice's configure intent, which
    // startService or the receiver test takes.
    shadowOf(application).clearStartedServices();
    PluginCall.run(app.get(), "PetCallNative", "registerDevice", "Pixel");
  }

  @After public void stopService() {
    if (service != null) service.destroy();
  }

  /** Android starts the service with the intent that the plugin sent. */
  ServiceController<PetCallBackgroundMessagingService> startService() {
    // Takes the intent off the queue, so each call needs another queued start.
    Intent intent = shadowOf(application).getNextStartedService();
    // Runs onCreate and then onStartCommand with flags 0 and start id 1, as a first start would.
    return service = Robolectric.buildService(PetCallBackgroundMessagingService.class, intent).create().startCommand(0, 1);
  }

  ShadowNotifications notifications() { return new ShadowNotifications(application); }

  @Test public void showsEachEventTypeAcknowledgesItAndKeepsTheWatchdogAlarm() throws Exception {
    startService();
    // Starting the service schedules an alarm, which must exist right after startup.
    assertNotNull(shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

    StubServer.ring(FINDER_TEST, "ring", new JSONObject().put("doorName", "Bello"));
    // Live events share tag petcall-live-ring and id 42001; the doorName value becomes the text.
    Notification ring = notifications().await("petcall-live-ring", 42001);
    assertEquals("PetCall-Benachrichtigung", ring.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Bello", ring.extras.getString(Notification.EXTRA_TEXT));
    // Decline is action 0 and accept is action 1; the tap test below depends on this order.
    assertEquals("Ablehnen", ring.actions[0].title);
    assertEquals("Annehmen", ring.actions[1].title);

    // Each later event shows only once the one before was acknowledged and left the queue.
    String[][] types = {{"audio", "Eingehender PetCall-Anruf"}, {"video", "Eingehender PetCall-Videoanruf"},
        {"chat", "Neue PetCall-Nachricht"}, {"voicemail", "Neue PetCall-Nachricht"}};
    for (String[] type : types) {
      // Clearing first makes await see the new event's notification and not the previous one under
      // the same tag and id.
      notifications().cancelAll();
      StubServer.ring(FINDER_TEST, type[0], new JSONObject());
      assertEquals(type[1], notifications().await("petcall-live-ring", 42001).extras.getString(Notification.EXTRA_TITLE));
    }

    assertTrue(PluginCall.run(app.get(), "PetCallNative", "testNativeEvent").json().getBoolean("queued"));
    // The test ring uses its own tag and id 42002 and carries no action buttons.
    Notification test = notifications().await("petcall-test-ring", 42002);
    assertEquals("PetCall-Test", test.extras.getString(Notification.EXTRA_TITLE));
    assertNull(test.actions);
  }

  @Test public void aReplayedRingSessionShowsOnceAmongTheLatestHandledRings() throws Exception {
    // 24 handled rings, the newest first; a new ring must keep the newest of them.
    JSONArray handled = new JSONArray();
    // Stores handled-100 to handled-123; by the comment above, handled-100 is the newest.
    for (int index = 0; index < 24; index++) handled.put("ring:handled-" + (100 + index));
    application.getSharedPreferences("petcall_native_companion", Context.MODE_PRIVATE).edit()
        .putString("background_delivery_handled_ring_ids", handled.toString()).apply();
    startService();
    StubServer.ring(FINDER_TEST, "ring", new JSONObject().put("ringSessionId", "ring:new-ring-1"));
    notifications().await("petcall-live-ring", 42001);

    notifications().cancelAll();
    // After new-ring-1 is handled, handled-100 must still be recognised, so the video event
    // reusing it must not show.
    StubServer.ring(FINDER_TEST, "ring", new JSONObject().put("ringSessionId", "ring:new-ring-1"));
    StubServer.ring(FINDER_TEST, "video", new JSONObject().put("ringSessionId", "ring:handled-100"));
    StubServer.ring(FINDER_TEST, "chat", new JSONObject().put("ringSessionId", "ring:new-ring-1"));
    // Only the chat event shows, although it reuses new-ring-1; the replayed ring and the
    // handled-100 video add nothing, leaving exactly one notification.
    assertEquals("Neue PetCall-Nachricht", notifications().await("petcall-live-ring", 42001).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(1, notifications().count());
  }

  @Test public void ringCancelledRemovesTheRingAndReachesThePage() throws Exception {
    startService();
    String ring = StubServer.ring(FINDER_TEST, "ring", new JSONObject()).getString("ringSessionId");
    notifications().await("petcall-live-ring", 42001);
    // The page reports ready here, so the later cancel is delivered to it as a script and not
    // held.
    PluginCall.run(app.get(), "PetCallNative", "notificationReady");

    StubServer.ring(FINDER_TEST, "ring_cancelled", new JSONObject().put("ringSessionId", ring));
    WebView page = (WebView) PluginCall.webView(app.get()).getView();
    // The cancel arrives as a loaded javascript URL; eventually waits until the last loaded URL
    // mentions ring_cancelled.
    PluginCall.eventually(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("ring_cancelled"));
    assertTrue(shadowOf(page).getLastLoadedUrl().contains("\"ringSessionId\":\"" + ring + "\""));
    assertNull(notifications().get("petcall-live-ring", 42001));
  }

  @Test public void aRejectedOrExpiredTokenStopsDeliveryAndWarns() throws Exception {
    // Built by hand with a token the server does not know and an expiry one hour (3,600,000 ms)
    // ahead.
    Intent configure = new Intent(application, PetCallBackgroundMessagingService.class)
        .setAction(PetCallBackgroundMessagingService.ACTION_CONFIGURE)
        .putExtra("eventUrl", "https://companion.example/api/native/events/next")
        .putExtra("token", "unknown-token-unknown-token-unknown-token")
        .putExtra("expiresAt", System.currentTimeMillis() + 3_600_000L);
    service = Robolectric.buildService(PetCallBackgroundMessagingService.class, configure).create().startCommand(0, 1);
    // The warning is posted without a tag under id 42006.
    assertEquals("Die App-Verbindung muss erneuert werden. Bitte PetCall öffnen.",
        notifications().await(null, 42006).extras.getString(Notification.EXTRA_TEXT));
    // A rejected token also clears the stored configuration.
    assertTrue(PluginCall.eventually(() -> !PetCallBackgroundMessagingService.hasStoredConfiguration(application)));
    service.destroy();

    notifications().cancelAll();
    startService();
    AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
    // The restart alarm's intent is saved now, before expiry, to replay it afterwards.
    Intent restartAlarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    // The expiry is moved to 200 ms ahead, so the running service soon shows the expired warning
    // and stops itself.
    application.getSharedPreferences("petcall_native_companion", Context.MODE_PRIVATE).edit()
        .putLong("background_delivery_expires_at", System.currentTimeMillis() + 200).apply();
    assertEquals("Die App-Verbindung ist abgelaufen. Bitte PetCall öffnen.",
        notifications().await(null, 42006).extras.getString(Notification.EXTRA_TEXT));
    assertTrue(PluginCall.eventually(shadowOf(service.get())::isStoppedBySelf));

    // The restart alarm fires after the credentials expired: its foreground start enters the foreground before stopping.
    service.destroy();
    // Replaying the alarm intent after expiry still posts foreground notification 42005 before the
    // service stops itself.
    service = Robolectric.buildService(PetCallBackgroundMessagingService.class, restartAlarm).create().startCommand(0, 1);
    assertEquals(42005, shadowOf(service.get()).getLastForegroundNotificationId());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test public void stopRingKeepsDeliveryAndStopBackgroundEndsIt() throws Exception {
    startService();
    Intent stopRing = new Intent(application, PetCallBackgroundMessagingService.class)
        .setAction("de.norderio.petcall.nativeapp.STOP_RING");
    // STOP_RING keeps the service sticky and keeps the stored configuration.
    assertEquals(Service.START_STICKY, service.get().onStartCommand(stopRing, 0, 2));
    assertTrue(PetCallBackgroundMessagingService.hasStoredConfiguration(application));

    Intent stop = new Intent(application, PetCallBackgroundMessagingService.class)
        .setAction("de.norderio.petcall.nativeapp.STOP_BACKGROUND").putExtra("clearCredentials", true);
    // STOP_BACKGROUND with clearCredentials returns not-sticky, stops the service, clears its
    // configuration and resets the static running flag.
    assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(stop, 0, 3));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertFalse(PetCallBackgroundMessagingService.hasStoredConfiguration(application));
    assertFalse(PetCallBackgroundMessagingService.isProcessRunning());
  }

  @Test public void startAndStopEventPollingHandTheTokenToTheServiceAndStopIt() throws Exception {
    shadowOf(application).clearStartedServices();
    PluginCall.run(app.get(), "PetCallNative", "startEventPolling");
    Intent configure = shadowOf(application).getNextStartedService();
    assertEquals(PetCallBackgroundMessagingService.ACTION_CONFIGURE, configure.getAction());
    assertEquals(token, configure.getStringExtra("token"));

    PluginCall.run(app.get(), "PetCallNative", "stopEventPolling");
    // stopEventPolling stops the service by its component name.
    assertEquals(PetCallBackgroundMessagingService.class.getName(),
        shadowOf(application).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void aNotificationTapReachesThePageOnceItIsReady() throws Exception {
    // A playable ringtone is installed before the audio event.
    DeviceActionsTest.installRingtone(application);
    startService();
    String ring = StubServer.ring(FINDER_TEST, "audio", new JSONObject()).getString("ringSessionId");
    Notification notification = notifications().await("petcall-live-ring", 42001);
    // Tapping accept hands its saved intent to the activity; the page has not reported ready, so
    // the tap is held.
    app.newIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent());

    // notificationReady answers with the held tap: its type, ring id and requested action.
    JSONObject held = PluginCall.run(app.get(), "PetCallNative", "notificationReady").json();
    assertEquals("audio", held.getString("type"));
    assertEquals(ring, held.getString("ringSessionId"));
    assertEquals("accepted", held.getString("requestedAction"));

    // Once the page is ready, the decline tap goes straight to window.handleNativeRing as a
    // script; idling runs the posted work.
    app.newIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
    shadowOf(Looper.getMainLooper()).idle();
    String script = shadowOf((WebView) PluginCall.webView(app.get()).getView()).getLastLoadedUrl();
    assertTrue(script.startsWith("javascript:window.handleNativeRing"));
    assertTrue(script.contains("\"requestedAction\":\"declined\""));
  }

  @Test public void bootAndWatchdogReceiversRestartOnlyAConfiguredService() throws Exception {
    // Keeps registerDevice's configure intent for later, then clears the queue.
    Intent configure = shadowOf(application).getNextStartedService();
    shadowOf(application).clearStartedServices();
    // Before any service has stored its configuration, neither receiver starts anything.
    new PetCallBootReceiver().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
    new PetCallRestartReceiver().onReceive(application, new Intent(PetCallRestartReceiver.ACTION_WATCHDOG_RESTART));
    assertNull(shadowOf(application).getNextStartedService());

    service = Robolectric.buildService(PetCallBackgroundMessagingService.class, configure).create().startCommand(0, 1);
    assertTrue(PetCallBackgroundMessagingService.hasStoredConfiguration(application));
    shadowOf(application).clearStartedServices();
    // Both broadcasts go through the system; the watchdog one names the package. Each must start
    // the service with ACTION_RESTART.
    for (Intent broadcast : new Intent[] {new Intent(Intent.ACTION_MY_PACKAGE_REPLACED),
        new Intent(PetCallRestartReceiver.ACTION_WATCHDOG_RESTART).setPackage(application.getPackageName())}) {
      application.sendBroadcast(broadcast);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(PetCallBackgroundMessagingService.ACTION_RESTART, shadowOf(application).getNextStartedService().getAction());
    }
  }

  /** The notifications that Android shows, read as they arrive. */
  static final class ShadowNotifications {
    final NotificationManager manager;
    ShadowNotifications(Context context) { manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); }
    /**
     * A null tag matches notifications posted without a tag, as the 42006 warnings are.
     */
    Notification get(String tag, int id) { return shadowOf(manager).getNotification(tag, id); }
    int count() { return shadowOf(manager).size(); }
    void cancelAll() { manager.cancelAll(); }
    /**
     * Waits up to 15 seconds and fails with the tag and id if the notification never appears.
     */
    Notification await(String tag, int id) throws InterruptedException {
      Notification notification = PluginCall.eventually(() -> get(tag, id));
      assertNotNull("notification " + tag + "/" + id, notification);
      return notification;
    }
  }
}
