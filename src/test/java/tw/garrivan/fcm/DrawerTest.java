/*
 * Robolectric tests of the navigation drawer of Main2Activity. Each drawer selection goes through
 * select, which drains the main looper before the asserts run. The tests cover three cases: portal
 * items start a browser intent carrying the IMEI, the nearest-message item toasts when nothing was
 * kept, and Back closes an open drawer before it finishes the activity.
 */
package tw.garrivan.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The portal pages, no latest message, Back with the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * Runs the item's action through the NavigationView menu, as a tap would; the idle then runs
     * any toasts or drawer work the handler posted to the main thread.
     */
    static void select(Main2Activity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void portalItemsOpenTheirPagesWithTheImei() throws Exception {
        Main2Activity activity = phone.with("358240051111110", true).launch();
        // Items and pages pair by index, so both arrays must keep the same order and length.
        int[] items = {R.id.nav_good_notify, R.id.nav_sit_message, R.id.nav_emp_report, R.id.nav_pubprc, R.id.nav_mapdata};
        String[] pages = {"dsp_msg", "sit_msg", "emp_report", "pub", "letmap"};
        for (int i = 0; i < items.length; i++) {
            select(activity, items[i]);
            assertEquals("https://www.portal.example/" + pages[i] + "/?IME_NO=358240051111110",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void noLatestMessageIsSaid() throws Exception {
        Main2Activity activity = phone.with("358240051111110", true).launch();
        select(activity, R.id.nav_near_notify);

        assertEquals("無最近接收過的訊息。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheOpenDrawerFirst() throws Exception {
        Main2Activity activity = phone.with("358240051111110", true).launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer fully open at once.
        drawer.openDrawer(GravityCompat.START, false);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that Robolectric does not draw ends the slide
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The activity still running shows that the first Back only closed the drawer.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
