/*
 * Stand-in for the Baidu location SDK's LocationClient (a device location service that cannot be
 * had here). It takes the context the app hands it; no location is ever reported.
 */
package com.baidu.location;

import android.content.Context;

public class LocationClient {

	public LocationClient(Context context) {
	}
}
