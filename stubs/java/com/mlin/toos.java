/*
 * Stand-in for the ad SDK's entry point. Ad services are not rebuilt here: initAD shows no ad and
 * only logs that the launcher asked for one.
 */
package com.mlin;

import android.app.Activity;
import android.util.Log;

public class toos {

	public static void initAD(Activity activity) {
		Log.i("toos", "ad stand-in: no ad for " + activity.getClass().getSimpleName());
	}
}
