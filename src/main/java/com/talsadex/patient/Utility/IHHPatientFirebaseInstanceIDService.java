/*
 * Sends each refreshed Firebase registration token to the server through PushNotificationManager,
 * but only while the user session is valid and the token is non-empty; otherwise it is only
 * printed. The application's startup sends the current token under the same conditions.
 */
package com.talsadex.patient.Utility;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.talsadex.patient.Manager.PushNotificationManager;
import com.talsadex.patient.Manager.UserSessionManager;

public class IHHPatientFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        System.out.println("Token value onTokenRefresh"+token);
        if(UserSessionManager.getSharedUserSessionManager().isSessionValid()) {
            if (token != null && !token.equals(""))
                sendRegistrationToServer(token);
        }
    }

    private void sendRegistrationToServer(String token) {
        PushNotificationManager.getSharedInstance().sendRegistrationTokenToServer(token);
    }
}
