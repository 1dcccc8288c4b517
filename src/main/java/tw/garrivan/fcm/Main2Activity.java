/*
 * Main screen of the app. When it is created, it reads the device IMEI or reuses a cached one, and
 * gives the Firebase token to RegistrationIntentService when the app server flag is unset. It then
 * shows site and employee info next to a QR code built from today's month and day. Results from
 * background services arrive as MessageEvent objects on EventBus while the activity is started,
 * and onMessageEvent turns each status into a toast, a label change, a version dialog or an APK
 * install. Notification fields in the launch intent are saved to QueryPreferences and may open a
 * URL directly. The drawer opens web pages tagged with the IMEI, and the options menu starts
 * version checks and re-registration.
 */
package tw.garrivan.fcm;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Main2Activity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code handed to the Play services resolution dialog in checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String TAG = "Main2Activity";

    /**
     * These are public static so other classes can read them. permission_ok is recomputed on each
     * onCreate, imei_id holds the cached or freshly read device id, and mContext points at the
     * most recently created instance.
     */
    public static boolean permission_ok = false;
    public static String imei_id = "";
    public static Context mContext;

    /**
     * Installed version name, or empty when the package lookup fails; both version comparisons are
     * skipped when it is empty.
     */
    public static String version_name;

    public static final int REQUEST_CODE_PERMISSION = 10;

    NotificationManager notificationManager;

    ImageView qrCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Must be set before createNotificationChannel runs, because that method posts the channel
        // through this field on Android 8 and later.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel(Constants.NOTIFY_CHANNEL_ID,"範例事件通知","一般事件頻道");


        String[] requiredPermissions = new String[] {
                android.Manifest.permission.READ_PHONE_STATE
        };

        try{
            // The request is asynchronous. The user's answer arrives later in
            // onRequestPermissionsResult, which recreates the activity so this method runs again
            // with the grant.
            if (ActivityCompat.checkSelfPermission(this, requiredPermissions[0]) != PackageManager.PERMISSION_GRANTED ) {
                permission_ok = false;
                ActivityCompat.requestPermissions(this, requiredPermissions, REQUEST_CODE_PERMISSION);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Checked again because a request started above has not been answered yet, so
        // permission_ok becomes true only when access was already granted.
        if (ActivityCompat.checkSelfPermission(this, requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED ) {
            permission_ok = true;
        }

        TextView tvImeiNo = findViewById(R.id.textView2);

        // The id is read from the phone once and cached in QueryPreferences, so later launches
        // reuse it and no longer need the permission.
        if (QueryPreferences.getImeiOk(this) ) {
            imei_id =  QueryPreferences.getImeiId(this);
            tvImeiNo.setText(imei_id);
        }
        else {
            if ( permission_ok ) {
                imei_id = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
                tvImeiNo.setText(imei_id);
                QueryPreferences.setImeiOk(this,true);
                QueryPreferences.setImeiId(this,imei_id);
            }
            else {
                tvImeiNo.setText("APP充許權取得失敗。");
            }
        }


        // Registration runs only while the app server flag is unset and Play services are
        // available; checkPlayServices may instead show an error dialog or finish the activity. A
        // null token, which FirebaseInstanceId returns before one exists, skips registration for
        // this launch.
        if (!QueryPreferences.getAppServerOk(this)
                && checkPlayServices()) {
            String regID = FirebaseInstanceId.getInstance().getToken();

            if (regID != null) {
                startService(RegistrationIntentService.newIntent(this, regID));
            }
        }


        // Get version name
        PackageManager manager = this.getPackageManager();

        try {
            // Looks up this app's own package by its fixed name; on failure version_name stays
            // empty so the update checks are skipped.
            PackageInfo info = manager.getPackageInfo(
                    "tw.garrivan.fcm", 0);
            version_name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version_name = "";
        }

        TextView tvSitName = findViewById(R.id.textView3);

        // There are three display states: server and site both registered (names plus QR code),
        // server only, or neither. In the first two, an employee-info refresh is started, and a
        // STATE_ACTION_EMPINFO event handled in onMessageEvent later overwrites this label.
        if  (QueryPreferences.getAppServerOk(this)) {
            if (QueryPreferences.getSitRegOk(this)) {
                String sit_id = QueryPreferences.getSitNo(this);
                String sit_name = QueryPreferences.getSitNa(this);
                String emp_name = QueryPreferences.getEmpNa(this);
                String emp_no = QueryPreferences.getEmpNo(this);



                tvSitName.setText(sit_name+" "+emp_name);


                qrCode = findViewById(R.id.imageView2);

                // qrcode產生
                SimpleDateFormat df2 = new SimpleDateFormat("MMdd");
                String date_text = df2.format(new Date());
                // The QR payload is the four-digit month and day followed by the site and employee
                // numbers. For example, site S12 and employee 034 give the MMdd digits plus
                // "S12034", so the code changes every day.
                String qrcodeText = date_text + sit_id + emp_no;

                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                try {
                    // Renders a 300 by 300 pixel matrix; if encoding throws, the image view is
                    // simply not set.
                    BitMatrix bitMatrix = multiFormatWriter.encode(qrcodeText, BarcodeFormat.QR_CODE,300,300);
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                    Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                    qrCode.setImageBitmap(bitmap);

                } catch (WriterException e) {
                    e.printStackTrace();
                }


                startService(RegistrationIntentService.newEmpInfoIntent(this) );


            }
            else {
                tvSitName.setText("站所端尚未註冊。");

                startService(RegistrationIntentService.newEmpInfoIntent(this) );


            }

        }
        else {
            tvSitName.setText("App Server 尚未註冊。");

        }


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // Notification extras are acted on only once the app server is registered.
        if (QueryPreferences.getAppServerOk(this)) {
            // 畫面跳轉；若非由通知外部而來外部連結，直接開啟指定的連結
            Intent intent = getIntent();
            // On a plain launch all of these are null and is_forg is false.
            String notyTitle = intent.getStringExtra("title");
            String notyMessage = intent.getStringExtra( "message");
            String notyUrl = intent.getStringExtra( "url");
            String notyLastVer = intent.getStringExtra( "last_ver");

            Boolean isForeGround = intent.getBooleanExtra( "is_forg", false);


            // The fields are saved only when a title is present; the saved values feed the
            // nav_near_notify item and the version check below.
            if (notyTitle != null) {
                QueryPreferences.setNotyMessage(this,notyMessage);
                QueryPreferences.setNotyTitle(this,notyTitle);
                QueryPreferences.setNotyUrl(this,notyUrl);
                QueryPreferences.setNotyLastVer(this,notyLastVer);
            }



            // A URL is opened at once. Unless is_forg was passed as true, this activity then
            // finishes, leaving the user in the viewer.
            if (notyUrl != null) {
                Uri uri = Uri.parse(notyUrl);
                Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent2);

                if (!isForeGround) {
                    finish();
                }
            }


            if (isNetworkAvailableAndConnected()) {

                // Compares the version from the last saved notification with the installed one.
                // For example, saved "2.0.1" against installed "2.0" matches on 2 and 0, then 1
                // beats the padded "0", so the positive result prompts for an update.
                String notyLastVer2 = QueryPreferences.getNotyLastVer(this);
                if (  notyLastVer2 != ""
                        && version_name != ""
                        && compareVersions(notyLastVer2, version_name) > 0) {
                    showUpdateDialog(Main2Activity.mContext,"有更新版本，是否下載並安裝新版本？");
                }

            }


        }



    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 取得權限後重新建立畫面，讀取 IMEI 並註冊
        if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; the default back behavior runs only when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }


        // The results of this check are handled by the STATE_ACTION_CHKNEWOK and
        // STATE_ACTION_CHKNEWFAIL cases of onMessageEvent.
        if (id == R.id.action_chk_new) {
            MyChkVerIntentService.startActionChkVer(this);

            return true;
        }

        // This only acts when the app is currently registered. The flag is cleared first, then the
        // current token is sent again. If Play services are unavailable or the token is null, the
        // flag stays cleared and the next onCreate retries registration.
        if (id == R.id.action_res_reg) {
            if (QueryPreferences.getAppServerOk(this)) {
                QueryPreferences.setAppServerOk(Main2Activity.mContext, false);

                if (checkPlayServices()) {
                    String regID = FirebaseInstanceId.getInstance().getToken();

                    if ( regID != null) {
                        startService(RegistrationIntentService.newIntent(this,regID));
                    }
                }

            }


            return true;
        }


        return super.onOptionsItemSelected(item);
    }

     @SuppressWarnings("StatementWithEmptyBody")
     @Override
     public boolean onNavigationItemSelected(MenuItem item) {
         // Handle navigation view item clicks here.
         int id = item.getItemId();

         // Each web item appends the IMEI as the IME_NO query value when one is known, otherwise
         // it opens the bare page.
         if (id == R.id.nav_good_notify) {
            Uri uri = null;
            if (imei_id == null || imei_id == "") {
                uri = Uri.parse("https://www.portal.example/dsp_msg/?");
            }
            else  {
                uri = Uri.parse("https://www.portal.example/dsp_msg/?IME_NO="+imei_id);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

         } else if (id == R.id.nav_sit_message) {
             Uri uri = null;
             if (imei_id == null) {
                 uri = Uri.parse("https://www.portal.example/sit_msg/?");
             }
             else  {
                 uri = Uri.parse("https://www.portal.example/sit_msg/?IME_NO="+imei_id);
             }
             Intent intent = new Intent(Intent.ACTION_VIEW, uri);
             startActivity(intent);
         }
             else if (id == R.id.nav_emp_report) {
                 Uri uri = null;
                 if (imei_id == null) {
                     uri = Uri.parse("https://www.portal.example/emp_report/?");
                 }
                 else  {
                     uri = Uri.parse("https://www.portal.example/emp_report/?IME_NO="+imei_id);
                 }
                 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                 startActivity(intent);
         } else if (id == R.id.nav_pubprc) {
             Uri uri = null;
             if (imei_id == null) {
                 uri = Uri.parse("https://www.portal.example/pub/?");
             }
             else  {
                 uri = Uri.parse("https://www.portal.example/pub/?IME_NO="+imei_id);
             }
             Intent intent = new Intent(Intent.ACTION_VIEW, uri);
             startActivity(intent);
         }
         else if (id == R.id.nav_mapdata) {
             Uri uri = null;
             if (imei_id == null) {
                 uri = Uri.parse("https://www.portal.example/letmap/?");
             }
             else  {
                 uri = Uri.parse("https://www.portal.example/letmap/?IME_NO="+imei_id);
             }
             Intent intent = new Intent(Intent.ACTION_VIEW, uri);
             startActivity(intent);
         }
         else if (id == R.id.nav_near_notify) {
             // Replays the last saved notification as a new system notification; an empty saved
             // message is taken to mean nothing was stored.
             String message = QueryPreferences.getNotyMessage(this);
             String title = QueryPreferences.getNotyTitle(this);
             String url = QueryPreferences.getNotyUrl(this);
             if (message.equals("")) {
                 Toast.makeText(Main2Activity.this, "無最近接收過的訊息。", Toast.LENGTH_LONG).show();
             }
             else {
                 sendNotification(message,title,url);
             }

         }

         // Every item, matched or not, closes the drawer and is reported as handled.
         DrawerLayout drawer = findViewById(R.id.drawer_layout);
         drawer.closeDrawer(GravityCompat.START);

         return true;
     }








    /**
     * Returns true only when Play services report SUCCESS. A resolvable problem shows the
     * platform's resolution dialog and keeps the activity open, while an unresolvable one finishes
     * it. In both cases callers skip token registration.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }


        return true;
    }

    /**
     * Runs on the main thread, so toasts, views and dialogs can be used directly. Events reach it
     * only between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        switch(event.status) {
            case Constants.STATE_ACTION_OK:
                Toast.makeText(Main2Activity.this, event.message, Toast.LENGTH_LONG).show();
                break;
            case Constants.STATE_ACTION_FAIL:
                Toast.makeText(Main2Activity.this, event.message, Toast.LENGTH_LONG).show();
                break;

            case Constants.STATE_ACTION_EMPINFO:
                TextView tvSitName = findViewById(R.id.textView3);
                tvSitName.setText(event.message);
                break;

            case Constants.STATE_ACTION_CHKNEWFAIL:
                Toast.makeText(Main2Activity.this, event.message, Toast.LENGTH_LONG).show();
                break;

            case Constants.STATE_ACTION_CHKNEWOK:
                // Here the message carries the server's version name. If it or the installed name
                // is empty, no comparison is made and no dialog appears.
                String server_version = event.message;

                if ( server_version == ""
                        || version_name == "") {

                }

                else {

                    // A positive result means the server is newer. For example, "3.2" against
                    // installed "3.1.9" wins at the second part because 2 > 1. Equal or older
                    // versions get the up-to-date dialog instead.
                    if (compareVersions(server_version, version_name) > 0) {
                        showUpdateDialog(Main2Activity.mContext,"有更新版本，是否下載並安裝新版本？");
                    }
                    else {
                        showDialog(Main2Activity.mContext,"目前已安裝版本為最新版。");
                    }


                }

                break;

            case Constants.STATE_ACTION_GETNEWFAIL:
                Toast.makeText(Main2Activity.this, event.message, Toast.LENGTH_LONG).show();
                break;
            case Constants.STATE_ACTION_GETNEWOK:
                Toast.makeText(Main2Activity.this, event.message, Toast.LENGTH_LONG).show();
                // Here the message is the downloaded APK's file name inside the public Downloads
                // folder.
                File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), event.message);
                // The installer is launched only if the archive has this app's package name and
                // the same signatures as the installed app; otherwise a failure toast is shown and
                // nothing is launched.
                if (!isSignedLikeInstalledApp(apkFile)) {
                    Toast.makeText(Main2Activity.this, "下載檔案驗證失敗。", Toast.LENGTH_LONG).show();
                    break;
                }
                // Hands the APK to the system installer in a new task, then ends this activity and
                // the process.
                Intent intent= new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                finish();
                System.exit(0);


                break;
            default:
                Toast.makeText(Main2Activity.this, event.message, Toast.LENGTH_LONG).show();
                break;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Must stay paired with the unregister in onStop, because EventBus throws when the same
        // subscriber registers twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    /**
     * Tapping the notification opens notyUrl in a browsable viewer, or, when there is no URL,
     * reopens this activity with is_forg set to true.
     */
    public void sendNotification(String notyMessage, String notyTitle, String notyUrl) {

            Intent intent = null;
            if ( notyUrl != null && !notyUrl.equals("") ) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(notyUrl));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
            }
            else {
                intent = new Intent(Main2Activity.mContext, Main2Activity.class);
                intent.putExtra("is_forg", true);

            }
           // Request code 0 with FLAG_UPDATE_CURRENT means each call updates the extras of an
           // earlier matching pending intent instead of adding a new one.
           PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Android 8 and later need a channel, and this channel id matches the one created in
            // onCreate. Reusing the fixed id means a new notification replaces the previous one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Icon.createWithResource(this,R.drawable.ic_stat_start);

                Notification.Builder mBuilder = new Notification.Builder(this,Constants.NOTIFY_CHANNEL_ID)
                        .setContentTitle(notyTitle)
                        .setContentText(notyMessage)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setChannelId(Constants.NOTIFY_CHANNEL_ID);

                mBuilder.setContentIntent(contentIntent);
                Notification notification = mBuilder.build();
                notificationManager.notify(101,notification);
            }
            else {

                long[] pattern = {500, 500, 500, 500, 500, 500, 500, 500, 500};
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Below Android 8 there are no channels, so sound, lights and auto-cancel are set
                // on the notification itself. It is posted with a fixed id of 0, which replaces
                // any earlier one.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(mContext)
                                .setSmallIcon(R.drawable.ic_stat_start)
                                .setContentTitle(notyTitle)
                                .setContentText(notyMessage)
                                .setAutoCancel(true)
                                .setSound(sound)
                                .setLights(Color.BLUE, 100, 3000)
                                .setContentIntent(contentIntent);
                 NotificationManager mNotificationManager =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(0, mBuilder.build());


            }
      }




    /**
     * Does nothing below Android 8. With low importance the platform posts this channel's
     * notifications without sound.
     */
    protected void createNotificationChannel(String id, String name, String description) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
             // Configure the notification channel.
            channel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must choose. Yes
     * starts the download through mContext, and No only closes the dialog.
     */
    public void showUpdateDialog(Context context,String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {



                        MyChkVerIntentService.startActionGET(Main2Activity.mContext);

                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Informational dialog whose only button just dismisses it; back or an outside tap also closes
     * it.
     */
    public void showDialog(Context context, String str) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(str)
                .setCancelable(true)
                .setPositiveButton("Ok?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /** Compares version names part by part, numbers as numbers, so "1.10" is newer than "1.9". */
    static int compareVersions(String a, String b) {
        // Missing trailing parts count as "0", so "2.1" and "2.1.0" compare equal.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
            // Digit-only parts are compared as BigInteger, so parts of any length work without
            // overflow. If either part contains other characters, the two are compared as strings;
            // for example "2a" against "10" is positive because '2' > '1'.
            int c = x.matches("\\d+") && y.matches("\\d+")
                    ? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
            // The first differing part decides the result; callers only test whether it is above
            // zero.
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Rejects archives that fail to parse, declare another package name or carry no signatures.
     * Otherwise the whole signature array must equal the installed app's array, element by element
     * in order.
     */
    private boolean isSignedLikeInstalledApp(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailableAndConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isNetworkAvailable = cm.getActiveNetworkInfo() != null;
        boolean isNetworkConnected = isNetworkAvailable &&
                cm.getActiveNetworkInfo().isConnected();

        return isNetworkConnected;
    }
}
