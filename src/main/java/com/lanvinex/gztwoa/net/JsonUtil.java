/*
 * Parses a server reply string into ResultObj, turning any text PatternUtil does not accept as
 * JSON into a failed ResultObj.
 */
package com.lanvinex.gztwoa.net;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvinex.gztwoa.model.ResultObj;
import com.lanvinex.gztwoa.util.PatternUtil;

import java.lang.reflect.Type;

public class JsonUtil {
	/**
	 * 通用的 JSON返回值解析
	 * 
	 * @param jsonData
	 * @return ResultObj
	 */
	public static ResultObj getSimple(String jsonData) {

		ResultObj result;

		if (PatternUtil.isJson(jsonData)) {
			Type objType = new TypeToken<ResultObj>() {

			}.getType();
			Gson gson = new Gson();
			result = gson.fromJson(jsonData, objType);
		} else {
			// Setting nFlag to 0 and putting the raw text in strError lets callers handle non-JSON
			// replies through the same error path.
			result = new ResultObj();
			result.nFlag = 0;
			result.strError = jsonData;
		}
		return result;
	}
}
