package com.talsadex.patient.WebService.Common;

import com.talsadex.patient.Utility.AppError;

/**
 * Result of one web service call, delivered once on the main thread. The error is never null;
 * code 0 (AppError.NO_ERROR) means success.
 */
public interface WebServiceListener {

    void onCompletion(Object result, AppError error);
}
