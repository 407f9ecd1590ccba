// Stand-in for Play services maps' UiSettings (the Play services app is not on these machines):
// keeps the settings; the stand-in map draws no buttons.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
