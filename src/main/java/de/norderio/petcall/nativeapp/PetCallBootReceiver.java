/*
 * Restarts the background messaging service after the device boots or this app is updated, but
 * only when that service reports stored configuration. Android 8 and later need a
 * foreground-service start.
 */
package de.norderio.petcall.nativeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public final class PetCallBootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    // A null intent maps to an empty action, which matches neither broadcast and returns early.
    String action = intent == null ? "" : intent.getAction();
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
        && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
    if (!PetCallBackgroundMessagingService.hasStoredConfiguration(context)) return;

    Intent restart = new Intent(context, PetCallBackgroundMessagingService.class);
    restart.setAction(PetCallBackgroundMessagingService.ACTION_RESTART);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(restart);
      else context.startService(restart);
    } catch (RuntimeException exception) {
      Log.w("PetCallBoot", "Background listener restart deferred", exception);
    }
  }
}
