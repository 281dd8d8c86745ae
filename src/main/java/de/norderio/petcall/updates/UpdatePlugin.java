/*
 * Connects the web layer to UpdateEngine so the app can update itself. On start it schedules
 * UpdateEngine and runs a background check, and each resume runs another check. The actions
 * "state", "check" and "install" answer with the engine state; "install" downloads on the WORK
 * executor and, while the app is in the foreground, hands the APK to the system installer on the
 * UI thread. On Android O and later, a missing install permission sends the user to settings
 * first; onActivityResult then re-verifies the stored APK and offers it again. Status text for the
 * UI goes into UpdateEngine.message.
 */
package de.norderio.petcall.updates;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class UpdatePlugin extends CordovaPlugin {
  /**
   * Request codes that let onActivityResult tell the settings screen's result apart from the
   * installer's result.
   */
  private static final int SOURCES = 7825, INSTALL = 7826;
  /**
   * Set only when the settings screen is opened for this APK, and consumed once in
   * onActivityResult.
   */
  private File pending;
  /**
   * Volatile because WORK threads read it while lifecycle callbacks write it, so no installer pops
   * up after the app has gone to the background.
   */
  private volatile boolean foreground = true;

  @Override protected void pluginInitialize() {
    UpdateEngine.schedule(cordova.getContext());
    UpdateEngine.WORK.execute(() -> UpdateEngine.check(cordova.getContext(), false));
  }

  @Override public void onResume(boolean multitasking) {
    foreground = true;
    UpdateEngine.WORK.execute(() -> UpdateEngine.check(cordova.getContext(), false));
  }

  @Override public void onPause(boolean multitasking) { foreground = false; }

  /**
   * Returning false for an unknown action lets Cordova report it as invalid.
   */
  @Override public boolean execute(String action, JSONArray args, CallbackContext context) {
    if ("state".equals(action)) {
      try { context.success(UpdateEngine.state(cordova.getContext())); }
      catch (Exception exception) { context.error("App-Version konnte nicht ermittelt werden."); }
      return true;
    }

    if ("check".equals(action)) {
      UpdateEngine.WORK.execute(() -> {
        UpdateEngine.check(cordova.getContext(), true);
        try { context.success(UpdateEngine.state(cordova.getContext())); }
        catch (Exception exception) { context.error("Update-Prüfung fehlgeschlagen."); }
      });
      return true;
    }

    if ("install".equals(action)) {
      // A second install is refused while the DOWNLOADING flag is set.
      if (UpdateEngine.DOWNLOADING.get()) { context.error("Download läuft bereits."); return true; }
      UpdateEngine.WORK.execute(() -> {
        try {
          File downloaded = UpdateEngine.download(cordova.getContext());
          context.success(UpdateEngine.state(cordova.getContext()));
          // Success is reported before the installer is shown, so the web layer sees the
          // downloaded state even when no installer appears.
          if (foreground) cordova.getActivity().runOnUiThread(() -> offerInstaller(downloaded));
        } catch (Exception exception) { context.error(exception.getMessage()); }
      });
      return true;
    }

    return false;
  }

  private void offerInstaller(File apk) {
    // Checked again because this runs later on the UI thread, when the activity may have paused or
    // be finishing.
    if (!foreground || cordova.getActivity().isFinishing()) return;
    // The per-app install permission exists only from Android O; older versions go straight to the
    // installer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !cordova.getContext().getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(cordova.getActivity())
          .setTitle("PetCall-Update installieren")
          .setMessage("Erlaube Android einmalig, Updates aus dieser PetCall-App zu installieren. Danach kannst du die geprüfte APK bestätigen. Deine App-Daten bleiben erhalten.")
          .setNegativeButton("Später", (dialog, which) -> UpdateEngine.message = "Download bereit. Installation wurde noch nicht gestartet.")
          .setPositiveButton("Android-Einstellung öffnen", (dialog, which) -> {
            // Stored before leaving the app so the settings result can continue with this file.
            pending = apk;
            try {
              cordova.startActivityForResult(this, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + cordova.getContext().getPackageName())), SOURCES);
            } catch (Exception exception) {
              pending = null;
              UpdateEngine.message = "Bitte in den Android-Einstellungen die Installation aus PetCall erlauben und erneut auf Installieren tippen.";
            }
          }).show();
      return;
    }

    try {
      // The authority must match a FileProvider declared for the package name plus ".updates",
      // otherwise getUriForFile throws and the catch sets the message.
      Uri uri = FileProvider.getUriForFile(cordova.getContext(),
          cordova.getContext().getPackageName() + ".updates", apk);
      Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          .putExtra(Intent.EXTRA_RETURN_RESULT, true);
      // ClipData gibt die Leseberechtigung für die Uri an den Installer weiter.
      install.setClipData(ClipData.newRawUri("PetCall-Update", uri));
      cordova.startActivityForResult(this, install, INSTALL);
    } catch (Exception exception) {
      UpdateEngine.message = "Android konnte den Installer nicht öffnen. Bitte Installation aus dieser App in den Android-Einstellungen erlauben.";
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == SOURCES) {
      // Read and cleared together so a later settings result cannot reuse the file.
      File apk = pending; pending = null;
      if (apk != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
          cordova.getContext().getPackageManager().canRequestPackageInstalls()) {
        // Marks the app as in the foreground so the foreground check in offerInstaller lets the
        // installer open.
        foreground = true;
        UpdateEngine.WORK.execute(() -> {
          try {
            // The file is checked against a freshly loaded manifest before it is offered, because
            // it sat on disk while the user was in settings.
            UpdateEngine.verify(cordova.getContext(), apk, UpdateEngine.manifest(cordova.getContext()));
            cordova.getActivity().runOnUiThread(() -> offerInstaller(apk));
          } catch (Exception exception) { UpdateEngine.message = "Bitte erneut nach Updates suchen und die Datei noch einmal laden."; }
        });
      } else {
        UpdateEngine.message = "Installation noch nicht erlaubt. Der Download bleibt für später bereit.";
      }
    } else if (requestCode == INSTALL) {
      // The result code is ignored; closing the installer does not prove the update was installed.
      UpdateEngine.message = "Android-Installer geschlossen. Solange die alte Version angezeigt wird, ist das Update noch nicht installiert.";
    }
  }
}
