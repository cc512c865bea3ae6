package mx.com.jalmetra.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Nothing listens there, so the started service's polls fail and are retried.
    private static final String SERVER = "http://127.0.0.1:9";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences session = app.getSharedPreferences(ChatSyncService.PREFS, Context.MODE_PRIVATE);
    private ActivityController<MainActivity> activity;
    private ServiceController<ChatSyncService> service;

    @After
    public void leave() {
        if (activity != null) {
            activity.pause();
        }
        if (service != null) {
            service.destroy();
        }
    }

    private WebView launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity.get().findViewById(R.id.webview);
    }

    private static MainActivity.Bridge bridge(WebView webView) {
        return (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("NivoraAndroid");
    }

    @Test
    public void launchLoadsTheSavedServer() {
        session.edit().putString(ChatSyncService.KEY_SERVER, SERVER).commit();
        assertEquals(SERVER + "/", shadowOf(launch(null)).getLastLoadedUrl());
    }

    @Test
    public void startSyncStartsTheServiceThatSavesTheTrimmedSessionInTheForeground() {
        bridge(launch(null)).startSync(" " + SERVER + "// ", "token-1", "42");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChatSyncService.ACTION_START, started.getAction());
        assertEquals("token-1", started.getStringExtra(ChatSyncService.KEY_TOKEN));

        service = Robolectric.buildService(ChatSyncService.class, started).create().startCommand(0, 1);
        assertEquals(SERVER, session.getString(ChatSyncService.KEY_SERVER, null));
        assertEquals("42", session.getString(ChatSyncService.KEY_USER, null));
        Notification connected = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Nivora conectado", connected.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void stopSyncClearsTheSessionWhileActionStopKeepsIt() {
        session.edit().putString(ChatSyncService.KEY_TOKEN, "token-1").commit();
        service = Robolectric.buildService(ChatSyncService.class, new Intent(ChatSyncService.ACTION_STOP)).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("token-1", session.getString(ChatSyncService.KEY_TOKEN, null));

        bridge(launch(null)).stopSync();
        assertEquals(ChatSyncService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(session.contains(ChatSyncService.KEY_TOKEN));
    }

    @Test
    public void notificationExtrasOpenTheConversationOrTheCall() {
        session.edit().putString(ChatSyncService.KEY_SERVER, SERVER).commit();
        WebView webView = launch(new Intent().putExtra("conversation_id", "7"));
        assertEquals(SERVER + "/?conversacion=7", shadowOf(webView).getLastLoadedUrl());

        activity.newIntent(new Intent().putExtra("incoming_call_id", 34L)
                .putExtra("incoming_call_type", "video").putExtra("incoming_call_name", "Ana María"));
        assertEquals(SERVER + "/?llamada=34&tipo=video&nombre=Ana%20Mar%C3%ADa", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void isForegroundFollowsResumeAndPause() {
        launch(null);
        assertTrue(MainActivity.isForeground());
        activity.pause();
        assertFalse(MainActivity.isForeground());
    }
}
