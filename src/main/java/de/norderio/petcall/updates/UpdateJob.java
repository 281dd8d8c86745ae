package de.norderio.petcall.updates;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs the periodic update check on the updater's worker thread. */
public class UpdateJob extends JobService {
  @Override public boolean onStartJob(JobParameters parameters) {
    // Runs off the main thread. No reschedule is requested because check() records its own errors
    // and cooldown.
    UpdateEngine.WORK.execute(() -> { UpdateEngine.check(getApplicationContext(), false); jobFinished(parameters, false); });
    // Returning true keeps the job active until jobFinished is called.
    return true;
  }
  /**
   * A stopped run is not rescheduled. The next periodic run checks again.
   */
  @Override public boolean onStopJob(JobParameters parameters) { return false; }
}
