/*
 * Drives the passkey calls of the PetCallNative plugin on a Robolectric MainActivity through
 * PluginCall and checks the JSON or message each call answers. Robolectric's KeyguardManager
 * shadow sets whether the lock screen counts as secure. ShadowCredentialManager plays the
 * credential dialog, including a user who closes it. Each test sets the lock screen itself, since
 * availability depends on it.
 */
package de.norderio.petcall.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import de.norderio.petcall.MainActivity;
import de.norderio.petcall.PluginCall;
import de.norderio.petcall.stubs.ShadowCredentialManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Passkeys through the plugin calls, Credential Manager answered by the device's provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PasskeysTest {
  /**
   * Already lower-case: the stub server trims and lower-cases an address before its account lookup
   * and puts that form into the session, so the equality checks below hold only for such an
   * address.
   */
  static final String PASSKEY_ACCOUNT = "passkey@companion.example";
  final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  /**
   * Sets what isDeviceSecure reports on the shadow of the activity's own KeyguardManager.
   */
  void secureLockScreen(boolean secure) {
    shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(secure);
  }

  @Test public void availabilityNeedsASecureLockScreen() throws Exception {
    secureLockScreen(false);
    JSONObject unavailable = PluginCall.run(activity, "PetCallNative", "passkeyAvailability").json();
    assertFalse(unavailable.getBoolean("available"));
    assertTrue(unavailable.getString("reason").startsWith("Richte zuerst eine sichere Displaysperre"));
    secureLockScreen(true);
    assertTrue(PluginCall.run(activity, "PetCallNative", "passkeyAvailability").json().getBoolean("available"));
  }

  @Test public void aRegisteredPasskeySignsInAndCanBeListedAndRemoved() throws Exception {
    secureLockScreen(true);
    // Registering needs a signed-in account, so the call made before login is refused with this
    // message.
    assertEquals("Bitte melde dich zuerst an.", PluginCall.run(activity, "PetCallNative", "registerPasskey").message());
    AccountJobsTest.login(activity, PASSKEY_ACCOUNT, "Wellensittich-7");
    // The id is the credential id ShadowCredentialManager made, a URL-safe Base64 of a random UUID
    // string.
    String id = PluginCall.run(activity, "PetCallNative", "registerPasskey").json().getString("id");

    PluginCall.run(activity, "PetCallNative", "disconnect");
    // After disconnect the account comes back only through the passkey, which the shadow finds by
    // its relying party id.
    JSONObject login = PluginCall.run(activity, "PetCallNative", "loginPasskey").json();
    assertEquals(PASSKEY_ACCOUNT, login.getString("email"));
    assertEquals(PASSKEY_ACCOUNT, PluginCall.run(activity, "PetCallNative", "getSession").json().getString("email"));

    JSONArray listed = PluginCall.run(activity, "PetCallNative", "listPasskeys").json().getJSONArray("passkeys");
    assertTrue(listed.toString().contains("\"id\":\"" + id + "\""));
    assertTrue(PluginCall.run(activity, "PetCallNative", "removePasskey", id).json().getBoolean("removed"));
    assertFalse(PluginCall.run(activity, "PetCallNative", "listPasskeys").json().toString().contains(id));
    // A second removal of the same id gets the stub server's answer for a passkey that is not
    // stored.
    assertEquals("Passkey nicht gefunden.", PluginCall.run(activity, "PetCallNative", "removePasskey", id).message());
  }

  @Test public void aDismissedDialogIsReportedAndASecondRequestWhileOneRunsIsRefused() throws Exception {
    secureLockScreen(true);
    // Consumed by whichever create or get reaches the shadow first, which resets it; here that is
    // the first request.
    ShadowCredentialManager.userDismissesNextDialog = true;
    PluginCall first = PluginCall.start(activity, "PetCallNative", "loginPasskey");
    PluginCall second = PluginCall.start(activity, "PetCallNative", "loginPasskey");
    // The second request is refused while the first still runs, so it can be awaited first.
    assertEquals("Eine Passkey-Anfrage läuft bereits.", second.await().message());
    assertEquals("Passkey-Vorgang abgebrochen. Dein bisheriger Zugang bleibt unverändert.", first.await().message());
  }
}
