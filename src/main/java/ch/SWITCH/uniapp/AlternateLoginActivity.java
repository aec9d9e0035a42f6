/*
 * Sign-in path for users who cannot finish the web login on the phone. It shows a URL to open
 * elsewhere, lets the user share it, and takes back a one-time code, either typed in or read from
 * a QR code through the ZXing scanner app. Each code goes to GetAccessTokenTask, which posts it to
 * the access_token endpoint and stores the returned token and expiry. On success it starts the
 * attribute refresh that leads to the home activity, and failures end in a dialog through the base
 * class.
 */
package ch.SWITCH.uniapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AlternateLoginActivity extends BaseLoginActivity {
	private static final int REQUEST_CODE_SCAN_QR = 1;
	private static final String LOG_TAG = "AlternateLoginActivity";
	
	/**
	 * The same method feeds both the on-screen URL and the share text, so the two match.
	 */
	protected String getAltLoginUrl() {
		return Util.getApiUriBuilder(this)
			.appendPath("alt")
			.appendPath(getString(R.string.uniapp_id))
			.build()
			.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aailogin_alt);

		// login url
		final TextView vtUrl = (TextView) findViewById(R.id.url);
		vtUrl.setText(getAltLoginUrl());

		// share
		ImageButton vbShare = (ImageButton) findViewById(R.id.url_share);

		vbShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Login for Uniapp");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Please visit " + getAltLoginUrl());
				startActivity(sendIntent);

			}
		});

		// QR code
		Button vbQr = (Button) findViewById(R.id.button_qr);
		vbQr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scan is delegated to the ZXing app by its intent action. When no activity
				// resolves it, the user is offered its market page instead.
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				// check if zxing is installed
				if(getPackageManager().resolveActivity(intent, 0) == null) {
					Log.d(LOG_TAG, "User has zXing barcode scanner not installed");
					showMarketBarcodeScanner();
				} else {
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE"); 
					startActivityForResult(intent, REQUEST_CODE_SCAN_QR);
				}
			}
		});

		// code entry
		final Button vbEnter = (Button) findViewById(R.id.button_alt_enter);
		final EditText vtToken = (EditText) findViewById(R.id.input_token);
		vtToken.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Acts only on a key press (ACTION_DOWN). The matching key-up and calls without a
				// KeyEvent return false, so one Enter starts one request.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					new GetAccessTokenTask(vtToken.getText().toString()).execute();
					return true;
				} else {
					return false;
				}
			}
		});

		vbEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GetAccessTokenTask(vtToken.getText().toString()).execute();
			}
		});

		// enable button only while more than four characters are entered
		vtToken.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Threshold example: four characters leave the button disabled, five enable it.
				vbEnter.setEnabled(s.length() > 4);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}

			@Override
			public void afterTextChanged(Editable s) {	}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_CODE_SCAN_QR: 
			// Any result other than RESULT_CANCELED is read as a scan; the code comes from the
			// SCAN_RESULT extra and may be absent.
			if(resultCode == RESULT_CANCELED) {
				Log.d(LOG_TAG, "User canceled QR scan");
			} else {
				String authCode = data.getStringExtra("SCAN_RESULT");
				if(authCode == null) {
					showErrorDialog("Could not get data from QR code", false);
					Log.e(LOG_TAG, "QR scan yielded no String!");
				} else {
					new GetAccessTokenTask(authCode).execute();
				}
			}
			break;
		default: 
			Log.w(LOG_TAG, "Received activity result with unknown requestCode");
		}
	}

	/**
	 * Uses the older AlertDialog setButton and setButton2 calls for the positive and negative
	 * buttons. Ok opens the scanner's market page by its package id.
	 */
	protected void showMarketBarcodeScanner() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage("Required QR reader is not installed. Click Ok to go to the market page now");

		alertDialog.setButton("Ok",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
				startActivity(intent);
				dialog.dismiss();
			}
		});

		alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialog.show();
	}

	/**
	 * Exchanges one code for an access token off the UI thread. onPreExecute shows the progress
	 * dialog on the UI thread before doInBackground runs, so pd is set by the time onPostExecute
	 * cancels it.
	 */
	private class GetAccessTokenTask
	extends AsyncTask<Void, Void, JSend> {
		private ProgressDialog pd;
		private String authCode;

		public GetAccessTokenTask(String authCode) {
			this.authCode = authCode;
		}
		
		/**
		 * Joins the body lines without line breaks, which is enough for a JSON reply.
		 */
		protected String getStringResponse(HttpResponse response) throws IOException {
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer bResponse = new StringBuffer();
			String line;
			while( (line = rd.readLine()) != null) {
				bResponse.append(line);
			}
			return bResponse.toString();
		}

		/**
		 * Maps a server error object to an ERROR JSend. An error_code equal to
		 * StatusCode.ERROR_INVALID_GRANT gives the invalid-code message. Any other code, or a
		 * missing one (taken as -1), gives the generic message. The server's error text only goes
		 * to the log.
		 */
		private JSend buildErrorResponse(JSONObject error) throws JSONException {
			Log.e(LOG_TAG, error.getString("error"));
			
			JSend out = new JSend();
			out.setStatus(JSend.ERROR);

			int code;
			if(error.has("error_code")) {
				code = error.getInt("error_code");
			} else {
				code = -1;
			}
			if(code == StatusCode.ERROR_INVALID_GRANT) {
				out.setMessage("Code is invalid");
			} else {
				out.setMessage("An error occured while logging you in.");
			}
			return out;
		}

		@Override
		protected JSend doInBackground(Void... nothing) {
			Uri uri = Util.getApiUriBuilder(AlternateLoginActivity.this)
				.appendPath("access_token")
				.build();
			JSend jsend = new JSend();
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(uri.toString());

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Sends the code as a form POST with the manual authorization-code grant and the
			// client id.
			params.add(new BasicNameValuePair("grant_type", "authorization_code_manual"));
			params.add(new BasicNameValuePair("client_id", getString(R.string.uniapp_client_id)));
			params.add(new BasicNameValuePair("code", authCode ));
			
			Log.d(LOG_TAG, "Requesting " + uri.toString());
			try {
				post.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse httpresponse = client.execute(post);
				Log.v(LOG_TAG, "HTTP Status " + httpresponse.getStatusLine().getStatusCode());
				String response = getStringResponse(httpresponse);
				Log.d(LOG_TAG, "response received");
				JSONObject json = new JSONObject(response);
				// A reply with an error member is a failure. Otherwise access_token and expires
				// must both be present, or getString and getInt throw JSONException and the
				// parse-error path applies. The token is written to preferences here, in the
				// background, before success is reported.
				if(json.has("error")) {
					jsend = buildErrorResponse(json);
				} else {
					String token = json.getString("access_token");
					int expires = json.getInt("expires");
					setAccessToken(getApplicationContext(), token, expires);
					jsend.setStatus(JSend.SUCCESS);
				}
			} catch (JSONException e) {
				String message = "Error parsing response";
				Log.e(LOG_TAG, message, e);
				jsend.setStatus(JSend.ERROR).setMessage(message);
			} catch (Throwable e) {
				String message = "Error communicating with server";
				Log.e(LOG_TAG, message, e);
				jsend.setStatus(JSend.ERROR).setMessage(message);
			} finally {
				client.getConnectionManager().shutdown();
			}
			return jsend;
		}

		@Override
		protected void onPostExecute(JSend result) {
			pd.cancel();
			// On success the token is read back from storage rather than passed along. If its
			// expiry is already in the past, getAccessToken throws and only a toast is shown.
			if(JSend.SUCCESS.equals(result.getStatus())) {
				try {
					Context ctx = getApplicationContext();
					new QueryAndLauchHomeTask(new AAIAttributeStorage(ctx), getAccessToken(ctx)).execute();
				} catch(TokenExpiredException e) {
					Log.e(LOG_TAG, "Token expired right after acquiring it");
					Toast.makeText(getApplicationContext(), "Login is invalid", Toast.LENGTH_LONG).show();
				}
			} else {
				// handleError clears the stored token and closes the activity only for the
				// expired-token code; other failures leave the screen open for another try.
				handleError(result);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(AlternateLoginActivity.this, "", "Validating code", true);
			super.onPreExecute();
		}
	}
}
