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

import org.json.JSONObject;
import org.junit.Test;

public class AuthTest extends AppTest {

	@Test
	public void pageAuthRefusesAWrongPasswordThenLogsInAndOut() throws Exception {
		final AppsBuilderMain activity = pushActivity();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		View page = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		JSONObject json = new JSONObject("{\"pageoption\": {\"auth\": {}}}");
		final ABResult[] result = new ABResult[1];

		app.checkAuthApp(activity, page, json, r -> result[0] = r, false);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.no).performClick();
		assertEquals(ABResult.FAILED, result[0]);
		assertNull(activity.findViewById(R.id.login));

		result[0] = null;
		app.checkAuthApp(activity, page, json, r -> result[0] = r, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shown(activity.findViewById(R.id.no)));
		assertFalse(page.isShown());
		((EditText) activity.findViewById(R.id.email)).setText("user@example.com");
		((EditText) activity.findViewById(R.id.password)).setText("wrong");
		activity.findViewById(R.id.yes).performClick();
		waitFor(() -> shown(activity.findViewById(R.id.messageBar)));
		assertEquals("Wrong email or password.", barText(activity));
		assertTrue(shown(activity.findViewById(R.id.login)));
		assertNull(result[0]);

		((EditText) activity.findViewById(R.id.password)).setText("secret");
		activity.findViewById(R.id.yes).performClick();
		waitFor(() -> result[0] != null);
		assertEquals(ABResult.SUCCESS, result[0]);
		assertTrue(page.isShown());
		assertTrue(app.getButtonLogoutEnabled(activity) && app.isButtonMenuLogoutHome(activity));

		final DownloadData[] answer = new DownloadData[1];
		app.logout(activity, data -> answer[0] = data);
		assertFalse(app.getButtonLogoutEnabled(activity));
		waitFor(() -> answer[0] != null);
		assertTrue(new JSONObject(answer[0]._result).getBoolean("success"));
	}

	@Test
	public void facebookLoginStoresTheProfileAndLogoutClearsIt() throws Exception {
		final AppsBuilderMain activity = pushActivity();
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		final ABResult[] result = new ABResult[1];
		app.facebookLoginClicked(activity, "facebook-app", null, r -> result[0] = r);
		assertEquals(ABResult.SUCCESS, result[0]);
		assertTrue(app.getFacebookAuthenticate());
		waitFor(() -> app.enabledUserProfile(activity));

		app.onClickLogout(activity);
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void facebookLoginWithoutNetworkOnlyTellsTheUser() {
		AppsBuilderMain activity = pushActivity();
		shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		final ABResult[] result = new ABResult[1];
		((AppsBuilderApplication) activity.getApplication()).facebookLoginClicked(activity, "facebook-app", null, r -> result[0] = r);
		assertEquals("Check your internet connection", barText(activity));
		assertNull(result[0]);
	}
}
