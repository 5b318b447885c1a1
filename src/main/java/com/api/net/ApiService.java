/*
 * Wraps the app's HTTP API as static URL fields and one static method per endpoint. Most methods
 * build a JSON, form or query request, add the headers from authHeaders, call HttpRequester, and
 * turn the reply's "status" and "data" into an ApiResult. That result carries the server status,
 * the HttpResult passed into HttpRequester, and a parsed data object whose type depends on the
 * method. requestWithdraw, getWithdraws, getBillStatus and checkWithdrawOn instead run
 * asynchronously and report through callbacks. The URL fields are mutable statics shared by all
 * callers, and paging state lives in caller-owned PagedResult and RecordQuery objects that are
 * reused across calls.
 */
package com.api.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.api.cache.http.GetJsonTask;
import com.api.cache.http.PostJsonTask;
import com.api.model.Coupon;
import com.api.model.BalanceRecord;
import com.api.model.CategoryPage;
import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.Notice;
import com.api.model.PurchaseRecord;
import com.api.model.RewardInfo;
import com.api.model.AccountInfo;
import com.api.model.detail.Order;
import com.api.net.HttpRequester.HttpResult;
import com.api.net.HttpRequester.ResponseCallback;
import com.bralazo.ApiUrls;
import com.bralazo.activitytimer.ActivityInfo;
import com.bralazo.category.CategoryItem;
import com.bralazo.level.LevelBrief;
import com.bralazo.level.LevelInfo;
import com.bralazo.level.LevelRankingUser;
import com.bralazo.level.WeeklyHistoryItem;
import com.bralazo.user.address.ReceiverInfo;
import com.bralazo.user.address.Region;
import com.bralazo.util.DeviceInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiService {

	/**
	 * Copy of ApiUrls.baseUrl taken when the class initialises. Every URL below except userUrl,
	 * loginUrl and logoutUrl is built from it, so those URLs keep the old host until refreshUrls
	 * runs.
	 */
	private static String baseUrl = ApiUrls.baseUrl;
	
	/**
	 * These three are built from ApiUrls.fallbackBaseUrl rather than baseUrl. register,
	 * updateProfile, resetPassword and getUserInfo all target userUrl and are told apart by HTTP
	 * verb, body and headers.
	 */
	public static String userUrl = ApiUrls.fallbackBaseUrl + "/api/v1/user/";
	public static String loginUrl = ApiUrls.fallbackBaseUrl + "/api/v1/user/login/";
	public static String logoutUrl = ApiUrls.fallbackBaseUrl + "/api/v1/user/logout/";
	public static String authCodeUrl = baseUrl + "/api/v1/user/auth_code/";
	/**
	 * The two %s slots are filled in order by String.format: order id first, goods type second.
	 * For example, id "77" with type 2 gives ".../api/v2/orders/77/type/2/award".
	 */
	public static String orderAwardUrl = baseUrl + "/api/v2/orders/%s/type/%s/award";
	public static String orderDealUrl = baseUrl + "/api/v2/orders/%s/type/%s/deal";
	
	public static String qiniuTokenUrl = baseUrl + "/api/v1/third/qiniu/token/";
	public static String qiniuRemoveUrl = baseUrl + "/api/v1/third/qiniu/remove/";
	public static String showEditUrl = baseUrl + "/api/v1/shows/%s/edit";
	
	public static String cartEditUrl = baseUrl + "/api/v1/cart/edit/";
	public static String cartListUrl = baseUrl + "/api/v1/cart/list/";
	public static String activityPayUrl = baseUrl + "/api/v2/activitys/pay";
	public static String appName = "uxin";
	
	public static String myCouponsUrl = baseUrl + "/api/v1/my/coupons/";
	public static String availableCouponsUrl = baseUrl + "/api/v1/coupons/available/";
	
	public static String imageCodeUrl = baseUrl + "/api/v1/imagecode/";
	public static String imageCodeCheckUrl = baseUrl + "/api/v1/imagecode/check/";
	public static String myCreditUrl = baseUrl + "/api/v1/my/credit/";
	public static String creditRecordsUrl = baseUrl + "/api/v1/credit/records/";
	public static String creditExchangeUrl = baseUrl + "/api/v1/credit/exchange/";
	public static String creditExchangeV2Url = baseUrl + "/api/v2/credit/exchange/";
	public static String creditWithdrawUrl = baseUrl + "/api/v1/credit/withdraw";
	public static String signUrl = baseUrl + "/api/v1/check/sign/";
	public static String shareUrl = baseUrl + "/api/v1/check/share/";	
	public static String withdrawTypesUrl = baseUrl + "/api/v1/withdraw/types";
	public static String withdrawDtypesUrl = baseUrl + "/api/v1/withdraw/dtypes";
	public static String withdrawsUrl = baseUrl + "/api/v1/withdraws";
	
	public static String partnerRewardUrl = baseUrl + "/api/v1/partner/reward/";
	public static String partnerRewardRecordsUrl = baseUrl + "/api/v1/partner/reward/records/";
	public static String qrcodeUrl = baseUrl + "/api/v1/qrcode/";
	public static String missionCheckstepUrl = baseUrl + "/api/v1/mission/10010/checkstep/1/";
	public static String regionsUrl = baseUrl + "/api/v1/regions/";
	public static String categorysUrl = baseUrl + "/api/v1/categorys";
	public static String categoryUrl = baseUrl + "/api/v1/categorys/%s/";
	public static String receiptAddUrl = baseUrl + "/api/v1/receipts/add/";
	/**
	 * receiptListUrl and receiptRemoveUrl already end in a query string. Callers therefore fill
	 * them with String.format instead of appending parameters through Uri.Builder.
	 */
	public static String receiptListUrl = baseUrl + "/api/v1/receipts/?shipping_type=%s";
	public static String receiptModifyUrl = baseUrl + "/api/v1/receipts/%s/modify/";
	public static String receiptRemoveUrl = baseUrl + "/api/v1/receipts/%s/remove/?shipping_type=%s";
	public static String orderStatusUrl = baseUrl + "/api/v1/activitys/%s/orders/%s/status";
	/**
	 * The FLAG values are single distinct bits, so they combine with OR. FLAG_ALL is 1|2|4 = 7 and
	 * FLAG_2_4 is 2|4 = 6. A test such as (mask & FLAG_4) != 0 picks out one bit.
	 */
	public static int FLAG_1 = 1;
	public static int FLAG_2 = 2;
	public static int FLAG_4 = 4;
	public static int FLAG_ALL = FLAG_1 | FLAG_2 | FLAG_4;
	public static int FLAG_2_4 = FLAG_2 | FLAG_4;
	public static String discoveryUrl = baseUrl + "/api/v1/discovery/";
	public static String tipsTrackUrl = baseUrl + "/api/v1/tips/track/";

	public static String myLevelUrl = baseUrl + "/api/v1/my/level";
	public static String activateCouponUrl = baseUrl + "/api/v1/level/activate_coupon";
	public static String myLevelRankUrl = baseUrl + "/api/v1/my/level/rank";
	/**
	 * Takes year then week. getWeekRank uses weekRankDefaultUrl instead when either value is out
	 * of range.
	 */
	public static String weekRankUrl = baseUrl + "/api/v1/my/level/week_rank?year=%s&week=%s";
	public static String weekRankDefaultUrl = baseUrl + "/api/v1/my/level/week_rank";
	public static String weekRankListUrl = baseUrl + "/api/v1/my/level/week_rank_list";
	public static String publicProfileUrl = baseUrl + "/api/v1/user/public_profile?user_id=%s";
	
	public static String groupLatestUrl = baseUrl + "/api/v2/groups/%s/latest";
	
	public static String freshUrl = baseUrl + "/api/v1/recommend/fresh/";
	public  static String freshV2Url = baseUrl + "/api/v2/recommend/fresh/";
	/**
	 * getRecommendFresh reads this field, not freshUrl or freshV2Url.
	 */
	public  static String freshV3Url = baseUrl + "/api/v3/recommend/fresh/";
	public static String feedbackUrl = baseUrl + "/api/v1/feedback/";
	public static String achievementUrl = baseUrl + "/api/v1/campaign/30010/achievement/";
	
	public static String creditPackagesUrl = baseUrl + "/api/v1/credit/packages/";
	public static String billStatusUrl = baseUrl + "/api/v1/campaign/bill/status";

	public static String withdrawOnUrl = baseUrl + "/api/v1/withdraw/on/";
	
	
	// Rebuilds the endpoint URLs from the current base URLs; freshV3Url is left as it is.
	public static void refreshUrls() {
		// baseUrl must be reassigned before the lines that read it; otherwise they would be
		// rebuilt from the old host. Methods read these statics at call time, so only requests
		// started after this call see the new values.
		baseUrl = ApiUrls.baseUrl;
		userUrl = ApiUrls.fallbackBaseUrl + "/api/v1/user/";
		loginUrl = ApiUrls.fallbackBaseUrl + "/api/v1/user/login/";
		logoutUrl = ApiUrls.fallbackBaseUrl + "/api/v1/user/logout/";
		
		authCodeUrl = baseUrl + "/api/v1/user/auth_code/";
		orderAwardUrl = baseUrl + "/api/v2/orders/%s/type/%s/award";
		orderDealUrl = baseUrl + "/api/v2/orders/%s/type/%s/deal";
		qiniuTokenUrl = baseUrl + "/api/v1/third/qiniu/token/";
		qiniuRemoveUrl = baseUrl + "/api/v1/third/qiniu/remove/";
		showEditUrl = baseUrl + "/api/v1/shows/%s/edit";
		cartEditUrl = baseUrl + "/api/v1/cart/edit/";
		cartListUrl = baseUrl + "/api/v1/cart/list/";
		activityPayUrl = baseUrl + "/api/v2/activitys/pay";
		// appName is reset to the same literal and does not depend on either base URL.
		appName = "uxin";
		myCouponsUrl = baseUrl + "/api/v1/my/coupons/";
		availableCouponsUrl = baseUrl + "/api/v1/coupons/available/";
		imageCodeUrl = baseUrl + "/api/v1/imagecode/";
		imageCodeCheckUrl = baseUrl + "/api/v1/imagecode/check/";
		myCreditUrl = baseUrl + "/api/v1/my/credit/";
		creditRecordsUrl = baseUrl + "/api/v1/credit/records/";
		creditExchangeUrl = baseUrl + "/api/v1/credit/exchange/";
		creditExchangeV2Url = baseUrl + "/api/v2/credit/exchange/";
		creditWithdrawUrl = baseUrl + "/api/v1/credit/withdraw";
		signUrl = baseUrl + "/api/v1/check/sign/";
		shareUrl = baseUrl + "/api/v1/check/share/";
		withdrawTypesUrl = baseUrl + "/api/v1/withdraw/types";
		withdrawDtypesUrl = baseUrl + "/api/v1/withdraw/dtypes";
		withdrawsUrl = baseUrl + "/api/v1/withdraws";
		partnerRewardUrl = baseUrl + "/api/v1/partner/reward/";
		partnerRewardRecordsUrl = baseUrl + "/api/v1/partner/reward/records/";
		qrcodeUrl = baseUrl + "/api/v1/qrcode/";
		missionCheckstepUrl = baseUrl + "/api/v1/mission/10010/checkstep/1/";
		regionsUrl = baseUrl + "/api/v1/regions/";
		categorysUrl = baseUrl + "/api/v1/categorys";
		categoryUrl = baseUrl + "/api/v1/categorys/%s/";
		receiptAddUrl = baseUrl + "/api/v1/receipts/add/";
		receiptListUrl = baseUrl + "/api/v1/receipts/?shipping_type=%s";
		receiptModifyUrl = baseUrl + "/api/v1/receipts/%s/modify/";
		receiptRemoveUrl = baseUrl + "/api/v1/receipts/%s/remove/?shipping_type=%s";
		orderStatusUrl = baseUrl + "/api/v1/activitys/%s/orders/%s/status";
		discoveryUrl = baseUrl + "/api/v1/discovery/";
		tipsTrackUrl = baseUrl + "/api/v1/tips/track/";
		myLevelUrl = baseUrl + "/api/v1/my/level";
		activateCouponUrl = baseUrl + "/api/v1/level/activate_coupon";
		myLevelRankUrl = baseUrl + "/api/v1/my/level/rank";
		weekRankUrl = baseUrl + "/api/v1/my/level/week_rank?year=%s&week=%s";
		weekRankDefaultUrl = baseUrl + "/api/v1/my/level/week_rank";
		weekRankListUrl = baseUrl + "/api/v1/my/level/week_rank_list";
		publicProfileUrl = baseUrl + "/api/v1/user/public_profile?user_id=%s";
		groupLatestUrl = baseUrl + "/api/v2/groups/%s/latest";
		freshUrl = baseUrl + "/api/v1/recommend/fresh/";
		freshV2Url = baseUrl + "/api/v2/recommend/fresh/";
		feedbackUrl = baseUrl + "/api/v1/feedback/";
		achievementUrl = baseUrl + "/api/v1/campaign/30010/achievement/";
		creditPackagesUrl = baseUrl + "/api/v1/credit/packages/";
		billStatusUrl = baseUrl + "/api/v1/campaign/bill/status";
		withdrawOnUrl = baseUrl + "/api/v1/withdraw/on/";
		
	}

	/**
	 * Posts phone, password, auth_code and inviter_id as JSON to userUrl without auth headers.
	 * result.data becomes the "bind" string when the reply has a data object; otherwise it stays
	 * null.
	 */
	public static ApiResult register(String phone, String pass, String authCode, String inviterId) {
		ApiResult result = new ApiResult();
		JSONObject requestObject = new JSONObject();
		try {
			requestObject.put("phone", phone);
			requestObject.put("password", pass);
			requestObject.put("auth_code", authCode);
			requestObject.put("inviter_id", inviterId);
			// result.response is handed to HttpRequester. ApiResult's HTTP-code checks later read
			// that same object.
			JSONObject response = HttpRequester.postJson(userUrl, requestObject.toString(), result.response);
			// getInt throws when "status" is missing or non-numeric, and a null response throws
			// here as well. In both cases status keeps its default of 1.
			result.status = response.getInt("status");
			JSONObject data = response.optJSONObject("data");
			if (data != null) {
				result.data = data.optString("bind");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Covers a throw after the server reported success. With status 0 followed by a parse
			// error, status becomes 4, so isSuccess is false and callers never see success with
			// missing data. A server status such as 105 is kept as it is.
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult login(String phone, String pass) {
		ApiResult result = new ApiResult();
		JSONObject requestObject = new JSONObject();
		try {
			requestObject.put("phone", phone);
			requestObject.put("password", pass);
			JSONObject response = HttpRequester.postJson(loginUrl, requestObject.toString(), result.response);
			result.status = response.getInt("status");
			// Uses optJSONObject, so a reply without data passes null into AccountInfo.fromJson
			// instead of throwing at this step.
			result.data = AccountInfo.fromJson(response.optJSONObject("data"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}

	/**
	 * Posts an empty JSON object "{}" with auth headers. Unlike most methods, a throw here is not
	 * remapped to 4: status stays 1 or keeps the server's value. A null credentials also throws
	 * inside the try and leaves status at 1.
	 */
	public static ApiResult dealOrder(Credentials credentials, String id, String goodsType) {
		ApiResult result = new ApiResult();
		JSONObject requestObject = new JSONObject();
		try {
			String url = String.format(orderDealUrl, id, goodsType);
			JSONObject response = HttpRequester.postJson(url, requestObject.toString(), authHeaders(credentials.getUser(), credentials.getToken()), result.response);
			result.status = response.getInt("status");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static ApiResult awardOrder(Credentials credentials, String orderId, int goodsType, ReceiverInfo receiverInfo) {
		ApiResult result = new ApiResult();
		try {
			String url = String.format(orderAwardUrl, orderId, goodsType);
			// The body is receiverInfo.toJson(). The int goodsType is rendered by %s, so 3 becomes
			// "3" in the path. A null receiverInfo throws inside the try and leaves status at 1.
			JSONObject response = HttpRequester.postJson(url, receiverInfo.toJson().toString(), authHeaders(credentials.getUser(), credentials.getToken()), result.response);
			result.status = response.getInt("status");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Holds optional changes for updateProfile. A null or empty field is left out of the request,
	 * and avatarId is overwritten with the server's value after a reply.
	 */
	public static class ProfileUpdate {
		public String nickName;
		public String phone;
		public String authCode;
		public String oldPassword;
		public String password;
		public String avatar;
		public String avatarId;
	}

	public static ApiResult updateProfile(Credentials credentials, ProfileUpdate profile) {
	    ApiResult result = new ApiResult();
	    JSONObject request = new JSONObject();
	    try {
	        if (!TextUtils.isEmpty(profile.nickName)) {
	            request.put("nick_name", profile.nickName);
	        }
	        // phone is sent only together with authCode. If either one is empty, neither goes into
	        // the request.
	        if (!TextUtils.isEmpty(profile.phone) && !TextUtils.isEmpty(profile.authCode)) {
	            request.put("phone", profile.phone);
	            request.put("auth_code", profile.authCode);
	        }
	        // The password change likewise needs both oldPassword and password. A lone new
	        // password is dropped.
	        if (!TextUtils.isEmpty(profile.oldPassword) && !TextUtils.isEmpty(profile.password)) {
	            request.put("old_password", profile.oldPassword);
	            request.put("password", profile.password);
	        }
	        if (!TextUtils.isEmpty(profile.avatar)) {
	            request.put("avatar", profile.avatar);
	        }
	        if (!TextUtils.isEmpty(profile.avatarId)) {
	            request.put("avatar_id", profile.avatarId);
	        }
	        
	        // Sent with PUT to the same userUrl that register POSTs to. If every field is empty,
	        // the body is "{}".
	        JSONObject response = HttpRequester.putJson(userUrl, request.toString(), authHeaders(credentials.getUser(), credentials.getToken()), result.response);
	        result.status = response.getInt("status");
	        // Writes the server's avatar_id back into the caller's profile, and that same object
	        // is returned as data. A reply without data throws here, which turns a server status
	        // of 0 into 4.
	        profile.avatarId = response.getJSONObject("data").optString("avatar_id");
	        result.data = profile;
	    } catch (Exception e) {
	        e.printStackTrace();
	        if (result.status == 0) {
	            result.status = 4;
	        }
	    }
	    return result;
	}
	
	/**
	 * Resets the password through a PUT to userUrl without auth headers; phone plus auth_code
	 * identify the account. A throw is not remapped, so status stays 1 or keeps the server's
	 * value.
	 */
	public static ApiResult resetPassword(String phone, String authCode, String password) {
		ApiResult result = new ApiResult();
		JSONObject request = new JSONObject();
		try {
			request.put("phone", phone);
			request.put("auth_code", authCode);
			request.put("password", password);
			JSONObject response = HttpRequester.putJson(userUrl, request.toString(), result.response);
			result.status = response.getInt("status");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds a fresh map on each call. A null or empty user or token is left out, so anonymous
	 * callers send no auth headers. The Content-Type entry is always added, including for requests
	 * whose body is JSON.
	 */
	public static Map<String, String> authHeaders(String user, String token) {
		Map<String, String> headers = new HashMap<String, String>();
		if (!TextUtils.isEmpty(user)) {
			headers.put("X-AUTH-USER", user);
		}
		if (!TextUtils.isEmpty(token)) {
			headers.put("X-AUTH-TOKEN", token);
		}
		headers.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		return headers;
	}
	
	public static ApiResult getUserInfo(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			// getJSONObject makes data mandatory here. Without it, a server status of 0 becomes 4
			// and data stays null.
			JSONObject response = HttpRequester.getJson(userUrl, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			result.data = AccountInfo.fromJson(response.getJSONObject("data"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult logout(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			// Sends a POST with a null body; only the auth headers identify the session.
			JSONObject response = HttpRequester.postJson(logoutUrl, null, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static ApiResult sendAuthCode(String phone, String use) {
		ApiResult result = new ApiResult();
		// Uri.Builder encodes both values as query parameters, e.g.
		// ".../auth_code/?phone=x&use=y". The URL is built outside the try, so an exception from
		// Uri parsing would reach the caller.
		String target = Uri.parse(authCodeUrl).buildUpon().appendQueryParameter("phone", phone).appendQueryParameter("use", use).build().toString();
		try {
			JSONObject response = HttpRequester.getJson(target, (Map<String, String>)null, result.response);
			result.status = response.getInt("status");
			JSONObject data = response.optJSONObject("data");
			if (data != null) {
				// data becomes a Boolean taken from "image", defaulting to false. When the reply
				// has no data object, data stays null instead.
				result.data = data.optBoolean("image", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult verifyAuthCode(String phone, String authCode) {
		ApiResult result = new ApiResult();
		JSONObject request = new JSONObject();
		try {
			request.put("phone", phone);
			request.put("auth_code", authCode);
			// Same URL as sendAuthCode, but POST with a JSON body checks the code where GET
			// requests one. A throw is not remapped.
			JSONObject response = HttpRequester.postJson(authCodeUrl, request.toString(), result.response);
			result.status = response.getInt("status");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Plain holder for the "host" and "token" strings read by getQiniuToken.
	 */
	public static class QiniuToken {
		public String host;
		public String token;
	}
	
	public static ApiResult getQiniuToken(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(qiniuTokenUrl, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			JSONObject data = response.optJSONObject("data");
			// A reply without data keeps the server status and leaves data null. optString returns
			// "" for a missing host or token.
			if (data != null) {
				QiniuToken qiniu = new QiniuToken();
				qiniu.host = data.optString("host");
				qiniu.token = data.optString("token");
				result.data = qiniu;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult deleteQiniuFiles(String user, String token, List<String> keys) {
		ApiResult result = new ApiResult();
		// A null or empty key list returns immediately without a request. Status stays 1, so
		// isSuccess is false.
		if (keys == null || keys.isEmpty()) {
			return result;
		}
		
		try {
			JSONObject request = new JSONObject();
			JSONArray array = new JSONArray();
			for (String key : keys) {
				// Keys go into the "keys" array in list order, and duplicates are sent as given.
				array.put(key);
			}
			request.put("keys", array);
			JSONObject response = HttpRequester.postJson(qiniuRemoveUrl, request.toString(), authHeaders(user, token), result.response);
			result.status = response.getInt("status");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static ApiResult editShow(String user, String token, long id, String title, String content, List<String> imageUrls) {
		ApiResult result = new ApiResult();
		try {
			// The long id is rendered by %s, e.g. 42 gives ".../api/v1/shows/42/edit". The body is
			// form-encoded, not JSON.
			String url = String.format(showEditUrl, id);
			JSONObject response = HttpRequester.postRequest(
					url,
					buildImagesBody(title, content, imageUrls),
					authHeaders(user, token),
					result.response);
			result.status = response.getInt("status");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// Joins the image URLs with commas into the "images" form field.
	private static RequestBody buildImagesBody(String title, String content, List<String> imageUrls) {
		StringBuilder builder = new StringBuilder();
		// The loop stops one element early so that no trailing comma is written. The last element
		// is appended separately below.
		for (int i = 0; i < imageUrls.size() - 1; i++) {
			builder.append(imageUrls.get(i)).append(",");
		}
		if (!imageUrls.isEmpty()) {
			builder.append(imageUrls.get(imageUrls.size() - 1));
		}
		return new FormEncodingBuilder().add("title", String.valueOf(title)).add("content", String.valueOf(content)).add("images", builder.toString()).build();
	}
	
	/**
	 * One cart line: an activity id and a quantity. toJsonArray converts each item in list order
	 * and throws on a null list.
	 */
	public static class OrderItem {
		public String activityId;
		public long quantity;
		public static JSONArray toJsonArray(List<OrderItem> list) {
			JSONArray array = new JSONArray();
			for (OrderItem item : list) {
				array.put(item.toJson());
			}
			return array;
		}
		
		public JSONObject toJson() {
			JSONObject jo = new JSONObject();
			try {
				jo.put("activity_id", activityId);
				jo.put("quantity", quantity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jo;
		}
	}
	
	/**
	 * Builds the same {activity_id, quantity} objects as OrderItem.toJson, but inline. The whole
	 * array is sent as a single form field "list", and a null list sends "[]". The reply's
	 * data.list is parsed into PurchaseRecord objects.
	 */
	public static ApiResult editCart(String user, String token, List<OrderItem> orderItems) {
		ApiResult result = new ApiResult();
		try {
			JSONArray array = new JSONArray();
			if (orderItems != null) {
				for (OrderItem oi : orderItems) {
					JSONObject jo = new JSONObject();
					jo.put("activity_id", oi.activityId);
					jo.put("quantity", oi.quantity);
					array.put(jo);
				}
			}
			
			RequestBody body = new FormEncodingBuilder().add("list", array.toString()).build();
			JSONObject response = HttpRequester.postRequest(cartEditUrl, body, authHeaders(user, token), result.response);
			result.status = response.getInt("status");

			result.data = PurchaseRecord.parseList(response.getJSONObject("data").getJSONArray("list"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	/**
	 * Caller-owned paging state that is reused across calls. page is the last page loaded (0
	 * before the first call), status is sent as a filter, and items accumulates across pages.
	 * pendingItems is filled only by getAvailableCoupons.
	 */
	public static class PagedResult {
		public int totalCount;
		public int page;
		public int status;
		public List<Coupon> items = new ArrayList<Coupon>();
		public List<Coupon> pendingItems = new ArrayList<Coupon>();
	}
	
	public static ApiResult getMyCoupons(String user, String token, PagedResult result) {
		ApiResult out = new ApiResult();
		try {
			// Requests the page after the last one loaded. With result.page at 0 this asks for
			// page 1, and after a successful page 1 the next call asks for page 2.
			int page = result.page + 1;
			String url = Uri.parse(myCouponsUrl).buildUpon()
					.appendQueryParameter("status", String.valueOf(result.status))
					.appendQueryParameter("page", String.valueOf(page))
					.build().toString();
			JSONObject response = HttpRequester.getJson(url, authHeaders(user, token), out.response);
			out.status = response.getInt("status");
			
			JSONObject data = response.getJSONObject("data");
			List<Coupon> items = Coupon.parseList(data.getJSONArray("list"));
			// total_count is required, and it is read before any list change. If it is missing,
			// the throw leaves items untouched.
			result.totalCount = data.getInt("total_count");
			// page advances only when the page had items. An empty reply makes the next call ask
			// for the same page again.
			if (items.size() > 0) {
				result.page = page;
			}
			// The first page replaces the list even when it is empty; later pages append.
			if (page == 1) {
				result.items.clear();
			}
			result.items.addAll(items);
		} catch (Exception e) {
			e.printStackTrace();
			if (out.status == 0) {
				out.status = 4;
			}
		}
		return out;
	}
	
	/**
	 * Not paged: result.page is ignored. Each call replaces both items and pendingItems with the
	 * server's lists. buy_list is sent only when non-empty, while price is always sent.
	 */
	public static ApiResult getAvailableCoupons(String user, String token, int price, String buyList, PagedResult result) {
		ApiResult out = new ApiResult();
		try {
			Uri.Builder ub = Uri.parse(availableCouponsUrl).buildUpon().appendQueryParameter("price", String.valueOf(price));
			if (!TextUtils.isEmpty(buyList)) {
				ub.appendQueryParameter("buy_list", buyList);
			}
			String url = ub.build().toString();
			JSONObject response = HttpRequester.getJson(url, authHeaders(user, token), out.response);
			out.status = response.getInt("status");
			
			JSONObject data = response.getJSONObject("data");
			List<Coupon> items = Coupon.parseList(data.optJSONArray("list"));
			List<Coupon> pendingItems = Coupon.parseList(data.optJSONArray("pending_list"));
			// total_count is read before the clears. A reply missing it therefore throws with the
			// previous lists still in place.
			result.totalCount = data.getInt("total_count");
			result.items.clear();
			result.pendingItems.clear();
			result.items.addAll(items);
			result.pendingItems.addAll(pendingItems);
		} catch (Exception e) {
			e.printStackTrace();
			if (out.status == 0) {
				out.status = 4;
			}
		}
		return out;
	}

	public static ApiResult getDiscovery(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(discoveryUrl, authHeaders(user, token), result.response);
			result.status = response.getInt("status");

			// Needs data.list. Without it the call throws, and a server status of 0 becomes 4.
			result.data = Notice.parseList(response.getJSONObject("data").getJSONArray("list"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}

	public static ApiResult checkImageCode(String user, String token, String phone, String code) {
		ApiResult result = new ApiResult();
		try {
			// Posts code and phone as form fields. A throw is not remapped, so status stays 1 or
			// keeps the server's value.
			RequestBody body = new FormEncodingBuilder().add("code", code).add("phone", phone).build();
			JSONObject response = HttpRequester.postRequest(imageCodeCheckUrl, body, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static ApiResult getMyCredit(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(myCreditUrl, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			// The whole data object is handed to CategoryPage.parse.
			result.data = CategoryPage.parse(response.getJSONObject("data"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	/**
	 * Holder for the sign-in reply's continuous_times and added_credit, each 0 when absent.
	 */
	public static class SignResult {
		public int continuousTimes;
		public int addedCredit;
	}
	
	public static ApiResult signIn(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.postJson(signUrl, null, authHeaders(user, token), result.response);
			// optInt reads a missing or non-numeric status as 0, where the other methods use
			// getInt, which throws.
			result.status = response.optInt("status");
			JSONObject data = response.optJSONObject("data");
			if (data != null) {
				SignResult signResult = new SignResult();
				signResult.continuousTimes = data.optInt("continuous_times");
				signResult.addedCredit = data.optInt("added_credit");
				result.data = signResult;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static class ExchangeResult {
		public int exchangedCredit;
		public int addedCoin;
	}
	
	public static ApiResult exchangeCredit(String user, String token, int amount, int credit) {
		ApiResult result = new ApiResult();
		try {
			// Both values are sent as form fields, and the reply must carry both exchanged_credit
			// and added_coin. If either is missing, data stays null and a server status of 0
			// becomes 4.
			RequestBody body = new FormEncodingBuilder().add("amount", String.valueOf(amount)).add("credit", String.valueOf(credit)).build();
			JSONObject response = HttpRequester.postRequest(creditExchangeUrl, body, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			
			JSONObject data = response.getJSONObject("data");
			ExchangeResult exchangeResult = new ExchangeResult();
			exchangeResult.exchangedCredit = data.getInt("exchanged_credit");
			exchangeResult.addedCoin = data.getInt("added_coin");
			result.data = exchangeResult;
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	/**
	 * Caller-owned paging state for credit records. page is the last page loaded, items
	 * accumulates, and type selects the record filter for the next request.
	 */
	public static class RecordQuery {
		public enum RecordType {
			ALL,
			GET,
			EXCHANGE,
		};
		
		public int totalCount;
		public int page;
		public List<BalanceRecord> items = new ArrayList<BalanceRecord>();
		public RecordType type = RecordType.ALL;
	}
	
	public static ApiResult getCreditRecords(String user, String token, RecordQuery query) {
		// The page, URL and filter are computed outside the try, so a null query throws to the
		// caller. ALL sends no type parameter, GET sends type=1 and EXCHANGE sends type=2.
		// Example: page 0 with EXCHANGE requests "?page=1&type=2".
		int page = query.page + 1;
		Uri.Builder ub = Uri.parse(creditRecordsUrl).buildUpon().appendQueryParameter("page", String.valueOf(page));
		if (query.type == RecordQuery.RecordType.GET) {
			ub.appendQueryParameter("type", String.valueOf(1));
		} else if (query.type == RecordQuery.RecordType.EXCHANGE) {
			ub.appendQueryParameter("type", String.valueOf(2));
		}
		String url = ub.build().toString();
		
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(url, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			JSONObject data = response.getJSONObject("data");
			List<BalanceRecord> items = BalanceRecord.parseList(data);
			// Unlike getMyCoupons, an empty reply changes neither the list nor page. An empty
			// first page therefore keeps the old items instead of clearing them.
			if (items.size() != 0) {
				if (page == 1) {
					query.items.clear();
				}
				query.items.addAll(items);
				query.page = page;
			}
			// totalCount is updated even when the page had no items.
			query.totalCount = data.getInt("total_count");
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static interface BooleanCallback {
		void onResult(boolean success);
	}
	
	
	
	/**
	 * Runs asynchronously through PostJsonTask and returns nothing. The device info string is
	 * appended as query parameter "p", and body is posted as given. A null callback means the
	 * reply is ignored.
	 */
	public static void requestWithdraw(Context context, String body, final BooleanCallback callback) {
		String url = Uri.parse(creditWithdrawUrl).buildUpon().appendQueryParameter("p", DeviceInfo.getInfo()).build().toString();
		PostJsonTask task = new PostJsonTask(context, url, body, new com.api.cache.http.JsonCallback() {
			@Override
			public void onStart() {
			}
			
			@Override
			public void onResult(JSONObject result) {
				if (callback != null) {
					// The callback gets true only when a reply was parsed and its status is 0. A
					// null result or any other status gives false.
					boolean success = result != null && result.optInt("status") == 0;
					callback.onResult(success);
				}
			}
		});
		task.execute();
		
	}
	
	public static ApiResult getPartnerRewardRecords(String user, String token, int page) {
		ApiResult result = new ApiResult();
		try {
			// page is sent exactly as given, not incremented. Callers track the page themselves.
			String url = Uri.parse(partnerRewardRecordsUrl).buildUpon().appendQueryParameter("page", String.valueOf(page)).build().toString();
			JSONObject response = HttpRequester.getJson(url, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			result.data = RewardInfo.listFromJson(response.getJSONObject("data").getJSONArray("list"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult getRegions(String user, String token, long areaId) {
		ApiResult result = new ApiResult();
		try {
			// areaId is sent as the area_id query parameter, and the parsed list comes from
			// data.regions.
			String url = Uri.parse(regionsUrl).buildUpon().appendQueryParameter("area_id", String.valueOf(areaId)).build().toString();
			JSONObject response = HttpRequester.getJson(url, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			result.data = Region.listFromJson(response.getJSONObject("data").getJSONArray("regions"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult getCategories(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(categorysUrl, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			// The list is read from data.categorys, using the server's spelling.
			result.data = CategoryItem.listFromJson(response.getJSONObject("data").getJSONArray("categorys"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult getCategory(String user, String token, long id, int page) {
		ApiResult result = new ApiResult();
		try {
			// The id is formatted in first, then page is appended. For example, id 12 with page 2
			// gives ".../categorys/12/?page=2".
			String url = Uri.parse(String.format(categoryUrl, id)).buildUpon().appendQueryParameter("page", String.valueOf(page)).build().toString();
			JSONObject response = HttpRequester.getJson(url, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			result.data = LotteryItem.parseList(response.getJSONObject("data"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult addReceipt(String user, String token, ReceiverInfo receiverInfo) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.postJson(receiptAddUrl, receiverInfo.toString(), authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			// data.id is boxed into a Long. optJSONObject returns null when there is no data, so
			// the chained optLong throws, and a server status of 0 becomes 4.
			result.data = response.optJSONObject("data").optLong("id");
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult modifyReceipt(String user, String token, ReceiverInfo receiverInfo) {
		ApiResult result = new ApiResult();
		try {
			// receiverInfo.id fills the single %s, and the body is receiverInfo.toString().
			JSONObject response = HttpRequester.postJson(
					String.format(receiptModifyUrl, receiverInfo.id),
					receiverInfo.toString(),
					authHeaders(user, token),
					result.response);
			result.status = response.getInt("status");
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult removeReceipt(String user, String token, ReceiverInfo receiverInfo) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.postJson(
					String.format(
							receiptRemoveUrl, receiverInfo.id, receiverInfo.shippingType),
							null,
							authHeaders(user, token),
							result.response);
			result.status = response.getInt("status");
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult getReceipts(String user, String token, int shippingType) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(
					String.format(receiptListUrl, shippingType),
					authHeaders(user, token),
					result.response);
			result.status = response.getInt("status");
			// When data is missing, the chained call on null throws and a server status of 0
			// becomes 4.
			result.data = ReceiverInfo.listFromJson(response.optJSONObject("data").optJSONArray("list"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult getOrderStatus(String user, String token, String activityId, String goodsType) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(
					String.format(orderStatusUrl, activityId, goodsType),
					authHeaders(user, token),
					result.response);
			result.status = response.getInt("status");
			JSONObject data = response.getJSONObject("data");
			// Only data.info is parsed; any other keys under data are ignored.
			result.data = Order.fromJson(data.getJSONObject("info"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult getMyLevel(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(myLevelUrl, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			result.data = LevelInfo.fromJson(response.getJSONObject("data"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult activateLevelCoupon(String user, String token, int level) {
		ApiResult result = new ApiResult();
		try {
			// level is sent as a form field.
			RequestBody body = new FormEncodingBuilder().add("level", String.valueOf(level)).build();
			JSONObject response = HttpRequester.postRequest(activateCouponUrl, body, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult getPublicProfile(String user, String token, String userId) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(
					String.format(publicProfileUrl, userId),
					authHeaders(user, token),
					result.response);
			result.status = response.getInt("status");
			result.data = LevelBrief.fromJson(response.getJSONObject("data"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult getLevelRank(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(myLevelRankUrl, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			result.data = LevelRankingUser.listFromJson(response.getJSONObject("data").getJSONArray("list"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult getWeekRank(String user, String token, int year, int week) {
		String url = null;
		ApiResult result = new ApiResult();
		try {
			// The specific week is requested only when year > 0 and week >= 0. For example, 2024
			// and 0 formats ".../week_rank?year=2024&week=0", while year 0 or week -1 falls back
			// to the default URL.
			if (year > 0 && week >= 0) {
				url = String.format(weekRankUrl, year, week);
			} else {
				url = weekRankDefaultUrl;
			}
			JSONObject response = HttpRequester.getJson(url, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			result.data = LevelRankingUser.listFromJson(response.getJSONObject("data").getJSONArray("list"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	
	public static ApiResult getWeekRankList(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(weekRankListUrl, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			result.data = WeeklyHistoryItem.listFromJson(response.getJSONObject("data").getJSONArray("list"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	
	public static ApiResult getRecommendFresh(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(freshV3Url, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			// data is returned as the raw JSONObject, leaving parsing to the caller.
			result.data = response.getJSONObject("data");
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult getWithdrawDtypes(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(withdrawDtypesUrl, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			// Also returns the raw data object unparsed.
			result.data = response.getJSONObject("data");
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static interface JsonCallback {
		void onResult(JSONObject json);
	}
	
	/**
	 * Asynchronous counterpart that returns nothing. page is a string passed straight into the
	 * query alongside "p". The callback receives the task's result as is, including null.
	 */
	public static void getWithdraws(Context context, String page, final JsonCallback callback) {
		String url = Uri.parse(withdrawsUrl).buildUpon()
				.appendQueryParameter("page", page)
				.appendQueryParameter("p", DeviceInfo.getInfo())
				.build().toString();
		GetJsonTask task = new GetJsonTask(context, url, new com.api.cache.http.JsonCallback() {
			@Override
			public void onStart() {
			}
			
			@Override
			public void onResult(JSONObject result) {
				if (callback != null) {
					callback.onResult(result);
				}
			}
		});
		task.execute();
	}
	
	public static ApiResult trackTip(String user, String token, String cmd) {
		ApiResult result = new ApiResult();
		try {
			String url = Uri.parse(tipsTrackUrl).buildUpon().appendQueryParameter("cmd", cmd).build().toString();
			JSONObject response = HttpRequester.getJson(url, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			// The value is discarded. The call only requires data to be present, so a reply
			// without it turns a server status of 0 into 4.
			response.getJSONObject("data");
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult submitFeedback(String user, String token, String content, String qq) {
		ApiResult result = new ApiResult();
		try {
			FormEncodingBuilder fb = new FormEncodingBuilder();
			// null content returns before any request with status 1. An empty string is still
			// sent.
			if (content == null) {
				return result;
			}
			fb.add("content", content);
			if (qq != null && !TextUtils.isEmpty(qq)) {
				fb.add("qq", qq);
			}
			RequestBody body = fb.build();
			JSONObject response;
			// Auth headers are added only when both user and token are non-null; otherwise the
			// feedback goes out with no headers at all.
			if (user != null && token != null) {
				response = HttpRequester.postRequest(feedbackUrl, body, authHeaders(user, token), result.response);
			} else {
				response = HttpRequester.postRequest(feedbackUrl, body, null, result.response);
			}
			result.status = response.getInt("status");
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	/**
	 * Result of a synchronous call. status holds the server's "status" value (0 means success), or
	 * 1 when no status was read, or 4 when a reply reporting 0 failed to parse. data is typed per
	 * method and null on failure.
	 */
	public static class ApiResult {
		public int status = 1;
		public HttpResult response = new HttpResult();
		public Object data;
		
		public boolean isSuccess() {
			return status == 0;
		}
		
		public boolean isTokenExpired() {
			// Needs both the server status 105 and HTTP 401. Either one alone does not count as an
			// expired token.
			return status == 105 && response != null && response.response != null && response.response.code() == 401;
		}
		
		public boolean isForbidden() {
			// Checks only the HTTP code, whatever the server status says.
			return response != null && response.response != null && response.response.code() == 403;
		}
		
		public boolean isRedirect() {
			// Compares the body's status to 301, not the HTTP status code.
			return status == 301;
		}
		
		public boolean isForbiddenHttp() {
			return response != null && response.response != null && response.response.code() == 403;
		}
	}
	
	/**
	 * These private final URLs are built once from ApiUrls.baseUrl when the class initialises, and
	 * refreshUrls does not rebuild them.
	 */
	private static final String zeroFreshUrl = ApiUrls.baseUrl + "/api/v1/zero/fresh";
	private static final String zeroShareUrl = ApiUrls.baseUrl + "/api/v1/zero/share";
	
	public static ApiResult getZeroFresh(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(zeroFreshUrl, authHeaders(user, token), result.response);
			// If getJson returns null, status stays 1 and data stays null.
			if (response != null) {
				result.status = response.getInt("status");
				result.data = ActivityInfo.parse(response.getJSONObject("data"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	public static ApiResult shareZero(String user, String token, String gid, String term_number) {
		ApiResult result = new ApiResult();
		try {
			RequestBody body = new FormEncodingBuilder().add("gid", gid).add("term_number", term_number).build();
			JSONObject response = HttpRequester.postRequest(zeroShareUrl, body, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}

	private static final String qqGroupUrl = ApiUrls.baseUrl + "/api/v1/qqgroup?platform=android";
	
	public static ApiResult getQqGroupKey(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(qqGroupUrl, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			// data.key must be a string. If it is missing, data stays null and a server status of
			// 0 becomes 4.
			result.data = response.getJSONObject("data").getString("key");
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}

	private static final String hotKeysUrl = ApiUrls.baseUrl + "/api/v1/search/hotkeys/";
	
	public static ApiResult getHotKeys(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(hotKeysUrl, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			JSONArray array = response.getJSONObject("data").getJSONArray("hot_keys");
			// Copies data.hot_keys in order. getString throws on a null element, which fails the
			// whole list.
			List<String> keys = new ArrayList<String>(array.length());
			for (int i = 0; i < array.length(); i++) {
				keys.add(array.getString(i));
			}
			result.data = keys;
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	private static final String searchUrl = ApiUrls.baseUrl + "/api/v1/search/";
	
	public static ApiResult search(String user, String token, String key) {
		ApiResult result = new ApiResult();
		try {
			String url = Uri.parse(searchUrl).buildUpon().appendQueryParameter("key", key).build().toString();
			JSONObject response = HttpRequester.getJson(url, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			result.data = LotteryItem.parseList(response.getJSONObject("data"));
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}

	/**
	 * One package entry from the credit packages reply. All four ints are required in each entry.
	 */
	public static class CreditPackage {
		public int amount;
		public int credit;
		public int count;
		public int level;
		
	}
	
	public static ApiResult getCreditPackages(String user, String token) {
		ApiResult result = new ApiResult();
		try {
			JSONObject response = HttpRequester.getJson(creditPackagesUrl, authHeaders(user, token), result.response);
			result.status = response.getInt("status");
			JSONArray array = response.getJSONObject("data").getJSONArray("list");
			if (array != null) {
				int len = array.length();
				List<CreditPackage> packages = new ArrayList<CreditPackage>();
				for (int i = 0; i < len; i++) {
					CreditPackage cp = new CreditPackage();
					// Each element must be a JSONObject with all four ints. One bad entry throws
					// and discards the whole list, so data stays null.
					JSONObject json = (JSONObject) array.get(i);
					cp.amount = json.getInt("amount");
					cp.credit = json.getInt("credit");
					cp.count = json.getInt("count");
					cp.level = json.getInt("level");
					packages.add(cp);
				}
				result.data = packages;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (result.status == 0) {
				result.status = 4;
			}
		}
		return result;
	}
	
	/**
	 * Does nothing, and never calls the callback, when credentials is null. The headers are set
	 * directly instead of through authHeaders, so empty values are not filtered out. If building
	 * the request throws, the error is printed and the callback is not called.
	 */
	public static void getBillStatus(Context context, Credentials credentials, final ResponseCallback callback) {
        if (credentials != null) {
            String user = credentials.getUser();
            String token = credentials.getToken();
            try {
                Request request = new Request.Builder().url(billStatusUrl).header("X-AUTH-USER", user).header("X-AUTH-TOKEN", token)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8").get().build();
                HttpRequester.executeAsync(request, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * credentials must be non-null, because getUser is called outside the try. The GET goes to
	 * withdrawOnUrl with the same three headers as getBillStatus, and the reply reaches callback
	 * through HttpRequester.executeAsync.
	 */
	public static void checkWithdrawOn(Credentials credentials, final ResponseCallback callback) {
        String user = credentials.getUser();
        String token = credentials.getToken();
        try {
            Request request = new Request.Builder().url(withdrawOnUrl).header("X-AUTH-USER", user).header("X-AUTH-TOKEN", token)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8").get().build();
            HttpRequester.executeAsync(request, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
