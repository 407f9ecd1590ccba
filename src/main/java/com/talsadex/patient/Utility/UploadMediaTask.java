/*
 * Uploads one file to a URL with an HTTP PUT on a background thread and reports the result to a
 * listener. doInBackground reads the URL, file and content type from the first parameter object,
 * streams the file as the request body and returns the response, or null after storing an AppError
 * when an exception is caught. onPostExecute turns the response status into an AppError, or passes
 * on the stored error with a null response.
 */
package com.talsadex.patient.Utility;

import android.os.AsyncTask;

import com.talsadex.patient.Model.UploadMediaTaskParams;

import java.io.File;
import java.io.FileInputStream;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadMediaTask  extends AsyncTask<UploadMediaTaskParams, Void, HttpResponse> {


	/**
	 * Set by doInBackground only when an exception is caught; onPostExecute reads it when the
	 * response is null.
	 */
	private AppError error;

	private TaskCompleteListener taskCompleteListener;
	private HttpPut httpput;
	public UploadMediaTask( TaskCompleteListener taskCompleteListener) {
		this.taskCompleteListener = taskCompleteListener;
	}

	@Override
	protected HttpResponse doInBackground(UploadMediaTaskParams... params) {
		HttpResponse response = null;
		try {
			String uploadUrl=params[0].getUploadUrl();
			File file=params[0].getUploadFile();
			String type=params[0].getMediaType();
			HttpClient httpclient = new DefaultHttpClient();
			httpput = new HttpPut( uploadUrl );
			// A length of -1 leaves the content length unknown, so the body is read from the file
			// stream as it is sent.
			httpput.setEntity(new InputStreamEntity(new FileInputStream(file),-1));
			httpput.setHeader("Content-Type",type);
			response=httpclient.execute(httpput);
		} catch (UnknownHostException e) {
			System.out.println(""+e.getLocalizedMessage());
			error = new AppError(AppError.WEBSERVICE_ERROR_NETWORK, e.getLocalizedMessage());
		} catch (Exception e) {
			error = new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED, e.getLocalizedMessage());
			e.printStackTrace();
		}

		return response;
	}

	@Override
	protected void onPostExecute(HttpResponse result) {
		super.onPostExecute(result);
		if (result != null) {
			if (taskCompleteListener != null) {
				if (result.getStatusLine().getStatusCode() == AppError.STATUS_CODE_200) {
					taskCompleteListener.onComplete(result, new AppError());
				}else if(result.getStatusLine().getStatusCode() == AppError.STATUS_UNAUTHORISED_REQUEST || result.getStatusLine().getStatusCode() == AppError.STATUS_UNAUTHORISED_ACCESS){

					// Both unauthorised statuses are reported as an unexpected error rather than
					// under their own code.
					taskCompleteListener.onComplete(result,
							new AppError(
									AppError.WEBSERVICE_ERROR_UNEXPECTED,
									"Failed to upload media."));
				} else {
					// Any other status becomes the error code itself; for example, a 500 response
					// gives an AppError with code 500.
					taskCompleteListener
							.onComplete(
									result,
									new AppError(
											result.getStatusLine().getStatusCode(),
											"Failed to upload media."));
				}
			}
		} else {

			// The listener is called only if an error was recorded.
			if( error!=null && taskCompleteListener != null)
				taskCompleteListener.onComplete(null, error);
		}
	}

	public interface TaskCompleteListener {

		/**
		 * This method is called when the task is completed
		 *
		 * @param response
		 *            This parameter will be null if there was an exception
		 *            while communicating with the server
		 * @param appError
		 */
		void onComplete(Object response, AppError appError);
	}

}
