// Stand-in for Play services maps' UiSettings (the Play services app is not on these machines):
// the stand-in map draws no buttons, so the settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
