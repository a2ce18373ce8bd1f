/*
 * Drives the launch from the mode that init reports. Unless that mode is PUSH, the app JSON is
 * downloaded on a worker thread, cached and stored, and start then runs on the UI thread. start
 * checks the JSON and writes each category title on its own line in the screen's single text view.
 * It then asks for authentication, and only on SUCCESS runs the promo popup, the mailing list and
 * the beacons, each started from the previous step's callback so that they come one after another.
 */
package com.renrotra;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.renrotra.AppsBuilderApplication.ABMode;
import com.renrotra.AppsBuilderApplication.ABResult;
import com.renrotra.AppsBuilderApplication.DownloadData;
import com.renrotra.AppsBuilderApplication.OnABAuthListener;
import com.renrotra.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.renrotra.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: sets the app up, fetches the app JSON and runs the start-up chain over the home,
 * which lists the app's categories.
 */
public class AppsBuilderMain extends Activity {
	private AppsBuilderApplication app;
	private TextView content;

	public interface OnABModeListener {
		public abstract void callback(ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		content = new TextView(this);
		setContentView(content);
		app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			public void callback(ABMode mode) {
				// A PUSH launch loads nothing, which leaves a bare host activity.
				if (mode != ABMode.PUSH) {
					loadApp();
				}
			}
		});
	}

	private void loadApp() {
		String url = app.getServer() + String.format(getString(R.string.app_json), AppsBuilderApplication.getAppId(this));
		Utilities.getRemoteFile(this, url, null, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData data) {
				// Only a body that arrived is cached, so a failed download leaves the previous
				// cache file untouched; parseJson still turns that null body into a null app JSON.
				if (data._result != null) {
					Utilities.setCacheJsonFile(AppsBuilderMain.this, data._result);
				}
				AppsBuilderApplication.setJsonApp(AppsBuilderMain.this, Utilities.parseJson(data._result));
				// The listener runs on the download thread, so start, which changes views, is
				// posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						start(AppsBuilderApplication.getJsonApp(AppsBuilderMain.this));
					}
				});
			}
		}, false);
	}

	private void start(JSONObject json) {
		// On FAILED the bar is shown and start returns, so no authentication or later step runs.
		if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
			app.getAbMessageBar(this, false).show("The app could not be loaded.", "OK", -1, null);
			return;
		}
		JSONArray categories = json.optJSONArray("categories");
		StringBuilder titles = new StringBuilder();
		// For categories [{"title":"News"},{"title":"Shop"}] the text becomes "News\nShop\n".
		for (int x = 0; x < categories.length(); x++) {
			titles.append(categories.optJSONObject(x).optString("title")).append('\n');
		}
		content.setText(titles);

		app.checkForAuth(this);
		// content is the page hidden behind any login prompt, and true marks the home, where the
		// prompt's no button is hidden.
		app.checkAuthApp(this, content, json, new OnABAuthListener() {
			public void onAuthListener(ABResult result) {
				if (result == ABResult.SUCCESS) {
					// Results after authentication are not checked, so each step starts once the
					// previous one calls back, whatever its outcome.
					app.promoPopup(AppsBuilderMain.this, new OnJobCompleteListener() {
						public void callback(ABResult result) {
							app.mailingList(AppsBuilderMain.this, new OnJobCompleteListener() {
								public void callback(ABResult result) {
									app.beacons(AppsBuilderMain.this, new OnJobCompleteListener() {
										public void callback(ABResult result) {
										}
									});
								}
							});
						}
					});
				}
			}
		}, true);
	}
}
