/*
 * Stub server: a small working replacement for PetCall's servers, which can't be had here.
 * It answers companion.example's native API (/api/native/...) and app.example's update and
 * error-report endpoints over HTTPS on 127.0.0.1:443; the app's code keeps its URLs and reaches it
 * through the JVM's hosts file and trust store (see pom.xml). State is kept in memory; the mails
 * it would send and the error reports it records are written to the data folder.
 *
 * Run: java -cp <org.json> PetCallStubServer.java <settings> <PKCS12 keystore> <password> <data folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class PetCallStubServer {
  static final String NATIVE = "/api/native";
  static final SecureRandom RANDOM = new SecureRandom();
  static Properties settings = new Properties();
  static Path data;

  record Session(String token, String email, long expiresAtMs) {}
  record Challenge(String action, String challenge, String email, long expiresAtMs) {}
  record Passkey(String id, String email, String name, PublicKey key, long createdAt) {}

  static final Map<String, Session> sessions = new LinkedHashMap<>();
  /** One-time login link tokens: token -> e-mail, expiry. */
  static final Map<String, Session> links = new LinkedHashMap<>();
  /** Registered devices: installation id -> e-mail; session token -> installation id. */
  static final Map<String, String> devices = new LinkedHashMap<>(), sessionDevice = new LinkedHashMap<>();
  /** Each device's queue of events not yet acknowledged, oldest first. */
  static final Map<String, LinkedHashMap<String, JSONObject>> queues = new LinkedHashMap<>();
  /** Rings that reached an account: ring session id -> e-mail, and the answers recorded. */
  static final Map<String, String> rings = new LinkedHashMap<>(), ringAnswers = new LinkedHashMap<>();
  static final Map<String, Challenge> challenges = new LinkedHashMap<>();
  static final Map<String, Passkey> passkeys = new LinkedHashMap<>();

  static class Failure extends Exception {
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }

  public static void main(String[] args) throws Exception {
    try (java.io.Reader input = Files.newBufferedReader(Path.of(args[0]))) { settings.load(input); }
    char[] password = args[2].toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(args[1])) { keys.load(input, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    data = Path.of(args[3]);
    Files.createDirectories(data);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", PetCallStubServer::handle);
    server.start();
    System.out.println("PetCall stub server on https://127.0.0.1:443 (companion.example, app.example)");
  }

  static void handle(HttpExchange exchange) {
    int status = 200; byte[] answer; String type = "application/json";
    try {
      String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
      byte[] raw = exchange.getRequestBody().readAllBytes();
      JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
      String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
      String bearer = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
      Object result;
      synchronized (PetCallStubServer.class) {
        result = "app.example".equals(host) ? app(method, path, body, bearer) : companion(method, path, body, bearer);
      }
      if (result == null) { status = 204; answer = new byte[0]; }
      else if (result instanceof byte[] bytes) { answer = bytes; type = "application/vnd.android.package-archive"; }
      else answer = result.toString().getBytes(StandardCharsets.UTF_8);
    } catch (Failure failure) {
      status = failure.status;
      answer = ("{\"error\":" + JSONObject.quote(failure.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
    } catch (Exception error) {
      status = 400;
      answer = "{\"error\":\"Ungültige Anfrage.\"}".getBytes(StandardCharsets.UTF_8);
    }
    try (OutputStream output = exchange.getResponseBody()) {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, status == 204 ? -1 : answer.length);
      if (status != 204) output.write(answer);
    } catch (Exception ignored) {
      // The client went away.
    }
  }

  static Object companion(String method, String path, JSONObject body, String bearer) throws Exception {
    String route = method + " " + (path.startsWith(NATIVE) ? path.substring(NATIVE.length()) : path);
    if (route.equals("POST /login")) {
      String email = body.optString("email").trim().toLowerCase();
      String password = settings.getProperty("account." + email);
      if (password == null || !password.equals(body.optString("password")))
        throw new Failure(401, "E-Mail-Adresse oder Passwort falsch.");
      return session(email);
    }
    if (route.equals("POST /request-link")) {
      String email = body.optString("email").trim().toLowerCase();
      // The same answer for unknown addresses, so the endpoint tells nobody who has an account.
      if (settings.getProperty("account." + email) != null) {
        String token = token(43);
        links.put(token, new Session(token, email, System.currentTimeMillis() + minutes("link.minutes")));
        Files.writeString(data.resolve("mail.txt"), "To: " + email + "\nhttps://companion.example/app-login?token=" + token + "\n",
            StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      }
      return new JSONObject().put("sent", true);
    }
    if (route.equals("POST /magic")) {
      Session link = links.remove(body.optString("token"));
      if (link == null || link.expiresAtMs() <= System.currentTimeMillis())
        throw new Failure(401, "Der Zugangslink ist ungültig oder abgelaufen.");
      return session(link.email());
    }
    if (route.equals("POST /passkey/options")) return passkeyOptions(body, bearer);
    if (route.equals("POST /passkey/verify")) return passkeyVerify(body, bearer);
    if (route.equals("POST /stub/ring")) return ring(body);

    Session session = authorized(bearer);
    if (route.equals("GET /session"))
      return new JSONObject().put("email", session.email()).put("expiresAtMs", session.expiresAtMs());
    if (route.equals("POST /device")) {
      String installation = body.optString("installationId");
      if (installation.length() < 16) throw new Failure(400, "Die Installation ist unbekannt.");
      devices.put(installation, session.email());
      sessionDevice.put(session.token(), installation);
      queues.computeIfAbsent(installation, key -> new LinkedHashMap<>());
      return new JSONObject().put("registered", true).put("installationId", installation).put("name", body.optString("name"));
    }
    if (route.equals("DELETE /device")) {
      String installation = sessionDevice.remove(session.token());
      if (installation != null) { devices.remove(installation); queues.remove(installation); }
      return new JSONObject().put("removed", installation != null);
    }
    if (route.equals("POST /test")) {
      String installation = device(session);
      JSONObject event = queue(installation, "ring_test", "test-" + token(16),
          new JSONObject().put("title", "PetCall-Test").put("expiresInMs", 10_000));
      return new JSONObject().put("queued", true).put("eventId", event.getString("id"));
    }
    if (route.equals("GET /events/next")) {
      LinkedHashMap<String, JSONObject> queue = queues.get(device(session));
      return new JSONObject().put("event", queue.isEmpty() ? JSONObject.NULL : queue.values().iterator().next());
    }
    String[] parts = path.substring(NATIVE.length()).split("/");
    if (method.equals("POST") && parts.length == 4 && parts[1].equals("events") && parts[3].equals("ack")) {
      LinkedHashMap<String, JSONObject> queue = queues.get(device(session));
      JSONObject event = queue.get(parts[2]);
      if (event == null || !event.getString("receipt").equals(body.optString("receipt")))
        throw new Failure(404, "Ereignis unbekannt.");
      queue.remove(parts[2]);
      return null;
    }
    if (method.equals("POST") && parts.length == 4 && parts[1].equals("calls") && parts[3].equals("response")) {
      String action = body.optString("action");
      if (!session.email().equals(rings.get(parts[2])) || !(action.equals("open") || action.equals("decline")))
        throw new Failure(404, "Dieser Anruf ist nicht mehr verfügbar.");
      ringAnswers.put(parts[2], action);
      return new JSONObject().put("ringSessionId", parts[2]).put("action", action).put("recorded", true);
    }
    if (route.equals("GET /passkeys")) {
      JSONArray list = new JSONArray();
      for (Passkey passkey : passkeys.values()) if (passkey.email().equals(session.email()))
        list.put(new JSONObject().put("id", passkey.id()).put("name", passkey.name()).put("createdAt", passkey.createdAt()));
      return new JSONObject().put("passkeys", list);
    }
    if (route.equals("DELETE /passkeys")) {
      Passkey passkey = passkeys.get(body.optString("id"));
      if (passkey == null || !passkey.email().equals(session.email())) throw new Failure(404, "Passkey nicht gefunden.");
      passkeys.remove(passkey.id());
      return new JSONObject().put("removed", true);
    }
    throw new Failure(404, "Nicht gefunden.");
  }

  static Object app(String method, String path, JSONObject body, String bearer) throws Exception {
    if (method.equals("POST") && path.equals("/api/system-errors")) {
      // The report is recorded (its code and path) in system-errors.txt; 204 tells the app it arrived.
      authorized(bearer);
      Files.writeString(data.resolve("system-errors.txt"), body.getString("code") + " " + body.optString("path") + "\n",
          StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      return null;
    }
    if (method.equals("GET") && path.equals("/api/app-updates/owner")) {
      byte[] apk = Files.readAllBytes(data.resolve("petcall-android.apk"));
      StringBuilder sha256 = new StringBuilder();
      for (byte part : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format("%02x", part & 0xff));
      return new JSONObject().put("packageId", settings.getProperty("update.packageId"))
          .put("versionCode", Long.parseLong(settings.getProperty("update.versionCode")))
          .put("versionName", settings.getProperty("update.versionName"))
          .put("minSdk", Integer.parseInt(settings.getProperty("update.minSdk")))
          .put("notes", settings.getProperty("update.notes"))
          .put("sizeBytes", apk.length).put("sha256", sha256)
          .put("downloadUrl", "https://app.example/downloads/petcall-android.apk");
    }
    if (method.equals("GET") && path.equals("/downloads/petcall-android.apk"))
      return Files.readAllBytes(data.resolve("petcall-android.apk"));
    throw new Failure(404, "Nicht gefunden.");
  }

  /** Stub only: the other side of a call (a finder ringing) puts an event into an account's devices' queues. */
  static Object ring(JSONObject body) throws Exception {
    String email = body.getString("email"), type = body.getString("type");
    String ringSessionId = body.optString("ringSessionId", "ring:" + token(20));
    if (type.equals("ring") || type.equals("audio") || type.equals("video")) rings.put(ringSessionId, email);
    JSONArray ids = new JSONArray();
    for (Map.Entry<String, String> device : devices.entrySet()) if (device.getValue().equals(email)) {
      JSONObject extra = new JSONObject(body.toString());
      extra.remove("email"); extra.remove("type"); extra.remove("ringSessionId");
      ids.put(queue(device.getKey(), type, ringSessionId, extra).getString("id"));
    }
    return new JSONObject().put("ringSessionId", ringSessionId).put("eventIds", ids);
  }

  static JSONObject queue(String installation, String type, String ringSessionId, JSONObject extra) throws Exception {
    JSONObject event = new JSONObject(extra.toString()).put("id", token(20)).put("receipt", token(40))
        .put("type", type).put("ringSessionId", ringSessionId);
    queues.get(installation).put(event.getString("id"), event);
    return event;
  }

  static JSONObject passkeyOptions(JSONObject body, String bearer) throws Exception {
    String action = body.optString("action");
    if (!action.equals("register") && !action.equals("login")) throw new Failure(400, "Unbekannte Passkey-Aktion.");
    String email = action.equals("register") ? authorized(bearer).email() : "";
    String challenge = token(43), challengeId = token(24);
    challenges.put(challengeId, new Challenge(action, challenge, email, System.currentTimeMillis() + minutes("link.minutes")));
    JSONObject options = new JSONObject().put("challenge", challenge).put("timeout", 60_000).put("userVerification", "required");
    if (action.equals("login")) options.put("rpId", "companion.example").put("allowCredentials", new JSONArray());
    else options.put("rp", new JSONObject().put("id", "companion.example").put("name", "PetCall"))
        .put("user", new JSONObject().put("id", base64(email.getBytes(StandardCharsets.UTF_8))).put("name", email).put("displayName", email))
        .put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7)))
        .put("authenticatorSelection", new JSONObject().put("residentKey", "required").put("userVerification", "required"));
    return new JSONObject().put("challengeId", challengeId).put("options", options);
  }

  /**
   * Checks the client data against the challenge it was issued for (once), then stores the new
   * passkey's public key, or checks the login's signature over authenticatorData and the client
   * data's hash with the stored key and answers a session.
   */
  static JSONObject passkeyVerify(JSONObject body, String bearer) throws Exception {
    Challenge challenge = challenges.remove(body.optString("challengeId"));
    String action = body.optString("action");
    if (challenge == null || !challenge.action().equals(action) || challenge.expiresAtMs() <= System.currentTimeMillis())
      throw new Failure(400, "Die Passkey-Anfrage ist abgelaufen. Bitte erneut versuchen.");
    JSONObject credential = body.getJSONObject("response"), response = credential.getJSONObject("response");
    byte[] clientData = Base64.getUrlDecoder().decode(response.getString("clientDataJSON"));
    JSONObject client = new JSONObject(new String(clientData, StandardCharsets.UTF_8));
    if (!client.optString("challenge").equals(challenge.challenge())
        || !client.optString("type").equals(action.equals("register") ? "webauthn.create" : "webauthn.get"))
      throw new Failure(400, "Der Passkey passt nicht zu dieser Anfrage.");
    if (action.equals("register")) {
      if (!authorized(bearer).email().equals(challenge.email())) throw new Failure(403, "Der Account hat sich geändert.");
      PublicKey key = KeyFactory.getInstance("EC").generatePublic(
          new X509EncodedKeySpec(Base64.getUrlDecoder().decode(response.getString("publicKey"))));
      String id = credential.getString("id");
      passkeys.put(id, new Passkey(id, challenge.email(), body.optString("name", "Passkey"), key, System.currentTimeMillis()));
      return new JSONObject().put("registered", true).put("id", id);
    }
    Passkey passkey = passkeys.get(credential.optString("id"));
    if (passkey == null) throw new Failure(401, "Dieser Passkey ist nicht bekannt.");
    byte[] authenticatorData = Base64.getUrlDecoder().decode(response.getString("authenticatorData"));
    byte[] rpIdHash = MessageDigest.getInstance("SHA-256").digest("companion.example".getBytes(StandardCharsets.UTF_8));
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initVerify(passkey.key());
    signature.update(authenticatorData);
    signature.update(MessageDigest.getInstance("SHA-256").digest(clientData));
    if (authenticatorData.length < 37 || !Arrays.equals(Arrays.copyOf(authenticatorData, 32), rpIdHash)
        || !signature.verify(Base64.getUrlDecoder().decode(response.getString("signature"))))
      throw new Failure(401, "Die Passkey-Signatur ist ungültig.");
    return session(passkey.email());
  }

  static Session authorized(String bearer) throws Failure {
    Session session = sessions.get(bearer);
    if (session == null || session.expiresAtMs() <= System.currentTimeMillis()) throw new Failure(401, "Nicht angemeldet.");
    return session;
  }

  static String device(Session session) throws Failure {
    String installation = sessionDevice.get(session.token());
    if (installation == null) throw new Failure(409, "Bitte registriere dieses Gerät zuerst.");
    return installation;
  }

  static JSONObject session(String email) throws Exception {
    Session session = new Session(token(43), email, System.currentTimeMillis() + minutes("session.minutes"));
    sessions.put(session.token(), session);
    return new JSONObject().put("token", session.token()).put("expiresAtMs", session.expiresAtMs()).put("email", email);
  }

  static long minutes(String key) { return Long.parseLong(settings.getProperty(key)) * 60_000L; }

  static String token(int length) {
    byte[] bytes = new byte[length];
    RANDOM.nextBytes(bytes);
    return base64(bytes).substring(0, length);
  }

  static String base64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
}
