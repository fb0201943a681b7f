/*
 * Reads the app's version name and the device id, turning failures into empty strings.
 */
package com.lanvinex.gztwoa.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class PhoneStateUtil {

	/**
	 * 版本名称, "" when the package cannot be read
	 */
	public static String getVersionName(Context mContext) {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 设备IMEI, "" when the system does not give it
	 */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context mContext) {
		try {
			// getDeviceId throws SecurityException without the phone-state permission; that
			// exception and a null id both come back as an empty string.
			String strIMEI = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return strIMEI == null ? "" : strIMEI;
		} catch (SecurityException e) {
			return "";
		}
	}
}
