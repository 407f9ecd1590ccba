// Stand-in for Fabric (Fabric's crash-reporting servers can't be reached here): takes the kits it is
// started with, sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
