/*
 * Holds an error result as a numeric code plus a message, next to two sets of constants: HTTP
 * status numbers and separate web-service error codes that callers compare against. The two
 * predicates sort the held code into a session-expiry case (unauthorised request or access) or an
 * update-conflict case. A default instance means no error, with code NO_ERROR and an empty
 * message.
 */
package com.talsadex.patient.Utility;

public class AppError
{
    //Error Codes
    public static final int STATUS_CODE_200 = 200;
    public static final int STATUS_CODE_204 = 204;
    public static final int STATUS_BAD_REQUEST = 400;
    public static final int STATUS_UNAUTHORISED_REQUEST = 401;
    public static final int STATUS_UPDATE_CONFLICT = 409;
    public static final int STATUS_UNAUTHORISED_ACCESS = 403;
    public static final int STATUS_RESOURCE_NOT_FOUND = 404;
    public static final int STATUS_INTERNAL_SERVER_ERROR = 500;

    /**
     * Marks the absence of an error; the default constructor uses it, and setErrorCode warns when
     * a caller sets it.
     */
    public static final int NO_ERROR = 0;
    /**
     * These codes are not final, so the predicates compare against whatever values the fields hold
     * at call time.
     */
    public static int WEBSERVICE_ERROR_UNKNOWN = 0x111110;
    public static int WEBSERVICE_ERROR_CONVERSION = 0x111111;
    public static int WEBSERVICE_ERROR_NETWORK = 0x111112;
    public static int WEBSERVICE_ERROR_UNEXPECTED = 0x111113;
    public static int WEBSERVICE_ERROR_HTTP_UNAUTHORISED_REQUEST = 0x111115;
    public static int WEBSERVICE_ERROR_HTTP_UNAUTHORISED_ACCESS = 0x111116;
    public static int WEBSERVICE_ERROR_HTTP_INTERNAL_ERROR = 0x111117;
    public static int WEBSERVICE_ERROR_HTTP_RESOURCE_NOT_FOUND = 0x111118;
    public static int WEBSERVICE_ERROR_HTTP_RESOURCE_UPDATE_CONFLICT = 0x111119;
    public static int WEBSERVICE_ERROR_HTTP_BAD_REQUEST = 0x11111a;
    public static int WEBSERVICE_ERROR_CANCELLED = 0x111114;

    private String errorMessage;
    private int errorCode;

    public AppError() {
        this.errorCode = NO_ERROR;
        this.errorMessage = "";
    }

    /**
     * Unlike setErrorCode, this accepts any code, including NO_ERROR, without a warning.
     */
    public AppError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        // Passing NO_ERROR only prints the stack trace of a locally thrown and caught exception;
        // the assignment below still runs and nothing reaches the caller.
        if(errorCode == NO_ERROR)
        {
            try
            {
                throw new AppErrorUsedException("This is system error code and cannot be used");
            } catch (AppErrorUsedException e)
            {
                e.printStackTrace();
            }
        }
        this.errorCode = errorCode;
    }

    /**
     * Compares web-service codes, not HTTP statuses; for example, code 0x111115 returns true,
     * while a raw 401 stored as the code returns false.
     */
    public boolean isSessionExpiryError() {
        if (errorCode == WEBSERVICE_ERROR_HTTP_UNAUTHORISED_REQUEST || errorCode == WEBSERVICE_ERROR_HTTP_UNAUTHORISED_ACCESS) {
            return true;
        }
        return false;
    }


    public boolean isUpdateConflictError() {
        if (errorCode == WEBSERVICE_ERROR_HTTP_RESOURCE_UPDATE_CONFLICT) {
            return true;
        }
        return false;
    }

    /**
     * An inner, non-static class, so each instance is tied to an enclosing AppError; it is thrown
     * only inside setErrorCode.
     */
    public class AppErrorUsedException extends Exception
    {
        public AppErrorUsedException(String message) {
            super(message);
        }


    }

}
