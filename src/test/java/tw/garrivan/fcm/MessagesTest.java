/*
 * Robolectric tests of how MyFirebaseMessagingService handles pushed messages and how
 * Main2Activity opens one from its notification. A message's fields are kept in QueryPreferences,
 * and a notification is posted only when the message carries a notification body. The
 * notification's intent views the message URL, or reopens the app when the URL is empty. Opening
 * from a notification views the URL and then finishes, unless the app was in the foreground. The
 * drawer can post the kept message again.
 */
package tw.garrivan.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pushed messages, opening from a notification, the latest message again. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static final String URL = "https://www.portal.example/news/1";

    @Rule
    public final Phone phone = new Phone();

    private List<Notification> notifications() {
        return shadowOf(phone.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Builds a message with the same data fields each time and only the URL varying; a null
     * notificationBody gives a RemoteMessage with no notification part, as a data-only push.
     */
    private void push(String url, String notificationBody) {
        Map<String, String> data = new HashMap<>();
        data.put("message", "明天停班");
        data.put("title", "公告");
        data.put("url", url);
        data.put("last_ver", "1.0");
        // A freshly created service instance gets the message directly, with no push host
        // involved.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("/topics/mytopic", data, notificationBody));
    }

    /** The notification's channel exists, and its intent is the one it opens. */
    private Intent posted(Notification notification) {
        assertNotNull(phone.app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()));
        // The content PendingIntent keeps the Intent it wraps, so the asserts can check where a
        // tap on the notification leads.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushedMessageIsKeptAndNotified() throws Exception {
        phone.with("358240051111110", true).launch();
        push(URL, "明天停班");

        assertEquals("明天停班", QueryPreferences.getNotyMessage(phone.app));
        assertEquals("公告", QueryPreferences.getNotyTitle(phone.app));
        assertEquals("1.0", QueryPreferences.getNotyLastVer(phone.app));
        // Exactly one notification shows that a single push posts a single notification.
        assertEquals(1, notifications().size());
        assertEquals(Constants.NOTIFY_CHANNEL_ID, notifications().get(0).getChannelId());
        Intent opens = posted(notifications().get(0));
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(Uri.parse(URL), opens.getData());
    }

    @Test
    public void messageWithoutUrlOpensTheApp() throws Exception {
        phone.with("358240051111110", true).launch();
        // An empty URL must make the notification open Main2Activity, flagged as coming from the
        // foreground, instead of viewing a page.
        push("", "明天停班");

        Intent opens = posted(notifications().get(0));
        assertEquals(Main2Activity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("is_forg", false));
    }

    @Test
    public void dataAloneIsKeptWithoutNotification() throws Exception {
        phone.with("358240051111110", true).launch();
        // With no notification body, the data is still kept but nothing is posted.
        push(URL, null);

        assertEquals(URL, QueryPreferences.getNotyUrl(phone.app));
        assertTrue(notifications().isEmpty());
    }

    /**
     * Carries the same extras that a tapped notification hands to Main2Activity; is_forg picks
     * whether the activity stays open after viewing the URL.
     */
    private Intent fromNotification(boolean foreground) {
        return new Intent().putExtra("title", "公告").putExtra("message", "明天停班")
                .putExtra("url", URL).putExtra("last_ver", "1.0").putExtra("is_forg", foreground);
    }

    @Test
    public void openingFromANotificationOpensTheUrlAndFinishes() throws Exception {
        phone.with("358240051111110", true).launch();
        Main2Activity activity = phone.start(fromNotification(false));

        assertEquals("明天停班", QueryPreferences.getNotyMessage(phone.app));
        assertEquals(URL, QueryPreferences.getNotyUrl(phone.app));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(URL), browser.getData());
        // Opened from the background, the activity leaves once the browser is started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openingInTheForegroundStays() throws Exception {
        phone.with("358240051111110", true).launch();
        Main2Activity activity = phone.start(fromNotification(true));

        assertEquals(Uri.parse(URL), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void latestMessageIsNotifiedAgainFromTheDrawer() throws Exception {
        Main2Activity activity = phone.with("358240051111110", true).launch();
        push(URL, "明天停班");
        // Clearing the pushed notification means the single one counted afterwards can only come
        // from the drawer item.
        phone.app.getSystemService(NotificationManager.class).cancelAll();
        DrawerTest.select(activity, R.id.nav_near_notify);

        assertEquals(1, notifications().size());
        assertEquals("明天停班", shadowOf(notifications().get(0)).getContentText());
        assertEquals(Uri.parse(URL), posted(notifications().get(0)).getData());
    }
}
