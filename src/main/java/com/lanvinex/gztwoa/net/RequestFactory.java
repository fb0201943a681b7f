/*
 * Builds the POST requests this app sends to its server, either as Volley requests of type
 * HttpRequest4Zun1 or as a hand-written multipart upload over HttpURLConnection. Both paths take
 * headers from the same getters: app version, server-adjusted time, gzip, and the user id and
 * token fields for signed calls. Signed calls also get an MD5 signature added to their parameter
 * map by encryptionParams. Static fields cache values read from shared preferences on first use,
 * and cleanCache resets them and clears the stored user info so later calls reload them.
 */
package com.lanvinex.gztwoa.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;
import com.lanvinex.gztwoa.model.UploadFile;
import com.lanvinex.gztwoa.net.encryption.AES256Cipher;
import com.lanvinex.gztwoa.net.encryption.Md5Encode;
import com.lanvinex.gztwoa.util.PhoneStateUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class RequestFactory {

	/**
	 * Lazily filled caches: null means not loaded yet, and a loaded value stays until cleanCache
	 * runs.
	 */
	private static String SALT,VERSION,UID,TOKENID,TOKEN,CORETOKEN,UN_LOCK_CORETOKEN,PSW,IMEI;
	/**
	 * Offset in seconds added to the local clock; a value of 0 is treated as not loaded, so the
	 * getter rereads preferences whenever it is zero.
	 */
	private static long TIME_DIFFERENCE;
	/**
	 * Connect timeout in milliseconds; within this class only upLoadFile applies it.
	 */
	public static int TIME_OUT = 10000;

	/**
	 * 返回 不加密 网络请求request
	 * @param mContext
	 * @param url	请求接口
	 * @param clazz
	 * @param paramsMap	请求参数TreeMap
	 * @param listener
	 * @param errlistener
	 * @param <T>
	 * @return
	 */
	public static <T>HttpRequest4Zun1<T> withoutEncryption(Context mContext, String url, Class<T> clazz,
	TreeMap<String, String> paramsMap, Response.Listener<T> listener, Response.ErrorListener errlistener){
		// Passing false leaves UID, TOKEN and TOKENID out of the headers, and the parameters go
		// out as given, with no strHash, nTokenID or T.
		TreeMap<String, String> headerMap = getHeaderMap(mContext,false);
		return new HttpRequest4Zun1<T>(Request.Method.POST,url,headerMap,paramsMap,clazz,listener,errlistener);
	}

	public static <T>HttpRequest4Zun1<T> sendRequest(Context mContext, String url, Class<T> clazz,
			TreeMap<String, String> paramsMap, Response.Listener<T> listener, Response.ErrorListener errlistener){
		TreeMap<String, String> headerMap = getHeaderMap(mContext,true);
		// encryptionParams writes into the map, so a null map is replaced first; a caller's map is
		// changed in place and gains strHash, nTokenID and T.
		if(paramsMap==null)	paramsMap = new TreeMap<String, String>();
		encryptionParams(mContext, paramsMap);
		return new HttpRequest4Zun1<T>(Request.Method.POST,url,headerMap,paramsMap,clazz,listener,errlistener);
	}

	/**
	 * 上传文件方法
	 * @param strUrl	网络请求地址
	 * @param paramsmap	请求参数封装集合
	 * @param uploadFiles	文件列表(支持多文件同时上传)
	 * @return
	 */
	public static String upLoadFile(Context mContext, String strUrl, TreeMap<String, String> paramsmap, List<UploadFile> uploadFiles) {
		InputStream inputStream = null ;
		DataOutputStream outputStream = null;
		ByteArrayInputStream fileInputStream = null;
		try {
			String resultString = null;
			String end = "\r\n";
			String twoHyphens = "--";
			String boundary = UUID.randomUUID().toString();
			if(paramsmap==null)paramsmap = new TreeMap<String, String>();
			// Signing happens before the body is written, so strHash, nTokenID and T go out as
			// ordinary form fields.
			encryptionParams(mContext, paramsmap);
			URL url = new URL(strUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setConnectTimeout(TIME_OUT);		//设置连接超时
			con.setRequestProperty("TIME", getTime(mContext));
			con.setRequestProperty("UID", getUID(mContext));
			con.setRequestProperty("TOKENID", getTOKENID(mContext));
			con.setRequestProperty("TOKEN", getTOKEN(mContext));
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type", "multipart/form-data"+";boundary="+ boundary);
			outputStream = new DataOutputStream(con.getOutputStream());

			StringBuffer partHeader = new StringBuffer();
			// Each parameter becomes one part: a boundary line, a disposition header ending in a
			// blank line, the UTF-8 value, then CRLF; partHeader is cleared after each entry so
			// headers do not pile up.
			for (Map.Entry<String,String> entry : paramsmap.entrySet()) {
				partHeader.append(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", entry.getKey()));
				outputStream.writeBytes(twoHyphens + boundary + end);
				outputStream.writeBytes(partHeader.toString());
				byte[] data = entry.getValue().getBytes(Charset.forName("UTF-8"));
				outputStream.write(data);
				outputStream.writeBytes(end);
				partHeader.delete(0, partHeader.length());
			}

			// uploadFiles must not be null. File parts carry no Content-Type header, and their
			// bytes are copied from the in-memory array 1024 at a time.
			for (UploadFile file : uploadFiles) {
				outputStream.writeBytes(twoHyphens + boundary + end);
				outputStream.write(("Content-Disposition: form-data; " +
						"name=\"" + file.getStrName() + "\"; " +
						"filename=\"" + file.getStrFileName() + "\"" + end).getBytes(Charset.forName("UTF-8")));
				outputStream.writeBytes(end);
				byte[] buffer = new byte[1024];
				int len;
				fileInputStream = new ByteArrayInputStream(file.getFileBytes());
				while ((len = fileInputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}
				outputStream.writeBytes(end);
			}
			// The closing delimiter is the boundary followed by two hyphens, which ends the
			// multipart body.
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + end );
			outputStream.flush();

			con.getOutputStream().flush();
			// HttpURLConnection throws an IOException here for error statuses, which lands in the
			// IOException catch; of the statuses that return normally, only 200 produces a result
			// and any other leaves the result null.
			inputStream = con.getInputStream();
			int responseCode = con.getResponseCode();
			if (responseCode == 200) {
				// No Content-Encoding means the body is read byte by byte and decoded as UTF-8;
				// "gzip" means it is buffered whole and then inflated; any other encoding leaves
				// the result null.
				String str = con.getContentEncoding();
				if (str == null) {
					ByteArrayOutputStream strAppend = new ByteArrayOutputStream();
					int c;
					while( (c=inputStream.read())!=-1 ){
						strAppend.write(c);
					}
					resultString = strAppend.toString("UTF-8");
				} else if (str.equals("gzip")) {
					byte[] buffer = new byte[1024];
					ByteArrayOutputStream compressed = new ByteArrayOutputStream();
					int i = -1;
					while ( (i = inputStream.read(buffer)) != -1 ) {
						compressed.write(buffer, 0, i);
					}
					byte[] compressedBytes = compressed.toByteArray();
					// An empty gzip body returns null at once, and the finally block still closes
					// the streams.
					if (compressedBytes == null || compressedBytes.length == 0) return null;

					ByteArrayOutputStream uncompressed = new ByteArrayOutputStream();
					ByteArrayInputStream compressedInput = new ByteArrayInputStream(compressedBytes);
					GZIPInputStream gzipInputStream = null;
					try {
						gzipInputStream = new GZIPInputStream(compressedInput);
						byte[] gzipBuffer = new byte[256];
						while(true) {
							int n = gzipInputStream.read(gzipBuffer);
							if (n < 0) break;
							uncompressed.write(gzipBuffer, 0, n);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// This branch decodes with the platform default charset rather than naming
					// UTF-8.
					resultString = uncompressed.toString();
				}
			}
			outputStream.close();
			inputStream.close();
			if (fileInputStream != null)
				fileInputStream.close();
			con.disconnect();
			return resultString;
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return "请求超时";
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "连接超时";
		} catch (IOException e) {
			e.printStackTrace();
			return "网络断开";
		}finally{
			try {
				if(outputStream!=null)
					outputStream.close();
				if(inputStream!=null)
					inputStream.close();
				if(fileInputStream!=null)
					fileInputStream.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 设置请求 *encodeing 等
	 * @param mContext
	 * @param islogined 是否登陆状态
	 * @return
	 */
	private static TreeMap<String, String> getHeaderMap(Context mContext,boolean islogined) {
		// TreeMap keeps the headers sorted by key.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("Version", getVersion(mContext));
		map.put("TIME", getTime(mContext));
		map.put("Accept-Encoding", "gzip");
		if (islogined) {
			map.put("UID", getUID(mContext));
			map.put("TOKEN", getTOKEN(mContext));
			map.put("TOKENID", getTOKENID(mContext));
		}
		return map;
	}

	/**
	 * 计算签名 strHash，并将 strHash、nTokenID 和时间 T 加入请求参数
	 * @param mContext
	 * @param paramsMap
	 */
	private static void encryptionParams(Context mContext, TreeMap<String, String> paramsMap) {
		// The signed string is token id, decrypted core token, time, user id, then the parameters
		// in key order. For example, token id 7, core token abc, time 1000, uid 5 and params {a=1,
		// b=2} give "7abc10005a=1&b=2", which is then MD5-hashed.
		StringBuffer params = new StringBuffer();
		params.append(getTOKENID(mContext));
		try {
			// If decryption fails, the error is only logged, the core token is left out of the
			// signed string and the request is still built.
			params.append(getUN_LOCK_CORETOKEN(mContext));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String time = getTime(mContext);
        params.append(time);
		params.append(getUID(mContext));
		Iterator<Map.Entry<String, String>> iterator = paramsMap.entrySet().iterator();
		int nIndex = 0;
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String key = entry.getKey();
			String value = entry.getValue();
			// Null or empty values are left out of the signed string but stay in the map, so they
			// are still sent.
			if (value != null && !"".equals(value)) {
				params.append(key).append("=").append(StringEnCodeUtil.urlEncode(value));
				// The separator is decided by the entry's position in the whole map, counting
				// entries that were skipped.
				if (nIndex + 1 < paramsMap.size()) {
					params.append("&");
				}
			}
			nIndex++;
		}
		String strAppend = params.toString();
		String strHash = Md5Encode.generatePassword(strAppend);
		// These fields are added after hashing, so they are not signed themselves; reusing time
		// keeps T equal to the time that was signed.
		paramsMap.put("strHash", strHash);
		paramsMap.put("nTokenID", getTOKENID(mContext));
		paramsMap.put("T",time);
	}


	private static String getVersion(Context mContext) {
		// Built once as "Android_" plus the app's version name, then reused until cleanCache.
		if (VERSION == null || "".equals(VERSION)) {
			String VersionName = PhoneStateUtil.getVersionName(mContext);
			StringBuffer stbfer=new StringBuffer();
			stbfer.append("Android_").append(VersionName);
			VERSION=stbfer.toString();
		}
		return VERSION;
	}

	/**
	 * 清除缓存的用户信息
	 * @param mContext
	 */
	public static void cleanCache(Context mContext){
		// Nulling the caches makes the next getter call reread preferences, which
		// UserInfo_SF_Util.clean has just cleared.
		SALT = null;
		VERSION = null;
		UID = null;
		TOKENID = null;
		TOKEN = null;
		CORETOKEN = null;
		UN_LOCK_CORETOKEN = null;
		PSW = null;
		IMEI = null;
		TIME_DIFFERENCE = 0;
        UserInfo_SF_Util.clean(mContext);
	}

	public static String getTime(Context mContext) {
		// Seconds since the epoch plus the server offset; for example, local 1000 with offset -30
		// gives "970".
		long localtime = System.currentTimeMillis()/1000;
		return Long.toString(localtime+getTIME_DIFFERENCE(mContext));
	}

	public static String getUID(Context mContext) {
		if(UID == null){
			// Whatever getInt returns for a missing key is stored as text and cached.
			UID = String.valueOf(UserInfo_SF_Util.getInt(mContext, R.string.GZTWOA_nUserId));
		}
		return UID;
	}

	public static String getTOKENID(Context mContext) {
		if(TOKENID == null){
			TOKENID = String.valueOf(UserInfo_SF_Util.getInt(mContext, R.string.GZTWOA_nTokenId));
		}
		return TOKENID;
	}

	public static String getTOKEN(Context mContext) {
		if(TOKEN == null){
			// String.valueOf turns a null string into "null", which is then cached as non-null and
			// not reread until cleanCache.
			TOKEN = String.valueOf(UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_strToken));
		}
		return TOKEN;
	}

	public static String getCORETOKEN(Context mContext) {
		if(CORETOKEN == null){
			CORETOKEN = String.valueOf(UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_strCoreToken));
		}
		return CORETOKEN;
	}

	public static String getUN_LOCK_CORETOKEN(Context mContext) throws InvalidKeyException,
			UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		if(UN_LOCK_CORETOKEN == null){
			// Decrypts the stored core token using the stored password as key; if it throws, the
			// field stays null and the next call tries again.
			UN_LOCK_CORETOKEN = AES256Cipher.AES_Decode(getCORETOKEN(mContext), getPSW(mContext));
		}
		return UN_LOCK_CORETOKEN;
	}

	public static String getPSW(Context mContext) {
		if(PSW == null){
			PSW = String.valueOf(UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_strPsw));
		}
		return PSW;
	}

	public static long getTIME_DIFFERENCE(Context mContext) {
		if(TIME_DIFFERENCE == 0){
			TIME_DIFFERENCE = UserInfo_SF_Util.getLong(mContext, R.string.GZTWOA_lTime);
		}
		return TIME_DIFFERENCE;
	}

	public static String getSALT(Context mContext) {
		if(SALT == null){
			SALT = String.valueOf(UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_strSalt));
		}
		return SALT;
	}

	public static String getIMEI(Context mContext) {
		if(IMEI == null){
			// Read from PhoneStateUtil once and cached like the preference values.
			IMEI = PhoneStateUtil.getIMEI(mContext);
		}
		return IMEI;
	}

}
