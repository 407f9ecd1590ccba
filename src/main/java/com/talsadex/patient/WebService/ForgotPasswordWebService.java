/*
 * Builds a POST whose only content is a one-entry body map holding the username; no path or query
 * ids are needed.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * POST passwords with {"username"}: asks the server to send a password reset; the reply is ignored.
 */
public class ForgotPasswordWebService extends WebService {

    public interface ForgotPasswordWebServiceListener extends WebServiceListener {
    }

    public ForgotPasswordWebService(String username, ForgotPasswordWebServiceListener listener) {
        super(POST, Constants.FORGOT_PASSWORD_PATH_URL, null, null, usernameBody(username), null, listener);
    }

    /**
     * Wraps the username under Constants.PATH_KEY_USERNAME in a new map; a null username is stored
     * as a null value, since HashMap accepts null values.
     */
    private static HashMap<String, String> usernameBody(String username) {
        HashMap<String, String> body = new HashMap<>();
        body.put(Constants.PATH_KEY_USERNAME, username);
        return body;
    }
}
