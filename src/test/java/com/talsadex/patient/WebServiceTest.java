/*
 * Runs the app's managers end to end against the API replacement. One test signs in, downloads
 * therapy data and sends a message, then checks that the message comes back from the server after
 * a sign-out and a new sign-in. The other test checks that a wrong password, an unknown address, a
 * duplicate lead and a refused connection each map to a specific AppError code. awaitError hands a
 * callback in as done::accept and returns the AppError it receives, and 0 marks success. The
 * managers are shared singletons, so each step relies on the state left by the one before.
 */
package com.talsadex.patient;

import com.talsadex.patient.Manager.APIManager;
import com.talsadex.patient.Manager.MessageManager;
import com.talsadex.patient.Manager.ProfileManager;
import com.talsadex.patient.Manager.SignInManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.IHHAPI_LeadResource;
import com.talsadex.patient.Model.IHHAPI_Message;
import com.talsadex.patient.Utility.AppError;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 4: the web services and managers against the API replacement. */
public class WebServiceTest extends AppTestBase {

    @Test
    public void signInAndAMessageRoundTrip() {
        assertEquals(0, signInWithManager(PASSWORD).getErrorCode());
        assertTrue(UserSessionManager.getSharedUserSessionManager().isSessionValid());
        assertEquals(USERNAME, ProfileManager.getSharedInstance().getPerson().getUsername());
        assertEquals(0, awaitError(done -> TherapyManager.getSharedInstance().downloadTherapyData(done::accept)).getErrorCode());
        // The episode array is read only after the download above succeeded, and its first
        // episode's id ties the message to that episode.
        String episodeId = TherapyManager.getSharedInstance().getEpisodeArray().get(0).getObjectId();

        IHHAPI_Message message = new IHHAPI_Message();
        message.setEpisodeId(episodeId);
        // The random suffix makes the text unique, so the search below can't match a message left
        // on the server by an earlier run.
        message.setText("Knee feels better " + UUID.randomUUID());
        assertEquals(0, awaitError(done -> MessageManager.getSharedInstance().sendMessage(message, done::accept)).getErrorCode());

        // Signed out (the stored messages are cleared) and in again, the message comes back from the server.
        signOut();
        // Proves the sign-out emptied the local store, so any match found later must come from the
        // server reload.
        assertEquals(0, MessageManager.getSharedInstance().getMessageArrayList(episodeId).size());
        assertEquals(0, signInWithManager(PASSWORD).getErrorCode());
        assertEquals(0, awaitError(done -> MessageManager.getSharedInstance().reloadMessages(episodeId, done::accept)).getErrorCode());
        boolean found = false;
        for (IHHAPI_Message stored : MessageManager.getSharedInstance().getMessageArrayList(episodeId)) {
            // With |=, a single stored message with the same text sent by the patient is enough to
            // set the flag.
            found |= message.getText().equals(stored.getText()) && stored.isFromPatient();
        }
        assertTrue(found);
    }

    @Test
    public void statusesAndARefusedConnectionMapOntoAppErrorCodes() throws Exception {
        AppError unauthorised = signInWithManager("wrong-password1");
        assertEquals(AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_REQUEST, unauthorised.getErrorCode());
        assertTrue(unauthorised.isSessionExpiryError());

        assertEquals(AppError.WEBSERVICE_ERROR_HTTP_RESOURCE_NOT_FOUND,
                awaitError(done -> SignInManager.getSharedInstance().forgotPassword("nobody@example.com", done::accept)).getErrorCode());

        // A lead for an address the server knows already.
        IHHAPI_LeadResource lead = new IHHAPI_LeadResource();
        lead.setId(UUID.randomUUID().toString());
        lead.setFirstName("Pat");
        lead.setLastName("Doe");
        // Reusing the username already registered on the server is what makes it answer with an
        // update conflict.
        lead.setUsername(USERNAME);
        AppError conflict = awaitError(done -> SignInManager.getSharedInstance().postLeadResource(lead, done::accept));
        assertEquals(AppError.WEBSERVICE_ERROR_HTTP_RESOURCE_UPDATE_CONFLICT, conflict.getErrorCode());
        assertTrue(conflict.isUpdateConflictError());

        int closedPort;
        // Port 0 lets the system pick a free port, and the socket closes when the try block ends,
        // so nothing listens there. Sign-in is then refused at the connection level.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        APIManager.getSharedAPIManager().setUserAPIBase("https://127.0.0.1:" + closedPort + "/api/v2/");
        assertEquals(AppError.WEBSERVICE_ERROR_NETWORK, signInWithManager(PASSWORD).getErrorCode());
    }
}
