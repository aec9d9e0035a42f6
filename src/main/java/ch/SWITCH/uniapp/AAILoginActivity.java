/*
 * Entry screen for signing in through the web login. On start it first takes any access token
 * delivered by a link back into the app, then checks the stored token. With a valid token it
 * refreshes the attributes and moves on to the home activity. With no token or an expired one it
 * shows buttons for the browser sign-in, the code-based alternate login and an info dialog. The
 * browser sign-in stores a random state value that the returning link must echo, in the same
 * preferences file that holds the token.
 */
package ch.SWITCH.uniapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.UUID;

/**
 * Opens and catches Intents related to AAI Logins.
 * redirects if no access token exists, opens into a browser an processes an access code
 * then sets the access token and redirects.
 *
 */
public class AAILoginActivity 
extends BaseLoginActivity {

	protected static final String LOG_TAG = "AAILoginActivity";
	protected static final String KEY_STATE = "state";

	/**
	 * Builds the sign-in URL with the client id, the app's custom-scheme redirect, a token
	 * response type and the fresh state, then hands it to whichever app handles ACTION_VIEW.
	 */
	private void launchAAILoginBrowser() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// the link back into the app must return this state, so that only this sign-in is accepted
		String state = UUID.randomUUID().toString();
		getSharedPreferences(AAILoginActivity.class.toString(), MODE_PRIVATE).edit().putString(KEY_STATE, state).commit();

		Uri uri = Util.getApiUriBuilder(this)
			.appendPath("signin")
			.appendPath(getString(R.string.uniapp_id))
			.appendQueryParameter("device", Util.getDeviceName())
			.appendQueryParameter("client_id", getString(R.string.uniapp_client_id))
			.appendQueryParameter("redirect_uri", "uniapp://" + getString(R.string.uniapp_id))
			.appendQueryParameter("response_type", "token")
			.appendQueryParameter("scope", "all")
			.appendQueryParameter("state", state)
			.build();
		
		intent.setData(uri);
		Log.d(LOG_TAG, "Opening browser: " + uri.toString());
		startActivity(intent);
	}

	/**
	 * Does nothing on a launch without a data URI. Otherwise the link's state must equal the
	 * stored one, and it is then removed so the same link cannot be accepted twice. access_token
	 * and expires must both be present. A non-numeric expires makes parseInt throw
	 * NumberFormatException, which is also an IllegalArgumentException and so reaches the same
	 * handler in onCreate.
	 */
	protected void consumeIntentData() throws IllegalArgumentException {
		Uri data = getIntent().getData();
		if(data != null) {
			SharedPreferences prefs = getSharedPreferences(AAILoginActivity.class.toString(), MODE_PRIVATE);
			String state = prefs.getString(KEY_STATE, null);
			if(state == null || !state.equals(data.getQueryParameter("state"))) {
				throw new IllegalArgumentException("state in intent url is not the one sent");
			}
			prefs.edit().remove(KEY_STATE).commit();
			String token = data.getQueryParameter("access_token");
			if(token != null) {
				String expires_s = data.getQueryParameter("expires");
				if(expires_s != null) {
					int expires = Integer.parseInt(expires_s);
					Log.d(LOG_TAG, "Assigning new token");
					setAccessToken(this, token, expires);
				} else {
					throw new IllegalArgumentException("expires missing in intent url");
				}
			} else {
				throw new IllegalArgumentException("access_token missing in intent url");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_splash);

		// An invalid link only shows a dialog; the stored-token check below still runs.
		try {
			consumeIntentData();
		} catch(IllegalArgumentException e) {
			showErrorDialog("The link into your App was invalid.", false);
			Log.w(LOG_TAG, "Intent URL was invalid", e);
		}

		
		String accessToken;
		// An expired token counts as no token, so the login screen is shown along with a notice.
		try {
			accessToken = getAccessToken(this);
		} catch (TokenExpiredException e) {
			accessToken = null;
			Toast.makeText(this, "Your login expired.", Toast.LENGTH_LONG).show();
		}

		if(accessToken == null) {
			Log.d(LOG_TAG, "No access token found, displaying login screen");
			displayLoginScreen();
			
		} else {
			new QueryAndLauchHomeTask(new AAIAttributeStorage(this), accessToken).execute();
		}

	}

	private void displayLoginScreen() {
			setContentView(R.layout.activity_aailogin);

        // Login
        Button vbLogin = (Button)findViewById(R.id.button_login);
        vbLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity closes here; the token arrives later through a link back into the
				// app, which consumeIntentData reads.
				launchAAILoginBrowser();
				finish();
			}
        });

        // alternate login
        Button vbAltLogin = (Button)findViewById(R.id.button_altlogin);
        vbAltLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), AlternateLoginActivity.class);
				startActivity(intent);

			}
        });

        // alternate login info
        Button vbAltLoginInfo = (Button) findViewById(R.id.button_altlogin_i);
        vbAltLoginInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AAILoginActivity.this);
				builder.setTitle("Info");
				builder.setMessage("Use this if your Identity Provider uses an exotic login method like certificate login, that cannot be completed on a phone. This will allow you to log in useing your computer.");
				builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
}
