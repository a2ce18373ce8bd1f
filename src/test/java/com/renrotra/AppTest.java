/*
 * Base class for the Robolectric tests. It starts one stub server before the first test of a class
 * and stops it after the class. Helpers wait on work posted from download threads, read the
 * message bar, open the launcher without its start-up chain and read the served app JSON.
 */
package com.renrotra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppServer;

/** Runs the stub app server on baseurl's port and waits on the work other threads post. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static AppServer server;

	@Before
	public void startServer() throws Exception {
		// server is static and @Before runs before every test, so the null check keeps it to one
		// start per class.
		if (server == null) {
			// The port is taken from baseurl so that the app's requests reach this server.
			server = new AppServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.baseurl)).getPort());
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		server = null;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of a 10 ms sleep plus 20 ms of main-looper time, about 5 s of real
		// waiting, before the assert fails.
		for (int i = 0; (i < 500) && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}

	static boolean shown(View view) {
		// A view that isn't found counts as not shown.
		return (view != null) && view.isShown();
	}

	static String barText(Activity activity) {
		return ((TextView) activity.findViewById(R.id.messageBar).findViewById(R.id.message)).getText().toString();
	}

	/** The launcher as a push opens it: a host for one call, with no start-up chain running. */
	static AppsBuilderMain pushActivity() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "push");
		return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
	}

	static JSONObject servedAppJson() throws Exception {
		// The path is relative to the working directory the tests run in.
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/app/1/app.json")), "UTF-8"));
	}
}
