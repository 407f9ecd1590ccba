// Stand-in for Firebase's FirebaseInstanceIdService (the Firebase SDK is not available here): a
// bound-less service whose onTokenRefresh the app overrides; the stand-in never refreshes a token.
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
