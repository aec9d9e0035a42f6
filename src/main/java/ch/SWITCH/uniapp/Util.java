package ch.SWITCH.uniapp;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class Util {
	private Util() {}

	/**
	 * Returns a builder set to the proxy API's address, to which callers append
	 * paths and query parameters.
	 */
	public static Uri.Builder getApiUriBuilder(Context context) {
		return new Uri.Builder()
			.scheme(context.getString(R.string.uniapp_apiUrl_scheme))
			// the authority may carry a port, which authority() would escape
			.encodedAuthority(context.getString(R.string.uniapp_apiUrl_authority))
			.path(context.getString(R.string.uniapp_apiUrl_path));
	}

	/**
	 * Names the device for the sign-in request.
	 */
	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
