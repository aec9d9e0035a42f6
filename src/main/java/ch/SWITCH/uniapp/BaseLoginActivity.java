/*
 * Shared base for the login screens. Static helpers store and read the access token with its
 * expiry in the preferences file named after the AAILoginActivity class. Instance helpers show
 * error dialogs and look up the home activity. QueryAndLauchHomeTask ties these together: it
 * refreshes the stored attributes with a token, then either opens the home activity and closes the
 * login screen, or shows an error and clears the token.
 */
package ch.SWITCH.uniapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

/**
 * Tries to log you in using an access token. Failing that, displays a login
 * screen.
 * Also has lots of token management to do so.
 */
public abstract class BaseLoginActivity 
extends Activity {
	private static final String LOG_TAG = "BaseLoginActivity";

	protected static final String KEY_ACCESSTOKEN = "accesstoken";
	protected static final String KEY_ACCESSEXPIRES = "accessexpires";

	/**
	 * Returns null when no token is stored. It throws TokenExpiredException when a token is stored
	 * but past its expiry, and the expired token itself stays in storage.
	 */
	public static String getAccessToken(Context ctx) throws TokenExpiredException {
		String rc = null;
		SharedPreferences prefs = ctx.getSharedPreferences(
				AAILoginActivity.class.toString(),
				Context.MODE_PRIVATE);

		String token = prefs.getString(KEY_ACCESSTOKEN, null);

		if(token != null) {
			int expiry = prefs.getInt(KEY_ACCESSEXPIRES, 0);
			if(isExpired(expiry)) {
				Log.d(LOG_TAG, "Access token expired");
				throw new TokenExpiredException();
			}
			rc = token;
		}

		return rc;
	}

	/**
	 * utime is in Unix seconds, and multiplying by 1000L in long arithmetic avoids int overflow.
	 * Example: 0 maps to the epoch, which lies in the past, so it reads as expired.
	 */
	private static boolean isExpired(int utime) {
		Calendar expiry = Calendar.getInstance();
		expiry.setTimeInMillis(utime * 1000L);
		Calendar now = Calendar.getInstance();
		return expiry.before(now);
	}

	/**
	 * A null token makes putString remove the key, so later getAccessToken calls return null.
	 * handleError and onError use this with expiry 0 to log the user out.
	 */
	public static void setAccessToken(Context ctx, String token, int expires) {
		SharedPreferences prefs = ctx.getSharedPreferences(
			AAILoginActivity.class.toString(),
			Context.MODE_PRIVATE
		);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(BaseLoginActivity.KEY_ACCESSTOKEN, token);
		editor.putInt(BaseLoginActivity.KEY_ACCESSEXPIRES, expires);
		editor.commit();
	}

	/**
	 * Returns the actual "Home activity".
	 * @return The actual "Home activity".
	 * @throws RuntimeException if the configured class cannot be found
	 */
	protected Class getHomeActivity() {
		// The home class name comes from a string resource and is loaded by reflection.
		String className = getString(R.string.uniapp_homeActivity);
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Home activity "+className+ " not found", e);
		}
	}

	/**
	 * Handle error responses, generally opens an error dialog.
	 */
	protected void handleError(JSend response) {
		if(response.getCode() == StatusCode.ERROR_TOKEN_EXPIRED) {
			setAccessToken(this, null, 0);
			showErrorDialog("Your login has expired. Please log in again.", true);
		} else {
			showErrorDialog(response.getMessage(), false);
		}
	}

	/**
	 * Display an error to the user. The app is then (optionally) to be closed.
	 *
	 * @param finish true if app is to be closed
	 */
	protected void showErrorDialog(String message, final boolean finish) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle("Error");
		Log.d(LOG_TAG, "Displaying error dialog with message: " + message);
		// Prints the current stack trace to standard error, showing which caller raised the
		// dialog.
		Thread.dumpStack();
		if(message == null || "".equals(message)) {
			alertDialog.setMessage("Unknown error");
		} else {
			alertDialog.setMessage(message);
		}

		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				if(finish) BaseLoginActivity.this.finish();
			}
		});

		alertDialog.show();
	}
	
	protected class QueryAndLauchHomeTask 
	extends AAIAttributeStorage.UpdateAttributesTask {
		protected ProgressDialog pd;
		private String accessToken;
		
		public QueryAndLauchHomeTask(AAIAttributeStorage storage, String accessToken) {
			// The superclass is an inner class of AAIAttributeStorage, so its constructor must be
			// called on a storage instance through this qualified super call.
			storage.super(accessToken);
			this.accessToken = accessToken;
		}

		@Override
		protected void onPreExecute() {
			Log.d(LOG_TAG, "Querying attributes for access token");
			pd = ProgressDialog.show(BaseLoginActivity.this, "", "Refreshing Attributes...", true);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(JSend response) {
			pd.dismiss();
			if(response.getStatus().equals(JSend.SUCCESS)) {
				// The flags start home as a new task, clearing activities above any existing home
				// instance. This login screen then finishes.
				Intent intent = new Intent(getApplicationContext(), getHomeActivity());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				BaseLoginActivity.this.finish();
			} else {
				onError(response);
			}
			super.onPostExecute(response);
		}
		
		/**
		 * Shows the server message in a dialog that closes the activity, and drops the stored
		 * token so the next start shows the login screen.
		 */
		protected void onError(JSend response) {
			showErrorDialog("An error occured while logging you in, please try again. ("+response.getMessage()+")", true);
			setAccessToken(BaseLoginActivity.this, null, 0);
		}
	}
}
