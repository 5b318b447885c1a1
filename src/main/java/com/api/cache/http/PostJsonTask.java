/*
 * Sends one HTTP POST with a raw string body on an AsyncTask background thread and passes the
 * parsed reply to a JsonCallback on the main thread. The lifecycle matches the GET task: onStart,
 * then requestJson and postJson in the background, then deliverResult and onResult. postJson adds
 * the session headers, signed or plain. Failures reach the callback as null.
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
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PostJsonTask extends AsyncTask<Void, Integer, JSONObject> {

	private Context context;
	private String url;
	/**
	 * Stays false unless the five-argument constructor sets it. When true, postJson uses
	 * addSignedHeaders.
	 */
	private boolean signed;
	private JsonCallback callback;
	private String body;

	public PostJsonTask(Context context, String url, String body, JsonCallback callback) {
		this.context = context;
		this.url = url;
		this.callback = callback;
		this.body = body;
	}
	
	public PostJsonTask(Context context, String url, boolean sign,
			String body, JsonCallback callback) {
		this.context = context;
		this.url = url;
		this.callback = callback;
		this.body = body;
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
	 * Subclasses can override this hook. The varargs are ignored here.
	 */
	protected JSONObject requestJson(Void... params) {
		return postJson(context, url, body);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		deliverResult(result);
	}
	
	protected void deliverResult(JSONObject result) {
		super.onPostExecute(result);
		callback.onResult(result);
	}
	
	/**
	 * This method is public and blocking, so direct callers must stay off the main thread.
	 * RequestBody.create with a null media type gives the body no content type of its own; only
	 * the signed path declares one, through a header. An IOException is logged and yields null.
	 */
	public JSONObject postJson(Context context, String url, String body) {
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
		
		RequestBody formBody = RequestBody.create(null, body);
		Request request = builder.url(url).post(formBody).build();
		try {
			Response response = client.newCall(request).execute();
			String jsonString = response.body().string();
			json = parseResponse(jsonString);
		} catch (IOException e) {
			Logger.error("postOKHttpObject", e.toString());
		}
		return json;
	}
	
	/**
	 * Builds the same "user#millis" DES signature as the GET task. Only this signed path adds the
	 * form-urlencoded Content-Type header. Exceptions during signing are ignored, and the headers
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
			.addHeader("X-SIGN", sign)
			.addHeader("Content-Type", "application/x-www-form-urlencoded");
		}
		
		return builder;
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
	 * Unlike the GET task, this returns a reply with no "status" key whole, for example {"ok":1}.
	 * Status 0 returns "data", which is null if absent. Any other status, including a non-integer
	 * one, gives null. Non-object bodies and JSON errors also leave null.
	 */
	private JSONObject parseResponse(String json) {
		JSONObject object = null;
		JSONTokener tokener = new JSONTokener(json);
		try {
			object = (JSONObject) tokener.nextValue();
			if (object != null) {
				int status = object.optInt("status", -1);
				if (status == 0) {
					object = object.optJSONObject("data");
				} else if (object.has("status")) {
					object = null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			object = null;
		}
		
		return object;
	}
}
