/*
 * Reports a fixed set of error codes by POSTing a small JSON body with a stored bearer token.
 * install registers a crash handler once and, on every call, re-sends a crash left pending by an
 * earlier process; report queues sends on one worker thread. send allows each code at most one
 * success per five minutes and clears the pending-crash marker only after a 204 reply.
 */
package de.norderio.petcall.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends sanitized runtime errors to PetCall’s status endpoint. No screen or call details are included. */
final class PetCallDiagnostics {
  /**
   * A single thread, so queued reports run one after another in call order.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  private static boolean installed = false;

  static synchronized void install(Context context) {
    Context appContext = context.getApplicationContext();
    if (!installed) {
      installed = true;
      Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
        // commit writes synchronously, so the marker reaches storage before the process dies; an
        // asynchronous apply could be lost.
        appContext.getSharedPreferences("petcall_diagnostics", Context.MODE_PRIVATE)
            .edit().putBoolean("pending_crash", true).commit();
        Thread report = new Thread(() -> PetCallDiagnostics.send(appContext, "ANDROID_CRASH"), "petcall-crash-report");
        report.start();
        // Waits at most 1.2 seconds for the upload before handing the crash to the previous
        // handler, which may end the process.
        try { report.join(1200); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        if (previous != null) previous.uncaughtException(thread, error);
      });
    }
    // A crash intentionally kills the process. The presence marker makes the code observable
    // after the next launch without retaining stack traces, user content or device identifiers.
    SharedPreferences preferences = appContext.getSharedPreferences("petcall_diagnostics", Context.MODE_PRIVATE);
    if (preferences.getBoolean("pending_crash", false)) report(appContext, "ANDROID_CRASH");
  }

  static void report(Context context, String code) {
    // Codes outside this list are dropped silently; matches requires the whole string to equal one
    // alternative.
    if (!code.matches("ANDROID_CRASH|ANDROID_BACKGROUND_ERROR|CALL_ACCEPT_FAILED|JAVASCRIPT_ERROR|UNHANDLED_REJECTION")) return;
    Context appContext = context.getApplicationContext();
    worker.execute(() -> send(appContext, code));
  }

  private static synchronized void send(Context context, String code) {
    SharedPreferences diagnostics = context.getSharedPreferences("petcall_diagnostics", Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    // 5 * 60_000 is 300000 ms, so a code sent successfully at t=0 is skipped until t=300000. A
    // missing timestamp reads as 0 and passes.
    if (now - diagnostics.getLong("sent_" + code, 0) < 5 * 60_000) return;
    String token = context.getSharedPreferences("petcall_native_companion", Context.MODE_PRIVATE)
        .getString("token", "");
    // Without a token of at least 32 characters nothing is sent, and a pending crash marker stays
    // for a later launch.
    if (token.length() < 32) return;

    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL("https://app.example/api/system-errors").openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(2000);
      connection.setReadTimeout(2000);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      byte[] body = ("{\"code\":\"" + code + "\",\"path\":\"/android\"}").getBytes(StandardCharsets.UTF_8);
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = connection.getOutputStream()) { out.write(body); }
      if (connection.getResponseCode() == 204) {
        SharedPreferences.Editor edit = diagnostics.edit().putLong("sent_" + code, now);
        if ("ANDROID_CRASH".equals(code)) edit.remove("pending_crash");
        edit.apply();
      }
    } catch (Exception ignored) {
      // Reporting failures are ignored.
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
