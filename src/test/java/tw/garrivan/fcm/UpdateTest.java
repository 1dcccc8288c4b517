/*
 * Robolectric tests of the update check and of downloading and installing the app. The menu item
 * starts a service that compares the served release with the installed versionName and answers
 * with a dialog or a toast. Answering yes downloads the APK from the server into Downloads and
 * checks its signature against the app's own. A matching APK is handed to the installer and the
 * process exits; any failure ends in a toast.
 */
package tw.garrivan.fcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Check for a new version, download and install it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public final Phone phone = new Phone();

    private Main2Activity checkForNewVersion() throws Exception {
        Main2Activity activity = phone.with("358240051111110", true).launch();
        shadowOf(activity).clickMenuItem(R.id.action_chk_new);
        phone.runStartedServices();
        return activity;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The phone's package manager reads this archive as the app signed with this signature. */
    private File apkReadAs(String name, Signature signature) {
        // The download is expected in the public Downloads folder under the served file name.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        PackageInfo archive = new PackageInfo();
        archive.packageName = "tw.garrivan.fcm";
        archive.signatures = new Signature[] {signature};
        // The package manager reports this package info for any archive at that path, whatever the
        // file's bytes, so the signature check sees the given signature.
        shadowOf(phone.app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        return apk;
    }

    private void answerYes() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's handler starts work on the main thread; the idle lets it run before the
        // started services are run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerReleaseIsOffered() throws Exception {
        checkForNewVersion();
        assertEquals("有更新版本，是否下載並安裝新版本？", dialogMessage());
        // The served default release is newer, and the check keeps its version as the last known
        // one.
        assertEquals("1.1", QueryPreferences.getNotyLastVer(phone.app));
    }

    @Test
    public void sameReleaseIsLatest() throws Exception {
        phone.serve("release\t1.0\tfcm-1.0.apk\n");
        checkForNewVersion();
        assertEquals("目前已安裝版本為最新版。", dialogMessage());
    }

    @Test
    public void releaseWithMoreDigitsIsNewer() throws Exception {
        // Versions are compared part by part as numbers: 1.10 against 1.9 compares 10 with 9 and
        // offers the update, whereas a plain string comparison would call 1.9 newer.
        shadowOf(phone.app.getPackageManager()).getInternalMutablePackageInfo("tw.garrivan.fcm").versionName = "1.9";
        phone.serve("release\t1.10\tfcm-1.10.apk\n");
        checkForNewVersion();
        assertEquals("有更新版本，是否下載並安裝新版本？", dialogMessage());
    }

    @Test
    public void checkFailsWithoutARelease() throws Exception {
        // With no release record, chkAppVer.aspx answers an error text, which must give a toast
        // and no dialog.
        phone.serve("");
        checkForNewVersion();
        assertEquals("新版檢查失敗，請稍候再試!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void yesDownloadsAndInstallsTheRelease() throws Exception {
        Main2Activity activity = checkForNewVersion();
        File apk = apkReadAs("fcm-1.1.apk", Phone.APP_SIGNATURE);
        int[] exit = {-1};
        // The install path calls System.exit; this security manager records the status and throws,
        // so the test's JVM keeps running. Every other permission check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("the test keeps its JVM");
            }
        });
        try {
            answerYes();
            phone.runStartedServices();
        } finally {
            // Restored in finally, so later tests run without it even if a step above throws.
            System.setSecurityManager(null);
        }

        assertArrayEquals(Files.readAllBytes(Phone.serverFile("fcm-1.1.apk")),
                Files.readAllBytes(apk.toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(activity.isFinishing());
        // exit starts at -1, so 0 proves that exit was called with status 0.
        assertEquals(0, exit[0]);
    }

    @Test
    public void otherSignerIsNotInstalled() throws Exception {
        Main2Activity activity = checkForNewVersion();
        // A signature unlike the app's, so the downloaded archive must fail verification.
        apkReadAs("fcm-1.1.apk", new Signature("3082aabbcc"));
        answerYes();
        phone.runStartedServices();

        assertEquals("下載檔案驗證失敗。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void textAnswerIsNoDownload() throws Exception {
        // The data file is written to a temp folder where no missing.apk exists, so getAPK.aspx
        // answers with a plain-text error instead of an archive.
        phone.serve("release\t1.1\tmissing.apk\n");
        checkForNewVersion();
        answerYes();
        phone.runStartedServices();

        assertEquals("下載新版失敗，請稍候再試!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFailsWhenTheServerIsDown() throws Exception {
        checkForNewVersion();
        // The check succeeds first; stopping the server then makes only the download fail.
        phone.server.stop();
        answerYes();
        phone.runStartedServices();

        assertEquals("下載新版失敗，請稍候再試!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithANewerKeptVersionOffersTheUpdate() throws Exception {
        phone.with("358240051111110", true).launch();
        // A kept last version above the installed one must be enough for a plain launch to offer
        // the update, without checking from the menu.
        QueryPreferences.setNotyLastVer(phone.app, "1.1");
        phone.launch();

        assertEquals("有更新版本，是否下載並安裝新版本？", dialogMessage());
    }
}
