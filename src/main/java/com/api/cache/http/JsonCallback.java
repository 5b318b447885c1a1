package com.api.cache.http;

import org.json.JSONObject;

/**
 * 请求服务器并解析为json对象
 * @see #onResult(JSONObject)
 */
public interface JsonCallback {


	/**
	 * 请求开始，在主线程中调用
	 */
	public void onStart();
	
	/**
	 * 请求返回，在主线程中调用
	 * @param result 服务器返回的json解析结果；失败时为null，是否需要重试请业务方自己决定
	 */
	public void onResult(JSONObject result);
}
