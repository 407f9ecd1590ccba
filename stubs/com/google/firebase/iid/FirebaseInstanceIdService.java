// Stand-in for Firebase's FirebaseInstanceIdService (the Firebase SDK is not available here): a
// service whose onTokenRefresh the app overrides; the stand-in's token never changes, so nothing
// calls it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the push token changes.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
