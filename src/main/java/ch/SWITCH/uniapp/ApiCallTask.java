/*
 * Base for background API calls. apiCall performs a GET and returns the body, and apiCallJSend
 * turns that body into a JSend with Gson. On the failure paths it handles, apiCallJSend builds an
 * ERROR JSend carrying a message instead of returning null. Subclasses supply the URL and call
 * these from doInBackground.
 */
package ch.SWITCH.uniapp;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class ApiCallTask
extends AsyncTask<String, Long, JSend>{
	private static final String LOG_TAG = "ApiCallTask";

	/**
	 * Performs a HTTP request and returns its response, or null on failure.
	 */
	protected String apiCall(String requestUrl) {
		// A new client is created per call. Its connection manager is shut down in the finally
		// block whether the request succeeded or not.
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(requestUrl);
		try {
			// the query may carry the access token, so it is left out of the log
			Log.d(LOG_TAG, "Requesting " + requestUrl.split("\\?")[0]);
			HttpResponse response = client.execute(request);
			Log.v(LOG_TAG, "HTTP Status " + response.getStatusLine().getStatusCode());
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer bResponse = new StringBuffer();
			String line;
			while( (line = rd.readLine()) != null) {
				bResponse.append(line);
			}
			String sResponse = bResponse.toString();
			Log.d(LOG_TAG, "response: " + sResponse);
			return sResponse;
		} catch(Throwable e) {
			Log.e(LOG_TAG, "apiCall failed", e);
		} finally {
			client.getConnectionManager().shutdown();
		}
    	return null;
	}

	/**
	 * Same as {@link ApiCallTask#apiCall(String)} only that it parses its
	 * results as JSend.
	 */
	protected JSend apiCallJSend(String requestUrl) {
		JSend response;
		try {
			String jsonString = apiCall(requestUrl);
			// A null body means apiCall failed. It becomes an ERROR JSend instead of a parse
			// attempt.
			if(jsonString == null) {
				response = new JSend();
				response.setStatus(JSend.ERROR);
				response.setMessage("Error in communicating with server");
			} else {
				Gson gson = new Gson();
				response = gson.fromJson(jsonString, JSend.class);
				// A body that parses to null or lacks a status is treated like malformed JSON, so
				// it lands in the same catch.
				if(response == null || response.getStatus() == null) {
					throw new JsonParseException("Got no valid JSend object as response!");
				}
			}
		} catch(JsonParseException e) {
			Log.e(LOG_TAG, "unable to parse response", e);
			response = new JSend();
			response.setStatus(JSend.ERROR);
			response.setMessage("Unable to parse response.");
		}
		return response;
	}
}
