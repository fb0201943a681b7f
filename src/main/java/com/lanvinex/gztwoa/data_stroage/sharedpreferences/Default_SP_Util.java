/*
 * Keeps two small values in private SharedPreferences files: the splash version and the last login
 * name. The file name and the key for each come from string resources. Every call looks the file
 * up again through the given context. Writes use commit, so the returned boolean says whether the
 * write reached storage.
 */
package com.lanvinex.gztwoa.data_stroage.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvinex.gztwoa.R;

public class Default_SP_Util {

	/**
	 * 判断存储的 splash 版本号是否与给定的一致
	 * 
	 * @param mContext
	 * @param strSplashVersion
	 */
	public static boolean getSplashVersion(Context mContext, String strSplashVersion) {

		boolean bResult = false;
		String strVersion = "";
		SharedPreferences preferences = mContext.getSharedPreferences(
				mContext.getString(R.string.SPLASH), Context.MODE_PRIVATE);
		strVersion = preferences.getString(
				mContext.getString(R.string.SPLASH_strVERSION), "");
		// A version that was never saved reads as an empty string, and a null strSplashVersion
		// makes equals return false.
		if (strVersion.equals(strSplashVersion)) {
			bResult = true;
		}
		return bResult;
	}

	/**
	 * 表示存储现在的版本号
	 * 
	 * @param mContext
	 * @param strSplashVersion
	 */
	public static boolean setSplashVersion(Context mContext,
			String strSplashVersion) {

		boolean bResult = false;
		SharedPreferences preferences = mContext.getSharedPreferences(
				mContext.getString(R.string.SPLASH), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(mContext.getString(R.string.SPLASH_strVERSION),
				strSplashVersion);
		// commit writes synchronously and returns whether it succeeded.
		bResult = editor.commit();
		return bResult;
	}

	public static boolean clearSplashVersion(Context mContext) {

		boolean bResult = false;
		SharedPreferences preferences = mContext.getSharedPreferences(
				mContext.getString(R.string.SPLASH), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Clears every key in the SPLASH file, not only the version.
		editor.clear();
		bResult = editor.commit();
		return bResult;
	}

	/**
	 * 保存最后登录的账号名字
	 * 
	 * @param mContext
	 * @param strLoginName
	 * @return
	 */
	public static boolean putLoginName(Context mContext, String strLoginName) {

		boolean bResult = false;
		SharedPreferences preferences = mContext.getSharedPreferences(
				mContext.getString(R.string.LAST_LOGIN_NAME),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(mContext.getString(R.string.LAST_LOGIN_NAME),
				strLoginName);
		bResult = editor.commit();
		return bResult;
	}

	/**
	 * Get Last Login name
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getLoginName(Context mContext) {

		String strResult = null;
		SharedPreferences preferences = mContext.getSharedPreferences(
				mContext.getString(R.string.LAST_LOGIN_NAME),
				Context.MODE_PRIVATE);
		// Returns an empty string, never null, when no name has been saved.
		strResult = preferences.getString(
				mContext.getString(R.string.LAST_LOGIN_NAME), "");
		return strResult;
	}

}
