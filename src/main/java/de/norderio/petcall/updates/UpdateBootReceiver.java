package de.norderio.petcall.updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reschedules the periodic update job. */
public class UpdateBootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    // schedule() leaves an already pending job alone, so repeated broadcasts create no duplicate
    // job.
    UpdateEngine.schedule(context);
  }
}
