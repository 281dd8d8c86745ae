package de.norderio.petcall.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import de.norderio.petcall.MainActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's host here: Robolectric starts the app as the launcher would (the launcher intent of
 * the manifest, MainActivity with Cordova's config.xml and plugins) and keeps it running for
 * -Dpetcall.seconds (README's start command). Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  @Test public void launch() throws Exception {
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    java.lang.reflect.Field appView = CordovaActivity.class.getDeclaredField("appView");
    appView.setAccessible(true);
    CordovaWebView webView = (CordovaWebView) appView.get(activity);
    System.out.println("PetCall started: " + activity.getComponentName().flattenToShortString() + " ("
        + activity.getTitle() + ") showing " + webView.getUrl() + " with the plugins "
        + webView.getPluginManager().getPlugin("PetCallNative").getClass().getSimpleName() + " and "
        + webView.getPluginManager().getPlugin("PetCallUpdates").getClass().getSimpleName());
    long end = System.currentTimeMillis() + Long.getLong("petcall.seconds", 30) * 1000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }
}
