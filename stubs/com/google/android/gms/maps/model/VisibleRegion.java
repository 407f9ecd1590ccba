// Stand-in for Play services maps' VisibleRegion (the Play services app is not on these machines):
// the points under the top-left and bottom-right corners of the map view.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLng farLeft;
    public final LatLng nearRight;

    public VisibleRegion(LatLng farLeft, LatLng nearRight) {
        this.farLeft = farLeft;
        this.nearRight = nearRight;
    }
}
