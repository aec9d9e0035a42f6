/*
 * Revokes the stored access token through the API's "revoke" endpoint on a background thread while
 * a spinner shows, then on success clears the local token and returns to the login screen. The
 * progress dialog is created in onPreExecute and dismissed in onPostExecute, so the task must be
 * started with execute for both to run. Failure leaves the token in place and shows a toast asking
 * the user to retry.
 */
package ch.SWITCH.uniapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class LogoutTask extends ApiCallTask {
	private final static String LOG_TAG = LogoutTask.class.getSimpleName();
	
	private ProgressDialog progressDialog;
	protected Activity ctx;
	
	public LogoutTask(Activity ctx) {
		this.ctx = ctx;
	}
	
	@Override
	protected JSend doInBackground(String... args) {
		JSend jsend;
		
		try {
			// Throws TokenExpiredException when the stored token has expired, which skips the
			// revoke call.
			String token = AAILoginActivity.getAccessToken(ctx);
			Uri apiUrl = Util.getApiUriBuilder(ctx)
					 .appendPath("revoke")
					 .appendQueryParameter("access_token", token)
					 .build();
			
			jsend = this.apiCallJSend(apiUrl.toString());
		} catch (TokenExpiredException tee) {
			// an expired token needs no revoking, so the logout counts as done
			jsend = new JSend().setStatus(JSend.SUCCESS);
		}		
				
		return jsend;
	}
	
	@Override
	protected void onPostExecute(JSend result) {
		progressDialog.dismiss();
		// A null result is treated as a failure.
		if (result != null && result.getStatus().equals(JSend.SUCCESS)) {
			Toast.makeText(ctx, "Logout successful", Toast.LENGTH_SHORT).show();
			// Stores a null token with 0 so the local session no longer holds one.
			AAILoginActivity.setAccessToken(ctx, null, 0);
			Intent i = new Intent(ctx, AAILoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// With NEW_TASK, CLEAR_TOP removes any activities above an existing login screen in
			// the stack.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ctx.startActivity(i);
			// Finishes the calling activity so Back does not return to it.
			ctx.finish();
		} else {
			Toast.makeText(ctx, "Unable to log you out at this time, please try again later", Toast.LENGTH_LONG).show();
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(ctx, "", "Logging out...", true);
		super.onPreExecute();
	}
}
