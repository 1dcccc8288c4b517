/*
 * Shared constants for the app: integer status codes that a MessageEvent carries and
 * Main2Activity.onMessageEvent switches on, the notification channel id, string keys, and base
 * server URIs.
 */
package tw.garrivan.fcm;

public class Constants {

    public static final int STATE_ACTION_OK = 0;
    public static final int STATE_ACTION_FAIL = 1;

    public static final int STATE_ACTION_EMPINFO = 2;


    public static final int STATE_ACTION_CHKNEWFAIL = 4;
    public static final int STATE_ACTION_CHKNEWOK = 5;

    public static final int STATE_ACTION_GETNEWFAIL = 6;
    public static final int STATE_ACTION_GETNEWOK = 7;



    public static final String NOTY_TITLE = "NOTY_TITLE";
    public static final String NOTY_URL = "NOTY_URL";
    public static final String NOTY_LAST_VER = "NOTY_LAST_VER";



    /**
     * Main2Activity creates a channel with this id at startup and uses it for every notification
     * it posts on Android 8 and later.
     */
    public static final String NOTIFY_CHANNEL_ID = "tw.garrivan.fcm.news";


    public static final String URI_A = "http://a.maker.example/";
    public static final String URI_GCM = "http://gcm.maker.example/";


    public static final String URI_LSN_A = "http://a.maker.example/";
    public static final String URI_LSN_GCM = "http://gcm.maker.example/";

    public static final String URI_TEST_A = "http://test.portal.example/a/";
    public static final String URI_TEST_GCM = "http://test.portal.example/gcm/";

    public static final String EXTENDED_DATA_STATUS =
            "tw.garrivan.notea.STATUS";
}
