/*
 * Launches the app normally, so the full start-up chain runs against the stub server. It waits
 * until a popup, a login prompt or the message bar is on screen and prints the visible view tree;
 * if the promo popup was the one shown, it taps OK and prints again for the next step.
 */
package com.renrotra;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start, left out of the test run (README): the app under Robolectric against the stub
 * server, printing what the screen shows once the start-up chain settles, and again after OK.
 */
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		// Without the push extra, loadApp and the chain run.
		final AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return shown(activity.findViewById(R.id.promopopupContainer)) || shown(activity.findViewById(R.id.login)) || shown(activity.findViewById(R.id.messageBar));
			}
		});
		print(activity.getWindow().getDecorView(), "");
		View popup = activity.findViewById(R.id.promopopupContainer);
		if (shown(popup)) {
			System.out.println("-- OK tapped --");
			popup.findViewById(R.id.mbButton).performClick();
			waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return shown(activity.findViewById(R.id.login)) || shown(activity.findViewById(R.id.messageBar));
				}
			});
			print(activity.getWindow().getDecorView(), "");
		}
	}

	private static void print(View view, String indent) {
		// Hidden views are skipped together with their children.
		if (!view.isShown()) {
			return;
		}
		// A WebView prints the page data recorded by its shadow.
		if ((view instanceof WebView) && (shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null)) {
			System.out.println(indent + "[page] " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Newlines become spaces, so "News\nShop\n" prints as "News Shop"; an empty field
			// prints its hint instead.
			System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + text.getText().toString().trim().replace('\n', ' ') + (text.getText().length() == 0 ? text.getHint() : ""));
		}
		if (view instanceof ViewGroup) {
			for (int x = 0; x < ((ViewGroup) view).getChildCount(); x++) {
				print(((ViewGroup) view).getChildAt(x), indent + "  ");
			}
		}
	}
}
