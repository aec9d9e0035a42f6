package ch.SWITCH.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Before
	public void startProxy() throws Exception {
		TestSupport.startProxy();
	}

	@Test
	public void signInLinkStoresTokenAndAttributesAndOpensHome() throws Exception {
		Activity activity = TestSupport.launch(TestSupport.view(TestSupport.signInLink()));
		TestSupport.assertOpensHome(activity);
		// Index 1 holds the second value of the two-valued affiliation attribute.
		assertEquals("member", new AAIAttributeStorage(activity).getAttributeArray("affiliation")[1]);
	}

	@Test
	public void linkWithoutExpiresIsInvalid() throws Exception {
		// The regex removes the "&expires=" parameter and its digits, leaving the token and state
		// in place.
		assertLinkRefused(TestSupport.signInLink().replaceFirst("&expires=\\d+", ""));
	}

	@Test
	public void linkWithAnotherSignInsStateIsInvalid() throws Exception {
		// Each signInLink call presses Login anew. The state is replaced with one that no sign-in
		// sent.
		assertLinkRefused(TestSupport.signInLink().replaceFirst("state=[^&]+", "state=other"));
	}

	private void assertLinkRefused(String link) throws Exception {
		Activity activity = TestSupport.launch(TestSupport.view(link));
		assertEquals("The link into your App was invalid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A visible Login button means the activity stayed on the login screen instead of moving
		// on.
		assertTrue(activity.findViewById(R.id.button_login).isShown());
		assertNull(BaseLoginActivity.getAccessToken(activity));
	}

	@Test
	public void storedLiveTokenGoesStraightHome() throws Exception {
		Uri link = Uri.parse(TestSupport.signInLink());
		// The token and expiry are taken from a real link, so the proxy knows the token. The
		// expiry is in Unix seconds, which fits in an int.
		BaseLoginActivity.setAccessToken(RuntimeEnvironment.getApplication(), link.getQueryParameter("access_token"), Integer.parseInt(link.getQueryParameter("expires")));
		TestSupport.assertOpensHome(TestSupport.launchApp());
	}

	@Test
	public void storedExpiredTokenShowsLoginScreen() throws Exception {
		BaseLoginActivity.setAccessToken(RuntimeEnvironment.getApplication(), "old", (int) (System.currentTimeMillis() / 1000) - 60);
		Activity activity = TestSupport.launchApp();
		assertEquals("Your login expired.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.button_login).isShown());
	}

	@Test
	public void attributesErrorShowsDialogAndClearsToken() throws Exception {
		// The proxy never issued "unknown", so the attributes request returns "Access token not
		// found". The app must append that message in parentheses. The expiry of Integer.MAX_VALUE
		// gets the token past the local expiry check.
		BaseLoginActivity.setAccessToken(RuntimeEnvironment.getApplication(), "unknown", Integer.MAX_VALUE);
		Activity activity = TestSupport.launchApp();
		TestSupport.settle();
		assertEquals("An error occured while logging you in, please try again. (Access token not found)",
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(BaseLoginActivity.getAccessToken(activity));
	}
}
