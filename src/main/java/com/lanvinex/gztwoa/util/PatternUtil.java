/*
 * A quick check on the outer shape of JSON text.
 */
package com.lanvinex.gztwoa.util;

import java.util.regex.Pattern;

public class PatternUtil {

	/**
	 * Checks only that the text, with whitespace trimmed, starts with { and ends with }, or starts
	 * with [ and ends with ]; DOTALL lets .* span line breaks.
	 */
	private static final Pattern JSON = Pattern.compile("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", Pattern.DOTALL);

	/**
	 * 是否为JSON对象或数组; null is not.
	 */
	public static boolean isJson(String str) {
		return str != null && JSON.matcher(str).matches();
	}
}
