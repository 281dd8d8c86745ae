/*
 * Runs passkey registration and sign-in through Android Credential Manager for a Cordova callback.
 * start fetches a challenge from the server on the executor, opens the system dialog on the UI
 * thread, and the dialog's result flows through verify back to the server, each outcome ending in
 * verify's success or in fail. busy admits one request at a time and is released only in those two
 * places; cancellation holds the open dialog's signal so cancel can abort it.
 */
package de.norderio.petcall.nativeapp;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/** Thin Cordova adapter for Android Credential Manager passkeys. */
final class PetCallPasskeys {
  /**
   * Supplied by the caller: the stored login token, persisting a login result, and a JSON request
   * with a bearer token.
   */
  interface Network {
    String token();
    void storeSession(JSONObject login) throws Exception;
    JSONObject request(String method, String path, JSONObject body, String token) throws Exception;
  }

  private final Activity activity;
  private final Executor executor;
  private final Network network;
  private final AtomicBoolean busy = new AtomicBoolean(false);
  /**
   * Set on the UI thread when a dialog opens and cleared by verify or fail; cancel does nothing
   * while it is null.
   */
  private CancellationSignal cancellation;

  PetCallPasskeys(Activity activity, Executor executor, Network network) {
    this.activity = activity;
    this.executor = executor;
    this.network = network;
  }

  /**
   * Passkeys need Android 9 (API 28) or newer and a secure lock screen; the reason names the first
   * unmet condition and is empty when both hold.
   */
  static JSONObject availability(Context context) throws Exception {
    boolean supportedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    boolean deviceSecured = keyguard != null && keyguard.isDeviceSecure();
    boolean available = supportedVersion && deviceSecured;
    String reason = "";
    // Explain why passkeys are unavailable before Credential Manager is opened.
    if (!supportedVersion) reason = "Passkeys benötigen Android 9 oder neuer. E-Mail und Passwort funktionieren weiterhin.";
    else if (!deviceSecured) reason = "Richte zuerst eine sichere Displaysperre in den Android-Einstellungen ein. Danach kannst du einen Passkey anlegen.";
    return new JSONObject().put("available", available).put("reason", reason);
  }

  void cancel() {
    CancellationSignal current = cancellation;
    if (current != null) current.cancel();
  }

  void start(boolean registering, CallbackContext callback) {
    // compareAndSet lets exactly one caller through; a second start before the first finishes gets
    // an error without touching busy.
    if (!busy.compareAndSet(false, true)) { callback.error("Eine Passkey-Anfrage läuft bereits."); return; }
    executor.execute(() -> {
      try {
        JSONObject availability = availability(activity);
        // Unavailability becomes an exception so the outer catch reports its reason text through
        // fail.
        if (!availability.getBoolean("available")) throw new Exception(availability.getString("reason"));
        // Registration needs a signed-in token of at least 32 characters; sign-in sends an empty
        // token.
        String token = registering ? network.token() : "";
        if (registering && token.length() < 32) throw new Exception("Bitte melde dich zuerst an.");
        String action = registering ? "register" : "login";
        JSONObject challenge = network.request("POST", "/passkey/options", new JSONObject().put("action", action), token);
        String options = challenge.getJSONObject("options").toString();
        String challengeId = challenge.getString("challengeId");
        // Credential Manager is opened from the UI thread with a live activity; any exception in
        // this block, including the finishing check, reports the same fixed dialog message rather
        // than its own.
        activity.runOnUiThread(() -> {
          try {
            if (activity.isFinishing() || activity.isDestroyed()) throw new Exception("Bitte öffne PetCall erneut.");
            CredentialManager manager = CredentialManager.create(activity);
            cancellation = new CancellationSignal();
            if (!registering) {
              GetCredentialRequest request = new GetCredentialRequest.Builder()
                  .addCredentialOption(new GetPublicKeyCredentialOption(options)).build();
              // The callback runs on the executor, so verify's network call stays off the UI
              // thread.
              manager.getCredentialAsync(activity, request, cancellation, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override public void onResult(GetCredentialResponse result) {
                  Credential credential = result.getCredential();
                  if (!(credential instanceof PublicKeyCredential)) { fail(callback, "Android hat keinen Passkey zurückgegeben."); return; }
                  verify(action, challengeId, ((PublicKeyCredential) credential).getAuthenticationResponseJson(), "", callback);
                }
                @Override public void onError(GetCredentialException error) { fail(callback, friendly(error)); }
              });
            } else {
              CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(options);
              manager.createCredentialAsync(activity, request, cancellation, executor, new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                @Override public void onResult(CreateCredentialResponse result) {
                  if (!(result instanceof CreatePublicKeyCredentialResponse)) { fail(callback, "Android hat keinen Passkey zurückgegeben."); return; }
                  // The token captured before the dialog goes to verify so it can detect a
                  // sign-out or account switch during the dialog.
                  verify(action, challengeId, ((CreatePublicKeyCredentialResponse) result).getRegistrationResponseJson(), token, callback);
                }
                @Override public void onError(CreateCredentialException error) { fail(callback, friendly(error)); }
              });
            }
          } catch (Exception error) { fail(callback, "Der Passkey-Dialog konnte nicht geöffnet werden. Bitte nutze vorerst E-Mail und Passwort."); }
        });
      } catch (Exception error) { fail(callback, error.getMessage()); }
    });
  }

  private void verify(String action, String challengeId, String responseJson, String registrationToken, CallbackContext callback) {
    try {
      // If the stored token differs from the one used to fetch the challenge, the registration is
      // rejected rather than attached to another account.
      if ("register".equals(action) && !registrationToken.equals(network.token())) throw new Exception("Der angemeldete Account hat sich geändert. Bitte erneut versuchen.");
      JSONObject body = new JSONObject().put("action", action).put("challengeId", challengeId)
          .put("response", new JSONObject(responseJson)).put("name", "PetCall · " + Build.MODEL);
      JSONObject result = network.request("POST", "/passkey/verify", body, registrationToken);
      // Only sign-in stores the returned session; registration does not call storeSession.
      if ("login".equals(action)) network.storeSession(result);
      // Releasing busy before the callback lets the success handler start a new request at once.
      busy.set(false); cancellation = null; callback.success(result);
    } catch (Exception error) { fail(callback, error.getMessage()); }
  }

  private void fail(CallbackContext callback, String message) {
    busy.set(false); cancellation = null;
    // A null message, such as from an exception without one, falls back to the generic e-mail
    // hint.
    callback.error(message == null ? "Passkey nicht verfügbar. Bitte mit E-Mail anmelden." : message);
  }

  private static String friendly(Exception error) {
    // Matches on the exception's simple class name; checks run in order, the first substring hit
    // wins, and anything else gets the generic unavailable text.
    String type = error.getClass().getSimpleName();
    if (type.contains("Cancellation")) return "Passkey-Vorgang abgebrochen. Dein bisheriger Zugang bleibt unverändert.";
    if (type.contains("NoCredential")) return "Kein PetCall-Passkey gefunden. Melde dich zuerst mit E-Mail an und richte anschließend einen Passkey ein.";
    if (type.contains("Interrupted")) return "Passkey-Vorgang unterbrochen. Bitte noch einmal versuchen.";
    if (type.contains("Dom")) return "Der Passkey konnte nicht angelegt werden. Eventuell existiert bereits einer – nutze dann „Mit Passkey anmelden“. Sonst bitte erneut versuchen oder hilfe@app.example kontaktieren.";
    return "Passkeys sind auf diesem Handy gerade nicht verfügbar. Bitte prüfe deinen Android-Passwortmanager oder nutze E-Mail und Passwort.";
  }
}
