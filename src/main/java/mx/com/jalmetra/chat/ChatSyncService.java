/*
 * Keeps a foreground service that polls a chat server every four seconds for new messages and
 * incoming calls, and turns them into system notifications. start() passes the server, token and
 * user id in an intent, and onStartCommand saves them in shared preferences. Each cycle reads that
 * session back, along with the last seen message, signal and notified-call ids stored in the same
 * preferences. Each cycle runs pollMessages and then pollCalls, and both fetch through getJson,
 * which stops the service on a 401. While MainActivity reports itself in the foreground, no
 * message or call notification is raised, but the stored ids still advance; stop() ends the
 * service and clears every stored key.
 */
package mx.com.jalmetra.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSyncService extends Service {
    public static final String ACTION_START = "mx.com.jalmetra.chat.START_SYNC";
    public static final String ACTION_STOP = "mx.com.jalmetra.chat.STOP_SYNC";

    public static final String MESSAGE_CHANNEL = "nivora_messages";
    public static final String CALL_CHANNEL = "nivora_calls";
    public static final String SERVICE_CHANNEL = "nivora_connection";

    /**
     * The foreground notification keeps this fixed id, so each repeated start command replaces the
     * same notification instead of adding another.
     */
    private static final int SERVICE_NOTIFICATION_ID = 9100;
    public static final String PREFS = "nivora_session";
    public static final String KEY_SERVER = "server";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_USER = "user_id";

    private ScheduledExecutorService executor;
    private SharedPreferences preferences;
    /**
     * Set on the main thread in onStartCommand and cleared in onDestroy; volatile so each thread
     * reads the current value, and it prevents a second polling task from being scheduled when
     * start commands repeat.
     */
    private volatile boolean polling;
    /**
     * Id of the call notification currently shown, or 0 when none; only pollCalls and
     * notifyIncomingCall change it, both on the executor thread.
     */
    private int activeCallNotificationId;

    /**
     * ContextCompat.startForegroundService requires the service to call startForeground soon
     * after, which onStartCommand does on every start.
     */
    public static void start(Context context, String server, String token, String userId) {
        Intent intent = new Intent(context, ChatSyncService.class)
                .setAction(ACTION_START)
                .putExtra(KEY_SERVER, server)
                .putExtra(KEY_TOKEN, token)
                .putExtra(KEY_USER, userId);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ChatSyncService.class));
        // Clearing the preferences removes the token, so any poll still scheduled returns early,
        // and resets the stored ids, so the next session's first message poll sends inicial=1.
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        createChannels();
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent != null && ACTION_START.equals(intent.getAction())) {
            String server = intent.getStringExtra(KEY_SERVER);
            String token = intent.getStringExtra(KEY_TOKEN);
            String userId = intent.getStringExtra(KEY_USER);
            // The session is saved only when both server and token are present. A restart with a
            // null intent, or a start missing either value, keeps the previously stored session. A
            // null user id is stored as an empty string.
            if (server != null && token != null) {
                preferences.edit()
                        .putString(KEY_SERVER, trimServer(server))
                        .putString(KEY_TOKEN, token)
                        .putString(KEY_USER, userId == null ? "" : userId)
                        .apply();
            }
        }

        // Called on every start, including sticky restarts with a null intent, so the foreground
        // requirement from start() is always met.
        startForeground(SERVICE_NOTIFICATION_ID, connectionNotification());
        if (!polling) {
            polling = true;
            // With delay 0 the first poll runs at once. With a fixed delay the next run starts
            // four seconds after the previous one ends, so a slow request (timeouts allow about 12
            // seconds) postpones polling instead of overlapping it.
            executor.scheduleWithFixedDelay(this::pollSafely, 0, 4, TimeUnit.SECONDS);
        }
        return START_STICKY;
    }

    private void pollSafely() {
        String server = preferences.getString(KEY_SERVER, "");
        String token = preferences.getString(KEY_TOKEN, "");
        // With no stored session, for example after stop() cleared the preferences, the cycle does
        // nothing and the task stays scheduled.
        if (server.isEmpty() || token.isEmpty()) {
            return;
        }

        // The catch keeps the task alive, because a ScheduledExecutorService cancels later runs of
        // a fixed-delay task once a run throws. A failure in pollMessages also skips pollCalls for
        // that cycle.
        try {
            pollMessages(server, token);
            pollCalls(server, token);
        } catch (Exception ignored) {
            // Se reintenta en el siguiente ciclo programado.
        }
    }

    private void pollMessages(String server, String token) throws Exception {
        long lastId = preferences.getLong("last_message_id", 0);
        // Example: with no stored id the query is despues_de=0&esperar=0&inicial=1; after id 57
        // has been stored it is despues_de=57&esperar=0&inicial=0.
        String endpoint = server + "/notifications.php?despues_de=" + lastId + "&esperar=0&inicial=" + (lastId == 0 ? 1 : 0);
        JSONObject response = getJson(endpoint, token);
        // If ultimo_id is missing, the default equals lastId and nothing is written; a lower value
        // is ignored, so the stored id only moves forward.
        long latestId = response.optLong("ultimo_id", lastId);
        if (latestId > lastId) {
            preferences.edit().putLong("last_message_id", latestId).apply();
        }

        JSONArray notifications = response.optJSONArray("notificaciones");
        // The id was already saved above, so messages that arrive while the app is in the
        // foreground are never notified later.
        if (notifications == null || MainActivity.isForeground()) {
            return;
        }

        for (int index = 0; index < notifications.length(); index++) {
            notifyMessage(notifications.getJSONObject(index));
        }
    }

    private void pollCalls(String server, String token) throws Exception {
        long lastId = preferences.getLong("last_signal_id", 0);
        JSONObject response = getJson(server + "/call_events.php?despues_de=" + lastId + "&esperar=0", token);
        long latestId = response.optLong("ultimo_id", lastId);
        if (latestId > lastId) {
            preferences.edit().putLong("last_signal_id", latestId).apply();
        }

        JSONArray calls = response.optJSONArray("llamadas");
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // An absent or empty list means no call is pending, so any call notification still shown
        // is cancelled.
        if (calls == null || calls.length() == 0) {
            if (activeCallNotificationId != 0) {
                notificationManager.cancel(activeCallNotificationId);
            }
            activeCallNotificationId = 0;
            return;
        }

        // Only the first listed call is considered. last_notified_call stops the same call from
        // ringing again every cycle. It is not updated while the app is in the foreground, so a
        // call still listed when the app goes to the background is notified then.
        JSONObject call = calls.getJSONObject(0);
        long callId = call.optLong("id");
        if (!MainActivity.isForeground() && callId != preferences.getLong("last_notified_call", 0)) {
            preferences.edit().putLong("last_notified_call", callId).apply();
            notifyIncomingCall(call);
        }
    }

    /**
     * Reads the status before choosing the input or error stream. Body lines are joined without
     * separators, which leaves JSON parseable. The connection is released in the finally block
     * even when reading fails.
     */
    private JSONObject getJson(String endpoint, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        // Timeouts are in milliseconds: 5.5 s to connect and 6.5 s for each read.
        connection.setConnectTimeout(5500);
        connection.setReadTimeout(6500);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");

        int status = connection.getResponseCode();
        InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null) {
            // An error answer without a body has no error stream.
            stream = new ByteArrayInputStream(new byte[0]);
        }
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
        } finally {
            connection.disconnect();
        }

        // The body is read before this check so the connection is already released. stopSelf leads
        // to onDestroy, which shuts down the executor, and the throw ends the current cycle
        // through pollSafely's catch.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            stopSelf();
            throw new IllegalStateException("Sesión vencida");
        }
        if (status < 200 || status >= 300) {
            throw new IllegalStateException("HTTP " + status);
        }
        // A 2xx body that is not a JSON object makes the constructor throw, which pollSafely
        // absorbs like any other failure.
        return new JSONObject(body.toString());
    }

    /**
     * Non-text types are shown with a capitalized type and the file name. For example, tipo
     * "imagen" with nombre_original "foto.jpg" becomes "Imagen: foto.jpg".
     */
    private void notifyMessage(JSONObject item) {
        String sender = item.optString("nombre", "Nuevo mensaje");
        String type = item.optString("tipo", "texto");
        String text;
        if ("texto".equals(type)) {
            text = item.optString("contenido", "Nuevo mensaje");
        } else {
            text = type.substring(0, 1).toUpperCase() + type.substring(1) + ": " + item.optString("nombre_original", "archivo recibido");
        }

        // optLong yields 0 when conversacion_id is missing, so such messages share conversation
        // "0".
        String conversationId = String.valueOf(item.optLong("conversacion_id"));
        Intent openIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("conversation_id", conversationId);
        // The request code hashes the conversation id, so each conversation has its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras for later messages.
        PendingIntent contentIntent = PendingIntent.getActivity(this, conversationId.hashCode(), openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, MESSAGE_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setColor(Color.rgb(54, 83, 230))
                .setContentTitle(sender)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        // Each message gets its own notification id, hashed from the conversation id and the
        // message id with a separator, e.g. "7:120", so conversation 1 message 12 and
        // conversation 11 message 2 differ.
        getSystemService(NotificationManager.class).notify((conversationId + ":" + item.optLong("id")).hashCode(), notification);
    }

    /**
     * Answering reuses fullScreenIntent, so it opens MainActivity with the call extras. Reject
     * goes to CallActionReceiver under request code 100000 + callId; call 42 uses 42 for the
     * activity and 100042 for the broadcast.
     */
    private void notifyIncomingCall(JSONObject call) {
        long callId = call.optLong("id");
        String caller = call.optString("iniciador", "Contacto");
        String type = call.optString("tipo", "audio");
        Intent openIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("incoming_call_id", callId)
                .putExtra("incoming_call_type", type)
                .putExtra("incoming_call_name", caller);
        PendingIntent fullScreenIntent = PendingIntent.getActivity(this, (int) callId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent rejectIntent = new Intent(this, CallActionReceiver.class)
                .setAction("REJECT_CALL")
                .putExtra("call_id", callId);
        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(this, (int) (100000 + callId), rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CALL_CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setColor(Color.rgb(54, 83, 230))
                .setContentTitle(caller)
                .setContentText("video".equals(type) ? "Videollamada entrante" : "Llamada entrante")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(fullScreenIntent, true)
                .setContentIntent(fullScreenIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Rechazar", rejectPendingIntent)
                .addAction(android.R.drawable.sym_action_call, "Contestar", fullScreenIntent)
                .build();

        // The id is 12000 plus the call id modulo 10000. Call 12345 gives 12000 + 2345 = 14345, so
        // calls whose ids differ by a multiple of 10000 share a notification slot.
        activeCallNotificationId = (int) (12000 + (callId % 10000));
        getSystemService(NotificationManager.class).notify(activeCallNotificationId, notification);
    }

    private Notification connectionNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        // The fixed request code 9000 keeps this PendingIntent apart from the per-conversation and
        // per-call ones.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 9000, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, SERVICE_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Nivora conectado")
                .setContentText("Mensajes y llamadas activos en segundo plano")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .build();
    }

    /**
     * Runs in onCreate, before any notification is posted. Android keeps a channel's sound and
     * vibration from its first creation, so changing them here does not affect installs where the
     * channel already exists.
     */
    private void createChannels() {
        NotificationManager manager = getSystemService(NotificationManager.class);

        NotificationChannel service = new NotificationChannel(SERVICE_CHANNEL, "Conexión de Nivora", NotificationManager.IMPORTANCE_LOW);
        service.setDescription("Mantiene mensajes y llamadas conectados");
        manager.createNotificationChannel(service);

        NotificationChannel messages = new NotificationChannel(MESSAGE_CHANNEL, "Mensajes de Nivora", NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Mensajes, imágenes, audios, videos y documentos");
        messages.enableVibration(true);
        manager.createNotificationChannel(messages);

        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
        NotificationChannel calls = new NotificationChannel(CALL_CHANNEL, "Llamadas de Nivora", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Llamadas y videollamadas entrantes");
        calls.setSound(ringtone, attributes);
        calls.enableVibration(true);
        // Pattern values in milliseconds: no initial wait, vibrate 700, pause 350, vibrate 700.
        calls.setVibrationPattern(new long[] {0, 700, 350, 700});
        manager.createNotificationChannel(calls);
    }

    /**
     * Trailing slashes are removed so the endpoint paths appended later get exactly one slash; "
     * srv/base// " becomes "srv/base".
     */
    private String trimServer(String value) {
        String server = value == null ? "" : value.trim();
        return server.replaceAll("/+$", "");
    }

    @Override
    public void onDestroy() {
        // Resetting the flag and shutting down the executor ends polling; a later start builds a
        // new executor in onCreate.
        polling = false;
        if (executor != null) {
            executor.shutdownNow();
        }
        super.onDestroy();
    }
}
