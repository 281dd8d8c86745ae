/*
 * Boots the launcher activity under Robolectric and checks that Cordova loaded both PetCallNative
 * and PetCallUpdates. It then asks PetCallNative for its state through PluginCall.run, which idles
 * the main looper until the answer arrives. A fresh install reports a 36-character installation
 * id, no connection, no background-protection screen and a ringtone key.
 */
package de.norderio.petcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsWithBothPluginsAndAnswersGetState() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    PluginManager plugins = PluginCall.webView(activity).getPluginManager();
    assertNotNull(plugins.getPlugin("PetCallNative"));
    assertNotNull(plugins.getPlugin("PetCallUpdates"));

    JSONObject state = PluginCall.run(activity, "PetCallNative", "getState").json();
    assertEquals(36, state.getString("installationId").length());
    assertFalse(state.getBoolean("connected"));
    assertFalse(state.getBoolean("backgroundProtectionAvailable"));
    assertTrue(state.has("ringtone"));
  }
}
