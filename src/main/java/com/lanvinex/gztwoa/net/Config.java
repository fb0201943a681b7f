/*
 * Builds the server URLs the app opens and inspects URLs for navigation and error markers. Each
 * builder reads the stored login id and fetches the core token from RequestFactory itself. On any
 * exception it prints the trace and falls back to an empty token, so a URL is still returned.
 */
package com.lanvinex.gztwoa.net;

import android.content.Context;
import android.text.TextUtils;

import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class Config {
	public static final String TYPE_LEAGUE = "league";
	public static final String TYPE_FRIEND = "friend";
	public static final String TYPE_APP = "app";
	public static final String TYPE_MY = "my";
	public static final String TYPE_CHAT = "chat";
	public static final String REQUEST_URL = "https://server.example/MobileApi/";
	private static final String SERVER = "10.0.2.17";
	public static final String SERVER_EXTRANET = "server.example";// 外网地址
	public static final String SERVER_GUIWEN = "10.0.3.40";
	public static final String SERVER_URL = "https://server.example/Mobile/";

	public static final String getUrl(Context mContext, String strType) {
		String strUnLockToken = "";
		try {
			strUnLockToken = RequestFactory.getUN_LOCK_CORETOKEN(mContext);

		} catch (Exception e) {

			e.printStackTrace();

		}
		// Example: strType "chat", stored id 42 and token "abc" give SERVER_URL followed by
		// chat/index?loginid=42&logintoken=abc&isshow=1.
		String url = SERVER_URL
				+ strType
				+ "/index?loginid="
				+ UserInfo_SF_Util.getInt(mContext, R.string.GZTWOA_nTokenId)
				+ "&logintoken=" + strUnLockToken + "&isshow=1";
		return url;
	}

	public static final String appendUrl(Context mContext) {
		String strUnLockToken = "";
		try {
			strUnLockToken = RequestFactory.getUN_LOCK_CORETOKEN(mContext);

		} catch (Exception e) {

			e.printStackTrace();

		}
		// Starts with & rather than ?, so it must be appended to a URL that already has a query
		// string.
		return "&logintoken=" + strUnLockToken + "&loginid="
				+ UserInfo_SF_Util.getInt(mContext, R.string.GZTWOA_nTokenId);
	}

	public static final String appendChatUrl(Context mContext, int nFriendID){
		String strUnLockToken = "";
		try {
			strUnLockToken = RequestFactory.getUN_LOCK_CORETOKEN(mContext);

		} catch (Exception e) {

			e.printStackTrace();

		}

		// The chat URL carries ishidenav=1, so isNeedShow returns false for it.
		return SERVER_URL + String.format(Locale.getDefault(), "Chat/chat?ishidenav=1&fuserid=%s&loginid=%s&logintoken=%s",
				nFriendID, UserInfo_SF_Util.getInt(mContext, R.string.GZTWOA_nTokenId), strUnLockToken );
	}

	public static final String getUploadUrl(Context mContext, String strMethod) {

		String strUnLockToken = "";
		try {
			strUnLockToken = RequestFactory.getUN_LOCK_CORETOKEN(mContext);
		} catch (Exception e) {

			e.printStackTrace();
		}
		// Uses the same login pair as getUrl, but under Api/ with the method name and without
		// isshow.
		String url = SERVER_URL
				+ "Api/"
				+ strMethod
				+ "?loginid="
				+ UserInfo_SF_Util.getInt(mContext, R.string.GZTWOA_nTokenId)
				+ "&logintoken=" + strUnLockToken;
		return url;
	}

	/**
	 * url中是否存在字段 ishidenav = 1 或者 ishide = 1,以检测是否需要隐藏菜单栏
	 * 
	 * @param url
	 * @return 是否需要显示所有菜单
	 */
	public static final boolean isNeedShow(String url) {
		boolean result = true;
		if (!TextUtils.isEmpty(url)) {
			// Lowercased so that case variants such as IsHideNav=1 still match. A null or empty
			// url keeps the default of showing menus.
			String urlTemp = url.toLowerCase();
			if (urlTemp.contains("ishidenav=1") || urlTemp.contains("ishide=1")) {
				result = false;

			}
		}

		return result;
	}

	public static final String isNeedReLogin(String url) {
		// Returns an empty string when the url is empty or has no showerror message.
		String result = "";
		if (!TextUtils.isEmpty(url)) {
			String urlTemp = url.toLowerCase();
			if (urlTemp.contains("/mobile/mobile/showerror?message=")) {
				// Example: for .../mobile/mobile/showerror?message=bad%20token&x=1, start points
				// past the first = and end at the &, giving "bad token". The text is taken from
				// the lowercased copy, so the result is lowercase.
				int start = urlTemp.indexOf("=") + 1;
				int end = urlTemp.indexOf("&", start);
				// message may be the last parameter
				if (end < 0) {
					end = urlTemp.length();
				}
				try {
					result = URLDecoder.decode(urlTemp.substring(
							start, end),
							"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		}

		return result;
	}

	public static final String getRequestUrl(Context mContext, String strMethod) {
		// Unlike the other builders, adds no login id or token.
		String url = SERVER_URL + "Api/" + strMethod;

		return url;
	}
}
