/*
 * Runs one HTTP GET on an AsyncTask background thread and passes the unwrapped reply to a
 * JsonCallback on the main thread. onPreExecute calls onStart, doInBackground goes through the
 * overridable requestJson to fetchJson, and onPostExecute goes through deliverResult to onResult.
 * fetchJson adds the stored session's headers, signed or plain, and parseResponse keeps only a
 * reply whose status is 0. Any failure reaches the callback as null.
 */
package com.api.cache.http;

import android.content.Context;
import android.os.AsyncTask;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.DesUtils;
import com.bralazo.util.Logger;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetJsonTask extends AsyncTask<Void, Integer, JSONObject> {

	private Context context;
	private String url;
	private JsonCallback callback;
	/**
	 * Stays false unless the four-argument constructor sets it. When true, fetchJson uses
	 * addSignedHeaders instead of addAuthHeaders.
	 */
	private boolean signed;

	public GetJsonTask(Context context, String url, JsonCallback callback) {
		this.context = context;
		this.url = url;
		this.callback = callback;
	}

	public GetJsonTask(Context context, String url, boolean sign, JsonCallback callback) {
		this.context = context;
		this.url = url;
		this.callback = callback;
		this.signed = sign;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		callback.onStart();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		return requestJson(params);
	}
	
	/**
	 * Subclasses can override this to change the request. The varargs are ignored here.
	 */
	protected JSONObject requestJson(Void... params) {
		return fetchJson(context, url);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		deliverResult(result);
	}
	
	/**
	 * Subclasses can override this to change how the result is delivered.
	 */
	protected void deliverResult(JSONObject result) {
		super.onPostExecute(result);
		callback.onResult(result);
	}
	
	/**
	 * Builds a new client on every call, with 8 s connect and read timeouts and a 5 s write
	 * timeout. With no session, the request is sent without auth headers. execute blocks, which is
	 * why this runs only inside doInBackground. An IOException is logged and yields null.
	 */
	private JSONObject fetchJson(Context context, String url) {
		JSONObject json = null;
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(8, TimeUnit.SECONDS);
		client.setReadTimeout(8, TimeUnit.SECONDS);
		client.setWriteTimeout(5, TimeUnit.SECONDS);
		Request.Builder builder = new Request.Builder();
		Credentials session = UserManager.getSession(context);
		if (session != null) {
			if (signed){
				addSignedHeaders(session, builder);
			}else {
				addAuthHeaders(session,builder);
			}
		}
		
		Request request = builder.url(url).build();
		try {
			Response response = client.newCall(request).execute();
			String jsonString = response.body().string();
			json = parseResponse(jsonString);
		} catch (IOException e) {
			Logger.error("getOKHttpObject", e.toString());
		}
		return json;
	}
	
	private Request.Builder addAuthHeaders(Credentials session, Request.Builder builder) {
		if (session != null) {
			builder
				.addHeader("X-AUTH-USER", session.getUser())
				.addHeader("X-AUTH-TOKEN", session.getToken());
		}
		
		return builder;
	}
	
	/**
	 * The signature text is the user and the current milliseconds joined by "#", for example
	 * "u1#1500". It is DES-encrypted with the key from AppPreferences, and line breaks are removed
	 * so it fits in a single header value. Exceptions during signing are ignored, and the headers
	 * are still added.
	 */
	private Request.Builder addSignedHeaders(Credentials session, Request.Builder builder) {
		if (session != null) {
			String user = session.getUser();
			long now = System.currentTimeMillis();
			String sign = "";
			try{
				sign = String.format("%s#%s", user, now);
				sign = DesUtils.encryptDes(sign, AppPreferences.getStartUpFileName(context));
				sign = sign.replace("\n", "");
			}catch (Exception e){
			}
			builder
			.addHeader("X-AUTH-USER", session.getUser())
			.addHeader("X-AUTH-TOKEN", session.getToken())
			.addHeader("X-SIGN", sign);
		}
		
		return builder;
	}
	
	/**
	 * Returns "data" only when "status" is 0. A missing or non-integer status reads as -1 and
	 * gives null. A body that is not a JSON object fails the cast, and that exception is caught.
	 * Example: {"status":3} gives null.
	 */
	private JSONObject parseResponse(String json) {
		JSONTokener tokener = new JSONTokener(json);
		try {
			JSONObject object = (JSONObject) tokener.nextValue();
			if (object != null) {
				int status = object.optInt("status", -1);
				if (status == 0) {
					return object.optJSONObject("data");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		
		return null;
	}
}
