/*
 * Runs two background jobs for the app's update flow. One asks a server for the latest version
 * string, and the other downloads the new APK into the public Downloads directory. Callers start
 * work through the two static starters, which send an intent carrying an action, and
 * onHandleIntent then picks the handler by that action. Both handlers check connectivity first,
 * then issue an HTTP request and disconnect afterward. Results go back to the UI as MessageEvents
 * on the default EventBus, and a found version is also saved through QueryPreferences.
 */
package tw.garrivan.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class MyChkVerIntentService extends IntentService {
    /**
     * These action strings route each intent in onHandleIntent, so the starters and the dispatcher
     * must use the same values.
     */
    private static final String ACTION_CHK_VER = "tw.garrivan.fcm.action.CHK_VER";
    private static final String ACTION_GET = "tw.garrivan.fcm.action.GET";

    private static final String EXTRA_OLDVER = "tw.garrivan.fcm.extra.OLDVER";
    private static final String EXTRA_PARAM2 = "tw.garrivan.fcm.extra.PARAM2";

    private static final String TAG = "MyChkVerIntentService";

    /**
     * IntentService needs the worker thread name passed to super, and the system creates the
     * service through this public no-argument constructor.
     */
    public MyChkVerIntentService() {
        super("MyChkVerIntentService");
    }

    /**
     * Starts this service to download the new version. If the service is
     * already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionGET(Context context) {
        Intent intent = new Intent(context, MyChkVerIntentService.class);
        intent.setAction(ACTION_GET);
        context.startService(intent);
    }

    /**
     * Starts this service to check for the latest version.
     */
    public static void startActionChkVer(Context context) {
        Intent intent = new Intent(context, MyChkVerIntentService.class);
        intent.setAction(ACTION_CHK_VER);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an action matching neither constant, falls through and does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CHK_VER.equals(action)) {
                // Preset to "ERR" so that a thrown exception leaves the same value as a
                // server-reported failure, and the single startsWith check below covers both.
                String res = "ERR";
                try {
                    res = handleActionChkVer();
                } catch (MalformedURLException e) {
                    Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, "Error HttpPost: " + e.getMessage(), e);
                }
                // Example: a reply starting with "ERR" or a network error gives "ERR" and the
                // failure event, while a reply such as "1.2" is saved and sent with the success
                // event.
                if (res.startsWith("ERR")) {
                    EventBus.getDefault().post(new MessageEvent(Constants.STATE_ACTION_CHKNEWFAIL, "新版檢查失敗，請稍候再試!"));
                } else {
                    // 儲存 lastVer
                    QueryPreferences.setNotyLastVer(Main2Activity.mContext, res);
                    // 通知 view 可下載 lastVer
                    EventBus.getDefault().post(new MessageEvent(Constants.STATE_ACTION_CHKNEWOK, res));
                }
            } else if (ACTION_GET.equals(action)) {
                // Only failure is posted here; on success handleActionGET has already posted the
                // success event with the file name.
                Boolean res = false;
                try {
                    res = handleActionGET();
                } catch (MalformedURLException e) {
                    Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, "Error HttpPost: " + e.getMessage(), e);
                }
                if (!res) {
                    EventBus.getDefault().post(new MessageEvent(Constants.STATE_ACTION_GETNEWFAIL, "下載新版失敗，請稍候再試!"));
                }
            }
        }
    }

    /**
     * Asks the server for the latest version; returns "ERR" on failure.
     */
    private String handleActionChkVer() throws IOException {
        String res = "ERR";
        // With no connected network, returns "ERR" without opening a connection.
        if (!isNetworkAvailableAndConnected()) return res;
        URL url = new URL("http://update.example/chkAppVer.aspx?APP_ID=YOUR_APP_ID");
        HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();

        httpcon.setDoInput(true);
        httpcon.setDoOutput(true);
        httpcon.setUseCaches(false);
        httpcon.setRequestMethod("GET");
        httpcon.setRequestProperty("Connection", "Keep-Alive");

        try {
            // Only the first line of the response body is read, and anything after it is ignored.
            InputStream in = new BufferedInputStream(httpcon.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String result = reader.readLine();
            // A null line (empty body) or a line starting with "ERR" keeps the "ERR" result.
            if (result != null && !result.startsWith("ERR")) {
                res = result;
            }
        } finally {
            // disconnect runs both on success and on exceptions, and any IOException still
            // propagates to onHandleIntent after it.
            httpcon.disconnect();
        }
        return res;
    }

    /**
     * Downloads the new APK into the public Downloads directory.
     */
    private boolean handleActionGET() throws IOException {
        if (!isNetworkAvailableAndConnected()) return false;

        URL url = new URL("http://download.example/getAPK.aspx?APP_ID=YOUR_APP_ID");
        HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
        httpcon.setDoInput(true);
        httpcon.setDoOutput(true);
        httpcon.setUseCaches(false);
        httpcon.setRequestMethod("GET");
        httpcon.setRequestProperty("Connection", "Keep-Alive");
        // This default name is used when the response has no Content-Disposition header containing
        // '='.
        String fileName = "fcm.apk";
        try {
            File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            // A non-text content type is treated as the APK. A missing content type or any type
            // starting with "text" goes to the else branch and ends in false.
            if (httpcon.getContentType() != null && !httpcon.getContentType().startsWith("text")) {
                String disposition = httpcon.getHeaderField("Content-Disposition");
                if (disposition != null && disposition.indexOf("=") != -1) {
                    // Takes the text between the first and second '='. For example, "attachment;
                    // filename=app.apk" gives "app.apk".
                    fileName = disposition.split("=")[1];
                }
                File file = new File(dir, fileName);
                // try-with-resources closes the file even when the copy fails, and such an
                // IOException is caught below so the method returns false.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    InputStream is = httpcon.getInputStream();
                    byte[] buffer = new byte[1024];
                    int byteRead;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((byteRead = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, byteRead);
                    }
                }

                // 通知 view
                EventBus.getDefault().post(new MessageEvent(Constants.STATE_ACTION_GETNEWOK, fileName));

                return true;
            } else {
                // A text response means the server returned an error message instead of the APK
                InputStream in = new BufferedInputStream(httpcon.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // The line is read and dropped, and control then reaches return false, so
                // onHandleIntent posts the failure event.
                reader.readLine();
            }
        } catch (FileNotFoundException foe) {
            // FileNotFoundException must come before IOException because it is a subclass. All
            // three cases are logged and the method returns false instead of throwing.
            Log.e(TAG, "FileNotFoundException: " + foe.getMessage(), foe);
        } catch (SecurityException foe) {
            Log.e(TAG, "SecurityException: " + foe.getMessage(), foe);
        } catch (IOException e) {
            Log.e(TAG, "Error HttpPost: " + e.getMessage(), e);
        } finally {
            httpcon.disconnect();
        }
        return false;
    }

    /**
     * Handle action Baz in the provided background thread with the provided
     * parameters.
     */
    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private boolean isNetworkAvailableAndConnected() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, and the &&
        // short-circuit keeps isConnected from being called on null.
        boolean isNetworkAvailable = cm.getActiveNetworkInfo() != null;
        boolean isNetworkConnected = isNetworkAvailable &&
                cm.getActiveNetworkInfo().isConnected();

        return isNetworkConnected;
    }
}
