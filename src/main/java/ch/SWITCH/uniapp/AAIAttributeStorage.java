/*
 * Keeps the user's attributes in a private preferences file. A background task fetches them from
 * the API's attributes endpoint with an access token, and on a success reply it replaces the whole
 * stored set. The getters then read single values or the full map. List values are flattened into
 * one separator-joined string, which getAttributeArray splits back apart.
 */
package ch.SWITCH.uniapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.internal.StringMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AAIAttributeStorage {
	private static final String AAI_ATTRIBUTES = "aai_attributes";
	private static final String LOG_TAG = "AttributeStorage";
	private static final String ARRAY_SEPARATOR = ";";
	private SharedPreferences preferences;
	private Context context;
		
	public AAIAttributeStorage(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(
			AAI_ATTRIBUTES,
			Context.MODE_PRIVATE
		);
	}
	
	public String getAttribute(String key) {
		return preferences.getString(key, null);
	}
	
	public String[] getAttributeArray(String key) {
		return getAttribute(key).split(ARRAY_SEPARATOR);
	}
		
	/**
	 * Non-static inner class, so each task is created through a storage instance and writes into
	 * that instance's preferences and context.
	 */
	public class UpdateAttributesTask
	extends ApiCallTask {
		private String accessToken;
		
		public UpdateAttributesTask(String accessToken) {
			this.accessToken = accessToken;
		}

		protected String buildRequestUrl() {
			return Util.getApiUriBuilder(context)
				.appendPath("attributes")
				.appendQueryParameter("access_token", accessToken)
				.build()
				.toString();
		}

		/**
		 * Every stored attribute is cleared before writing, so keys missing from this response
		 * disappear. Strings are stored as is, and a list such as [a, b, c] becomes "a;b;c".
		 * Anything else, such as null, a number or a nested object, is logged and stored as null.
		 * The editor is committed once, after all keys.
		 */
		@SuppressWarnings("unchecked")
		protected void storeAttributes(StringMap data) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			
			String attribute;			
			for(String key : ((Map<String, ?>) data).keySet()) {
				Object value = data.get(key);
				if(value instanceof String) {
					attribute = (String) value;
				} else if(value instanceof List<?>) {
					// lists are stored as a single separator-joined string
					List<String> list = (List<String>) value;
					StringBuffer buf = new StringBuffer();
					for(Iterator<String> it = list.iterator(); it.hasNext(); ) {
						buf.append(it.next());
						if(it.hasNext()) {
							buf.append(ARRAY_SEPARATOR);
						}
					}
					attribute = buf.toString();
				} else {
					Log.e(LOG_TAG, "Could not process key '"+key+"', its value is "+(value == null ? "null" : "an instance of "+value.getClass().getName()));
					attribute = null;
				}
				Log.d(LOG_TAG, "Storing " + key + ":" + attribute);
				editor.putString(key, attribute);
			}
			editor.commit();
		}

		@Override
		protected JSend doInBackground(String... params) {
			String requestUrl = buildRequestUrl();
			// the query carries the access token, so it is left out of the log
			Log.d(LOG_TAG, "RequestURL: " + requestUrl.split("\\?")[0]);
			JSend response = super.apiCallJSend(requestUrl);
			if(response.getStatus().equals(JSend.SUCCESS)) {
				// The cast expects the data field to hold the map type that Gson builds for a JSON
				// object.
				storeAttributes((StringMap) response.getData());
			} else {
				Log.e(LOG_TAG, "Got an unsuccessful response");
			}
			return response;
		}
		
	}
	
	public Map<String, ?> getAll() {
		return preferences.getAll();
	}
}
