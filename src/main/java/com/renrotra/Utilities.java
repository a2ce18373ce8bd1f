/*
 * Static helpers for the launcher and the application: a threaded HTTP fetch, used by every
 * request in this file and by the launcher, JSON parsing, the cached copy of the app JSON, device
 * registration and the login overlay. Answers arrive on the download thread, so callers that touch
 * views post their work to the main thread first. The login flow builds on the overlay helpers:
 * inflateLoginView adds the prompt, prepareDialogStyle dims and blocks the page behind it,
 * prepareRunnableAuth wires yes and no, and checkForAppAuth sends the credentials and settles the
 * result.
 */
package com.renrotra;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renrotra.AppsBuilderApplication.DownloadData;
import com.renrotra.AppsBuilderApplication.OnABAuthListener;
import com.renrotra.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.renrotra.AppsBuilderApplication.OnSuccessListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

	/** Only named by OnAsyncDownloadQueueCompleteListener; nothing queues file requests yet. */
	public static final class FileRequestQueue {
	}

	/**
	 * Runs on a thread of its own: a GET when data is null, else a form-encoded POST of data. The
	 * body, or null on failure, goes in _result, and the listener is called on that thread.
	 */
	public static void getRemoteFile(final Context context, final String sUrl, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean cache) {
		// The call returns before the request is made, so the answer reaches callers only through
		// the listener.
		new Thread(new Runnable() {
			public void run() {
				DownloadData download = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(sUrl).openConnection();
					// Setting doOutput makes HttpURLConnection send a POST; with no data nothing
					// is written and the default GET is used.
					if (data != null) {
						StringBuilder form = new StringBuilder();
						for (String key : data.keySet()) {
							form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(data.get(key), "UTF-8"));
						}
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write(form.toString().getBytes("UTF-8"));
						out.close();
					}
					// getInputStream throws IOException for error statuses such as 404 as well as
					// for network failures, so those also leave _result null.
					download._result = new String(connection.getInputStream().readAllBytes(), "UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The listener is called whether or not the request worked, so it has to check
				// _result for null.
				if (listener != null) {
					listener.onAsyncDownloadComplete(download);
				}
			}
		}).start();
	}

	/** The parsed object, or null when the text is missing or not a JSON object. */
	public static JSONObject parseJson(String text) {
		if (text != null) {
			try {
				return new JSONObject(text);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, and that counts as
		// unavailable.
		return (network != null) && network.isConnected();
	}

	/** Asks the server for an id only while none is stored. */
	public static void registerDevice(final Activity activity) {
		if (TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
			AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
			String url = app.getServer() + String.format(activity.getString(R.string.device_register), AppsBuilderApplication.getAppId(activity));
			HashMap<String, String> data = new HashMap<String, String>();
			// The server gets the device model and OS release as form fields.
			data.put("model", Build.MODEL);
			data.put("os", Build.VERSION.RELEASE);
			getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
				public void onAsyncDownloadComplete(DownloadData result) {
					JSONObject answer = parseJson(result._result);
					if (answer != null) {
						// optString gives "" when the answer has no id, which keeps the isEmpty
						// check true, so a later call asks again, just as it does after a failed
						// request.
						AppsBuilderApplication.setAppsBuilderId(activity, answer.optString("id"));
					}
				}
			}, false);
		}
	}

	private static File cacheJsonFile(Context context) {
		// The file sits under the app's cache directory, in a folder named from the path_cache
		// pattern filled with the app_id resource.
		return new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)) + "/app.json");
	}

	public static void setCacheJsonFile(Context context, String json) {
		File file = cacheJsonFile(context);
		// The folders are made first because FileOutputStream can't create missing ones; a write
		// failure is only printed.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The app JSON kept by the start, or "" when there is none. */
	public static String getCacheJsonFile(Context context) {
		try {
			return new String(Files.readAllBytes(cacheJsonFile(context).toPath()), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// The window token comes from the focused view, so with nothing focused nothing is done.
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// optJSONObject gives null when mailing_list is absent or is not an object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	public static View inflateLoginView(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Inflating against content with attachToRoot false gives the view layout params for
		// content; addView then puts it last, above the page. Each call adds another copy.
		View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
		content.addView(view);
		return view;
	}

	/** Dims the page behind the view, keeps touches from reaching it and brings the view on top. */
	public static void prepareDialogStyle(Activity activity, View view) {
		// 0xAA000000 is black at alpha 170 of 255, about two thirds opaque.
		view.setBackgroundColor(0xAA000000);
		// A clickable view consumes touches, so taps don't reach the page beneath it.
		view.setClickable(true);
		view.bringToFront();
	}

	/**
	 * The view must still be attached, because its parent is cast and used directly.
	 */
	private static void removeView(View view) {
		((ViewGroup) view.getParent()).removeView(view);
	}

	/** On the home the no button is hidden, so the prompt can't be skipped there. */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean isHome) {
		// Yes leaves the prompt in place; the yes runnable decides when it goes.
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yes.run();
			}
		});
		View noButton = view.findViewById(R.id.no);
		noButton.setVisibility(isHome ? View.GONE : View.VISIBLE);
		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The prompt is removed before no runs, so the callback already sees it gone.
				removeView(view);
				no.run();
			}
		});
	}

	/**
	 * Puts the login prompt over the page, which stays hidden until the server accepts the email
	 * and password.
	 */
	public static void checkForAppAuth(final Activity activity, final View page, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		final View view = inflateLoginView(activity);
		prepareDialogStyle(activity, view);
		final EditText email = (EditText) view.findViewById(R.id.email);
		final EditText password = (EditText) view.findViewById(R.id.password);
		// Both fields are set visible, and the page goes INVISIBLE, keeping its place in the
		// layout, until a login succeeds.
		email.setVisibility(View.VISIBLE);
		password.setVisibility(View.VISIBLE);
		page.setVisibility(View.INVISIBLE);

		prepareRunnableAuth(activity, view, new Runnable() {
			public void run() {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("email", email.getText().toString());
				data.put("password", password.getText().toString());
				// The device id stored by registerDevice is sent with the credentials.
				data.put("id", AppsBuilderApplication.getAppsBuilderId(activity));
				String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId(activity));
				getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
					public void onAsyncDownloadComplete(DownloadData result) {
						final JSONObject answer = parseJson(result._result);
						// The answer is parsed on the download thread, and the view changes are
						// handed to prepareRunnableMainThread.
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
							public void run() {
								// optBoolean is false when success is missing, so only an explicit
								// true logs in: the prompt goes, the page returns and the timeout
								// and logout button are set before the listener hears SUCCESS.
								if ((answer != null) && answer.optBoolean("success")) {
									removeView(view);
									page.setVisibility(View.VISIBLE);
									app.setTimeoutAuthentication(activity);
									app.setButtonLogout(activity, true, isHome);
									listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
								} else {
									// On failure the prompt stays and the listener is not called,
									// so the user can try again; a null answer means no parsable
									// body arrived, hence the connection message.
									String message = (answer != null) ? answer.optString("message") : "Check your internet connection";
									app.getAbMessageBar(activity, false).show(message, "OK", -1, null);
								}
							}
						});
					}
				}, false);
			}
		}, new Runnable() {
			public void run() {
				listener.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
			}
		}, isHome);
	}

	public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The logout button goes off at once, before the server answers.
		app.setButtonLogout(activity, false, false);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("id", AppsBuilderApplication.getAppsBuilderId(activity));
		String url = app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId(activity));
		// The listener gets the raw answer on the download thread.
		getRemoteFile(activity, url, data, listener, false);
	}

	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		// getDefaultAdapter is null on a device without Bluetooth; that case and a switched-off
		// adapter both give false, and the listener is called before verifyBluetooth returns.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		listener.callback((adapter != null) && adapter.isEnabled());
	}
}
