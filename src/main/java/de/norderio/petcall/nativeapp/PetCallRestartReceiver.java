package de.norderio.petcall.nativeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/** Restarts the background messaging service on a watchdog broadcast. */
public final class PetCallRestartReceiver extends BroadcastReceiver {
  static final String ACTION_WATCHDOG_RESTART =
      "de.norderio.petcall.nativeapp.WATCHDOG_RESTART";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Other actions are ignored, and nothing starts until the service has a stored configuration.
    if (intent == null || !ACTION_WATCHDOG_RESTART.equals(intent.getAction())
        || !PetCallBackgroundMessagingService.hasStoredConfiguration(context)) {
      return;
    }
    Intent service = new Intent(context, PetCallBackgroundMessagingService.class);
    service.setAction(PetCallBackgroundMessagingService.ACTION_RESTART);
    try {
      // From API 26 a background start must use startForegroundService. The catch below absorbs
      // the cases where Android refuses the start.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(service);
      } else {
        context.startService(service);
      }
    } catch (RuntimeException error) {
      // Android may refuse to start the service from the background.
      Log.w("PetCallRestart", "Android deferred background listener restart", error);
    }
  }
}
