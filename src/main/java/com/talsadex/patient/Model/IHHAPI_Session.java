/*
 * The result of signing in: the session id (objectId, sent as the Authorization header), its
 * expiration as a string of epoch milliseconds, the session type ("restricted" asks for a password
 * change) and the signed-in person.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import com.talsadex.patient.Utility.AppError;

public class IHHAPI_Session extends BaseModel {
    private String objectId;
    private String expiration;
    private String sessionType;
    private IHHAPI_Person person;
    private transient AppError error;

    public String getObjectId() {
        return objectId;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getSessionType() {
        return sessionType;
    }

    public IHHAPI_Person getPerson() {
        return person;
    }

    public AppError getError() {
        return error;
    }
}
