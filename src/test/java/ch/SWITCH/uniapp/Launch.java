package ch.SWITCH.uniapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric and prints what its screen shows:
 * mvn -B -q test -Dtest=Launch [-Dsignin]
 * It opens the MAIN/LAUNCHER activity, or with -Dsignin taps Login there and opens the app with
 * the link that the sign-in page redirects to; it follows the app's own activities that it
 * starts, and starts stubs/ProxyServer.java unless it is running.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		TestSupport.startProxy();
		Activity activity = System.getProperty("signin") == null ? TestSupport.launchApp() : TestSupport.launch(TestSupport.view(TestSupport.signInLink()));
		TestSupport.settle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		while (intent != null && intent.getComponent() != null) {
			activity = TestSupport.launch(intent);
			TestSupport.settle();
			intent = shadowOf(activity).getNextStartedActivity();
		}

		System.out.println("Activity: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void print(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView) System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
