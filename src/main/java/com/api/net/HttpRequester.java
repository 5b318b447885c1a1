/*
 * Blocking OkHttp helpers for GET, PUT and POST. Each appends the device-info "p" query parameter
 * and a URL-encoded system user agent, then runs the call through execute, which returns the body
 * as a JSONObject or null. Callers that need the raw Response or the exception pass an HttpResult
 * for execute to fill in. Non-200 statuses are reported to ErrorReporter, but the body is still
 * parsed. executeAsync is the non-blocking version and delivers to a ResponseCallback on OkHttp's
 * background callback thread. Each call creates a new OkHttpClient.
 */
package com.api.net;

import android.net.Uri;
import android.text.TextUtils;

import com.crash.report.ErrorReporter;
import com.bralazo.util.DeviceInfo;
import com.bralazo.util.Logger;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 线程阻塞的HTTP请求器
 */
public class HttpRequester {

    /**
     * Computed lazily from the "http.agent" system property; if encoding throws, the field stays
     * empty and the next call tries again.
     */
    private static String userAgent;

    private static String getUserAgent() {
        if (TextUtils.isEmpty(userAgent)) {
            try {
                userAgent = URLEncoder.encode(System.getProperty("http.agent"), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return userAgent;
    }

    public static JSONObject getJson(String url, Map<String, String> headers,
                                     HttpResult result) {

        Request.Builder requestBuilder = new Request.Builder();

        if (headers != null) {
            addHeaders(requestBuilder, headers);
        }

        url = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();

        Request request = requestBuilder.url(url)
                .addHeader("User-Agent", getUserAgent())
                .get()
                .build();

        return execute(request, result);

    }

    /**
     * A null map adds nothing; each entry goes in with addHeader, which appends rather than
     * replaces.
     */
    private static Request.Builder addHeaders(Request.Builder requestBuilder, Map<String, String> headers) {

        if (headers != null) {

            for (Map.Entry<String, String> entry: headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }

        }

        return requestBuilder;
    }

    /**
     * Same as the four-argument form with no extra headers.
     */
    public static JSONObject putJson(String url, String content, HttpResult result) {
        return putJson(url, content, null, result);
    }

    public static JSONObject putJson(String url, String content,
                                     Map<String, String> headers, HttpResult result) {

        Request.Builder requestBuilder = new Request.Builder();

        if (headers != null) {
            addHeaders(requestBuilder, headers);
        }

        // null or empty content becomes an empty body, and no media type is given.
        RequestBody body = RequestBody.create(null,
                (TextUtils.isEmpty(content) ? "" : content));

        url = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();

        Request request = requestBuilder.url(url).put(body)
                .addHeader("User-Agent", getUserAgent())
                .build();

        return execute(request, result);

    }

    public static JSONObject postJson(String url, String content, HttpResult result) {
        return postJson(url, content, null, result);
    }

    /**
     * Wraps the string in a body the same way putJson does, then hands off to postRequest.
     */
    public static JSONObject postJson(String url, String content,
                                      Map<String, String> headers, HttpResult result) {

        RequestBody body = RequestBody.create(null,
                (TextUtils.isEmpty(content) ? "" : content));

        return postRequest(url, body, headers, result);
    }

    /**
     * Accepts any prebuilt RequestBody; postJson is one caller that builds it from a string.
     */
    public static JSONObject postRequest(String url, RequestBody body,
                                         Map<String, String> headers, HttpResult result) {

        Request.Builder requestBuilder = new Request.Builder();

        if (headers != null) {
            addHeaders(requestBuilder, headers);
        }

        url = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();

        Request request = requestBuilder.url(url)
                .addHeader("User-Agent", getUserAgent())
                .post(body)
                .build();

        return execute(request, result);
    }

    /**
     * Out-parameter for execute: response is set once the call returns, and exception is set if
     * any step throws. Both can be set when a response arrives and reading or parsing it then
     * fails.
     */
    public static class HttpResult {
        public Response response;
        public Exception exception;
    }

    /**
     * Returns the parsed object for any status code, or null when the body is not a JSON object or
     * an exception occurs; details go into httpResult when it is not null.
     */
    public static JSONObject execute(Request request, HttpResult httpResult) {
        OkHttpClient httpClient = new OkHttpClient();
        
        try {
            Response response = httpClient.newCall(request).execute();

            if (httpResult != null) {
                httpResult.response = response;
            }

            // Only reports; there is no early return, so a 500 carrying a JSON error body is still
            // parsed and returned.
            if (response.code() != 200) {
                if (response.code() == 500) {
                    ErrorReporter.report("server internal error. %s", request.url());
                } else {
                    ErrorReporter.report("client side error. %s", request.url());
                }
            }

            String responseBody = response.body().string();
            JSONTokener tokener = new JSONTokener(responseBody);

            // Bodies that are not objects come back as null without an exception being recorded:
            // "[1,2]" yields a JSONArray and plain text yields a String.
            Object data = tokener.nextValue();
            if (data instanceof JSONObject) {
                // Every JSON object body is also sent to ErrorReporter.
                ErrorReporter.report(data.toString());
                return (JSONObject) data;
            }

        } catch (Exception e) {
            if (httpResult != null) {
                httpResult.exception = e;
            }
        }

        return null;
    }

    public interface ResponseCallback {
        void onFailure(Exception e);

        void onSuccess(JSONObject response);
    }

    /**
     * Returns at once; OkHttp runs the request on its own thread and calls back there, so UI work
     * in the callback must be moved to the main thread.
     */
    public static void executeAsync(Request request, final ResponseCallback callback) {
        OkHttpClient okHttpClient = new OkHttpClient();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.debugWithThrowable("HttpRequester", "%s", e);

                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Response response) {

                // With a null callback the body is closed unread.
                if (callback != null) {
                    try {
                        String content = response.body().string();

                        JSONTokener tokener = new JSONTokener(content);
                        // A body that is not an object throws ClassCastException here and is
                        // routed to callback.onFailure.
                        JSONObject jsonObject = (JSONObject)tokener.nextValue();

                        callback.onSuccess(jsonObject);

                    } catch (Exception e) {
                        Logger.debugWithThrowable("HttpRequester", "%s", e);
                        callback.onFailure(e);
                    }

                } else {
                    try {
                        response.body().close();
                    } catch (Exception e) {
                        Logger.debugWithThrowable("HttpRequester", "%s", e);
                    }
                }
            }
        });
    }
}
