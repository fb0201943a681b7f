/*
 * Shows a short toast from either a string or a string resource id.
 */
package com.lanvinex.gztwoa.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void show(Context mContext, String strMsg) {
		Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * An int goes to this resource overload, so a number meant to be displayed must be turned into
	 * a String first.
	 */
	public static void show(Context mContext, int nResId) {
		Toast.makeText(mContext, nResId, Toast.LENGTH_SHORT).show();
	}
}
