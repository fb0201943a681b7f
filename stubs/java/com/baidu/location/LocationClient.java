/*
 * Stand-in for the Baidu location SDK's LocationClient (a device location service that cannot be
 * had here). It only holds the context the app hands it; no location is ever reported.
 */
package com.baidu.location;

import android.content.Context;

public class LocationClient {

	private final Context mContext;

	public LocationClient(Context context) {
		mContext = context;
	}
}
