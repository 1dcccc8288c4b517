package tw.garrivan.fcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on a phone that Robolectric plays, with the IMEI of the system property
 * "imei" and the company's servers stand-in from stubs/, then starts it again, as a user
 * reopening it, and prints what the main screen shows each time:
 * mvn -q test -Dtest=AppLauncher -Dimei=358240051111110
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void start() throws Exception {
        phone.with(System.getProperty("imei", "358240051111110"), true);
        System.out.println("== first start");
        print(phone.launch());
        System.out.println("== started again");
        print(phone.launch());
    }

    static void print(Main2Activity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("textView2: " + Phone.text(activity, R.id.textView2));
        System.out.println("textView3: " + Phone.text(activity, R.id.textView3));
        System.out.println("imageView2: " + (((ImageView) activity.findViewById(R.id.imageView2)).getDrawable()
                == null ? "no QR code" : "QR code"));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("dialog: " + (dialog == null ? null : shadowOf(dialog).getMessage()));
    }
}
