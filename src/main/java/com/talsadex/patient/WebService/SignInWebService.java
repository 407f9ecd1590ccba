/*
 * Builds a POST request for a new session, with no path parameters, the caller's query parameters
 * and a body of the username and password.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.IHHAPI_Session;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * POST sessions?contextType= with {"username","password"}; result: IHHAPI_Session (401 = wrong
 * credentials, 403 = account not allowed).
 */
public class SignInWebService extends WebService {

    public interface SignInWebServiceListener extends WebServiceListener {
    }

    public SignInWebService(String username, String password, HashMap<String, String> queryParams, SignInWebServiceListener listener) {
        super(POST, Constants.POST_SESSION_PATH_URL, null, queryParams, credentials(username, password), IHHAPI_Session.class, listener);
    }

    /**
     * Static so it can build the body inside the super(...) call; the keys come from Constants, so
     * changing them there changes what the server receives.
     */
    private static HashMap<String, String> credentials(String username, String password) {
        HashMap<String, String> body = new HashMap<>();
        body.put(Constants.PATH_KEY_USERNAME, username);
        body.put(Constants.PATH_KEY_PASSWORD, password);
        return body;
    }
}
