/*
 * Checks the beacon table and the image loader against the served app JSON and the stub server.
 * beacons reads the table back as id, enabled flag and message for each row, joined by '|'.
 */
package com.renrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.renrotra.AppsBuilderApplication.ABResult;
import com.renrotra.AppsBuilderApplication.OnJobCompleteListener;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DataTest extends AppTest {

	private static String beacons(Context context) {
		// Each read opens its own adapter and closes it afterwards.
		DBBeaconsAdapter db = new DBBeaconsAdapter(context).open();
		Cursor cursor = db.getAllBeacons();
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext()) {
			// Row 1, enabled, "Welcome to the shop" becomes "11Welcome to the shop|".
			rows.append(cursor.getInt(cursor.getColumnIndex("_id"))).append(cursor.getInt(cursor.getColumnIndex("enabled"))).append(cursor.getString(cursor.getColumnIndex("message"))).append('|');
		}
		db.close();
		return rows.toString();
	}

	@Test
	public void beaconsAreStoredThenDisabledOrUpdated() throws Exception {
		AppsBuilderMain activity = pushActivity();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		JSONObject json = servedAppJson();
		final ABResult[] result = new ABResult[1];
		// The JSON is set directly because a pushed launcher loads nothing.
		AppsBuilderApplication.setJsonApp(activity, json);
		app.beacons(activity, new OnJobCompleteListener() {
			public void callback(ABResult value) {
				result[0] = value;
			}
		});
		assertEquals(ABResult.SUCCESS, result[0]);
		assertEquals("11Welcome to the shop|21Today's offers are at the counter|", beacons(activity));

		JSONArray list = json.getJSONArray("beacons");
		// The second beacon is dropped and the first one's message changed.
		list.remove(1);
		list.getJSONObject(0).put("message", "Welcome back");
		AppsBuilderApplication.setJsonApp(activity, json);
		result[0] = null;
		app.beacons(activity, new OnJobCompleteListener() {
			public void callback(ABResult value) {
				result[0] = value;
			}
		});
		assertEquals(ABResult.SUCCESS, result[0]);
		// The dropped beacon's row stays but its enabled flag is now 0, and the first row is
		// updated in place.
		assertEquals("11Welcome back|20Today's offers are at the counter|", beacons(activity));
	}

	@Test
	public void anImageLoadsAsABitmapAndStaysInMemory() throws Exception {
		AppsBuilderMain activity = pushActivity();
		String url = ((AppsBuilderApplication) activity.getApplication()).getServer() + "img/logo.png";
		ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
		final Bitmap[] bitmap = new Bitmap[1];
		loader.get(url, new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
				bitmap[0] = container.getBitmap();
			}

			public void onErrorResponse(VolleyError error) {
			}
		});
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return bitmap[0] != null;
			}
		});
		// The served image is 16 pixels wide.
		assertEquals(16, bitmap[0].getWidth());
		// 0 and 0 match the unscaled size that get(url, listener) asks for, so this checks the
		// same cache entry.
		assertTrue(loader.isCached(url, 0, 0));
	}
}
