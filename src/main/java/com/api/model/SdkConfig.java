/*
 * Serializes the two settings to a JSON string, writing each key only when its value is not empty,
 * so a config with neither value gives "{}".
 */
package com.api.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class SdkConfig {

  public String wxAppId;
  public String sdkVersion;

  public String toJsonString() {
    JSONObject jo = new JSONObject();
    try {
      if (!TextUtils.isEmpty(wxAppId)) {
        jo.put("wx_app_id", wxAppId);
      }
      if (!TextUtils.isEmpty(sdkVersion)) {
        jo.put("sdk_version", sdkVersion);
      }
    } catch (Exception e) {

    }
    return jo.toString();
  }
}
