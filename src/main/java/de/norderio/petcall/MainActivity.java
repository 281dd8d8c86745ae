package de.norderio.petcall;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The launcher activity: Cordova loads res/xml/config.xml, its plugins and the content page. */
public class MainActivity extends CordovaActivity {
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadUrl(launchUrl);
  }
}
