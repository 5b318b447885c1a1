package com.api.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.WebStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import com.api.net.ApiService.OrderItem;
import com.bralazo.share.SocialShareManager;
import com.bralazo.util.StatsTracker;

public class UserManager2 {

  private static UserInfo2 userInfo;
  private static Credentials session;
  private static Map<String, Object> cache = new HashMap<String, Object>();

  /**
   * Clears the whole "user_info_file", including the session, cached user info and the local cart.
   * It then resets the in-memory state, share counts and WebView storage.
   */
  public static void logout(Context ctx) {
    if (null != ctx) {
      ctx.getSharedPreferences("user_info_file", Context.MODE_PRIVATE).edit()
          .clear().commit();
    }
    cache.clear();
    userInfo = null;
    session = null;
    SocialShareManager.getInstance().clearShareCounts();
    WebStorage.getInstance().deleteAllData();
  }

  /**
   * Does nothing unless ctx, uid and token are all non-empty. In that case the previous session
   * stays in place.
   */
  public static void saveSession(Context ctx, String uid, String token) {
    if (null != ctx && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token)) {
      ctx.getSharedPreferences("user_info_file", Context.MODE_PRIVATE).edit()
          .putString("user_id_pref", uid).putString("user_token_pref", token)
          .commit();
      session = new Credentials(uid, token);
    }
  }

  /**
   * Memory first, then prefs. Returns null when either stored value is missing or empty.
   */
  public static Credentials getSession(Context ctx) {
    if (null != session) {
      return session;
    }
    if (null != ctx) {
      SharedPreferences sp = ctx.getSharedPreferences("user_info_file",
          Context.MODE_PRIVATE);
      String userId = sp.getString("user_id_pref", null);
      String sessId = sp.getString("user_token_pref", null);
      if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(sessId)) {
        session = new Credentials(userId, sessId);
      }
    }
    return session;
  }

  public static boolean isLoggedIn(Context context) {
    return null != getSession(context);
  }

  public static UserInfo2 getUserInfo(Context context) {
    if (null != userInfo) {
      return userInfo;
    }
    if (null != context) {
      SharedPreferences sp = context.getSharedPreferences("user_info_file",
          Context.MODE_PRIVATE);
      // StatsTracker gets the phone only on this first load from prefs, not on later cached
      // returns.
      userInfo = UserInfo2.fromJson(sp.getString("user_info_pref", null));
      if (null != userInfo) {
        StatsTracker.setUserId(userInfo.phone);
      }
    }
    return userInfo;
  }

  static void saveUserInfo(Context context, UserInfo2 info) {
    if (null != context) {
      userInfo = info;
      SharedPreferences sp = context.getSharedPreferences("user_info_file",
          Context.MODE_PRIVATE);
      // A null info writes null, which removes the key. A later getUserInfo then rereads prefs and
      // returns null.
      String json = null == info ? null : info.toString();
      sp.edit().putString("user_info_pref", json).commit();
    }
  }

  /**
   * ctx must not be null. A null list, or a null array from toJsonArray, clears "local_cart".
   */
  public static void saveLocalCart(Context ctx, List<OrderItem> orders) {
    SharedPreferences sp = ctx.getSharedPreferences("user_info_file",
        Context.MODE_PRIVATE);
    String s = null;
    if (null != orders) {
      JSONArray array = OrderItem.toJsonArray(orders);
      if (null != array) {
        s = array.toString();
      }
    }
    sp.edit().putString("local_cart", s).commit();
  }
}
