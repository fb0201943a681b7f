/*
 * Two string helpers for network data: one gunzips a byte array into UTF-8 text, the other
 * URL-encodes a value as UTF-8.
 */
package com.lanvinex.gztwoa.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

public class StringEnCodeUtil {

	/**
	 * 解压gzip数据为UTF-8字符串
	 */
	public static String uncompressToString(byte[] data) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		// The loop ends when read returns -1 at the end of the data; input that is not gzip throws
		// IOException to the caller.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * UTF-8 URL编码
	 */
	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this fallback to the raw value is not expected
			// to run.
			return value;
		}
	}
}
