/*
 * Drives failure paths without a normal sign-in. apiCallJSend is checked against a closed port, an
 * HTML page and an empty body. handleError is checked with an expired-token code. Last, the home
 * screen is opened with a token whose expiry has already passed.
 */
package ch.SWITCH.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import ch.SWITCH.uniapp.demo.HomeActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {
	/**
	 * The anonymous subclass only gives access to apiCallJSend. Its doInBackground is not run by
	 * these tests.
	 */
	private final ApiCallTask task = new ApiCallTask() {
		@Override
		protected JSend doInBackground(String... params) {
			return null;
		}
	};

	@Before
	public void startProxy() throws Exception {
		TestSupport.startProxy();
	}

	@Test
	public void apiCallJSendReportsNoAnswerAndNonJSendReplies() throws Exception {
		// Nothing normally listens on port 1, so the connection fails before any reply arrives.
		JSend noAnswer = task.apiCallJSend("http://localhost:1/api/attributes");
		assertEquals(JSend.ERROR, noAnswer.getStatus());
		assertEquals("Error in communicating with server", noAnswer.getMessage());

		// The alt page replies with HTML, which must count as a reply that cannot be parsed.
		JSend page = task.apiCallJSend("http://localhost:8080/api/alt/demo");
		assertEquals(JSend.ERROR, page.getStatus());
		assertEquals("Unable to parse response.", page.getMessage());

		// Port 0 lets the system pick a free port. A response length of -1 sends the 200 with no
		// body at all.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
		server.start();
		try {
			JSend empty = task.apiCallJSend("http://localhost:" + server.getAddress().getPort() + "/api/attributes");
			assertEquals("Unable to parse response.", empty.getMessage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void handleErrorOnExpiredTokenClearsItAndCloses() throws Exception {
		BaseLoginActivity activity = (BaseLoginActivity) TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), AlternateLoginActivity.class));
		// An expiry of Integer.MAX_VALUE keeps the token live locally, so only handleError can
		// clear it.
		BaseLoginActivity.setAccessToken(activity, "token", Integer.MAX_VALUE);
		activity.handleError(new JSend().setStatus(JSend.ERROR).setCode(StatusCode.ERROR_TOKEN_EXPIRED));
		assertNull(BaseLoginActivity.getAccessToken(activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your login has expired. Please log in again.", shadowOf(dialog).getMessage());
		// The activity must finish only after the dialog's neutral button is pressed.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestSupport.settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void homeWithExpiredTokenFailsTimetableAndLogsOutLocally() throws Exception {
		// The expiry is set 60 seconds in the past. The proxy never issued "old", so the timetable
		// request fails. Logout still reports success, because the proxy's revoke answers success
		// for any token.
		BaseLoginActivity.setAccessToken(RuntimeEnvironment.getApplication(), "old", (int) (System.currentTimeMillis() / 1000) - 60);
		Activity home = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		TestSupport.settle();
		assertEquals("Error retrieving timetable", ShadowToast.getTextOfLatestToast());
		shadowOf(home).clickMenuItem(R.id.menu_logout);
		TestSupport.settle();
		assertEquals("Logout successful", ShadowToast.getTextOfLatestToast());
	}
}
