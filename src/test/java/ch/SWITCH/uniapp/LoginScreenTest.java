/*
 * Opens the launcher activity and checks its three buttons. Info shows a dialog, alternate login
 * starts AlternateLoginActivity, and Login starts a browser VIEW intent for the proxy's sign-in
 * page and then closes the screen. No proxy is started, since the browser intent is only recorded
 * and never opened.
 */
package ch.SWITCH.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	@Test
	public void launcherOpensLoginScreenWhoseButtonsWork() throws Exception {
		Activity activity = TestSupport.launchApp();
		assertTrue(activity instanceof AAILoginActivity);

		activity.findViewById(R.id.button_altlogin_i).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals("Info", shadowOf(info).getTitle());

		activity.findViewById(R.id.button_altlogin).performClick();
		assertEquals(AlternateLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.button_login).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		Uri uri = browser.getData();
		// The query is cleared so the base address can be compared exactly. The device parameter
		// depends on the build's manufacturer and model, so only its presence is checked.
		assertEquals("http://localhost:8080/api/signin/demo", uri.buildUpon().clearQuery().build().toString());
		assertNotNull(uri.getQueryParameter("device"));
		// The proxy's sign-in page accepts only these client_id, redirect_uri and response_type
		// values. Any other value gets a 400 instead of a redirect.
		assertEquals("demo-client", uri.getQueryParameter("client_id"));
		assertEquals("uniapp://demo", uri.getQueryParameter("redirect_uri"));
		assertEquals("token", uri.getQueryParameter("response_type"));
		assertEquals("all", uri.getQueryParameter("scope"));
		assertTrue(activity.isFinishing());
	}
}
