// Stand-in for Play services' LocationCallback (the Play services app is not on these machines): what
// FusedLocationProviderClient hands its fixes to.
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
