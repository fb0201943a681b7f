/*
 * Static helpers that fill and fetch the title bar views inside an activity's layout, looking each
 * view up by id on the activity passed in.
 */
package com.lanvinex.gztwoa.widget;

import android.app.Activity;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvinex.gztwoa.R;

/**
 * 标题栏 (layout topbar) of an activity
 */
public class TopBar {

	public static void setTitle(Activity activity, int nResId) {
		// Resolves the string resource against the activity, then delegates to the String
		// overload.
		setTitle(activity, activity.getString(nResId));
	}

	public static void setTitle(Activity activity, String strTitle) {
		((TextView) activity.findViewById(R.id.tv_topbar_title)).setText(strTitle);
	}

	public static ImageButton getBack(Activity activity) {
		return (ImageButton) activity.findViewById(R.id.ibt_back);
	}
}
