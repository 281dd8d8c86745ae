/*
 * Posts an event of the given type for the account's email to the server's ring endpoint and
 * returns the JSON reply, which tests read for fields such as ringSessionId. The email and type
 * are put into the caller's event object itself before it is sent as UTF-8, so that object is
 * changed.
 */
package de.norderio.petcall;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The finder's side of a call: the stub server's own endpoint that rings an account's devices. */
public final class StubServer {
  private StubServer() {}

  public static JSONObject ring(String email, String type, JSONObject event) throws Exception {
    HttpURLConnection connection =
        (HttpURLConnection) new URL("https://companion.example/api/native/stub/ring").openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    try (OutputStream output = connection.getOutputStream()) {
      output.write(event.put("email", email).put("type", type).toString().getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream input = connection.getInputStream()) {
      return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
