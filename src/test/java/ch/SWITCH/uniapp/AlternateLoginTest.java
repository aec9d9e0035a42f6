/*
 * Tests the alternate login screen against the local proxy on port 8080. Each test starts the
 * proxy and opens AlternateLoginActivity. The tests cover sharing the alt page address, typing a
 * one-time code, pressing Enter with a wrong code, scanning a code with a scanner app, and the
 * store dialog shown when no scanner is installed. Every code comes from fetching the alt page the
 * screen shows, and the proxy issues a new code on each fetch.
 */
package ch.SWITCH.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlternateLoginTest {
	private Activity activity;

	@Before
	public void open() throws Exception {
		TestSupport.startProxy();
		activity = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), AlternateLoginActivity.class));
	}

	/** The one-time code that the alt page shown on the screen gives. */
	private String codeFromAltPage() throws Exception {
		// The alt page answers without a Location header, so fetch returns its HTML body, and the
		// regex takes the word inside the first bold tag. Each call makes the proxy issue a new
		// eight-character code, which is valid for 600 seconds and can be used once.
		Matcher code = Pattern.compile("<b>(\\w+)</b>").matcher(TestSupport.fetch(((TextView) activity.findViewById(R.id.url)).getText().toString()));
		assertTrue(code.find());
		return code.group(1);
	}

	@Test
	public void codeFromAltPageLogsIn() throws Exception {
		String url = ((TextView) activity.findViewById(R.id.url)).getText().toString();
		// The expected address is the proxy's alt page for the app id demo.
		assertEquals("http://localhost:8080/api/alt/demo", url);
		activity.findViewById(R.id.url_share).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Please visit " + url, share.getStringExtra(Intent.EXTRA_TEXT));

		EditText input = (EditText) activity.findViewById(R.id.input_token);
		// A four-letter value must leave the button disabled, while the eight-character code
		// fetched from the page must enable it.
		input.setText("ABCD");
		assertFalse(activity.findViewById(R.id.button_alt_enter).isEnabled());
		input.setText(codeFromAltPage());
		assertTrue(activity.findViewById(R.id.button_alt_enter).isEnabled());
		activity.findViewById(R.id.button_alt_enter).performClick();
		// assertOpensHome settles the background call, then checks that the home screen was
		// started, the token was stored and the attribute givenName is Anna.
		TestSupport.assertOpensHome(activity);
	}

	@Test
	public void wrongCodeEnteredFromKeyboardIsInvalid() throws Exception {
		EditText input = (EditText) activity.findViewById(R.id.input_token);
		input.setText("WRONGCODE");
		// An Enter key press on the field must submit just as the button does. The proxy answers a
		// code it never issued with 400 invalid_grant, which must end in the dialog below and no
		// stored token.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestSupport.settle();
		assertEquals("Code is invalid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(BaseLoginActivity.getAccessToken(activity));
	}

	@Test
	public void scannedCodeLogsIn() throws Exception {
		// Registering an activity for the SCAN action makes the scanner look installed. Without
		// it, a tap on the QR button shows the store dialog instead.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scanner);

		activity.findViewById(R.id.button_qr).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// The same scan intent is answered three times. A cancel must show no dialog, an OK
		// without a SCAN_RESULT extra must show an error, and an OK carrying a live code must log
		// in.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent());
		assertEquals("Could not get data from QR code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", codeFromAltPage()));
		TestSupport.assertOpensHome(activity);
	}

	@Test
	public void qrWithoutScannerOffersMarketPage() throws Exception {
		// No scanner is registered here, so the tap must show a dialog whose positive button opens
		// the scanner's store page.
		activity.findViewById(R.id.button_qr).performClick();
		AlertDialog market = ShadowAlertDialog.getLatestAlertDialog();
		market.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
		assertEquals("market://details?id=com.google.zxing.client.android", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
