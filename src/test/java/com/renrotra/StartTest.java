/*
 * Robolectric tests for the app's start-up and stored settings, run against the local test server
 * provided by AppTest. The first test runs a full setup and waits until the promo popup shows and
 * a device id is stored. It then checks what setup fetched, cached and registered, and follows the
 * promo and login buttons. The other tests start from a push activity, which skips setup. They
 * check the mode reported, how several preference helpers behave, and what a download from an
 * unreachable address returns.
 */
package com.renrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.LocationClient;
import com.renrotra.AppsBuilderApplication.ABMode;
import com.renrotra.AppsBuilderApplication.DownloadData;
import com.renrotra.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.renrotra.AppsBuilderMain.OnABModeListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	/**
	 * Opens the same private preferences file the app writes, so the tests can check which keys
	 * the app stored.
	 */
	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	@Test
	public void startReachesReleaseWithTheServersJsonAndDevice() throws Exception {
		// Cleared first so that the value read after setup can only be the client that setup
		// itself created.
		AppsBuilderApplication.mLocationClient = null;
		final AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		LocationClient created = AppsBuilderApplication.mLocationClient;

		// Setup finishes asynchronously, so the checks below can only run after the promo popup is
		// shown and a device id has been stored.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return shown(activity.findViewById(R.id.promopopupContainer)) && !AppsBuilderApplication.getAppsBuilderId(activity).isEmpty();
			}
		});
		assertFalse(AppsBuilderApplication.isDemoApp());
		assertEquals("http://localhost:18765/", app.getServer());
		assertEquals(app.getServer(), preferences(activity).getString("server", null));
		assertEquals(1, AppsBuilderApplication.getAppId(activity));
		assertEquals(servedAppJson().toString(), AppsBuilderApplication.getJsonApp(activity).toString());
		assertEquals(servedAppJson().toString(), new JSONObject(Utilities.getCacheJsonFile(activity)).toString());
		// The stored id must be one the server handed out when it received the device
		// registration.
		assertTrue(server.devices.containsKey(AppsBuilderApplication.getAppsBuilderId(activity)));
		assertTrue(((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString().contains("News"));
		assertNotNull(created);
		// The getter must return the client already created during setup rather than a new one.
		assertSame(created, AppsBuilderApplication.getGoogleServicesLocationClient(activity));

		// The promo button leads to the login screen, and declining there leaves the beacon table
		// holding two rows.
		activity.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		assertTrue(shown(activity.findViewById(R.id.login)));
		activity.findViewById(R.id.no).performClick();
		assertEquals(2, new DBBeaconsAdapter(activity).open().getAllBeacons().getCount());
	}

	@Test
	public void startFromAPushSkipsTheSetUp() {
		AppsBuilderMain activity = pushActivity();
		// A one-element array lets the anonymous listener pass the mode back to the test method.
		final ABMode[] mode = new ABMode[1];
		((AppsBuilderApplication) activity.getApplication()).init(activity, new OnABModeListener() {
			public void callback(ABMode value) {
				mode[0] = value;
			}
		});
		// Checked right after init returns, so the test relies on the callback running
		// synchronously.
		assertEquals(ABMode.PUSH, mode[0]);
		// A push start never reaches the step that stores the server address.
		assertFalse(preferences(activity).contains("server"));
	}

	@Test
	public void storedSettingsFollowTheirRules() throws Exception {
		Activity activity = pushActivity();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

		// The returned key retrieves the feed, but the feed is not written to the shared
		// preferences under that key.
		String key = app.setNextFeed(activity, new JSONObject().put("feed", "news"));
		assertEquals("news", app.getFeed(activity, key).getString("feed"));
		assertFalse(preferences(activity).contains(key));

		// Only the first call reports a first start, so the call order here matters.
		assertTrue(app.isFirstStart(activity));
		assertFalse(app.isFirstStart(activity));

		AppsBuilderApplication.setParseInfo(activity, "id", "key");
		assertEquals("id", app.getParseInfo(activity).getString("application_id"));
		// Passing nulls clears the stored info, which then reads back as an empty JSON object.
		AppsBuilderApplication.setParseInfo(activity, null, null);
		assertEquals(0, app.getParseInfo(activity).length());

		app.setUserProfile(activity, "{}");
		// An empty profile object leaves the user profile disabled.
		assertFalse(app.enabledUserProfile(activity));
	}

	@Test
	public void aCallToNoServerGivesANullResult() throws Exception {
		// The download completes on another thread, so the latch makes the test wait up to 10
		// seconds for the listener to run.
		final CountDownLatch done = new CountDownLatch(1);
		final DownloadData[] data = new DownloadData[1];
		// Nothing listens on port 1, so the connection fails and the listener must still be called
		// with a null result.
		Utilities.getRemoteFile(pushActivity(), "http://localhost:1/none", null, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData result) {
				data[0] = result;
				done.countDown();
			}
		}, false);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertNull(data[0]._result);
	}
}
