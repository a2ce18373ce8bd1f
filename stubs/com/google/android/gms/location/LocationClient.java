package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for the Play-services LocationClient: the location service is not to be had here.
 * Only the constructor and connect() that the app calls; connecting just records it.
 */
public class LocationClient {
	private boolean connected;

	public LocationClient(Context context) {
	}

	public void connect() {
		connected = true;
	}
}
