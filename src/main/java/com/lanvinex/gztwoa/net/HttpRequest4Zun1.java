/*
 * Volley request that sends caller-supplied headers and form parameters and turns the reply body
 * into an instance of the given class with Gson. Volley calls parseNetworkResponse off the main
 * thread, then deliverResponse hands the parsed object to the success listener. Any parse failure
 * reaches the error listener as a ParseError instead.
 */
package com.lanvinex.gztwoa.net;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

public class HttpRequest4Zun1<T> extends Request<T> {

    private final Response.Listener<T> mListener;

    private Map<String, String> headerMap;

    private Map<String, String> mParamsMap;

    private Class<T> mClass;

    private Gson mGson = new Gson();

    /**
     * Both maps are TreeMaps, so headers and parameters iterate in key order.
     */
    public HttpRequest4Zun1(int method, String url, TreeMap<String, String> headerMap,
                            TreeMap<String, String> mParamsMap, Class<T> clazz,
                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mClass = clazz;
        this.mListener = listener;
        this.headerMap = headerMap;
        this.mParamsMap = mParamsMap;
        // Timeout comes from RequestFactory.TIME_OUT, with one retry and a backoff multiplier of
        // 1, so the timeout does not grow on the retry.
        setRetryPolicy(new DefaultRetryPolicy(RequestFactory.TIME_OUT,1,1));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString;
            // containsValue matches a header value exactly, so only a header whose whole value is
            // gzip triggers decompression.
            if (response.headers.containsValue("gzip")){
                jsonString = StringEnCodeUtil.uncompressToString(response.data);
            } else {
                jsonString = new String(response.data, "UTF-8");
            }

            return Response.success(mGson.fromJson(jsonString, mClass),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (headerMap != null) {
            return headerMap;
        }
        return super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // A null map falls back to Volley's default parameters.
        if (mParamsMap != null) {
            return mParamsMap;
        }
        return super.getParams();
    }
}
