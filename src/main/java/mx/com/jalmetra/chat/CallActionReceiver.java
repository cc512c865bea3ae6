package mx.com.jalmetra.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"REJECT_CALL".equals(intent.getAction())) {
            return;
        }
        long callId = intent.getLongExtra("call_id", 0);
        // The same id that ChatSyncService.notifyIncomingCall gives the call's notification.
        context.getSystemService(NotificationManager.class).cancel((int) (12000 + (callId % 10000)));

        SharedPreferences preferences = context.getSharedPreferences(ChatSyncService.PREFS, Context.MODE_PRIVATE);
        String server = preferences.getString(ChatSyncService.KEY_SERVER, "");
        String token = preferences.getString(ChatSyncService.KEY_TOKEN, "");
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(server + "/call_reject.php").openConnection();
                connection.setConnectTimeout(5500);
                connection.setReadTimeout(6500);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream body = connection.getOutputStream()) {
                    body.write(("llamada_id=" + callId).getBytes(StandardCharsets.UTF_8));
                }
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception ignored) {
                // Como en el sondeo del servicio, un fallo de red se ignora.
            } finally {
                result.finish();
            }
        }).start();
    }
}
