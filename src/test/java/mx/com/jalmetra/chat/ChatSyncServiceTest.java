package mx.com.jalmetra.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.ChatServer;

/** The polling jobs, against the stub chat server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ChatSyncServiceTest {
    private static final String TOKEN = "token-1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences session = app.getSharedPreferences(ChatSyncService.PREFS, Context.MODE_PRIVATE);
    private HttpServer stub;
    private String server;
    private ServiceController<ChatSyncService> service;
    private ActivityController<MainActivity> activity;

    @Before
    public void startStub() throws IOException {
        stub = new ChatServer(TOKEN).start(0);
        server = "http://127.0.0.1:" + stub.getAddress().getPort();
    }

    @After
    public void stopAll() {
        if (activity != null) {
            activity.pause();
        }
        service.destroy();
        stub.stop(0);
    }

    private void startSync(String token) {
        ChatSyncService.start(app, server, token, "1");
        service = Robolectric.buildService(ChatSyncService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private String request(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + TOKEN);
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream body = connection.getInputStream()) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private List<Notification> posted(String channel) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(notification -> channel.equals(notification.getChannelId())).collect(Collectors.toList());
    }

    /** The service polls every 4 s, so this waits up to 15 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int tries = 0; tries < 150 && !condition.call(); tries++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void messagesAfterTheFirstPollAreNotifiedOnlyInTheBackground() throws Exception {
        request("/send_message.php", "conversacion_id=7&nombre=Ana&tipo=texto&contenido=Antes");
        startSync(TOKEN);
        waitFor(() -> session.getLong("last_message_id", 0) == 1);
        request("/send_message.php", "conversacion_id=7&nombre=Ana&tipo=texto&contenido=Hola");
        request("/send_message.php", "conversacion_id=7&nombre=Ana&tipo=imagen&nombre_original=foto.jpg");
        waitFor(() -> posted(ChatSyncService.MESSAGE_CHANNEL).size() == 2);

        List<String> texts = posted(ChatSyncService.MESSAGE_CHANNEL).stream()
                .map(notification -> text(notification, Notification.EXTRA_TITLE) + ": " + text(notification, Notification.EXTRA_TEXT))
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("Ana: Hola", "Ana: Imagen: foto.jpg"), texts);
        Notification message = posted(ChatSyncService.MESSAGE_CHANNEL).get(0);
        assertEquals("7", shadowOf(message.contentIntent).getSavedIntent().getStringExtra("conversation_id"));

        activity = Robolectric.buildActivity(MainActivity.class).setup();
        request("/send_message.php", "conversacion_id=7&nombre=Ana&tipo=texto&contenido=Visto");
        waitFor(() -> session.getLong("last_message_id", 0) == 4);
        assertEquals(2, posted(ChatSyncService.MESSAGE_CHANNEL).size());
    }

    @Test
    public void aCallRingsOnceAndItsNotificationGoesWhenTheCallEnds() throws Exception {
        startSync(TOKEN);
        request("/start_call.php", "iniciador=Beto&tipo=video");
        waitFor(() -> posted(ChatSyncService.CALL_CHANNEL).size() == 1);
        Notification ringing = posted(ChatSyncService.CALL_CHANNEL).get(0);
        assertEquals("Beto", text(ringing, Notification.EXTRA_TITLE));
        assertEquals("Videollamada entrante", text(ringing, Notification.EXTRA_TEXT));
        assertEquals("Rechazar", ringing.actions[0].title.toString());
        assertEquals("Contestar", ringing.actions[1].title.toString());

        Thread.sleep(4500); // a later poll still lists the call
        assertSame(ringing, posted(ChatSyncService.CALL_CHANNEL).get(0));
        request("/end_call.php", "llamada_id=1");
        waitFor(() -> posted(ChatSyncService.CALL_CHANNEL).isEmpty());
    }

    @Test
    public void rejectReachesTheReceiverThatTellsTheServer() throws Exception {
        startSync(TOKEN);
        request("/start_call.php", "iniciador=Beto&tipo=audio");
        waitFor(() -> posted(ChatSyncService.CALL_CHANNEL).size() == 1);

        posted(ChatSyncService.CALL_CHANNEL).get(0).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(posted(ChatSyncService.CALL_CHANNEL).isEmpty());
        waitFor(() -> request("/call_events.php", null).contains("\"llamadas\":[]"));
    }

    @Test
    public void anExpiredSessionStopsTheServiceAndKeepsTheSession() throws Exception {
        startSync("expired");
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("expired", session.getString(ChatSyncService.KEY_TOKEN, null));
    }
}
