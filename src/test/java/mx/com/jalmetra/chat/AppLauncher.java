package mx.com.jalmetra.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app on Robolectric, its host here, and prints each notification that it posts.
 * Not a test: mvn test -Dtest=AppLauncher -Dserver=URL -Dtoken=TOKEN -Dseconds=N
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        String server = System.getProperty("server");
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(ChatSyncService.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ChatSyncService.KEY_SERVER, server).commit();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = activity.get().findViewById(R.id.webview);
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("NivoraAndroid");
        bridge.startSync(server, System.getProperty("token"), "1");
        ServiceController<ChatSyncService> service = Robolectric.buildService(ChatSyncService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        activity.pause().stop();

        Set<Notification> printed = new HashSet<>();
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (printed.add(notification)) {
                    StringBuilder line = new StringBuilder("Notificación: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                    for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                        line.append(" [").append(action.title).append(']');
                    }
                    System.out.println(line);
                }
            }
            Thread.sleep(500);
        }
        bridge.stopSync();
        service.destroy();
    }
}
