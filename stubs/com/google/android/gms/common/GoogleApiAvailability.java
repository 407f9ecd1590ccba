// Stand-in for Play services' GoogleApiAvailability (the Play services app is not on these
// machines): the stand-ins in stubs/ take its place, so it answers SUCCESS and shows no dialog.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
