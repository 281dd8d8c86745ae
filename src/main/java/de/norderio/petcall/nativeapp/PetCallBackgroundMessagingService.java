/*
 * Runs a foreground service that long-polls an HTTPS events endpoint with a bearer token, shows
 * incoming ring, call, message and test events as notifications with a ringtone, and acknowledges
 * each event that carries a receipt. onStartCommand validates and stores the configuration in
 * private shared preferences, enters the foreground, then starts a single-thread worker whose
 * deliveryLoop keeps polling until its generation is superseded or its credential is expired or
 * refused. A generation counter guarded by workerLock lets stop paths and replacement workers
 * retire older loops. A main-thread watchdog and a repeatedly re-armed wake-up alarm restart the
 * worker or the service while the stored configuration stays valid. The same preferences hold the
 * last delivered event key, recently handled ring ids and a short portal hand-off that suppresses
 * the native alert.
 */
package de.norderio.petcall.nativeapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started by callers, by the restart alarm or by the system with a null intent. Each start either
 * stops delivery, silences the ring, or validates the configuration and keeps the worker alive. It
 * returns START_STICKY only on the paths that keep delivering or only silence the ring.
 */
public final class PetCallBackgroundMessagingService extends Service {
    /**
     * Action strings checked by onStartCommand; a null intent is handled as ACTION_RESTART, and
     * any action not matched there takes the same keep-alive path as a restart.
     */
    static final String ACTION_CONFIGURE = "de.norderio.petcall.nativeapp.CONFIGURE_BACKGROUND";
    static final String ACTION_STOP = "de.norderio.petcall.nativeapp.STOP_BACKGROUND";
    static final String ACTION_RESTART = "de.norderio.petcall.nativeapp.RESTART_BACKGROUND";
    static final String ACTION_STOP_RING = "de.norderio.petcall.nativeapp.STOP_RING";
    static final String ACTION_RING_CANCELLED = "de.norderio.petcall.nativeapp.RING_CANCELLED";
    static final String EXTRA_EVENT_URL = "eventUrl";
    static final String EXTRA_TOKEN = "token";
    static final String EXTRA_EXPIRES_AT = "expiresAt";
    static final String EXTRA_RING_ID = "ringId";
    static final String EXTRA_CLEAR_CREDENTIALS = "clearCredentials";
    /**
     * Name of the private preferences file; the static helpers, the worker and the stop paths all
     * read and write the keys below in this one file.
     */
    static final String PREFERENCES = "petcall_native_companion";
    static final String KEY_BACKGROUND_ENABLED = "background_delivery_enabled";
    static final String KEY_BACKGROUND_EVENT_URL = "background_delivery_event_url";
    static final String KEY_BACKGROUND_TOKEN = "background_delivery_token";
    static final String KEY_BACKGROUND_EXPIRES_AT = "background_delivery_expires_at";
    /**
     * Holds "eventId:type" of the last processed event rather than the bare id, so the same id
     * arriving with another type is still processed.
     */
    static final String KEY_LAST_EVENT_ID = "background_delivery_last_event_id";
    /**
     * JSON array of ring session ids, newest first, trimmed to MAX_HANDLED_RING_IDS entries by
     * rememberHandledRing.
     */
    static final String KEY_HANDLED_RING_IDS = "background_delivery_handled_ring_ids";
    static final String KEY_PORTAL_HANDOFF_RING_ID = "portal_handoff_ring_id";
    static final String KEY_PORTAL_HANDOFF_UNTIL = "portal_handoff_until";
    /**
     * Ring notification id; showRingEvent derives the request codes of the decline and accept
     * PendingIntents as id + 100 and id + 200 (42101 and 42201 here), so the three intents never
     * overwrite each other.
     */
    static final int NOTIFICATION_ID_RING = 42001;
    static final int NOTIFICATION_ID_TEST = 42002;
    private static final int NOTIFICATION_ID_BACKGROUND = 42005;
    private static final int NOTIFICATION_ID_STATUS = 42006;
    private static final String TAG = "PetCallBackground";
    /**
     * Android keeps a channel's importance, sound and vibration once the channel exists, so only a
     * new id starts with fresh creation-time settings; the ring channel id gets its numeric suffix
     * from currentRingChannelId.
     */
    private static final String CHANNEL_BACKGROUND = "petcall_background_delivery_v2";
    private static final String CHANNEL_STATUS = "petcall_background_status_v1";
    private static final String CHANNEL_RING_PREFIX = "petcall_rings_v";
    private static final String KEY_RING_CHANNEL_VERSION = "ring_channel_version";
    private static final String KEY_RINGTONE_URI = "ringtone";
    /**
     * rememberHandledRing keeps the newest id plus at most 23 older ones, so the oldest id drops
     * off once 24 are stored.
     */
    private static final int MAX_HANDLED_RING_IDS = 24;
    // isProcessRunning() answers whether this app process still has a live
    // listener thread.
    private static volatile boolean processRunning = false;

    /**
     * Reads a static flag, so the answer spans service instances within one process; it is set by
     * startWorker and cleared by the stop paths, onDestroy and the end of the current worker.
     */
    static boolean isProcessRunning() {
        return processRunning;
    }

    /**
     * All four checks must pass: the enabled flag, a URL that validEventUrl accepts, a token
     * matching TOKEN_PATTERN, and an expiry still in the future. storeConfiguration demands more
     * than two minutes of remaining life, but this check only needs the expiry to be ahead of now,
     * so a stored configuration stays usable until its exact expiry.
     */
    static boolean hasStoredConfiguration(Context context) {
        SharedPreferences store = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        return store.getBoolean(KEY_BACKGROUND_ENABLED, false)
            && validEventUrl(store.getString(KEY_BACKGROUND_EVENT_URL, ""))
            && TOKEN_PATTERN.matcher(store.getString(KEY_BACKGROUND_TOKEN, "")).matches()
            && store.getLong(KEY_BACKGROUND_EXPIRES_AT, 0L) > System.currentTimeMillis();
    }

    // Marks a ring as owned by the visible app for a short time, so the native
    // overlay is suppressed for it.
    static void suppressNativeOverlayForPortal(Context context, String ringSessionId) {
        // A null id becomes the empty string and whitespace is trimmed; an id outside the 8 to 180
        // character pattern, such as "abc", records no hand-off at all.
        final String id = ringSessionId == null ? "" : ringSessionId.trim();
        if (!id.matches("[A-Za-z0-9:_-]{8,180}")) {
            return;
        }
        // Overwrites any earlier hand-off, so only one ring id is suppressed at a time; the window
        // ends PORTAL_HANDOFF_SUPPRESSION_MS (three minutes) after this call, and
        // portalHandlesRing reads both keys.
        context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
            .putString(KEY_PORTAL_HANDOFF_RING_ID, id)
            .putLong(KEY_PORTAL_HANDOFF_UNTIL, System.currentTimeMillis() + PORTAL_HANDOFF_SUPPRESSION_MS)
            .apply();
    }

    private static boolean validEventUrl(String eventUrl) {
        try {
            final Uri uri = Uri.parse(eventUrl == null ? "" : eventUrl);
            return "https".equalsIgnoreCase(uri.getScheme())
                && REQUIRED_EVENT_HOST.equalsIgnoreCase(uri.getHost())
                && uri.getPort() == -1
                && REQUIRED_EVENT_PATH.equals(uri.getPath())
                && uri.getQuery() == null
                && uri.getFragment() == null
                && uri.getUserInfo() == null;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Host and path every stored event URL must match; the ack URL is built by replacing the
     * trailing "/next" of this path.
     */
    private static final String REQUIRED_EVENT_HOST = "companion.example";
    private static final String REQUIRED_EVENT_PATH = "/api/native/events/next";
    /**
     * Upper bound on a poll response body, 64 KiB, enforced by readBounded while reading.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;
    /**
     * A new configuration must expire more than two minutes from now; for example, expiresAt = now
     * + 60 000 ms is rejected by storeConfiguration.
     */
    private static final long MAX_SERVER_EXPIRY_SKEW_MS = 2 * 60 * 1000L;
    private static final long PORTAL_HANDOFF_SUPPRESSION_MS = 3 * 60 * 1000L;
    /**
     * The watchdog re-arms the restart alarm every 10 s with a 20 s delay, so while the watchdog
     * keeps running the alarm is pushed forward before it can fire.
     */
    private static final long WORKER_WATCHDOG_INTERVAL_MS = 10_000L;
    private static final long SERVICE_RESTART_DELAY_MS = 20_000L;
    /**
     * Event ids are 8 to 80 URL-safe characters, which keeps them a single path segment in the ack
     * URL; TOKEN_PATTERN checks both bearer tokens and event receipts.
     */
    private static final Pattern EVENT_ID_PATTERN = Pattern.compile("[A-Za-z0-9_-]{8,80}");
    private static final Pattern TOKEN_PATTERN = Pattern.compile("[A-Za-z0-9_-]{32,256}");

    /**
     * Guards worker, running and workerGeneration together, so starting and stopping cannot
     * interleave halfway through a worker change.
     */
    private final Object workerLock = new Object();
    /**
     * Both handlers use the main looper, but stopAudibleRing calls
     * removeCallbacksAndMessages(null) on ringtoneHandler only; keeping the watchdog on its own
     * Handler means silencing a ring never removes a pending watchdog run.
     */
    private final Handler ringtoneHandler = new Handler(Looper.getMainLooper());
    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main thread; when delivery was stopped explicitly or the configuration is no
     * longer valid it returns without re-posting itself, which ends the watchdog cycle.
     */
    private final Runnable workerWatchdog = new Runnable() {
        @Override
        public void run() {
            if (explicitStop || !hasStoredConfiguration(PetCallBackgroundMessagingService.this)) {
                return;
            }
            // processRunning is false once the current worker has finished or a stop path has run,
            // so startWorker(true) replaces the worker with a new generation.
            if (!processRunning) {
                Log.w(TAG, "Background worker was not running; restarting it");
                startWorker(true);
            }
            // Refresh the recovery alarm while the service still owns a valid
            // credential.
            scheduleServiceRestart();
            watchdogHandler.postDelayed(this, WORKER_WATCHDOG_INTERVAL_MS);
        }
    };
    /**
     * Single-thread executor that runs one deliveryLoop; it is replaced on each new generation and
     * set to null by the stop paths.
     */
    private ExecutorService worker;
    /**
     * Cleared by the stop paths and onDestroy; workerIsCurrent needs it true together with a
     * matching generation.
     */
    private volatile boolean running;
    /**
     * Set by both stop methods and reset only when onStartCommand keeps delivering; while set,
     * neither the watchdog nor scheduleServiceRestart revives the service.
     */
    private volatile boolean explicitStop;
    /**
     * Incremented on every start and stop; each deliveryLoop captures its own value and quits as
     * soon as the field moves on.
     */
    private volatile long workerGeneration;
    /**
     * Only touched on the main thread, because startAudibleRing and stopAudibleRing both run their
     * work through ringtoneHandler.
     */
    private Ringtone activeDoorbellRingtone;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are created before onStartCommand can call startForeground or notify, because
        // on Android O and later a notification needs its channel to exist.
        PetCallDiagnostics.install(this);
        ensureChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY service recreated by the system receives a null intent, which is handled
        // as a restart with the stored configuration.
        final String action = intent == null ? ACTION_RESTART : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // Credentials are cleared only when the caller sets EXTRA_CLEAR_CREDENTIALS;
            // START_NOT_STICKY keeps the system from recreating the stopped service.
            stopDelivery(intent != null && intent.getBooleanExtra(EXTRA_CLEAR_CREDENTIALS, false));
            return START_NOT_STICKY;
        }
        if (ACTION_STOP_RING.equals(action)) {
            // Only silences the current ringtone; the worker, watchdog and alarm are left
            // untouched.
            stopAudibleRing();
            return START_STICKY;
        }
        // A configure action also forces startWorker to replace a running worker, so the next poll
        // uses the new URL and token; restarts and other actions keep a healthy worker.
        final boolean configured = ACTION_CONFIGURE.equals(action);
        // A rejected configuration leaves the stored values unchanged, because storeConfiguration
        // writes nothing on failure, and the stop keeps those stored credentials.
        if (configured && !storeConfiguration(intent)) {
            Log.w(TAG, "Rejected invalid background-delivery configuration");
            enterForegroundBeforeStop();
            stopDelivery(false);
            return START_NOT_STICKY;
        }
        // Reached on restarts and configure alike when the stored configuration is missing,
        // expired or malformed: the user is warned and the stored credentials are wiped.
        if (!hasStoredConfiguration(this)) {
            notifyAttention("Der PetCall-Empfang ist nicht verbunden. Bitte öffne PetCall.");
            enterForegroundBeforeStop();
            stopDelivery(true);
            return START_NOT_STICKY;
        }
        explicitStop = false;
        try {
            // Foreground is entered before the worker starts; if the platform refuses, delivery
            // stops but the stored credentials are kept for a later start.
            startForeground(NOTIFICATION_ID_BACKGROUND, backgroundNotification());
        } catch (RuntimeException error) {
            Log.e(TAG, "Could not start background delivery", error);
            stopDelivery(false);
            return START_NOT_STICKY;
        }
        // Order matters: the worker sets processRunning before the watchdog can run, and the
        // restart alarm is armed only after explicitStop was reset above.
        startWorker(configured);
        scheduleWorkerWatchdog();
        scheduleServiceRestart();
        return START_STICKY;
    }

    /**
     * A start through startForegroundService must enter the foreground even when it only stops,
     * or the system crashes the app.
     */
    private void enterForegroundBeforeStop() {
        try {
            startForeground(NOTIFICATION_ID_BACKGROUND, backgroundNotification());
        } catch (RuntimeException ignored) {
            // Not allowed now; the stop below goes ahead.
        }
    }

    /**
     * String.valueOf turns a missing extra into the text "null", which fails both the URL and the
     * token check, so an absent extra rejects the configuration. apply() updates the in-memory
     * preferences at once, so hasStoredConfiguration sees the new values on the next line of
     * onStartCommand.
     */
    private boolean storeConfiguration(Intent intent) {
        if (intent == null) {
            return false;
        }
        final String eventUrl = String.valueOf(intent.getStringExtra(EXTRA_EVENT_URL));
        final String token = String.valueOf(intent.getStringExtra(EXTRA_TOKEN));
        // A missing expiry reads as 0 and is rejected by the skew check below.
        final long expiresAt = intent.getLongExtra(EXTRA_EXPIRES_AT, 0L);
        if (!validEventUrl(eventUrl)
            || !TOKEN_PATTERN.matcher(token).matches()
            || expiresAt <= System.currentTimeMillis() + MAX_SERVER_EXPIRY_SKEW_MS) {
            return false;
        }
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
            .putBoolean(KEY_BACKGROUND_ENABLED, true)
            .putString(KEY_BACKGROUND_EVENT_URL, eventUrl)
            .putString(KEY_BACKGROUND_TOKEN, token)
            .putLong(KEY_BACKGROUND_EXPIRES_AT, expiresAt)
            .apply();
        return true;
    }

    /**
     * With replaceWorker false, a live current worker is kept. Otherwise the old executor is shut
     * down, which interrupts its thread, and a new generation starts; the old loop then fails
     * workerIsCurrent and exits.
     */
    private void startWorker(boolean replaceWorker) {
        synchronized (workerLock) {
            if (!replaceWorker && running && worker != null && !worker.isShutdown()) {
                return;
            }
            if (worker != null) {
                worker.shutdownNow();
            }
            running = true;
            // Set before the task runs, so a watchdog firing in between does not start a second
            // worker.
            processRunning = true;
            final long generation = ++workerGeneration;
            worker = Executors.newSingleThreadExecutor();
            worker.execute(() -> {
                try {
                    deliveryLoop(generation);
                } finally {
                    // Only the current generation may clear the flag and trigger the watchdog at
                    // once; a superseded worker finishing late must not mark the newer worker as
                    // stopped.
                    if (workerGeneration == generation) {
                        processRunning = false;
                        watchdogHandler.post(workerWatchdog);
                    }
                }
            });
        }
    }

    /**
     * Removing first keeps a single pending watchdog however many times onStartCommand runs.
     */
    private void scheduleWorkerWatchdog() {
        watchdogHandler.removeCallbacks(workerWatchdog);
        watchdogHandler.postDelayed(workerWatchdog, WORKER_WATCHDOG_INTERVAL_MS);
    }

    private boolean workerIsCurrent(long generation) {
        return running && workerGeneration == generation;
    }

    /**
     * Each pass re-reads the preferences, so a new configuration or an expiry is noticed on the
     * next poll. A GET waits up to 40 s for an event; an empty answer pauses 2 s, an event is
     * processed and acknowledged, and failures back off before the next pass.
     */
    private void deliveryLoop(long generation) {
        int failures = 0;
        while (workerIsCurrent(generation)) {
            final SharedPreferences store = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
            final String eventUrl = store.getString(KEY_BACKGROUND_EVENT_URL, "");
            final String token = store.getString(KEY_BACKGROUND_TOKEN, "");
            final long expiresAt = store.getLong(KEY_BACKGROUND_EXPIRES_AT, 0L);
            // The credential can expire while the loop runs; the user is then warned, delivery
            // stops and the stored values are cleared.
            if (!validEventUrl(eventUrl)
                || !TOKEN_PATTERN.matcher(token).matches()
                || expiresAt <= System.currentTimeMillis()) {
                notifyAttention("Die App-Verbindung ist abgelaufen. Bitte PetCall öffnen.");
                // Does nothing when a newer generation already took over, but this loop breaks
                // either way.
                stopDeliveryForGeneration(generation, true);
                break;
            }

            HttpURLConnection connection = null;
            try {
                connection = openConnection(eventUrl, token, "GET");
                // Protocol marker header sent on the polling GET only; acknowledgements go without
                // it.
                connection.setRequestProperty("X-Qlingel-Native-Protocol", "lease-v1");
                final int responseCode = connection.getResponseCode();
                // 401 and 403 mean the token was refused, so retrying with it is pointless;
                // delivery stops and the credentials are cleared.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    notifyAttention("Die App-Verbindung muss erneuert werden. Bitte PetCall öffnen.");
                    stopDeliveryForGeneration(generation, true);
                    break;
                }
                // Any other status, including redirects because openConnection does not follow
                // them, becomes an exception and goes through the retry backoff.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("Unexpected HTTP status " + responseCode);
                }
                final String body = readBounded(connection.getInputStream());
                final JSONObject payload = new JSONObject(body);
                // A body without an "event" object is an empty poll; a body that is not JSON
                // throws and is retried.
                final JSONObject event = payload.optJSONObject("event");
                if (event != null) {
                    processEvent(eventUrl, token, event, store);
                } else {
                    sleepInterruptibly(2_000L);
                }
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID_STATUS);
                failures = 0;
            } catch (Exception error) {
                // Stop paths and worker replacement interrupt this thread, which makes the pending
                // I/O or sleep fail; a retired loop exits here instead of counting a failure.
                if (!workerIsCurrent(generation)) {
                    break;
                }
                // failures is capped at 6 and the sleep is min(10 s, 1 s << min(failures, 4)): 2 s
                // after the first failure, 4 s after the second, 8 s after the third and 10 s from
                // the fourth on. Every failure from the third consecutive one is reported.
                failures = Math.min(failures + 1, 6);
                if (failures >= 3) {
                    PetCallDiagnostics.report(this, "ANDROID_BACKGROUND_ERROR");
                }
                final String message = error.getMessage();
                // Logs the exception class and at most 160 trimmed characters of its message.
                Log.w(TAG, "Background delivery retry after " + error.getClass().getSimpleName()
                    + (message == null || message.trim().isEmpty() ? "" : ": " + bounded(message, 160)));
                sleepInterruptibly(Math.min(10_000L, 1_000L << Math.min(failures, 4)));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Same generation guard as in startWorker, so a stale loop leaves a newer worker's flag
        // alone.
        if (workerGeneration == generation) {
            processRunning = false;
        }
    }

    /**
     * GET reads may wait 40 s for the long poll, the ack POST 12 s. With redirects off, a 3xx
     * comes back as its own status instead of sending the bearer header on to another location.
     */
    private HttpURLConnection openConnection(String eventUrl, String token, String method)
        throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(eventUrl).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout("GET".equals(method) ? 40_000 : 12_000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "PetCall-Android-Background/1");
        return connection;
    }

    /**
     * The delivery key is committed synchronously before the ack is sent. If the ack fails, the
     * next poll returns the same event, the key matches, nothing is shown again and only the ack
     * is retried. An event id outside the pattern throws into the loop's retry path.
     */
    private void processEvent(
        String eventUrl,
        String token,
        JSONObject event,
        SharedPreferences store
    ) throws Exception {
        final String eventId = event.optString("id", "");
        final String receipt = event.optString("receipt", "");
        if (!EVENT_ID_PATTERN.matcher(eventId).matches()) {
            throw new IllegalArgumentException("Invalid native event id");
        }
        // The receipt is optional; an event whose receipt does not match the pattern is still
        // processed but is never acknowledged.
        final boolean acknowledge = TOKEN_PATTERN.matcher(receipt).matches();
        final String type = event.optString("type", "");
        final String deliveryKey = eventId + ":" + type;
        if (!deliveryKey.equals(store.getString(KEY_LAST_EVENT_ID, ""))) {
            if ("ring_cancelled".equals(type)) {
                cancelRingEvent(event);
            } else {
                // With notifications disabled the event is neither marked nor acknowledged, so it
                // is fetched again and the loop backs off until notifications are allowed.
                if (!notificationsAvailable()) {
                    throw new IllegalStateException("Notifications are disabled");
                }
                final String ringSessionId = event.optString("ringSessionId", "");
                // Only ring, audio and video events are checked against the handled list. A ring
                // for session S is shown, and a later video event with the same S is logged and
                // skipped; chat, voicemail, test and unknown types are always shown.
                final boolean inviteLeasedEvent = "ring".equals(type)
                    || "audio".equals(type)
                    || "video".equals(type);
                // An invalid or empty session id is never found in the list and never stored, so
                // such events are always shown.
                if (!inviteLeasedEvent || !wasRingAlreadyHandled(store, ringSessionId)) {
                    if (inviteLeasedEvent) {
                        rememberHandledRing(store, ringSessionId);
                    }
                    showRingEvent(event);
                } else {
                    Log.i(TAG, "Ignored replayed doorbell session " + bounded(ringSessionId, 80));
                }
            }
            // Also committed for skipped replays and cancellations, so the same id and type pair
            // is not handled twice.
            store.edit().putString(KEY_LAST_EVENT_ID, deliveryKey).commit();
        }
        if (acknowledge) {
            acknowledgeEvent(eventUrl, token, eventId, receipt);
        }
    }

    /**
     * Same character rule and 8 to 180 length as the check in suppressNativeOverlayForPortal.
     */
    private boolean validRingSessionId(String ringSessionId) {
        return ringSessionId != null
            && ringSessionId.matches("[A-Za-z0-9:_-]{8,180}");
    }

    /**
     * A missing key reads as "[]", and a corrupt stored value is treated as an empty list rather
     * than failing the event.
     */
    private JSONArray handledRingIds(SharedPreferences store) {
        try {
            return new JSONArray(store.getString(KEY_HANDLED_RING_IDS, "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    private boolean wasRingAlreadyHandled(
        SharedPreferences store,
        String ringSessionId
    ) {
        if (!validRingSessionId(ringSessionId)) {
            return false;
        }
        final JSONArray handled = handledRingIds(store);
        for (int index = 0; index < handled.length(); index++) {
            if (ringSessionId.equals(handled.optString(index, ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh array with the new id first, then the older valid ids without repeating it,
     * until 24 entries. With 24 stored ids and a new one, the result keeps the new id plus the 23
     * most recent older ones; with S already in the list, S moves to the front.
     */
    private void rememberHandledRing(
        SharedPreferences store,
        String ringSessionId
    ) {
        if (!validRingSessionId(ringSessionId)) {
            return;
        }
        final JSONArray old = handledRingIds(store);
        final JSONArray updated = new JSONArray();
        updated.put(ringSessionId);
        for (int index = 0;
            index < old.length() && updated.length() < MAX_HANDLED_RING_IDS;
            index++) {
            final String candidate = old.optString(index, "");
            if (validRingSessionId(candidate) && !ringSessionId.equals(candidate)) {
                updated.put(candidate);
            }
        }
        store.edit()
            .putString(KEY_HANDLED_RING_IDS, updated.toString())
            .commit();
    }

    private void acknowledgeEvent(
        String eventUrl,
        String token,
        String eventId,
        String receipt
    ) throws Exception {
        // Turns ".../api/native/events/next" into ".../api/native/events/{eventId}/ack"; this
        // relies on validEventUrl having fixed the "/next" ending and on EVENT_ID_PATTERN allowing
        // no slashes.
        final String ackUrl = eventUrl.substring(0, eventUrl.length() - "/next".length())
            + "/" + eventId + "/ack";
        HttpURLConnection connection = null;
        try {
            connection = openConnection(ackUrl, token, "POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            final byte[] body = new JSONObject()
                .put("receipt", receipt)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            // The JSON body {"receipt": ...} is sent with a fixed length rather than chunked.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // 200 and 204 count as success; any other status throws into deliveryLoop's retry,
            // where the committed delivery key means only the ack is repeated.
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK
                && responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new IllegalStateException("Ack HTTP status " + responseCode);
            }
            final InputStream input = connection.getInputStream();
            if (input != null) {
                input.close();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The fallback lifetime is 10 s for tests, 5 minutes for chat and voicemail, and 90 s
     * otherwise; a server "expiresInMs" can shorten it but not extend it, with a 1 s floor. For a
     * ring, 200 000 becomes 90 000, and 0 or a negative value becomes 1 000.
     */
    private void showRingEvent(JSONObject event) {
        final String type = bounded(event.optString("type", "ring"), 24);
        final boolean testEvent = "ring_test".equals(type);
        final long fallbackDuration = testEvent
            ? 10_000L
            : ("chat".equals(type) || "voicemail".equals(type)
                ? 5 * 60_000L
                : 90_000L);
        final long expiresInMs = Math.max(
            1_000L,
            Math.min(fallbackDuration, event.optLong("expiresInMs", fallbackDuration))
        );
        final String ringSessionId = bounded(event.optString("ringSessionId", ""), 180);
        // While the portal hand-off covers this session, any playing ring is silenced and the live
        // notification removed instead of alerting; test events ignore the hand-off.
        if (!testEvent && portalHandlesRing(ringSessionId)) {
            stopAudibleRing();
            final NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel("petcall-live-ring", NOTIFICATION_ID_RING);
            Log.i(TAG, "Native overlay suppressed while the browser owns the active ring");
            return;
        }
        final String doorName = bounded(event.optString("doorName", ""), 100);
        String title = bounded(event.optString("title", ""), 120);
        String text = bounded(event.optString("body", ""), 300);
        // Empty title and body get fixed defaults per type. The type passed on to the activity
        // stays as received for video, audio, voicemail and chat, becomes "test" for test events
        // and "ring" for every other type.
        String notificationType = type;
        if ("video".equals(type)) {
            if (title.isEmpty()) {
                title = "Eingehender PetCall-Videoanruf";
            }
            if (text.isEmpty()) {
                text = "Jemand hat dein Tier gefunden.";
            }
        } else if ("audio".equals(type)) {
            if (title.isEmpty()) {
                title = "Eingehender PetCall-Anruf";
            }
            if (text.isEmpty()) {
                text = "Jemand hat dein Tier gefunden.";
            }
        } else if ("voicemail".equals(type)) {
            if (title.isEmpty()) {
                title = "Neue PetCall-Nachricht";
            }
            if (text.isEmpty()) {
                text = "Nachricht jetzt ansehen";
            }
        } else if ("chat".equals(type)) {
            if (title.isEmpty()) {
                title = "Neue PetCall-Nachricht";
            }
            if (text.isEmpty()) {
                text = "Nachricht jetzt ansehen";
            }
        } else if (testEvent) {
            if (title.isEmpty()) {
                title = "PetCall-Test";
            }
            if (text.isEmpty()) {
                text = "Der native Hintergrundempfang funktioniert.";
            }
            notificationType = "test";
        } else {
            if (title.isEmpty()) {
                title = "PetCall-Benachrichtigung";
            }
            if (text.isEmpty()) {
                text = doorName.isEmpty() ? "PetCall jetzt öffnen" : doorName;
            }
            notificationType = "ring";
        }
        // FLAG_UPDATE_CURRENT means a later ring with the same request code rewrites the extras of
        // the existing PendingIntent, so only the newest ring's data is launched.
        final int notificationId = testEvent ? NOTIFICATION_ID_TEST : NOTIFICATION_ID_RING;
        final PendingIntent contentIntent = launchIntent(notificationId, notificationType, ringSessionId, "", expiresInMs);
        final PendingIntent declineIntent =
            launchIntent(notificationId + 100, notificationType, ringSessionId, "declined", expiresInMs);
        final PendingIntent acceptIntent =
            launchIntent(notificationId + 200, notificationType, ringSessionId, "accepted", expiresInMs);
        final Notification.Builder builder;
        // On Android O and later sound and importance come from the ring channel; older versions
        // use the notification's own priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, currentRingChannelId());
        } else {
            builder = new Notification.Builder(this).setPriority(Notification.PRIORITY_MAX);
        }
        // Live rings stay ongoing and alert only once when re-posted; test notifications can be
        // swiped away and are dismissed when tapped.
        builder
            .setSmallIcon(resolveSmallIcon())
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setColor(Color.rgb(200, 78, 67))
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setTicker(title)
            .setOnlyAlertOnce(!testEvent)
            .setOngoing(!testEvent)
            .setAutoCancel(testEvent);
        // Decline and accept buttons appear only on live rings, and only when the package has a
        // launch activity.
        if (!testEvent && declineIntent != null && acceptIntent != null) {
            builder.addAction(
                new Notification.Action.Builder(resolveSmallIcon(), "Ablehnen", declineIntent).build()
            );
            builder.addAction(
                new Notification.Action.Builder(resolveSmallIcon(), "Annehmen", acceptIntent).build()
            );
        }
        // Before Android O, sound and vibration are set on the notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the notification removes itself after the clamped lifetime.
            builder.setTimeoutAfter(expiresInMs);
        } else {
            builder
                .setSound(selectedRingtoneUri(), ringtoneAudioAttributes())
                .setVibrate(new long[] {0, 700, 300, 700, 300, 900});
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
            // The full-screen intent reuses the content intent, so it opens the same activity with
            // the same ring extras.
            builder.setFullScreenIntent(contentIntent, true);
        }
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The screen is woken and the ringtone started before posting; live rings sound for at
        // most 30 s and tests for 10 s, for example min(30 000, 90 000) = 30 000 ms.
        wakeForIncomingRing();
        startAudibleRing(Math.min(testEvent ? 10_000L : 30_000L, expiresInMs));
        // The tag and id together identify the notification, so cancelling "petcall-live-ring"
        // with the ring id never removes a test notification.
        final String notificationTag = testEvent ? "petcall-test-ring" : "petcall-live-ring";
        manager.notify(notificationTag, notificationId, builder.build());
        // Also sends the intent directly so an activity can receive the ring extras without a tap;
        // a cancelled PendingIntent is only logged.
        if (contentIntent != null) {
            try {
                contentIntent.send();
            } catch (PendingIntent.CanceledException ignored) {
                Log.w(TAG, "Could not deliver native ring intent to visible activity");
            }
        }
    }

    /**
     * Silences the ring, removes the live notification and forwards the session id to the visible
     * app; the id is not added to the handled list.
     */
    private void cancelRingEvent(JSONObject event) {
        stopAudibleRing();
        final NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel("petcall-live-ring", NOTIFICATION_ID_RING);
        final String ringSessionId = bounded(event.optString("ringSessionId", ""), 180);
        PetCallNativePlugin.dispatchRingCancelled(ringSessionId);
        Log.i(TAG, "Forwarded ring cancellation to visible companion, ring=" + ringSessionId);
    }

    /**
     * An expired hand-off is removed lazily here on read; while the window is active only the
     * exact stored session id counts as handed off.
     */
    private boolean portalHandlesRing(String ringSessionId) {
        if (ringSessionId == null || ringSessionId.isEmpty()) {
            return false;
        }
        final SharedPreferences store = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (store.getLong(KEY_PORTAL_HANDOFF_UNTIL, 0L) <= System.currentTimeMillis()) {
            store.edit()
                .remove(KEY_PORTAL_HANDOFF_RING_ID)
                .remove(KEY_PORTAL_HANDOFF_UNTIL)
                .apply();
            return false;
        }
        return ringSessionId.equals(store.getString(KEY_PORTAL_HANDOFF_RING_ID, ""));
    }

    /**
     * The wake lock is acquired with a 10 s timeout and is released by that timeout. The
     * screen-bright flag is deprecated, hence the suppression; failures only log.
     */
    @SuppressWarnings("deprecation")
    private void wakeForIncomingRing() {
        try {
            final PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            final int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            final PowerManager.WakeLock wakeLock = power.newWakeLock(flags, "petcall:incoming-ring");
            wakeLock.acquire(10_000L);
        } catch (RuntimeException ignored) {
            Log.w(TAG, "Could not wake the display for an incoming ring");
        }
    }

    /**
     * Convenience overloads: no requested action, and an expiry of 0, which leaves out the expiry
     * extra.
     */
    private PendingIntent launchIntent(
        int requestCode,
        String type,
        String ringSessionId
    ) {
        return launchIntent(requestCode, type, ringSessionId, "");
    }

    private PendingIntent launchIntent(
        int requestCode,
        String type,
        String ringSessionId,
        String requestedAction
    ) {
        return launchIntent(requestCode, type, ringSessionId, requestedAction, 0L);
    }

    private PendingIntent launchIntent(
        int requestCode,
        String type,
        String ringSessionId,
        String requestedAction,
        long expiresInMs
    ) {
        // Returns null when the package has no launch activity; every caller then skips its
        // content intent or action buttons.
        final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            return null;
        }
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing instance of the activity
        // instead of stacking a new one.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        intent.putExtra("petcallNativeNotification", true);
        // A random token per intent gives each launch a distinct value even when the other extras
        // repeat.
        intent.putExtra("petcallNotificationToken", UUID.randomUUID().toString());
        intent.putExtra("petcallNotificationType", type);
        intent.putExtra("petcallRingId", ringSessionId);
        if (expiresInMs > 0L) {
            intent.putExtra("petcallExpiresInMs", expiresInMs);
        }
        if (requestedAction != null && !requestedAction.isEmpty()) {
            intent.putExtra("petcallRequestedAction", requestedAction);
        }
        // Android 12 and later require an explicit mutability flag on PendingIntents; these are
        // immutable.
        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Runs on the main thread. It first stops any current ring, which also clears that ring's
     * pending delayed stop, then plays the selected ringtone, looping on Android P and later, and
     * schedules a stop after durationMs.
     */
    private void startAudibleRing(long durationMs) {
        ringtoneHandler.post(() -> {
            try {
                stopAudibleRing();
                activeDoorbellRingtone = RingtoneManager.getRingtone(this, selectedRingtoneUri());
                if (activeDoorbellRingtone != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        activeDoorbellRingtone.setLooping(true);
                    }
                    activeDoorbellRingtone.play();
                    ringtoneHandler.postDelayed(this::stopAudibleRing, durationMs);
                }
            } catch (RuntimeException ignored) {
                Log.w(TAG, "Could not play the selected doorbell ringtone");
            }
        });
    }

    private void stopAudibleRing() {
        // The ringtone handle belongs to the main thread; worker threads hand the stop to it.
        if (Looper.myLooper() != ringtoneHandler.getLooper()) {
            ringtoneHandler.post(this::stopAudibleRing);
            return;
        }
        // Clears every pending ringtoneHandler post, including the delayed stop, so an old timer
        // cannot cut a later ring short.
        ringtoneHandler.removeCallbacksAndMessages(null);
        try {
            if (activeDoorbellRingtone != null && activeDoorbellRingtone.isPlaying()) {
                activeDoorbellRingtone.stop();
            }
        } catch (RuntimeException ignored) {
            // Best effort; the handle is dropped below either way.
        }
        activeDoorbellRingtone = null;
    }

    /**
     * Requires the app-level notification switch and, on Android 13 and later, the granted runtime
     * notification permission.
     */
    private boolean notificationsAvailable() {
        final NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (!manager.areNotificationsEnabled()) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fetches each channel and re-registers it; sound, vibration, importance and lock-screen
     * visibility are applied only on first creation, while name and description are refreshed on
     * every call.
     */
    private void ensureChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel background = manager.getNotificationChannel(CHANNEL_BACKGROUND);
        if (background == null) {
            background = new NotificationChannel(
                CHANNEL_BACKGROUND,
                "PetCall-Empfang (lautlos)",
                NotificationManager.IMPORTANCE_LOW
            );
            // The foreground notification's channel is silent, without badge or vibration, and
            // hidden on the lock screen.
            background.setSound(null, null);
            background.enableVibration(false);
            background.setShowBadge(false);
            background.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        }
        background.setName("PetCall-Empfang (lautlos)");
        background.setDescription("Lautloser Hintergrunddienst für eingehende PetCall-Anrufe und Nachrichten.");
        manager.createNotificationChannel(background);

        NotificationChannel status = manager.getNotificationChannel(CHANNEL_STATUS);
        if (status == null) {
            status = new NotificationChannel(
                CHANNEL_STATUS,
                "PetCall-Status",
                NotificationManager.IMPORTANCE_HIGH
            );
            status.enableVibration(true);
        }
        status.setName("PetCall-Status");
        status.setDescription("Warnt, wenn dieses Handy keine PetCall-Anrufe und Nachrichten mehr empfangen kann.");
        manager.createNotificationChannel(status);

        final String ringChannelId = currentRingChannelId();
        // A different value stored under the version key yields a new channel id, which is then
        // created with the settings below.
        NotificationChannel ring = manager.getNotificationChannel(ringChannelId);
        if (ring == null) {
            ring = new NotificationChannel(
                ringChannelId,
                "PetCall-Anrufe",
                NotificationManager.IMPORTANCE_HIGH
            );
            // The ringtone is played separately by startAudibleRing().
            ring.setSound(null, null);
            ring.enableVibration(true);
            ring.setVibrationPattern(new long[] {0, 700, 300, 700, 300, 900});
            ring.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        }
        ring.setName("PetCall-Anrufe");
        ring.setDescription("Klingelton und Vibration für eingehende PetCall-Anrufe.");
        manager.createNotificationChannel(ring);
    }

    /**
     * The ongoing foreground-service notification is silent; tapping it opens the app with type
     * "background" and no ring id, under request code 42005.
     */
    private Notification backgroundNotification() {
        final PendingIntent contentIntent = launchIntent(
            NOTIFICATION_ID_BACKGROUND,
            "background",
            ""
        );
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_BACKGROUND);
        } else {
            builder = new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
        }
        builder
            .setSmallIcon(resolveSmallIcon())
            .setContentTitle("PetCall-Empfang aktiv")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setLocalOnly(true)
            .setColor(Color.rgb(200, 78, 67))
            .setSound(null)
            .setVibrate(new long[] {0})
            .setShowWhen(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
            builder.setColorized(false);
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder.build();
    }

    private void notifyAttention(String text) {
        if (!notificationsAvailable()) {
            return;
        }
        final PendingIntent contentIntent = launchIntent(NOTIFICATION_ID_STATUS, "background", "");
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_STATUS);
        } else {
            builder = new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH);
        }
        builder
            .setSmallIcon(resolveSmallIcon())
            .setContentTitle("PetCall benötigt deine Hilfe")
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setCategory(Notification.CATEGORY_ERROR)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(true);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        final NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID_STATUS, builder.build());
    }

    /**
     * The fixed request code 42007 makes every scheduling produce the same PendingIntent, so a new
     * alarm replaces the previous one and cancel finds it. On Android O and later it starts a
     * foreground service, and onStartCommand calls startForeground on its restart and stop paths.
     */
    private PendingIntent restartPendingIntent() {
        final Intent intent = new Intent(this, PetCallBackgroundMessagingService.class);
        intent.setAction(ACTION_RESTART);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(
                this,
                42_007,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }
        return PendingIntent.getService(
            this,
            42_007,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Sets a wake-up alarm 20 s ahead on the elapsed clock that may fire during idle; rescheduling
     * replaces the earlier alarm, and nothing is armed after an explicit stop or without a valid
     * configuration.
     */
    private void scheduleServiceRestart() {
        if (explicitStop || !hasStoredConfiguration(this)) {
            return;
        }
        try {
            final AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarms.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + SERVICE_RESTART_DELAY_MS,
                restartPendingIntent()
            );
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not schedule background listener restart", error);
        }
    }

    private void cancelScheduledRestart() {
        try {
            final AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarms.cancel(restartPendingIntent());
        } catch (RuntimeException ignored) {
            // Best effort.
        }
    }

    /**
     * Looks up a drawable named "ic_stat_petcall" at run time; a result of 0 means no such
     * drawable, and the app icon is used instead.
     */
    private int resolveSmallIcon() {
        final int packageIcon = getResources().getIdentifier(
            "ic_stat_petcall",
            "drawable",
            getPackageName()
        );
        return packageIcon == 0 ? getApplicationInfo().icon : packageIcon;
    }

    /**
     * The version is floored at 2: a missing or stored value of 1 gives "petcall_rings_v2", and 3
     * gives "petcall_rings_v3".
     */
    private String currentRingChannelId() {
        final SharedPreferences store = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        final int channelVersion = Math.max(2, store.getInt(KEY_RING_CHANNEL_VERSION, 2));
        return CHANNEL_RING_PREFIX + channelVersion;
    }

    /**
     * A non-blank stored ringtone URI wins; otherwise the system default ringtone is used, and
     * Settings.System.DEFAULT_RINGTONE_URI when that is null.
     */
    private Uri selectedRingtoneUri() {
        final String stored = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
            .getString(KEY_RINGTONE_URI, "");
        if (stored != null && !stored.trim().isEmpty()) {
            try {
                return Uri.parse(stored);
            } catch (RuntimeException ignored) {
                // Fall back to the system default below.
            }
        }
        final Uri systemDefault = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_RINGTONE
        );
        return systemDefault == null ? Settings.System.DEFAULT_RINGTONE_URI : systemDefault;
    }

    private AudioAttributes ringtoneAudioAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    }

    /**
     * Counts bytes as they arrive and throws once the running total passes 64 KiB, before
     * decoding; the body is decoded as UTF-8 only after a complete read, and both streams are
     * closed by try-with-resources.
     */
    private String readBounded(InputStream input) throws Exception {
        try (InputStream source = input;
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[4096];
            int total = 0;
            for (int read; (read = source.read(buffer)) != -1; ) {
                total += read;
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IllegalStateException("Native response too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * An interrupt ends the sleep early and the interrupt status is restored; the loop's
     * generation check then ends a retired worker.
     */
    private void sleepInterruptibly(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Null becomes the empty string; the value is trimmed and then cut to maxLength UTF-16 code
     * units.
     */
    private String bounded(String value, int maxLength) {
        final String safe = value == null ? "" : value.trim();
        return safe.length() > maxLength ? safe.substring(0, maxLength) : safe;
    }

    /**
     * Stops unconditionally: explicitStop blocks watchdog and alarm revival, the generation bump
     * makes the running loop exit, and shutdownNow interrupts it. Clearing credentials also
     * removes the last event key and the hand-off, while the handled-ring list is kept.
     */
    private void stopDelivery(boolean clearCredentials) {
        explicitStop = true;
        watchdogHandler.removeCallbacks(workerWatchdog);
        cancelScheduledRestart();
        synchronized (workerLock) {
            running = false;
            processRunning = false;
            workerGeneration++;
            if (worker != null) {
                worker.shutdownNow();
            }
            worker = null;
        }
        if (clearCredentials) {
            clearStoredConfiguration();
        }
        // Removes the foreground notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Called from the worker thread; if a newer configure already started another generation, a
     * stale loop's expiry or 401 must not stop it. For example, a generation-3 loop refused after
     * generation 4 started returns here without stopping anything.
     */
    private void stopDeliveryForGeneration(long generation, boolean clearCredentials) {
        synchronized (workerLock) {
            if (!running || workerGeneration != generation) {
                return;
            }
            explicitStop = true;
            watchdogHandler.removeCallbacks(workerWatchdog);
            cancelScheduledRestart();
            running = false;
            processRunning = false;
            workerGeneration++;
            if (worker != null) {
                worker.shutdownNow();
            }
            worker = null;
        }
        if (clearCredentials) {
            clearStoredConfiguration();
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Removes the credentials, the last delivered event key and the portal hand-off in one
     * asynchronous apply.
     */
    private void clearStoredConfiguration() {
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
            .remove(KEY_BACKGROUND_ENABLED)
            .remove(KEY_BACKGROUND_EVENT_URL)
            .remove(KEY_BACKGROUND_TOKEN)
            .remove(KEY_BACKGROUND_EXPIRES_AT)
            .remove(KEY_LAST_EVENT_ID)
            .remove(KEY_PORTAL_HANDOFF_RING_ID)
            .remove(KEY_PORTAL_HANDOFF_UNTIL)
            .apply();
    }

    @Override
    public void onDestroy() {
        // onDestroy does not set explicitStop, so the restart alarm below is armed unless a stop
        // path already set it or the configuration is no longer valid.
        stopAudibleRing();
        watchdogHandler.removeCallbacks(workerWatchdog);
        synchronized (workerLock) {
            running = false;
            processRunning = false;
            workerGeneration++;
            if (worker != null) {
                worker.shutdownNow();
            }
            worker = null;
        }
        // Schedule a restart so the listener comes back unless delivery was
        // stopped explicitly.
        scheduleServiceRestart();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Re-arms the restart alarm when the app's task is removed, under the same explicitStop
        // and configuration conditions.
        scheduleServiceRestart();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start intents.
        return null;
    }
}
