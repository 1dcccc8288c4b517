package tw.garrivan.fcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone's part, which Robolectric plays: IMEI, permission, launcher and started services. */
class Phone {
    final Application app = RuntimeEnvironment.getApplication();

    Phone(String imei, boolean permitted) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
        if (permitted) {
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        }
    }

    /** Starts the app from the launcher, as Android does, and runs the services it starts. */
    Main2Activity launch() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    Main2Activity start(Intent intent) throws Exception {
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class,
                intent.setClass(app, Main2Activity.class)).setup().get();
        runStartedServices();
        return activity;
    }

    /** Runs each service that was started, in order, as Android would on its worker thread. */
    void runStartedServices() throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            onHandleIntent.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
