/*
 * Drives PetCallNative's account actions the way the page does: it starts a real MainActivity,
 * calls the plugin and checks the answers. It also checks the preferences the plugin writes, the
 * services it starts and the files the server writes under target/stub-data. Sign-in, magic links,
 * login-link intents, device registration with background delivery, ring answers, test events and
 * error reports each get a test. The login helper is reused by the other test classes.
 */
package de.norderio.petcall.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import de.norderio.petcall.MainActivity;
import de.norderio.petcall.PluginCall;
import de.norderio.petcall.StubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The account jobs through the plugin calls as the page makes them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
  /**
   * Credentials that sign in successfully, as the login test shows; other test classes reuse them.
   */
  static final String OWNER = "owner@companion.example", PASSWORD = "Hund-und-Katze-2026";

  /**
   * Each call runs a new activity through the full setup lifecycle, so Cordova loads its plugins
   * again; a second call in one test acts as a second app start.
   */
  static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

  /**
   * Opens one of the app's private preference files by name. The plugin's session lives in
   * petcall_native_companion and the crash flag in petcall_diagnostics.
   */
  static SharedPreferences prefs(String name) {
    return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * Returns the session token from the login answer; a failed login throws an AssertionError from
   * json() that carries the error message.
   */
  static String login(MainActivity activity, String email, String password) throws Exception {
    return PluginCall.run(activity, "PetCallNative", "login", email, password).json().getString("token");
  }

  /** Waits for a file of the stub server's data folder to hold a line with the text. */
  static String awaitStubFile(String name, String text) throws Exception {
    // The path is relative to the directory the tests run in.
    Path file = Path.of("target/stub-data", name);
    // Yields null until the file exists and holds the text, so eventually keeps idling and
    // retrying for up to 15 seconds. A file that cannot be read yet counts as not written.
    String content = PluginCall.eventually(() -> {
      try { return Files.readString(file, StandardCharsets.UTF_8).contains(text) ? Files.readString(file, StandardCharsets.UTF_8) : null; }
      catch (java.io.IOException missing) { return null; }
    });
    // Null here means the 15 seconds ran out.
    if (content == null) throw new AssertionError(name + " lacks " + text);
    return content;
  }

  @Test public void loginStoresTheSessionAndAWrongPasswordGivesTheLoginMessage() throws Exception {
    MainActivity activity = start();
    // A wrong password must fail without storing a session, so connected stays false afterwards.
    PluginCall wrong = PluginCall.run(activity, "PetCallNative", "login", OWNER, "falsch");
    assertFalse(wrong.ok());
    // The check uses startsWith, so text after the login message is allowed.
    assertTrue(wrong.message().startsWith("E-Mail-Adresse oder Passwort nicht korrekt."));
    assertFalse(PluginCall.run(activity, "PetCallNative", "getState").json().getBoolean("connected"));

    String token = login(activity, OWNER, PASSWORD);
    // The token handed to the page is the one stored under the token key.
    assertEquals(token, prefs("petcall_native_companion").getString("token", ""));
    assertTrue(PluginCall.run(activity, "PetCallNative", "getState").json().getBoolean("connected"));
    assertEquals(OWNER, PluginCall.run(activity, "PetCallNative", "getSession").json().getString("email"));
  }

  @Test public void magicLinkSignsInOnce() throws Exception {
    MainActivity activity = start();
    assertTrue(PluginCall.run(activity, "PetCallNative", "requestLoginLink", OWNER).json().getBoolean("sent"));
    // The mail file may hold several links for the address, and the loop keeps the last match,
    // which is the newest request.
    Matcher link = Pattern.compile("app-login\\?token=([A-Za-z0-9_-]+)").matcher(awaitStubFile("mail.txt", OWNER));
    String token = null;
    while (link.find()) token = link.group(1);

    assertEquals(OWNER, PluginCall.run(activity, "PetCallNative", "completeMagicLogin", token).json().getString("email"));
    assertTrue(prefs("petcall_native_companion").getString("token", "").length() >= 32);
    // Reusing the same link token fails, so each link signs in only once.
    assertFalse(PluginCall.run(activity, "PetCallNative", "completeMagicLogin", token).ok());
  }

  @Test public void loginLinksAreHandedOverAtLaunchAndOnNewIntent() throws Exception {
    // A 40-character token is held. The short token sent to the fresh activity below is not held.
    String atLaunch = "https://companion.example/app-login?token=" + "a".repeat(40);
    Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(atLaunch));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    MainActivity activity = controller.get();
    // consumeLoginUrl hands out the pending link once and answers with an empty string afterwards.
    assertEquals(atLaunch, PluginCall.run(activity, "PetCallNative", "consumeLoginUrl").message());
    assertEquals("", PluginCall.run(activity, "PetCallNative", "consumeLoginUrl").message());

    // Once the page has asked, a new link goes straight to window.handleOpenURL.
    String compatibility = "petcall://open?token=" + "b".repeat(40);
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(compatibility)));
    assertEquals("", PluginCall.run(activity, "PetCallNative", "consumeLoginUrl").message());

    // A fresh activity whose page has not asked yet holds the first link. The later intent with a
    // short token does not replace it.
    ActivityController<MainActivity> fresh = Robolectric.buildActivity(MainActivity.class).setup();
    fresh.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(compatibility)));
    fresh.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("petcall://open?token=short")));
    assertEquals(compatibility, PluginCall.run(fresh.get(), "PetCallNative", "consumeLoginUrl").message());
  }

  @Test public void registerDeviceStartsBackgroundDeliveryAndDeregisterOrDisconnectEndIt() throws Exception {
    MainActivity activity = start();
    // Before any login, registerDevice refuses with the connect-first message.
    PluginCall refused = PluginCall.run(activity, "PetCallNative", "registerDevice", "Pixel");
    assertEquals("Bitte verbinden Sie die App zuerst mit Ihrem PetCall Konto.", refused.message());

    String token = login(activity, OWNER, PASSWORD);
    Application application = RuntimeEnvironment.getApplication();
    // Clearing earlier starts makes getNextStartedService return the intent that registerDevice
    // sends.
    shadowOf(application).clearStartedServices();
    assertTrue(PluginCall.run(activity, "PetCallNative", "registerDevice", "Pixel").json().getBoolean("registered"));
    Intent service = shadowOf(application).getNextStartedService();
    assertEquals(PetCallBackgroundMessagingService.ACTION_CONFIGURE, service.getAction());
    // The configure intent carries the session token and the event URL for the background service.
    assertEquals(token, service.getStringExtra("token"));
    assertEquals("https://companion.example/api/native/events/next", service.getStringExtra("eventUrl"));

    assertTrue(PluginCall.run(activity, "PetCallNative", "deregisterDevice").json().getBoolean("removed"));
    // deregisterDevice also ends the session.
    assertFalse(PluginCall.run(activity, "PetCallNative", "getState").json().getBoolean("connected"));

    login(activity, OWNER, PASSWORD);
    // Setting the flag by hand shows that disconnect removes it, whatever set it.
    prefs("petcall_native_companion").edit().putBoolean("background_delivery_enabled", true).apply();
    assertTrue(PluginCall.run(activity, "PetCallNative", "disconnect").ok());
    assertFalse(prefs("petcall_native_companion").contains("background_delivery_enabled"));
    assertFalse(PluginCall.run(activity, "PetCallNative", "getState").json().getBoolean("connected"));
  }

  @Test public void respondRingRecordsTheAnswerAndRefusesMalformedIds() throws Exception {
    MainActivity activity = start();
    login(activity, OWNER, PASSWORD);
    PluginCall.run(activity, "PetCallNative", "registerDevice", "Pixel");
    // The ring endpoint answers with the new session id, which respondRing then answers.
    String ring = StubServer.ring(OWNER, "ring", new JSONObject()).getString("ringSessionId");

    JSONObject answer = PluginCall.run(activity, "PetCallNative", "respondRing", ring, "declined").json();
    // The page's answer "declined" comes back as the action "decline".
    assertEquals("decline", answer.getString("action"));
    // A malformed id gets a different message from the well-formed but unknown id below.
    assertEquals("Der PetCall-Anruf ist nicht mehr verfügbar.",
        PluginCall.run(activity, "PetCallNative", "respondRing", "bad id!", "accepted").message());
    assertEquals("Dieser Anruf ist nicht mehr verfügbar.",
        PluginCall.run(activity, "PetCallNative", "respondRing", "ring:unknown-ring-1", "accepted").message());
  }

  @Test public void testNativeEventQueuesATestRingForThisDevice() throws Exception {
    MainActivity activity = start();
    login(activity, OWNER, PASSWORD);
    // Without a registered device testNativeEvent fails; after registerDevice it reports the event
    // queued.
    assertFalse(PluginCall.run(activity, "PetCallNative", "testNativeEvent").ok());
    PluginCall.run(activity, "PetCallNative", "registerDevice", "Pixel");
    assertTrue(PluginCall.run(activity, "PetCallNative", "testNativeEvent").json().getBoolean("queued"));
  }

  @Test public void reportErrorReachesTheServerAndACrashMarkerIsSentAtTheNextStart() throws Exception {
    MainActivity activity = start();
    login(activity, OWNER, PASSWORD);
    // The reported code reaches the server, which writes it with the /android path into
    // system-errors.txt.
    assertTrue(PluginCall.run(activity, "PetCallNative", "reportError", "JAVASCRIPT_ERROR").ok());
    awaitStubFile("system-errors.txt", "JAVASCRIPT_ERROR /android");

    // Marking a pending crash by hand and starting a new activity makes that start send
    // ANDROID_CRASH.
    prefs("petcall_diagnostics").edit().putBoolean("pending_crash", true).apply();
    start();
    awaitStubFile("system-errors.txt", "ANDROID_CRASH /android");
    // The flag is cleared after sending; the supplier is negated so that eventually waits for
    // true.
    assertTrue(PluginCall.eventually(() -> !prefs("petcall_diagnostics").getBoolean("pending_crash", false)));
  }
}
