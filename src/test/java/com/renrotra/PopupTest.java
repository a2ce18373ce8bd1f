/*
 * Drives the promo popup and the mailing list prompt on a pushed launcher. The promo test waits
 * for the popup, checks that the page loaded into its WebView carries the server's promo text, and
 * taps OK, which hides it and reports SUCCESS. The mailing list test rejects a malformed address
 * with a message and keeps the prompt, then accepts a valid one, waits for the stub server to
 * record it and taps the bar's button to finish. A second call completes at once without a prompt.
 */
package com.renrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.renrotra.AppsBuilderApplication.ABResult;
import com.renrotra.AppsBuilderApplication.OnJobCompleteListener;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class PopupTest extends AppTest {

	@Test
	public void promoShowsTheServersPromoUntilOk() throws Exception {
		final AppsBuilderMain activity = pushActivity();
		final ABResult[] result = new ABResult[1];
		((AppsBuilderApplication) activity.getApplication()).promoPopup(activity, new OnJobCompleteListener() {
			public void callback(ABResult value) {
				result[0] = value;
			}
		});
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return shown(activity.findViewById(R.id.promopopupContainer));
			}
		});

		View popup = activity.findViewById(R.id.promopopupContainer);
		WebView web = (WebView) popup.findViewById(R.id.content);
		// The shadow records the last loadDataWithBaseURL call, including its data.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Summer sale"));
		popup.findViewById(R.id.mbButton).performClick();
		assertFalse(shown(popup));
		assertEquals(ABResult.SUCCESS, result[0]);
	}

	@Test
	public void mailingListAsksForAValidEmailOnce() throws Exception {
		final AppsBuilderMain activity = pushActivity();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The mailing list settings come from the served JSON.
		AppsBuilderApplication.setJsonApp(activity, servedAppJson());
		final ABResult[] result = new ABResult[1];
		app.mailingList(activity, new OnJobCompleteListener() {
			public void callback(ABResult value) {
				result[0] = value;
			}
		});
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return shown(activity.findViewById(R.id.login));
			}
		});

		EditText email = (EditText) activity.findViewById(R.id.email);
		email.setText("not an email");
		activity.findViewById(R.id.yes).performClick();
		// Checked without waiting, so the address is validated before any request.
		assertEquals("Please insert a valid email.", barText(activity));
		assertTrue(shown(activity.findViewById(R.id.login)));

		email.setText("reader@example.com");
		activity.findViewById(R.id.yes).performClick();
		// The prompt closes and the thanks appear before the server has the address, hence the
		// wait that follows.
		assertFalse(shown(activity.findViewById(R.id.login)));
		assertEquals("Thank you for joining!", barText(activity));
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return server.emails.contains("reader@example.com");
			}
		});
		// SUCCESS comes only once the bar's button is tapped.
		activity.findViewById(R.id.messageBar).findViewById(R.id.mbButton).performClick();
		assertEquals(ABResult.SUCCESS, result[0]);

		result[0] = null;
		app.mailingList(activity, new OnJobCompleteListener() {
			public void callback(ABResult value) {
				result[0] = value;
			}
		});
		// Asked again, it completes within the call and shows no prompt.
		assertEquals(ABResult.SUCCESS, result[0]);
	}
}
