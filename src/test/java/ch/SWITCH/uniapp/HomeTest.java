/*
 * Signs in through the redirect link before each test, then checks the home screen. The attribute
 * and timetable tables must show rows built from the proxy's data file, and logout must revoke the
 * token on the proxy and return to the login screen.
 */
package ch.SWITCH.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private Activity home;

	/** Signs in through the link and opens the home screen that the login opens. */
	@Before
	public void signIn() throws Exception {
		TestSupport.startProxy();
		Activity login = TestSupport.launch(TestSupport.view(TestSupport.signInLink()));
		TestSupport.settle();
		// Robolectric only records the activity the login starts, so the home screen is launched
		// from that intent by hand and then settled until its requests finish.
		home = TestSupport.launch(shadowOf(login).getNextStartedActivity());
		TestSupport.settle();
	}

	/**
	 * Scans the table's child rows for the first one whose key view shows the given text and
	 * returns its value text. It returns null when no row matches.
	 */
	private static String row(ViewGroup table, String key) {
		for (int i = 0; i < table.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) table.getChildAt(i);
			if (((TextView) row.findViewById(R.id.key)).getText().toString().equals(key)) {
				return ((TextView) row.findViewById(R.id.value)).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void showsAttributesAndTimetable() {
		ViewGroup attributes = (ViewGroup) home.findViewById(R.id.table_attributes);
		assertEquals(5, attributes.getChildCount());
		assertEquals("Anna", row(attributes, "givenName"));
		// The two-valued affiliation attribute must appear as one row, with its values joined by a
		// semicolon.
		assertEquals("student;member", row(attributes, "affiliation"));
		assertEquals("anna.muster@example.org", row(attributes, "uniqu...Organization"));

		ViewGroup timetable = (ViewGroup) home.findViewById(R.id.table_time);
		assertEquals(3, timetable.getChildCount());
		assertEquals("Linear Algebra, room A 12", row(timetable, "Mon 08:15"));
	}

	@Test
	public void logoutRevokesTokenAndOpensLoginScreen() throws Exception {
		// The token is read before logout, because logout must clear it locally.
		String token = BaseLoginActivity.getAccessToken(home);
		shadowOf(home).clickMenuItem(R.id.menu_logout);
		TestSupport.settle();
		assertEquals("Logout successful", ShadowToast.getTextOfLatestToast());
		assertNull(BaseLoginActivity.getAccessToken(home));
		assertEquals(AAILoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
		// Code 3 is the proxy's answer for a token it no longer holds, which shows the revoke
		// reached the server.
		assertTrue(TestSupport.fetch("http://localhost:8080/api/attributes?access_token=" + token).contains("\"code\":3"));
	}
}
