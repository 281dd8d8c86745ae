/*
 * Answers each create and get at once on the caller's executor, without showing any dialog and
 * without reading the cancellation signal, whereas Android's Credential Manager shows its own
 * selector and lets the signal cancel a pending request.
 */
package de.norderio.petcall.stubs;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's credential provider behind Android's Credential Manager, which
 * Robolectric has but never answers. It answers create and get from the request it is handed: a
 * new P-256 passkey for the relying party and challenge on create; on get, the relying party's
 * passkey signs authenticatorData and the client data's hash. A user who closes the dialog is
 * played by {@link #userDismissesNextDialog}.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
  static final String PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";
  static final String REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON";

  record Passkey(String rpId, String id, KeyPair keys) {}

  static final List<Passkey> passkeys = new ArrayList<>();
  public static volatile boolean userDismissesNextDialog;

  @Implementation
  protected void createCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellation,
      Executor executor, OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
    executor.execute(() -> {
      try {
        if (dismissed()) { callback.onError(new CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "dismissed")); return; }
        JSONObject options = new JSONObject(request.getCredentialData().getString(REQUEST_JSON));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        Passkey passkey = new Passkey(options.getJSONObject("rp").getString("id"), base64(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)), generator.generateKeyPair());
        synchronized (passkeys) { passkeys.add(passkey); }
        JSONObject response = new JSONObject()
            .put("clientDataJSON", clientData("webauthn.create", options.getString("challenge")))
            .put("publicKey", base64(passkey.keys().getPublic().getEncoded())).put("publicKeyAlgorithm", -7)
            .put("transports", new JSONArray().put("internal"));
        Bundle data = new Bundle();
        data.putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON", credential(passkey, response).toString());
        callback.onResult(new CreateCredentialResponse(data));
      } catch (Exception error) {
        callback.onError(new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, error.toString()));
      }
    });
  }

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation,
      Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    executor.execute(() -> {
      try {
        if (dismissed()) { callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "dismissed")); return; }
        // Only the first credential option is read; Android's Credential Manager offers every
        // option in a request.
        JSONObject options = new JSONObject(request.getCredentialOptions().get(0).getCredentialRetrievalData().getString(REQUEST_JSON));
        Passkey passkey = null;
        synchronized (passkeys) {
          // allowCredentials is not read, and the last passkey added for the relying party is
          // used, where a device lets the user pick among its passkeys.
          for (Passkey candidate : passkeys) if (candidate.rpId().equals(options.getString("rpId"))) passkey = candidate;
        }
        if (passkey == null) { callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "none")); return; }
        String clientData = clientData("webauthn.get", options.getString("challenge"));
        byte[] authenticatorData = java.nio.ByteBuffer.allocate(37)
            .put(MessageDigest.getInstance("SHA-256").digest(passkey.rpId().getBytes(StandardCharsets.UTF_8)))
            .put((byte) 0x05).putInt(1).array();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(passkey.keys().getPrivate());
        signature.update(authenticatorData);
        signature.update(MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(clientData)));
        JSONObject response = new JSONObject().put("clientDataJSON", clientData)
            .put("authenticatorData", base64(authenticatorData)).put("signature", base64(signature.sign()));
        Bundle data = new Bundle();
        data.putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON", credential(passkey, response).toString());
        callback.onResult(new GetCredentialResponse(new Credential(PUBLIC_KEY, data)));
      } catch (Exception error) {
        callback.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, error.toString()));
      }
    });
  }

  static boolean dismissed() {
    boolean dismissed = userDismissesNextDialog;
    userDismissesNextDialog = false;
    return dismissed;
  }

  static String clientData(String type, String challenge) throws Exception {
    return base64(new JSONObject().put("type", type).put("challenge", challenge)
        .put("origin", "android:apk-key-hash:petcall").toString().getBytes(StandardCharsets.UTF_8));
  }

  static JSONObject credential(Passkey passkey, JSONObject response) throws Exception {
    return new JSONObject().put("id", passkey.id()).put("rawId", passkey.id()).put("type", "public-key")
        .put("authenticatorAttachment", "platform").put("response", response).put("clientExtensionResults", new JSONObject());
  }

  static String base64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
}
