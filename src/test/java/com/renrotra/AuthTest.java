/*
 * Tests the login paths against the stub server on a pushed launcher. checkAuthApp runs twice:
 * first off the home, where the prompt is declined, then on the home. There a wrong password keeps
 * the prompt up with the server's message, the right one shows the page and turns on the logout
 * button, and logout turns the button off at once and gets success back. The Facebook tests check
 * that a login marks the app authenticated and loads the profile, that logout closes the session,
 * and that without a network only the message bar answers.
 */
package com.renrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.Session;
import com.renrotra.AppsBuilderApplication.ABResult;
import com.renrotra.AppsBuilderApplication.DownloadData;
import com.renrotra.AppsBuilderApplication.OnABAuthListener;
import com.renrotra.AppsBuilderApplication.OnAsyncDownloadCompleteListener;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;

public class AuthTest extends AppTest {

	@Test
	public void pageAuthRefusesAWrongPasswordThenLogsInAndOut() throws Exception {
		final AppsBuilderMain activity = pushActivity();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The first child of content is the launcher's text view, used as the page the prompt
		// hides.
		View page = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// A page option holding an auth object is what this test relies on to get a login prompt.
		JSONObject json = new JSONObject("{\"pageoption\": {\"auth\": {}}}");
		final ABResult[] result = new ABResult[1];

		app.checkAuthApp(activity, page, json, new OnABAuthListener() {
			public void onAuthListener(ABResult value) {
				result[0] = value;
			}
		}, false);
		// Pending main-thread work runs before the prompt is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// Declining removes the prompt before FAILED is reported, so the login view is gone.
		activity.findViewById(R.id.no).performClick();
		assertEquals(ABResult.FAILED, result[0]);
		assertNull(activity.findViewById(R.id.login));

		result[0] = null;
		app.checkAuthApp(activity, page, json, new OnABAuthListener() {
			public void onAuthListener(ABResult value) {
				result[0] = value;
			}
		}, true);
		shadowOf(Looper.getMainLooper()).idle();
		// On the home the no button is hidden and the page stays hidden behind the prompt.
		assertFalse(shown(activity.findViewById(R.id.no)));
		assertFalse(page.isShown());
		((EditText) activity.findViewById(R.id.email)).setText("user@example.com");
		((EditText) activity.findViewById(R.id.password)).setText("wrong");
		activity.findViewById(R.id.yes).performClick();
		// The answer comes on a download thread, so the test waits until the bar appears.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return shown(activity.findViewById(R.id.messageBar));
			}
		});
		assertEquals("Wrong email or password.", barText(activity));
		assertTrue(shown(activity.findViewById(R.id.login)));
		// A refused login leaves the listener uncalled.
		assertNull(result[0]);

		((EditText) activity.findViewById(R.id.password)).setText("secret");
		activity.findViewById(R.id.yes).performClick();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return result[0] != null;
			}
		});
		assertEquals(ABResult.SUCCESS, result[0]);
		assertTrue(page.isShown());
		assertTrue(app.getButtonLogoutEnabled(activity) && app.isButtonMenuLogoutHome(activity));

		final DownloadData[] answer = new DownloadData[1];
		app.logout(activity, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData value) {
				answer[0] = value;
			}
		});
		// Checked without waiting: the button goes off before the request is made.
		assertFalse(app.getButtonLogoutEnabled(activity));
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return answer[0] != null;
			}
		});
		assertTrue(new JSONObject(answer[0]._result).getBoolean("success"));
	}

	@Test
	public void facebookLoginStoresTheProfileAndLogoutClearsIt() throws Exception {
		final AppsBuilderMain activity = pushActivity();
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		final ABResult[] result = new ABResult[1];
		app.facebookLoginClicked(activity, "facebook-app", null, new OnABAuthListener() {
			public void onAuthListener(ABResult value) {
				result[0] = value;
			}
		});
		// Asserted before any wait, so SUCCESS is reported within the call.
		assertEquals(ABResult.SUCCESS, result[0]);
		assertTrue(app.getFacebookAuthenticate());
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return app.enabledUserProfile(activity);
			}
		});

		app.onClickLogout(activity);
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void facebookLoginWithoutNetworkOnlyTellsTheUser() {
		AppsBuilderMain activity = pushActivity();
		// No active network for the rest of this test.
		shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		final ABResult[] result = new ABResult[1];
		((AppsBuilderApplication) activity.getApplication()).facebookLoginClicked(activity, "facebook-app", null, new OnABAuthListener() {
			public void onAuthListener(ABResult value) {
				result[0] = value;
			}
		});
		assertEquals("Check your internet connection", barText(activity));
		assertNull(result[0]);
	}
}
