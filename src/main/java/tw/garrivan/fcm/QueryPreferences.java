/*
 * Wraps the app's default SharedPreferences with a static getter and setter for each stored value,
 * so callers never handle key strings themselves. The values are Boolean flags for the app server,
 * Sit registration and IMEI, Sit and Emp strings, an IMEI ID, and the fields of the last push
 * message, including the last version. Every setter uses apply(), which updates the in-memory
 * values at once and writes to disk in the background, so a getter called right after sees the new
 * value. Nothing is cached here, and each call fetches the preferences from the Context it is
 * given.
 */
package tw.garrivan.fcm;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

public class QueryPreferences {

    /**
     * The stored keys are the string values, not the constant names. For example, NOTY_LAST_VER
     * saves under "lasterVer", so changing a value would orphan data already saved under the old
     * key.
     */
    private final static String PREF_SIT_REG_OK = "SitRegOk";
    private final static String PREF_SIT_NA = "SitNa";
    private final static String PREF_SIT_NO = "SitNo";
    private final static String PREF_EMP_NA = "EmpNa";
    private final static String PREF_EMP_NO = "EmpNo";
    private final static String PREF_APPSERVER_OK = "appServerOk";
    private final static String PREF_IMEI_OK = "imeiok";
    private final static String PREF_IMEI_ID = "imeiid";
    private final static String NOTY_MESSAGE = "message";
    private final static String NOTY_TITLE = "title";
    private final static String NOTY_URL = "url";
    private final static String NOTY_LAST_VER = "lasterVer";

    @NonNull
    public static Boolean getAppServerOk(Context context) {
        // Returns false until a value is stored, the same default the other Boolean getters use.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_APPSERVER_OK, false);
    }

    public static void setAppServerOk(Context context, Boolean aOk) {
        // aOk must be non-null: putBoolean takes a primitive, so a null Boolean throws
        // NullPointerException on unboxing. The same holds for every Boolean setter here.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREF_APPSERVER_OK, aOk)
                .apply();
    }

    @NonNull
    public static Boolean getSitRegOk(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_SIT_REG_OK, false);
    }

    public static void setSitRegOk(Context context, Boolean aOk) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREF_SIT_REG_OK, aOk)
                .apply();
    }

    public static String getSitNa(Context context) {
        // The Sit and Emp getters return null when nothing is stored, unlike the IMEI ID and
        // notification getters, which default to "".
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_SIT_NA, null);
    }

    public static void setSitNa(Context context, String aNa) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_SIT_NA, aNa)
                .apply();
    }

    public static String getSitNo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_SIT_NO, null);
    }

    public static void setSitNo(Context context, String aNo) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_SIT_NO, aNo)
                .apply();
    }

    public static String getEmpNa(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_EMP_NA, null);
    }

    public static void setEmpNa(Context context, String aNa) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_EMP_NA, aNa)
                .apply();
    }

    public static String getEmpNo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_EMP_NO, null);
    }

    public static void setEmpNo(Context context, String aNo) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_EMP_NO, aNo)
                .apply();
    }

    @NonNull
    public static Boolean getImeiOk(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_IMEI_OK, false);
    }

    @NonNull
    public static void setImeiOk(Context context, Boolean imeiOk) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREF_IMEI_OK, imeiOk)
                .apply();
    }
    @NonNull
    public static String getImeiId(Context context) {
        // Defaults to "" rather than null, so the result is non-null when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_IMEI_ID, "");
    }

    @NonNull
    public static void setImeiId(Context context, String imeiId) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_IMEI_ID, imeiId)
                .apply();
    }

    @NonNull
    public static String getNotyMessage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NOTY_MESSAGE, "");
    }

    @NonNull
    public static void setNotyMessage(Context context, String aMessage) {
        // Passing null removes the key, after which getNotyMessage returns "". The other
        // notification setters behave the same way.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(NOTY_MESSAGE, aMessage)
                .apply();
    }

    @NonNull
    public static String getNotyTitle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NOTY_TITLE, "");
    }

    @NonNull
    public static void setNotyTitle(Context context, String aTitle) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(NOTY_TITLE, aTitle)
                .apply();
    }

    @NonNull
    public static String getNotyUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NOTY_URL, "");
    }

    @NonNull
    public static void setNotyUrl(Context context, String aUrl) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(NOTY_URL, aUrl)
                .apply();
    }

    @NonNull
    public static String getNotyLastVer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NOTY_LAST_VER, "");
    }

    @NonNull
    public static void setNotyLastVer(Context context, String aLastVer) {
        // MyChkVerIntentService and MyFirebaseMessagingService both call this setter, so whichever
        // runs last decides the stored version.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(NOTY_LAST_VER, aLastVer)
                .apply();
    }
}
