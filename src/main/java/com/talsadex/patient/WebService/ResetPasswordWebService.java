/*
 * Builds a PUT request from the caller's path parameters and a two-entry body of the current and
 * new passwords, expecting no typed reply.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * PUT persons/{personId}/password with {"currentPassword","newPassword"}; the reply is ignored
 * (401 = wrong current password, 400 = new password refused).
 */
public class ResetPasswordWebService extends WebService {

    public interface ResetPasswordWebServiceListener extends WebServiceListener {
    }

    public ResetPasswordWebService(HashMap<String, String> pathParams, String currentPassword, String newPassword, ResetPasswordWebServiceListener listener) {
        // A null reply class goes to WebService, since the caller only learns success or failure.
        super(PUT, Constants.RESET_PASSWORD_PATH_URL, pathParams, null, passwords(currentPassword, newPassword), null, listener);
    }

    /**
     * Static so it can run inside the super(...) call, where no instance code may come first; each
     * call makes a fresh map.
     */
    private static HashMap<String, String> passwords(String currentPassword, String newPassword) {
        HashMap<String, String> body = new HashMap<>();
        body.put("currentPassword", currentPassword);
        body.put("newPassword", newPassword);
        return body;
    }
}
