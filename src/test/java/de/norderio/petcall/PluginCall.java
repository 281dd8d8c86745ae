package de.norderio.petcall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/** A plugin call as the web page makes it: cordova.exec(service, action, args), then its answer. */
public final class PluginCall extends CallbackContext {
  private volatile PluginResult result;

  private PluginCall(CordovaWebView webView) { super("test", webView); }

  public static CordovaWebView webView(CordovaActivity activity) throws Exception {
    Field field = CordovaActivity.class.getDeclaredField("appView");
    field.setAccessible(true);
    return (CordovaWebView) field.get(activity);
  }

  /** Sends the call through the plugin that Cordova loaded and returns without waiting. */
  public static PluginCall start(CordovaActivity activity, String service, String action, Object... args) throws Exception {
    CordovaWebView webView = webView(activity);
    CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
    PluginCall call = new PluginCall(webView);
    if (!plugin.execute(action, new JSONArray(args).toString(), call)) throw new AssertionError("unknown action " + action);
    return call;
  }

  public static PluginCall run(CordovaActivity activity, String service, String action, Object... args) throws Exception {
    return start(activity, service, action, args).await();
  }

  @Override public void sendPluginResult(PluginResult pluginResult) {
    if (pluginResult.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) result = pluginResult;
  }

  /** Runs the main looper until the plugin answers (its network calls run on Cordova's pool). */
  public PluginCall await() throws InterruptedException {
    if (eventually(() -> result) == null) throw new AssertionError("no answer");
    return this;
  }

  /** Runs the main looper until the value is there (not null, not false), for up to 15 seconds. */
  public static <T> T eventually(java.util.function.Supplier<T> value) throws InterruptedException {
    T current = value.get();
    for (long end = System.currentTimeMillis() + 15_000; (current == null || Boolean.FALSE.equals(current))
        && System.currentTimeMillis() < end; current = value.get()) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    return current;
  }

  public boolean ok() { return result.getStatus() == PluginResult.Status.OK.ordinal(); }
  public String message() {
    return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
  }
  public JSONObject json() throws Exception {
    if (!ok()) throw new AssertionError("error: " + message());
    return new JSONObject(message());
  }
}
