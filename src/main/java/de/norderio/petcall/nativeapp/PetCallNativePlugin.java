/*
 * Connects the Cordova web view to the phone's native features for a pet-contact companion app.
 * Session token, installation id and chosen ringtone are kept in one private SharedPreferences
 * file, which the background messaging service's keys also use. `execute` routes each JavaScript
 * action: network actions run on the Cordova thread pool through `request` and answer through
 * their callback, and window and browser work is posted to the UI thread. Background delivery is
 * switched on, restarted or stopped by sending intents to the messaging service. Ring
 * notifications and login deep links that arrive before the page reports readiness are buffered
 * until `notificationReady` or `consumeLoginUrl` collects them.
 */
package de.norderio.petcall.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PetCallNativePlugin extends CordovaPlugin {
  private static final String PREFS = "petcall_native_companion";
  private static final String INSTALLATION = "installation";
  private static final String TOKEN = "token";
  private static final String TOKEN_EXPIRES_AT = "token_expires_at";
  private static final String RINGTONE = "ringtone";
  private static final String API = "https://companion.example/api/native";
  private static final String PORTAL = "https://companion.example/mein-tier";
  private static final long EVENT_POLL_INTERVAL_MS = 2_500L;
  private static final int RINGTONE_REQUEST = 7411;
  private static final int NOTIFICATION_PERMISSION_REQUEST = 7412;
  /**
   * Lets static callers reach the live plugin instance. `onDestroy` clears it only while it still
   * points at this instance, so destroying an older instance cannot unset a newer one.
   */
  private static volatile PetCallNativePlugin activePlugin;
  /**
   * Holds the callback of the latest ringtone pick until `onActivityResult` answers it, then is
   * reset to null.
   */
  private CallbackContext ringtoneCallback;
  private CallbackContext notificationPermissionCallback;
  private Ringtone activeRingtone;
  private PetCallPasskeys passkeys;
  /**
   * Guarded by `synchronized (this)` together with `pendingNativeEvent`. While it is false, ring
   * events are stored rather than sent to the page.
   */
  private boolean notificationBridgeReady = false;
  /**
   * Holds at most one buffered event, and a newer event replaces an older one. `notificationReady`
   * hands it over and clears it.
   */
  private JSONObject pendingNativeEvent;
  private boolean loginBridgeReady = false;
  /**
   * Login deep link stored until the page calls `consumeLoginUrl`. Only one URL is kept.
   */
  private String pendingLoginUrl;
  private final Handler eventPollHandler = new Handler(Looper.getMainLooper());
  private boolean eventPolling = false;
  private final Runnable eventPollRunnable = new Runnable() {
    @Override public void run() {
      if (!eventPolling) return;
      cordova.getThreadPool().execute(() -> {
        pollNativeEvent();
        if (eventPolling) eventPollHandler.postDelayed(eventPollRunnable, EVENT_POLL_INTERVAL_MS);
      });
    }
  };

  @Override
  public void pluginInitialize() {
    PetCallDiagnostics.install(cordova.getActivity());
    activePlugin = this;
    // The passkey helper gets an adapter that delegates to this plugin's `request`, `token` and
    // `storeSession`, so passkey flows share the same HTTP handling, error messages and session
    // storage.
    passkeys = new PetCallPasskeys(cordova.getActivity(), cordova.getThreadPool(), new PetCallPasskeys.Network() {
      @Override public JSONObject request(String method, String path, JSONObject body, String bearer) throws Exception {
        return PetCallNativePlugin.this.request(method, path, body, bearer);
      }
      @Override public String token() { return PetCallNativePlugin.this.token(); }
      @Override public void storeSession(JSONObject response) throws Exception { PetCallNativePlugin.this.storeSession(response); }
    });
    // Does nothing unless the messaging service reports a stored configuration.
    restartStoredBackgroundDelivery();
    // At initialisation both readiness flags are still false, so a notification or login link
    // found in the launch intent is buffered for the page.
    captureNotificationIntent(cordova.getActivity().getIntent());
    captureLoginIntent(cordova.getActivity().getIntent());
  }

  @Override
  public void onDestroy() {
    // Removes any queued poll callback before the instance is dropped.
    stopWebViewPolling();
    if (passkeys != null) passkeys.cancel();
    if (activePlugin == this) activePlugin = null;
    super.onDestroy();
  }

  /**
   * Forwards a ring cancellation to whichever plugin is active. With no active instance the
   * cancellation is only logged and then dropped.
   */
  static void dispatchRingCancelled(String cancelledRingId) {
    PetCallNativePlugin plugin = activePlugin;
    Log.i("PetCallNative", "Ring cancellation received, companion active=" + (plugin != null));
    if (plugin == null) return;
    plugin.dispatchRingCancelledToWebView(cancelledRingId);
  }

  private void dispatchRingCancelledToWebView(String cancelledRingId) {
    // A null id becomes an empty string, and an empty id is still sent as a cancellation without a
    // ring id. A non-empty id must be 8–180 characters from letters, digits, colon, underscore and
    // hyphen; for example "abc" fails and the event is silently dropped.
    final String ringId = cancelledRingId == null ? "" : cancelledRingId;
    if (!ringId.isEmpty() && !ringId.matches("[A-Za-z0-9:_-]{8,180}")) return;
    // `dispatchNativeEvent` calls `webView.loadUrl`, and WebView methods have to run on the UI
    // thread.
    cordova.getActivity().runOnUiThread(() -> {
      try {
        JSONObject event = new JSONObject();
        event.put("type", "ring_cancelled");
        event.put("ringSessionId", ringId);
        // Shares a lock with the `notificationReady` branch. An event is therefore either
        // dispatched after the flag is set or stored before the page collects it, and cannot fall
        // between the two.
        synchronized (this) {
          if (notificationBridgeReady) dispatchNativeEvent(event);
          else pendingNativeEvent = event;
        }
      } catch (Exception ignored) {}
    });
  }

  /**
   * Returns false only for unknown action names, so Cordova reports those itself. Every exception
   * thrown while dispatching becomes an error callback carrying its message, and the action still
   * counts as handled.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callback) {
    try {
      if ("reportError".equals(action)) {
        PetCallDiagnostics.report(cordova.getActivity(), args.optString(0, ""));
        callback.success();
        return true;
      }
      if ("getState".equals(action)) { callback.success(state()); return true; }
      if ("passkeyAvailability".equals(action)) { callback.success(PetCallPasskeys.availability(cordova.getActivity())); return true; }
      if ("registerPasskey".equals(action) || "loginPasskey".equals(action)) {
        // The boolean selects registration (true) or login (false). The passkey helper answers the
        // callback itself.
        passkeys.start("registerPasskey".equals(action), callback);
        return true;
      }
      if ("listPasskeys".equals(action) || "removePasskey".equals(action)) {
        // Runs on the thread pool because `request` does blocking network I/O.
        cordova.getThreadPool().execute(() -> runNetwork(action, args, callback));
        return true;
      }
      if ("moveToBackground".equals(action)) {
        Activity activity = cordova.getActivity();
        activity.runOnUiThread(() -> {
          // Turns off showing over the lock screen and screen wake-up before the task moves back.
          // Otherwise the window keeps the settings that `prepareIncomingWindow` applied for an
          // incoming ring.
          clearIncomingWindow();
          if (activity.moveTaskToBack(true)) callback.success();
          else callback.error("Die App konnte nicht in den Hintergrund verschoben werden.");
        });
        return true;
      }
      if ("openPortal".equals(action)) {
        // The token goes into the URL fragment. Browsers do not send the fragment in the HTTP
        // request. Without a session, `token()` is empty and the fragment reads "#access=".
        openPortalDestination(PORTAL + "#access=" + Uri.encode(token()), "", callback);
        return true;
      }
      if ("openConversation".equals(action)) {
        // Missing arguments become empty strings, which then fail the id checks in
        // `openConversation`.
        openConversation(args.optString(0, ""), args.optString(1, ""), args.optString(2, ""), callback);
        return true;
      }
      if ("openBackgroundProtection".equals(action)) { openBackgroundProtection(callback); return true; }
      if ("pickRingtone".equals(action)) { pickRingtone(callback); return true; }
      if ("ensureNotificationPermission".equals(action)) { ensureNotificationPermission(callback); return true; }
      if ("testRingtone".equals(action)) { testRingtone(callback); return true; }
      if ("stopRingtone".equals(action)) { stopRingtone(); callback.success(); return true; }
      if ("startEventPolling".equals(action)) { startEventPolling(); callback.success(); return true; }
      if ("stopEventPolling".equals(action)) { stopEventPolling(); callback.success(); return true; }
      if ("notificationReady".equals(action)) {
        JSONObject event;
        synchronized (this) {
          // Once set, later events skip the buffer and go straight to the page.
          notificationBridgeReady = true;
          event = pendingNativeEvent;
          pendingNativeEvent = null;
        }
        // An empty object tells the page that no event was waiting.
        callback.success(event == null ? new JSONObject() : event);
        return true;
      }
      if ("consumeLoginUrl".equals(action)) {
        // After the first call, new login links go straight to the page through `handleOpenURL`.
        loginBridgeReady = true;
        String loginUrl = pendingLoginUrl == null ? "" : pendingLoginUrl;
        pendingLoginUrl = null;
        callback.success(loginUrl);
        return true;
      }
      if ("disconnect".equals(action)) {
        // Background delivery is stopped with its stored configuration removed, so a later
        // `onResume` cannot restart it. Only the token and its expiry are deleted; the
        // installation id and ringtone choice stay.
        stopEventPolling();
        stopBackgroundDelivery(true);
        prefs().edit().remove(TOKEN).remove(TOKEN_EXPIRES_AT).apply();
        callback.success();
        return true;
      }
      if ("login".equals(action) || "requestLoginLink".equals(action) || "completeMagicLogin".equals(action) || "getSession".equals(action)
        || "registerDevice".equals(action) || "deregisterDevice".equals(action) || "respondRing".equals(action) || "testNativeEvent".equals(action)) {
        cordova.getThreadPool().execute(() -> runNetwork(action, args, callback));
        return true;
      }
      return false;
    } catch (Exception error) {
      callback.error(error.getMessage());
      return true;
    }
  }

  /**
   * Detects a specific vendor autostart settings screen by looking up its activity. A missing
   * component raises `NameNotFoundException`, which yields false. `state()` reports the result to
   * the page.
   */
  private boolean hasVendorBackgroundProtection() {
    try {
      ComponentName component = new ComponentName("com.siui.android.sboost", "com.siui.android.sboost.activity.AutoStartActivity");
      cordova.getActivity().getPackageManager().getActivityInfo(component, 0);
      return true;
    } catch (PackageManager.NameNotFoundException unavailable) {
      return false;
    }
  }

  /**
   * Opens the same autostart component that `hasVendorBackgroundProtection` checks for. Any
   * `RuntimeException` from `startActivity` becomes the error callback.
   */
  private void openBackgroundProtection(CallbackContext callback) {
    Activity activity = cordova.getActivity();
    activity.runOnUiThread(() -> {
      try {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.siui.android.sboost", "com.siui.android.sboost.activity.AutoStartActivity"));
        activity.startActivity(intent);
        callback.success();
      } catch (RuntimeException error) {
        callback.error("Die Autostart-Einstellung konnte nicht geöffnet werden.");
      }
    });
  }

  private void openConversation(String petId, String scanId, String callSessionId, CallbackContext callback) throws Exception {
    // Each id must be 8–80 characters of letters, digits, underscore or hyphen. Unlike ring ids,
    // colons are not accepted, so "scan:12345678" is rejected.
    if (!petId.matches("[A-Za-z0-9_-]{8,80}") || !scanId.matches("[A-Za-z0-9_-]{8,80}") || !callSessionId.matches("[A-Za-z0-9_-]{8,80}")) {
      throw new Exception("Das Fundgespräch ist ungültig.");
    }
    // The call session id is passed along so the browser step can suppress the native overlay for
    // that call.
    openPortalDestination(PORTAL + "#access=" + Uri.encode(token())
      + "&pet=" + Uri.encode(petId) + "&scan=" + Uri.encode(scanId) + "&call=" + Uri.encode(callSessionId), callSessionId, callback);
  }

  /**
   * Builds the browser step first and then runs it on the UI thread. On a locked device (Android O
   * and later) the step runs only after the keyguard has been dismissed.
   */
  private void openPortalDestination(String url, String callSessionId, CallbackContext callback) throws Exception {
    Uri destination = Uri.parse(url);
    Activity activity = cordova.getActivity();
    Runnable openBrowser = () -> {
      try {
        // Only conversation links carry a call session id. A plain portal link passes "" and skips
        // the suppression.
        if (!callSessionId.isEmpty()) PetCallBackgroundMessagingService.suppressNativeOverlayForPortal(activity, callSessionId);
        // Stops local and service-side ringing and removes the ring notifications before the
        // browser takes over.
        stopRingtone();
        dismissRingNotification();
        Intent intent = new Intent(Intent.ACTION_VIEW, destination);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        // After 600 ms, once the browser has started, the lock-screen settings are cleared and
        // this task is sent behind it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          clearIncomingWindow();
          activity.moveTaskToBack(true);
        }, 600L);
        callback.success();
      } catch (RuntimeException error) {
        callback.error("Der Anruf konnte nicht im Browser geöffnet werden. Bitte entsperre dein Handy und prüfe deinen Standardbrowser.");
      }
    };
    activity.runOnUiThread(() -> {
      KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
      // `requestDismissKeyguard` exists only from API 26. Below that, or when the keyguard is not
      // locked, the browser opens at once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguardManager != null && keyguardManager.isKeyguardLocked()) {
        keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
          // Exactly one of these three callbacks answers the JavaScript callback: success opens
          // the browser, and cancel or error reports a German hint.
          @Override public void onDismissSucceeded() { openBrowser.run(); }
          @Override public void onDismissCancelled() { callback.error("Bitte entsperre dein Handy, um den Anruf anzunehmen."); }
          @Override public void onDismissError() { callback.error("Bitte entsperre dein Handy und tippe erneut auf Annehmen."); }
        });
        return;
      }
      openBrowser.run();
    });
  }

  /**
   * Pre-selects the stored ringtone, or the system default ringtone when none is stored, and waits
   * for `onActivityResult`.
   */
  private void pickRingtone(CallbackContext callback) {
    ringtoneCallback = callback;
    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(prefs().getString(RINGTONE, Settings.System.DEFAULT_RINGTONE_URI.toString())));
    cordova.startActivityForResult(this, intent, RINGTONE_REQUEST);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Ignores results for other request codes and results that arrive when no pick is pending.
    if (requestCode != RINGTONE_REQUEST || ringtoneCallback == null) return;
    CallbackContext callback = ringtoneCallback;
    ringtoneCallback = null;
    if (resultCode != Activity.RESULT_OK || data == null) { callback.error("Klingelton-Auswahl abgebrochen."); return; }
    Uri selected = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    // A pick with no URI is stored as the system default ringtone URI, not as an empty value.
    if (selected == null) selected = Settings.System.DEFAULT_RINGTONE_URI;
    prefs().edit().putString(RINGTONE, selected.toString()).apply();
    Ringtone ringtone = RingtoneManager.getRingtone(cordova.getActivity(), selected);
    // `getRingtone` may return null. The page then sees a fixed default label instead of a title.
    callback.success(ringtone == null ? "Standard-Klingelton" : ringtone.getTitle(cordova.getActivity()));
  }

  private void testRingtone(CallbackContext callback) {
    try {
      // Stops any ringtone that is still playing before starting a new one, so only one plays at a
      // time.
      if (activeRingtone != null && activeRingtone.isPlaying()) activeRingtone.stop();
      Uri uri = Uri.parse(prefs().getString(RINGTONE, Settings.System.DEFAULT_RINGTONE_URI.toString()));
      activeRingtone = RingtoneManager.getRingtone(cordova.getActivity(), uri);
      if (activeRingtone == null) throw new Exception("Klingelton nicht verfügbar.");
      activeRingtone.play();
      // The delayed stop reads `activeRingtone` when it runs 4 seconds later. If another ringtone
      // replaced it in the meantime, the newer one is the one stopped.
      new Handler(Looper.getMainLooper()).postDelayed(() -> { if (activeRingtone != null && activeRingtone.isPlaying()) activeRingtone.stop(); }, 4_000L);
      callback.success();
    } catch (Exception error) { callback.error(error.getMessage()); }
  }

  /**
   * Starts only background delivery through the messaging service. A token shorter than 32
   * characters is a silent no-op, and `configureBackgroundDelivery` applies the stricter format
   * check.
   */
  private synchronized void startEventPolling() {
    String bearer = token();
    if (bearer.length() < 32) return;
    configureBackgroundDelivery(bearer);
  }

  private synchronized void stopWebViewPolling() {
    eventPolling = false;
    eventPollHandler.removeCallbacks(eventPollRunnable);
  }

  /**
   * Stops the service but keeps its stored configuration. `onResume` then restarts delivery as
   * long as a token of 32 or more characters remains.
   */
  private synchronized void stopEventPolling() {
    stopWebViewPolling();
    stopBackgroundDelivery(false);
  }

  private void pollNativeEvent() {
    try {
      String bearer = token();
      if (bearer.length() < 32) {
        stopEventPolling();
        return;
      }
      JSONObject response = request("GET", "/events/next", null, bearer);
      JSONObject event = response.optJSONObject("event");
      String type = event == null ? "" : event.optString("type", "");
      if (!"ring_test".equals(type) && !"ring".equals(type) && !"audio".equals(type)
        && !"video".equals(type) && !"chat".equals(type)) return;
      playRingtoneFromEvent();
      String script = event.toString()
        .replace("\\\\", "\\\\\\\\").replace("'", "\\\\'");
      webView.loadUrl("javascript:window.handleNativeRing && window.handleNativeRing(" + script + ");");
    } catch (Exception ignored) {}
  }

  /**
   * Works like `testRingtone` but throws when the ringtone is unavailable.
   * `captureNotificationIntent` catches that, so the event is then neither dispatched nor
   * buffered.
   */
  private void playRingtoneFromEvent() throws Exception {
    if (activeRingtone != null && activeRingtone.isPlaying()) activeRingtone.stop();
    Uri uri = Uri.parse(prefs().getString(RINGTONE, Settings.System.DEFAULT_RINGTONE_URI.toString()));
    activeRingtone = RingtoneManager.getRingtone(cordova.getActivity(), uri);
    if (activeRingtone == null) throw new Exception("Ringtone unavailable");
    activeRingtone.play();
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (activeRingtone != null && activeRingtone.isPlaying()) activeRingtone.stop();
    }, 4_000L);
  }

  private void stopRingtone() {
    if (activeRingtone != null && activeRingtone.isPlaying()) activeRingtone.stop();
    // Also tells the messaging service to stop its own ringing. A failure to deliver that intent
    // is ignored, so stopping locally still succeeds.
    Intent service = new Intent(cordova.getActivity(), PetCallBackgroundMessagingService.class);
    service.setAction(PetCallBackgroundMessagingService.ACTION_STOP_RING);
    try { cordova.getActivity().startService(service); } catch (RuntimeException ignored) {}
  }

  @Override
  public void onResume(boolean multitasking) {
    // Brings back stored background delivery each time the app returns while connected.
    if (token().length() >= 32) restartStoredBackgroundDelivery();
  }

  @Override
  public void onPause(boolean multitasking) {
  }

  /**
   * The three login actions run without a bearer token. Every other action needs a stored token of
   * at least 32 characters, otherwise the user gets a prompt to connect first. `getString` throws
   * when an argument is missing, and that ends in the error callback.
   */
  private void runNetwork(String action, JSONArray args, CallbackContext callback) {
    try {
      if ("requestLoginLink".equals(action)) {
        JSONObject body = new JSONObject().put("email", args.getString(0));
        callback.success(request("POST", "/request-link", body, ""));
        return;
      }
      if ("completeMagicLogin".equals(action)) {
        JSONObject response = request("POST", "/magic", new JSONObject().put("token", args.getString(0)), "");
        // The response is validated and stored before the page hears of success. A reply without a
        // valid token or future expiry turns into an error even after HTTP 200.
        storeSession(response);
        callback.success(response);
        return;
      }
      if ("login".equals(action)) {
        JSONObject response = request("POST", "/login",
          new JSONObject().put("email", args.getString(0)).put("password", args.getString(1)), "");
        storeSession(response);
        callback.success(response);
        return;
      }
      String bearer = token();
      if (bearer.length() < 32) throw new Exception("Bitte verbinden Sie die App zuerst mit Ihrem PetCall Konto.");
      if ("listPasskeys".equals(action)) { callback.success(request("GET", "/passkeys", null, bearer)); return; }
      if ("removePasskey".equals(action)) {
        callback.success(request("DELETE", "/passkeys", new JSONObject().put("id", args.getString(0)), bearer));
        return;
      }
      if ("getSession".equals(action)) { callback.success(request("GET", "/session", null, bearer)); return; }
      if ("registerDevice".equals(action)) {
        JSONObject body = new JSONObject()
          .put("name", args.optString(0, "PetCall App"))
          .put("userAgent", "PetCall Android " + Build.MODEL)
          .put("installationId", installationId());
        JSONObject response = request("POST", "/device", body, bearer);
        // Delivery is started only after the server has accepted the device, because `request`
        // throws on any non-2xx status.
        configureBackgroundDelivery(bearer);
        callback.success(response);
        return;
      }
      if ("deregisterDevice".equals(action)) {
        JSONObject response = request("DELETE", "/device", null, bearer);
        // Local state is cleared only when the server call succeeded. On failure the token and
        // background configuration stay in place.
        stopBackgroundDelivery(true);
        prefs().edit().remove(TOKEN).remove(TOKEN_EXPIRES_AT).apply();
        callback.success(response);
        return;
      }
      if ("respondRing".equals(action)) {
        String ringId = args.optString(0, "");
        String decision = args.optString(1, "");
        // The ring id follows the same 8–180 character rule as cancellations, and the decision
        // must be exactly "accepted" or "declined". The server receives "open" or "decline" in its
        // place.
        if (!ringId.matches("[A-Za-z0-9:_-]{8,180}") || (!"accepted".equals(decision) && !"declined".equals(decision))) {
          throw new Exception("Der PetCall-Anruf ist nicht mehr verfügbar.");
        }
        JSONObject response = request("POST", "/calls/" + Uri.encode(ringId) + "/response",
          new JSONObject().put("action", "accepted".equals(decision) ? "open" : "decline"), bearer);
        dismissRingNotification();
        callback.success(response);
        return;
      }
      if ("testNativeEvent".equals(action)) { callback.success(request("POST", "/test", new JSONObject(), bearer)); return; }
    } catch (Exception error) { callback.error(error.getMessage()); }
  }

  /**
   * Accepts only a token of 32–256 characters from letters, digits, underscore and hyphen, with an
   * expiry in the future. A missing `expiresAtMs` reads as 0 and is rejected.
   */
  private void storeSession(JSONObject response) throws Exception {
    String bearer = response.optString("token", "");
    long expiresAtMs = response.optLong("expiresAtMs", 0L);
    if (!bearer.matches("[A-Za-z0-9_-]{32,256}") || expiresAtMs <= System.currentTimeMillis()) {
      throw new Exception("Die App-Anmeldung wurde nicht bestätigt.");
    }
    prefs().edit().putString(TOKEN, bearer).putLong(TOKEN_EXPIRES_AT, expiresAtMs).apply();
  }

  /**
   * Builds the snapshot the page shows. "connected" only checks the token length, not its expiry.
   */
  private JSONObject state() throws Exception {
    JSONObject state = new JSONObject();
    state.put("installationId", installationId());
    state.put("connected", token().length() >= 32);
    state.put("backgroundProtectionAvailable", hasVendorBackgroundProtection());
    Uri uri = Uri.parse(prefs().getString(RINGTONE, Settings.System.DEFAULT_RINGTONE_URI.toString()));
    Ringtone ringtone = RingtoneManager.getRingtone(cordova.getActivity(), uri);
    state.put("ringtone", ringtone == null ? "Standard-Klingelton" : ringtone.getTitle(cordova.getActivity()));
    return state;
  }

  private String token() { return prefs().getString(TOKEN, ""); }

  private String installationId() {
    String existing = prefs().getString(INSTALLATION, "");
    // Keeps any stored id of 16 or more characters. Otherwise a new random UUID (36 characters) is
    // saved and returned.
    if (existing != null && existing.length() >= 16) return existing;
    String next = UUID.randomUUID().toString();
    prefs().edit().putString(INSTALLATION, next).apply();
    return next;
  }

  private SharedPreferences prefs() {
    return cordova.getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Sends one JSON request to the native API path and returns the parsed body for 2xx statuses.
   * Each failure becomes a plain `Exception` whose message is meant for the user.
   */
  private JSONObject request(String method, String path, JSONObject body, String bearer) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
    try {
      // Never follow redirects with the device bearer token.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(12_000);
      connection.setReadTimeout(12_000);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Content-Type", "application/json");
      // Requests made without a session, such as login, send no Authorization header.
      if (bearer != null && bearer.length() > 0) connection.setRequestProperty("Authorization", "Bearer " + bearer);
      if (body != null) {
        connection.setDoOutput(true);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // Declares the exact body length up front, so the body is streamed in one piece with a
        // known Content-Length.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (DataOutputStream output = new DataOutputStream(connection.getOutputStream())) { output.write(bytes); }
      }
      int statusCode = connection.getResponseCode();
      // Error statuses have their body on the error stream, which may be null. A null stream
      // leaves the response empty.
      InputStream inputStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
      StringBuilder response = new StringBuilder();
      // Lines are joined without newlines, which does not affect JSON parsing. The size is checked
      // after each line, so a body just over 1,048,576 characters is rejected during reading.
      if (inputStream != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          response.append(line);
          if (response.length() > 1_048_576) throw new Exception("PetCall hat keine gültige Antwort gesendet. Bitte versuche es erneut.");
        }
      }
      JSONObject parsed;
      try {
        // An empty body, as with a 204, parses as an empty object and therefore counts as success
        // for any 2xx status.
        parsed = response.length() == 0 ? new JSONObject() : new JSONObject(response.toString());
      } catch (JSONException malformedResponse) {
        // A status of 500 or more is kept for unparseable bodies, and anything lower is reported
        // as 502. For example, a 200 reply carrying HTML leads to the 502 message.
        throw new Exception(PetCallRequestErrors.message(statusCode >= 500 ? statusCode : 502, path, ""));
      }
      if (statusCode < 200 || statusCode >= 300) {
        // Server-side detail is taken from "error", then from "message", and is passed to the
        // message helper with the status and path.
        throw new Exception(PetCallRequestErrors.message(statusCode, path, parsed.optString("error", parsed.optString("message", ""))));
      }
      return parsed;
    } catch (SocketTimeoutException timeout) {
      throw new Exception("PetCall antwortet gerade nicht rechtzeitig. Bitte versuche es gleich noch einmal.");
    } catch (SSLException verificationFailure) {
      throw new Exception("Die sichere Verbindung zu PetCall konnte nicht hergestellt werden. Bitte prüfe Internetverbindung, Datum und Uhrzeit deines Handys.");
    } catch (IOException offline) {
      throw new Exception("Keine Verbindung zu PetCall. Bitte prüfe deine Internetverbindung und versuche es erneut.");
    } finally {
      connection.disconnect();
    }
  }

  private void configureBackgroundDelivery(String bearer) {
    // Only well-formed tokens of 32–256 characters are handed to the service.
    if (bearer == null || !bearer.matches("[A-Za-z0-9_-]{32,256}")) return;
    Activity activity = cordova.getActivity();
    if (activity == null) return;
    Intent service = new Intent(activity, PetCallBackgroundMessagingService.class);
    service.setAction(PetCallBackgroundMessagingService.ACTION_CONFIGURE);
    service.putExtra(PetCallBackgroundMessagingService.EXTRA_EVENT_URL, API + "/events/next");
    service.putExtra(PetCallBackgroundMessagingService.EXTRA_TOKEN, bearer);
    // Sends 0 when no expiry has been stored.
    service.putExtra(PetCallBackgroundMessagingService.EXTRA_EXPIRES_AT, prefs().getLong(TOKEN_EXPIRES_AT, 0L));
    try {
      // From Android O on, a service started in the background must be started as a foreground
      // service. Start failures are ignored, so the calling action still reports success.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(service);
      else activity.startService(service);
    } catch (RuntimeException ignored) {
    }
  }

  private void restartStoredBackgroundDelivery() {
    Activity activity = cordova.getActivity();
    if (activity == null || !PetCallBackgroundMessagingService.hasStoredConfiguration(activity)) return;
    Intent service = new Intent(activity, PetCallBackgroundMessagingService.class);
    service.setAction(PetCallBackgroundMessagingService.ACTION_RESTART);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(service);
      else activity.startService(service);
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * The background keys live in this plugin's preferences file. `clearStored` removes them,
   * including the last event id and the handled ring ids, so a later
   * `restartStoredBackgroundDelivery` finds nothing to resume.
   */
  private void stopBackgroundDelivery(boolean clearStored) {
    Context context = cordova.getActivity();
    if (clearStored) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .remove(PetCallBackgroundMessagingService.KEY_BACKGROUND_ENABLED)
        .remove(PetCallBackgroundMessagingService.KEY_BACKGROUND_EVENT_URL)
        .remove(PetCallBackgroundMessagingService.KEY_BACKGROUND_TOKEN)
        .remove(PetCallBackgroundMessagingService.KEY_BACKGROUND_EXPIRES_AT)
        .remove(PetCallBackgroundMessagingService.KEY_LAST_EVENT_ID)
        .remove(PetCallBackgroundMessagingService.KEY_HANDLED_RING_IDS)
        .apply();
    }
    Intent service = new Intent(context, PetCallBackgroundMessagingService.class);
    try { context.stopService(service); } catch (RuntimeException ignored) {}
  }

  private void ensureNotificationPermission(CallbackContext callback) {
    // Before Android 13 (TIRAMISU) posting notifications needs no runtime permission, so the call
    // succeeds at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || cordova.getActivity().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      callback.success();
      return;
    }
    notificationPermissionCallback = callback;
    cordova.requestPermission(this, NOTIFICATION_PERMISSION_REQUEST, Manifest.permission.POST_NOTIFICATIONS);
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != NOTIFICATION_PERMISSION_REQUEST || notificationPermissionCallback == null) return;
    CallbackContext callback = notificationPermissionCallback;
    notificationPermissionCallback = null;
    // An empty result array, which is what a cancelled dialog gives, counts as denied.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      callback.success();
    } else {
      callback.error("Bitte erlauben Sie Benachrichtigungen, damit Ihr Handy klingeln kann.");
    }
  }

  /**
   * Accepts only the listed notification types and returns null for anything else. "test" is
   * renamed "ring_test" to match the event names the page receives.
   */
  private JSONObject notificationEvent(Intent intent) throws Exception {
    if (intent == null) return null;
    String type = intent.getStringExtra("petcallNotificationType");
    if (!"test".equals(type) && !"ring".equals(type) && !"audio".equals(type)
      && !"video".equals(type) && !"chat".equals(type) && !"ring_cancelled".equals(type)) return null;
    String ringSessionId = intent.getStringExtra("petcallRingId");
    if (ringSessionId == null) ringSessionId = "";
    // Unlike a cancellation dispatch, an invalid ring id does not drop the event here; it is
    // blanked so the event still reaches the page.
    if (!ringSessionId.isEmpty() && !ringSessionId.matches("[A-Za-z0-9:_-]{8,180}")) ringSessionId = "";
    JSONObject event = new JSONObject()
      .put("type", "test".equals(type) ? "ring_test" : type)
      .put("ringSessionId", ringSessionId);
    long expiresInMs = intent.getLongExtra("petcallExpiresInMs", 0L);
    // Positive lifetimes are capped at five minutes, so for example 900000 becomes 300000. Zero or
    // a missing value leaves the field out.
    if (expiresInMs > 0L) event.put("expiresInMs", Math.min(expiresInMs, 300_000L));
    String requestedAction = intent.getStringExtra("petcallRequestedAction");
    if ("accepted".equals(requestedAction) || "declined".equals(requestedAction)) {
      event.put("requestedAction", requestedAction);
    }
    return event;
  }

  /**
   * Passes the event's JSON text as the argument to the page's `handleNativeRing` function, if the
   * page defines it.
   */
  private void dispatchNativeEvent(JSONObject event) {
    if (event == null) return;
    String script = event.toString().replace("\\", "\\\\").replace("'", "\\'");
    webView.loadUrl("javascript:window.handleNativeRing && window.handleNativeRing(" + script + ");");
  }

  private boolean captureNotificationIntent(Intent intent) {
    try {
      JSONObject event = notificationEvent(intent);
      if (event == null) return false;
      // Removing the extras means a later read of the same intent, for example through
      // `getIntent()` on re-initialisation, finds no event.
      intent.removeExtra("petcallNotificationType");
      intent.removeExtra("petcallRingId");
      intent.removeExtra("petcallRequestedAction");
      intent.removeExtra("petcallExpiresInMs");
      prepareIncomingWindow();
      // The ringtone is played here only on Android 12 (S) and later.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) playRingtoneFromEvent();
      synchronized (this) {
        if (notificationBridgeReady) dispatchNativeEvent(event);
        else pendingNativeEvent = event;
      }
      // A true result tells `onNewIntent` not to treat the intent as a login link as well.
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * API 27 (O_MR1) added activity methods for showing over the lock screen and turning the screen
   * on. Older versions use the window flags, which also dismiss the keyguard.
   */
  private void prepareIncomingWindow() {
    Activity activity = cordova.getActivity();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(true);
      activity.setTurnScreenOn(true);
    } else {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }
  }

  private void clearIncomingWindow() {
    Activity activity = cordova.getActivity();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(false);
      activity.setTurnScreenOn(false);
    }
    // The window flags are cleared on every version, which also undoes flags set on older
    // releases.
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
      | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
  }

  private void dismissRingNotification() {
    NotificationManager notificationManager =
      (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels the live ring and test ring notifications by the same tag and id pairs the service
    // uses.
    notificationManager.cancel("petcall-live-ring", PetCallBackgroundMessagingService.NOTIFICATION_ID_RING);
    notificationManager.cancel("petcall-test-ring", PetCallBackgroundMessagingService.NOTIFICATION_ID_TEST);
  }

  @Override
  public void onNewIntent(Intent intent) {
    if (captureNotificationIntent(intent)) return;
    captureLoginIntent(intent);
  }

  private boolean captureLoginIntent(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    if (data == null) return false;
    boolean universalLink = "https".equals(data.getScheme()) && "companion.example".equals(data.getHost())
      && "/app-login".equals(data.getPath());
    boolean compatibilityLink = "petcall".equals(data.getScheme()) && "open".equals(data.getHost());
    String token = data.getQueryParameter("token");
    if ((!universalLink && !compatibilityLink) || token == null || !token.matches("[A-Za-z0-9_-]{32,256}")) return false;
    String loginUrl = data.toString();
    // Clears the data so the same intent is not treated as a login again.
    intent.setData(null);
    if (!loginBridgeReady) {
      pendingLoginUrl = loginUrl;
      return true;
    }
    // Escapes backslashes and single quotes because the URL is embedded inside a single-quoted
    // JavaScript string.
    String script = loginUrl.replace("\\", "\\\\").replace("'", "\\'");
    webView.loadUrl("javascript:window.handleOpenURL && window.handleOpenURL('" + script + "');");
    return true;
  }
}
