// Stand-in for Play services' ConnectionResult (the Play services app is not on these machines):
// the status code that GoogleApiAvailability answers.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
