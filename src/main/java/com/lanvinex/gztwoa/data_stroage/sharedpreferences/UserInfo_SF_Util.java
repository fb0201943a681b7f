/*
 * Stores the user's profile and generic typed values in one private SharedPreferences file named
 * by R.string.GZTWOA, with every key given as a string resource id. The file handle is cached in a
 * static field on first use, and later calls reuse it whatever context they pass. localizeUserInfo
 * copies a UserInfo field by field through setString and setInt, and clean erases the whole file.
 * Each setter commits its own edit synchronously and returns what commit reports.
 */
package com.lanvinex.gztwoa.data_stroage.sharedpreferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.model.UserInfo;

import java.util.Set;

public class UserInfo_SF_Util {

	/**
	 * Null until getInstance first runs, and never reset by this class.
	 */
	private static SharedPreferences preferences;

	/**
	 * Every accessor calls this first because the methods then read the static field directly,
	 * which would be null before the first call.
	 */
	private static SharedPreferences getInstance(Context mContext) {
		if (null == preferences) {
			preferences = mContext.getSharedPreferences(
					mContext.getString(R.string.GZTWOA), Context.MODE_PRIVATE);
		}
		return preferences;
	}

	/**
	 * 将个人信息 存储进入SharedPreferences
	 * 
	 * @param mContext
	 * @param userInfo
	 * @return
	 */
	public static boolean localizeUserInfo(Context mContext, UserInfo userInfo) {
		// "真实姓名"
		getInstance(mContext);
		// Each field is a separate commit. String fields that are null or empty are skipped by
		// setString, so the value stored earlier stays, while int fields always overwrite.
		setString(mContext, R.string.GZTWOA_USER_strRealName,
				userInfo.getStrRealName());
		// "昵称"
		setString(mContext, R.string.GZTWOA_USER_strNickName,
				userInfo.getStrNickName());
		// "性别"
		setInt(mContext, R.string.GZTWOA_USER_nGender,
				userInfo.getnGender());
		setString(mContext, R.string.GZTWOA_USER_strGender,
				userInfo.getStrGender());
		// "生日"
		setInt(mContext, R.string.GZTWOA_USER_nBirthday,
				userInfo.getnBirthday());
		// "证件号码"
		setString(mContext, R.string.GZTWOA_USER_strIdNum,
				userInfo.getStrIDCard());
		// "民族"
		setInt(mContext, R.string.GZTWOA_USER_nNationlityId,
				userInfo.getnNationalityID());
		// "电话号码"
		setString(mContext, R.string.GZTWOA_USER_strMobile,
				userInfo.getStrMobile());
		// "民族名字" 
		setString(mContext, R.string.GZTWOA_USER_strNationlity,
				userInfo.getStrNationality());
		// "籍贯ID"
		setInt(mContext, R.string.GZTWOA_USER_nHometown,
				userInfo.getnHomeTownID());
		// "籍贯名称" 
		setString(mContext, R.string.GZTWOA_USER_strHometown,
				userInfo.getStrHomeTown());
		// "文化程度ID"
		setInt(mContext, R.string.GZTWOA_USER_nEducationId,
				userInfo.getnDegreeID());
		// "文化程度名称" 
		setString(mContext, R.string.GZTWOA_USER_strEducation,
				userInfo.getStrDegree());
		// "公司名称" 
		setString(mContext, R.string.GZTWOA_USER_strUnit,
				userInfo.getStrWorkUnit());
		// "联系地址" 
		setString(mContext, R.string.GZTWOA_USER_strAddress,
				userInfo.getStrAddress());
		// "区域ID"
		setInt(mContext, R.string.GZTWOA_USER_nAreaId,
				userInfo.getnAreaID());
		// "区域名称" 
		setString(mContext, R.string.GZTWOA_USER_strArea,
				userInfo.getStrArea());
		// "职位" 
		setString(mContext, R.string.GZTWOA_USER_strProfession,
				userInfo.getStrPosition());
		// "邮箱" 
		setString(mContext, R.string.GZTWOA_USER_strEmail,
				userInfo.getStrEmail());
		// "用户头像" 
		setString(mContext, R.string.GZTWOA_USER_strPhoto,
				userInfo.getStrAvatar());

		// Returns true regardless of what the individual commits returned.
		return true;
	}

	/**
	 * 清空SharedPreference
	 * 
	 * @param mContext
	 * @return
	 */
	public static boolean clean(Context mContext) {

		boolean bResult = false;
		getInstance(mContext);
		// Removes every key in the file, including values written through the generic setters.
		bResult = preferences.edit().clear().commit();
		return bResult;
	}

	/**
	 * 获取int
	 * 
	 * @param mContext
	 * @param nResId
	 * @return
	 */
	public static int getInt(Context mContext, int nResId) {

		int nResult = 0;
		getInstance(mContext);
		// A key never written reads as 0. The other getters fall back the same way: "" for
		// strings, false, 0 for long, 0.0f for float, and null for string sets.
		nResult = preferences.getInt(mContext.getString(nResId), 0);
		return nResult;
	}

	/**
	 * 获取string
	 * 
	 * @param mContext
	 * @param nResId
	 * @return
	 */
	public static String getString(Context mContext, int nResId) {

		String strResult = null;
		getInstance(mContext);
		strResult = preferences.getString(mContext.getString(nResId), "");
		return strResult;
	}

	/**
	 * 获取boolean
	 * 
	 * @param mContext
	 * @param nResId
	 * @return
	 */
	public static boolean getBoolean(Context mContext, int nResId) {

		boolean bReuslt = false;
		getInstance(mContext);
		bReuslt = preferences.getBoolean(mContext.getString(nResId), false);
		return bReuslt;
	}

	/**
	 * 获取long
	 */
	public static long getLong(Context mContext, int nResId) {

		long lReuslt = 0l;
		getInstance(mContext);
		lReuslt = preferences.getLong(mContext.getString(nResId), 0l);
		return lReuslt;
	}

	/**
	 * 获取float
	 */
	public static float getFloat(Context mContext, int nResId) {

		float fReuslt = 0.0f;
		getInstance(mContext);
		fReuslt = preferences.getFloat(mContext.getString(nResId), 0.0f);
		return fReuslt;
	}

	/**
	 * 获取Set<String>
	 */
	@SuppressLint("NewApi")
	public static Set<String> getStringSet(Context mContext, int nResId) {

		Set<String> ssReuslt = null;
		getInstance(mContext);
		// Returns null when the key was never written.
		ssReuslt = preferences.getStringSet(mContext.getString(nResId), null);
		return ssReuslt;
	}

	/**
	 * 保存int
	 */
	public static boolean setInt(Context mContext, int nResId, int value) {

		boolean bResuslt = false;
		getInstance(mContext);
		bResuslt = preferences.edit().putInt(mContext.getString(nResId), value)
				.commit();
		return bResuslt;
	}

	/**
	 * 保存long
	 */
	public static boolean setLong(Context mContext, int nResId, long value) {

		boolean bResuslt = false;
		getInstance(mContext);
		bResuslt = preferences.edit()
				.putLong(mContext.getString(nResId), value).commit();
		return bResuslt;
	}

	/**
	 * 保存float
	 */
	public static boolean setFloat(Context mContext, int nResId, float value) {

		boolean bResuslt = false;
		getInstance(mContext);
		bResuslt = preferences.edit()
				.putFloat(mContext.getString(nResId), value).commit();
		return bResuslt;
	}

	/**
	 * 保存string
	 */
	public static boolean setString(Context mContext, int nResId, String value) {

		boolean bResuslt = false;
		// Null or empty values are not written and the method returns false, so a stored string
		// cannot be blanked through this setter; clean removes it.
		if (null == value || "".equals(value)) {
			return bResuslt;
		}
		getInstance(mContext);
		bResuslt = preferences.edit()
				.putString(mContext.getString(nResId), value).commit();
		return bResuslt;
	}

	/**
	 * 保存boolean
	 */
	public static boolean setBoolean(Context mContext, int nResId, boolean value) {

		boolean bResuslt = false;
		getInstance(mContext);
		bResuslt = preferences.edit()
				.putBoolean(mContext.getString(nResId), value).commit();
		return bResuslt;
	}

	/**
	 * 保存Set<String>
	 */
	@SuppressLint("NewApi")
	public static boolean setStringSet(Context mContext, int nResId,
			Set<String> value) {

		boolean bResuslt = false;
		getInstance(mContext);
		// Stores the set under the resource key and commits it synchronously, like the other
		// setters.
		bResuslt = preferences.edit()
				.putStringSet(mContext.getString(nResId), value).commit();
		return bResuslt;
	}

}
