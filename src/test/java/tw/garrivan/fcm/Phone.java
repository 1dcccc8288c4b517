package tw.garrivan.fcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import companyserver.CompanyServer;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone's part, which Robolectric plays (IMEI, permission, launcher, started services), with
 * the company's servers stand-in from stubs/ running for the time of a test.
 */
class Phone extends ExternalResource {
    static final Signature APP_SIGNATURE = new Signature("308201a2a003020102");
    Application app;
    CompanyServer server;
    private ActivityController<Main2Activity> screen;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {APP_SIGNATURE};
        server = new CompanyServer(serverFile("company-data.txt")).start();
    }

    /** A file of the company's servers stand-in in stubs/server. */
    static Path serverFile(String name) {
        return Paths.get(System.getProperty("stubs.dir"), "server", name);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Serves these data (see stubs/server/company-data.txt) instead; files resolve in a temp folder. */
    void serve(String data) throws IOException {
        Path file = Files.createTempFile("company-data", ".txt");
        Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        file.toFile().deleteOnExit();
        server.stop();
        server = new CompanyServer(file).start();
    }

    Phone with(String imei, boolean permitted) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
        if (permitted) {
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        }
        return this;
    }

    /** Starts the app from the launcher, as Android does, and runs the services it starts. */
    Main2Activity launch() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Leaves the screen shown before, if any, then starts the app with this intent. */
    Main2Activity start(Intent intent) throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        screen = Robolectric.buildActivity(Main2Activity.class, intent.setClass(app, Main2Activity.class)).setup();
        runStartedServices();
        return screen.get();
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
