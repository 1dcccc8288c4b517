/*
 * Registers this device with a remote push server and fetches its employee profile, running each
 * request on the IntentService worker thread. The extra set by the two factory methods picks the
 * mode: "2" posts the stored IMEI to fetch site and employee details, and any other value posts
 * the FCM token with app id, package and version. Both requests check connectivity and the IMEI
 * flag, send a form-encoded POST, parse a JSON reply, and return 0 when its ret_c starts with
 * "OK". onHandleIntent turns that code into QueryPreferences flags and EventBus MessageEvents. All
 * preference calls use the static Main2Activity.mContext, not the service's own context.
 */
package tw.garrivan.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * IntentService queues intents and handles them one at a time, so a registration and an
 * employee-info request started together never overlap.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegAppServer";
    private static final String[] TOPICS = {"global"};
    private static final String EXTRA_TOKEN = "EXTRA_TOKEN";
    private static final String EXTRA_SRT_C = "EXTRA_SRT_C";

    /**
     * Builds the token-registration intent; onHandleIntent treats any mode value other than "2" as
     * registration, and "1" is the one written here.
     */
    public static Intent newIntent(Context context, String iToken) {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        intent.putExtra(EXTRA_SRT_C, "1");
        intent.putExtra(EXTRA_TOKEN, iToken);
        return intent;
    }

    /**
     * Carries no token extra; onHandleIntent reads it as null, but only the registration branch
     * uses the token.
     */
    public static Intent newEmpInfoIntent(Context context) {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        intent.putExtra(EXTRA_SRT_C, "2");
        return intent;
    }

    public RegistrationIntentService() {
        // TAG also becomes the name of the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing mode extra makes srt_c null, so the equals call below throws
        // NullPointerException and the generic catch handles it.
        String srt_c=intent.getStringExtra(EXTRA_SRT_C);
        String token = intent.getStringExtra(EXTRA_TOKEN);
        try {
            // In mode "2", failure only clears the site flag and posts no event; the registration
            // branch also posts a FAIL or OK event for subscribers.
            if (srt_c.equals("2")){
                if (this.getEmpInfo()!=0) {
                    Log.d(TAG, "Failed to get emp info");
                    QueryPreferences.setSitRegOk(Main2Activity.mContext,false);
                } else {
                    QueryPreferences.setSitRegOk(Main2Activity.mContext,true);
                }
            } else {
                if (this.sendRegistrationToServer2(token)!=0) {
                    Log.d(TAG, "Failed to complete token refresh");
                    QueryPreferences.setAppServerOk(Main2Activity.mContext,false);
                    EventBus.getDefault().post(new MessageEvent(Constants.STATE_ACTION_FAIL,"註冊ACME SERVER失敗!"));
                } else {
                    // The topic subscription is made only after the server has accepted the token.
                    subscribeTopics(token);
                    QueryPreferences.setAppServerOk(Main2Activity.mContext,true);
                    EventBus.getDefault().post(new MessageEvent(Constants.STATE_ACTION_OK,"OK!"));
                }
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage(), e );
            QueryPreferences.setAppServerOk(Main2Activity.mContext,false);
            EventBus.getDefault().post(new MessageEvent(Constants.STATE_ACTION_FAIL,"Fail!"));
        } catch (IOException e) {
            Log.e(TAG, "Error HttpPost: " + e.getMessage(), e );
            QueryPreferences.setAppServerOk(Main2Activity.mContext,false);
            EventBus.getDefault().post(new MessageEvent(Constants.STATE_ACTION_FAIL,"Fail!"));
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            QueryPreferences.setAppServerOk(Main2Activity.mContext,false);
            EventBus.getDefault().post(new MessageEvent(Constants.STATE_ACTION_FAIL,"Fail!"));
        }
    }

    /**
     * Returns 0 on success and -1 otherwise. It also returns -1 with no network, before an IMEI is
     * stored, or when the request, read or JSON parse throws, because the catch below leaves
     * iReturnValue unchanged.
     */
    private int getEmpInfo()throws IOException {
        if (!isNetworkAvailableAndConnected()) return -1; // 網路

        // 尚未取得IMEI_NO
        if (!QueryPreferences.getImeiOk(Main2Activity.mContext)) return -1;
        String sIMEI_NO = QueryPreferences.getImeiId(Main2Activity.mContext);

        int iReturnValue=-1;
        String sURLPost = "http://push.example/getEMPINFO.aspx";
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("IME_NO",sIMEI_NO);

        try {
            URL url = new URL(sURLPost);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading each wait up to 15 seconds before throwing.
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));

            writer.flush();
            writer.close();
            os.close();
            // getResponseCode sends the written body and waits for the reply, so the writer must
            // be flushed and closed first.
            int responseCode = conn.getResponseCode();

            String result = "";
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, which is harmless for a JSON body.
                        result += line;
                    }
                }
            } else {
                // With a non-200 status the result stays empty, so new JSONObject("") throws
                // JSONException, the catch below prints it, and the method returns -1.
                result = "";
            }
            conn.disconnect();

            //JSON
            JSONObject jsonObj = new JSONObject(result);
            // getString throws if the key is missing, which also ends in -1.
            String ret_c=jsonObj.getString("ret_c");
            // Start with "OK"
            if (ret_c.startsWith("OK")) {
                iReturnValue = 0;
                // The name event fires only while the site flag is still false; setting it true
                // just below stops later calls from posting it again.
                if (!QueryPreferences.getSitRegOk(Main2Activity.mContext)) {
                    String sMsg=jsonObj.getString("sit_na")+" "+jsonObj.getString("emp_na");
                    EventBus.getDefault().post(new MessageEvent(Constants.STATE_ACTION_EMPINFO,sMsg));
                }
                QueryPreferences.setSitRegOk(Main2Activity.mContext,true);
                QueryPreferences.setSitNo(Main2Activity.mContext,jsonObj.getString("sit_no"));
                QueryPreferences.setSitNa(Main2Activity.mContext,jsonObj.getString("sit_na"));
                QueryPreferences.setEmpNo(Main2Activity.mContext,jsonObj.getString("emp_no"));
                QueryPreferences.setEmpNa(Main2Activity.mContext,jsonObj.getString("emp_na"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iReturnValue;
    }

    /**
     * Uses the same request and parse steps as getEmpInfo, with a longer form body. A ret_c
     * starting with "OK" returns 0, but the profile is stored only for "OK0"; "OK1", for example,
     * registers the token and leaves the stored site and employee data as they were.
     */
    private int sendRegistrationToServer2(String token) throws IOException {
        if (!isNetworkAvailableAndConnected()) return -1; // 網路
        // 尚未取得IMEI_NO
        if (!QueryPreferences.getImeiOk(Main2Activity.mContext)) return -1;
        String sIMEI_NO = QueryPreferences.getImeiId(Main2Activity.mContext);
        int iReturnValue=-1;

        String sAPP_ID="005";
        PackageManager manager = this.getPackageManager();
        String sAPP_PACKAGE_NAME="tw.garrivan.fcm";
        String sAPP_VER="0";
        try {
            // The version comes from the fixed package name; if that lookup fails, APP_VER stays
            // "0" and the post still goes out.
            PackageInfo info = manager.getPackageInfo(sAPP_PACKAGE_NAME,0);
            sAPP_VER=info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String sURLPost = "http://push.example/regTOKEN2.aspx";
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("APP_ID",sAPP_ID);
        postDataParams.put("IME_NO",sIMEI_NO);
        // A null token makes URLEncoder.encode throw NullPointerException inside the try, so the
        // method returns -1.
        postDataParams.put("TOKEN",token);
        postDataParams.put("PACKAGE_NAME", sAPP_PACKAGE_NAME);
        postDataParams.put("APP_VER", sAPP_VER);
        try {
            URL url = new URL(sURLPost);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));

            writer.flush();
            writer.close();
            os.close();
            int responseCode = conn.getResponseCode();

            String result = "";
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                }
            } else {
                result = "";
            }
            conn.disconnect();

            //JSON
            JSONObject jsonObj = new JSONObject(result);
            String ret_c=jsonObj.getString("ret_c");
            // Start with "OK"
            if (ret_c.startsWith("OK")) {
                iReturnValue = 0;
                if (jsonObj.getString("ret_c").startsWith("OK0")) {
                    if (!QueryPreferences.getSitRegOk(Main2Activity.mContext)) {
                        String sMsg=jsonObj.getString("sit_na")+" "+jsonObj.getString("emp_na");
                        EventBus.getDefault().post(new MessageEvent(Constants.STATE_ACTION_EMPINFO,sMsg));
                    }
                    QueryPreferences.setSitRegOk(Main2Activity.mContext,true);
                    QueryPreferences.setSitNo(Main2Activity.mContext,jsonObj.getString("sit_no"));
                    QueryPreferences.setSitNa(Main2Activity.mContext,jsonObj.getString("sit_na"));
                    QueryPreferences.setEmpNo(Main2Activity.mContext,jsonObj.getString("emp_no"));
                    QueryPreferences.setEmpNa(Main2Activity.mContext,jsonObj.getString("emp_na"));
                }
                iReturnValue = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iReturnValue;
    }


    /**
     * Joins each pair as key=value with '&' between pairs, URL-encoding both sides as UTF-8, so a
     * value "a b" is sent as "a+b". Pair order follows HashMap iteration, which is not defined, so
     * the server must not depend on field order.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    private void subscribeTopics(String token) throws IOException {
        // subscribeToTopic is asynchronous and returns a Task, so this call does not wait for the
        // topic subscription to finish or report its result.
        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
        pubSub.subscribeToTopic("mytopic");
    }

    private boolean isNetworkAvailableAndConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null check comes first because getActiveNetworkInfo returns null when no network is
        // active. Without it, the isConnected call would throw.
        boolean isNetworkAvailable = cm.getActiveNetworkInfo() != null;
        boolean isNetworkConnected = isNetworkAvailable && cm.getActiveNetworkInfo().isConnected();
        return isNetworkConnected;
    }
}
