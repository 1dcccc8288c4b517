/*
 * Robolectric tests of registration with the app server and of the site card on the main screen.
 * Each launch runs the IntentServices it started against the HTTP server that the Phone rule
 * starts from the data file. The tests check the toast, the saved flags and the card text for
 * three cases: a listed IMEI, an IMEI listed at no site, and a server that is down. A later start
 * must also show a QR code built from today's date.
 */
package tw.garrivan.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.garrivan.fcm.Phone.text;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Registration with the app server, the site card with its QR code. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * An IMEI that the served data lists as a device with a site and an employee, so registration
     * answers with the card's fields.
     */
    private static final String LISTED = "358240051111110";

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void firstStartRegistersTheTokenAndKeepsTheSite() throws Exception {
        Main2Activity activity = phone.with(LISTED, true).launch();

        assertEquals("OK!", ShadowToast.getTextOfLatestToast());
        assertEquals("台北站 王小明", text(activity, R.id.textView3));
        assertTrue(QueryPreferences.getAppServerOk(phone.app));
        assertTrue(QueryPreferences.getSitRegOk(phone.app));
        // The server keeps the last token sent for each IME_NO, so the app must send the same
        // token the Firebase instance reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), phone.server.token(LISTED));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("mytopic"));
    }

    @Test
    public void laterStartRefreshesTheCardAndShowsTodaysQrCode() throws Exception {
        phone.with(LISTED, true).launch();
        QueryPreferences.setSitNa(phone.app, "舊站");
        Main2Activity activity = phone.launch();

        // The card is drawn from the kept site name before the refresh service runs, so it still
        // shows the old name, while the preference already holds the refreshed one.
        assertEquals("舊站 王小明", text(activity, R.id.textView3));
        assertEquals("台北站", QueryPreferences.getSitNa(phone.app));
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView2)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The QR image is decoded back to text, which must be today's MMdd followed by S001E0001;
        // for example, on a 5 March run it reads 0305S001E0001.
        assertEquals(new SimpleDateFormat("MMdd").format(new Date()) + "S001E0001",
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }

    @Test
    public void aPhoneListedAtNoSiteRegistersWithoutACard() throws Exception {
        // This IMEI is not among the served devices, so the server still keeps the token but
        // answers without site fields.
        phone.with("358240059999990", true).launch();

        assertEquals("OK!", ShadowToast.getTextOfLatestToast());
        assertEquals("站所端尚未註冊。", text(phone.launch(), R.id.textView3));
    }

    @Test
    public void serverDownLeavesTheAppServerUnregistered() throws Exception {
        // Stopped before launch, so the registration request can't reach the server.
        phone.server.stop();
        phone.with(LISTED, true).launch();

        assertEquals("註冊ACME SERVER失敗!", ShadowToast.getTextOfLatestToast());
        assertFalse(QueryPreferences.getAppServerOk(phone.app));
        assertEquals("App Server 尚未註冊。", text(phone.launch(), R.id.textView3));
    }

    @Test
    public void registerAgainFromTheMenu() throws Exception {
        Main2Activity activity = phone.with(LISTED, true).launch();
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_res_reg);

        // Choosing the menu item clears the flag at once; only running the started services
        // registers again.
        assertFalse(QueryPreferences.getAppServerOk(phone.app));
        phone.runStartedServices();
        assertEquals("OK!", ShadowToast.getTextOfLatestToast());
        assertTrue(QueryPreferences.getAppServerOk(phone.app));
    }
}
