// Stand-in for Google Play services' ConnectionResult: Play services can't run here.
// Only the members that the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
