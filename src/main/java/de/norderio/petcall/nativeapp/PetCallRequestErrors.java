package de.norderio.petcall.nativeapp;

/**
 * Turns HTTP errors into user-facing messages.
 */
public final class PetCallRequestErrors {
  private PetCallRequestErrors() {}

  public static String message(int statusCode, String path, String serverMessage) {
    // Must come before the generic 401 branch, because a rejected login means wrong credentials
    // rather than an expired session.
    if (statusCode == 401 && "/login".equals(path)) {
      return "E-Mail-Adresse oder Passwort nicht korrekt. Bitte prüfe deine Zugangsdaten. Noch kein Passwort? Nutze den Zugangslink per E-Mail.";
    }

    if (statusCode == 401 || statusCode == 403) {
      return "Dein Zugang ist ungültig oder abgelaufen. Bitte melde dich erneut an.";
    }

    if (statusCode == 429) {
      return "Zu viele Anmeldeversuche oder Anfragen. Bitte warte einige Minuten und versuche es dann erneut.";
    }

    if (statusCode >= 500) {
      return "PetCall ist gerade vorübergehend nicht erreichbar. Bitte versuche es gleich erneut. Falls es weiterhin nicht klappt: hilfe@support.example.";
    }

    // Server text is shown only when it is non-blank, at most 500 characters before trimming, and
    // free of "<". HTML error pages therefore fall through to the default message.
    if (serverMessage != null && !serverMessage.trim().isEmpty()
        && serverMessage.length() <= 500 && !serverMessage.contains("<")) {
      return serverMessage.trim();
    }

    return "Bitte prüfe deine Eingaben und versuche es erneut. Falls du Hilfe brauchst: hilfe@support.example.";
  }
}
