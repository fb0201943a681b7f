/*
 * Reads the current display width in pixels from the context's resources.
 */
package com.lanvinex.gztwoa.util;

import android.content.Context;

public class WidgetSizeUtil {

	/**
	 * 屏幕宽度(px)
	 */
	public static int getScreenWidth(Context mContext) {
		return mContext.getResources().getDisplayMetrics().widthPixels;
	}
}
