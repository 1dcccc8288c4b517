/*
 * Robolectric checks of what the main screen does with the READ_PHONE_STATE permission. When the
 * permission is granted, the screen shows the IMEI, keeps it in QueryPreferences and creates the
 * notification channel; when it is refused, the screen shows the failure text and the permission
 * has been requested.
 */
package tw.garrivan.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void showsAndKeepsTheImeiWhenPermitted() throws Exception {
        Main2Activity activity = phone.with("358240051111110", true).launch();

        assertEquals("358240051111110", Phone.text(activity, R.id.textView2));
        assertEquals("358240051111110", QueryPreferences.getImeiId(phone.app));
        // The channel must already exist after the first launch, before any message arrives.
        assertNotNull(phone.app.getSystemService(NotificationManager.class)
                .getNotificationChannel(Constants.NOTIFY_CHANNEL_ID));
    }

    @Test
    public void saysSoWhenThePermissionIsRefused() throws Exception {
        Main2Activity activity = phone.with("358240051111110", false).launch();

        assertEquals("APP充許權取得失敗。", Phone.text(activity, R.id.textView2));
        // With the permission not granted, the launch asks for it, and it is the first permission
        // in that request.
        assertEquals(android.Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
