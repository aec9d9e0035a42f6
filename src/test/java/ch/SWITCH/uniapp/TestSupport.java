package ch.SWITCH.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import ch.SWITCH.uniapp.demo.HomeActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the proxy stand-in from stubs/, and drives the app's activities and tasks. */
public class TestSupport {
	private static Process proxy;

	/** Starts stubs/ProxyServer.java unless something already answers on its port. */
	public static synchronized void startProxy() throws Exception {
		for (int tries = 0; !listening(); tries++) {
			if (proxy == null) {
				String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
				proxy = new ProcessBuilder(java, "stubs/ProxyServer.java").inheritIO().start();
				Runtime.getRuntime().addShutdownHook(new Thread(proxy::destroy));
			}
			if (tries > 300) throw new IllegalStateException("stubs/ProxyServer.java did not start");
			Thread.sleep(100);
		}
	}

	private static boolean listening() {
		try (Socket socket = new Socket("localhost", 8080)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** GETs a page without following redirects; returns its Location header, or else its body. */
	public static String fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (connection.getHeaderField("Location") != null) return connection.getHeaderField("Location");
		try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
			return scanner.useDelimiter("\\A").next();
		}
	}

	/** Runs the main looper until the app's background tasks and what they post are done. */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) return;
			Thread.sleep(25);
		}
		throw new AssertionError("background work did not finish");
	}

	/** Starts the activity that the manifest names as MAIN/LAUNCHER, as the system would. */
	public static Activity launchApp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** A VIEW intent for the address, sent to the activity that the manifest opens it with. */
	public static Intent view(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		return intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
	}

	/** Opens the login screen's Login address at the stand-in; returns the uniapp:// link it redirects to. */
	public static String signInLink() throws Exception {
		Activity login = launchApp();
		login.findViewById(R.id.button_login).performClick();
		return fetch(shadowOf(login).getNextStartedActivity().getDataString());
	}

	/** Lets a login finish; it must have stored the token and attributes, opened the home screen and closed. */
	public static void assertOpensHome(Activity activity) throws Exception {
		settle();
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertNotNull(BaseLoginActivity.getAccessToken(activity));
		assertEquals("Anna", new AAIAttributeStorage(activity).getAttribute("givenName"));
	}

	/** Starts the activity that an explicit intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
