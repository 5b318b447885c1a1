/*
 * Sends purchase requests and queries payment status over HTTP with the user/token header pair,
 * turning JSON replies into ApiResult, OrderDetail, ItemDetail lists or price maps. The two
 * purchase methods post through HttpRequester.postJson; an exception while the status is still 0
 * is mapped to status 4. The fetch methods run OkHttp calls with execute(), blocking the calling
 * thread, and unwrap replies through parseData, which keeps only the "data" object of a status-0
 * reply. Any award credit in a reply is written into the caller's AwardHolder when one is passed.
 */
package com.api.net;

import android.net.Uri;
import android.text.TextUtils;

import com.api.cache.IntCache;
import com.api.model.Credentials;
import com.api.model.ItemDetail;
import com.api.model.OrderDetail;
import com.api.model.UserInfo;
import com.bralazo.ApiUrls;
import com.bralazo.util.DeviceInfo;
import com.bralazo.util.Logger;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PayHelper {

	private static PayHelper instance = new PayHelper();
	private List<UserInfo> items = new ArrayList<UserInfo>();

	public static PayHelper getInstance() {
		return instance;
	}

	/**
	 * result.data starts at 0 and ends as the number of order numbers bought. Body example:
	 * buyQuantity 3, coupon 5, pkSize 10 gives "buy_quantity=3&coupon=5&pk_size=10"; a coupon of 0
	 * or less and a pkSize of -1 are left out.
	 */
	public ApiService.ApiResult purchaseQuantity(long buyQuantity, String activityId,
			int coupon, String user, String token, AwardHolder holder,
			int pkSize) {
		ApiService.ApiResult result = new ApiService.ApiResult();
		result.data = 0;

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-AUTH-USER", user);
		headers.put("X-AUTH-TOKEN", token);
		headers.put("Content-Type",
				"application/x-www-form-urlencoded;charset=utf-8");

		String data = String.format("buy_quantity=%s", buyQuantity);
		if (coupon > 0) {
			data = String.format("%s&coupon=%s", data, String.valueOf(coupon));
		}

		if (pkSize != -1) {
			data = String.format("%s&pk_size=%s", data,
					String.valueOf(pkSize));
		}

		try {
			HttpRequester.HttpResult res = new HttpRequester.HttpResult();
			// activityPayUrl is a format string into which activityId is inserted.
			JSONObject json = HttpRequester.postJson(
					String.format(ApiUrls.activityPayUrl, activityId), data, headers,
					res);

			result.response = res;
			// A null reply from postJson throws here and lands in the catch below.
			result.status = json.getInt("status");

			if (result.status == 0) {
				JSONObject something = json.getJSONObject("data");
				if (something != null) {
					JSONArray array = something.optJSONArray("order_numbers");
					// Without a caller-supplied holder the credit goes into a throwaway object and
					// is lost.
					AwardHolder helder = holder != null ? holder
							: new AwardHolder();
					helder.credit = something.optInt("award_credit");

					// The count is the array length, or 1 when order_numbers is a non-empty plain
					// string, otherwise it stays 0.
					if (array != null) {
						result.data = array.length();
					} else {
						String numbers = something
								.optString("order_numbers");
						if (!TextUtils.isEmpty(numbers)) {
							result.data = 1;
						}
					}
				}
			} else {
				Logger.debug("UserPayHelper", json.getString("msg"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Only a still-zero status is replaced, so a non-zero status already read from the
			// server is kept.
			if (result.status == 0) {
				// 服务器抛出异常
				result.status = 4;
			}
		}

		return result;
	}

	/**
	 * buy_list=[{"activity_id":"7310cc5f2bc4905eb350c081aa687567","buy_quantity
	 * ":1},{"activity_id":"e8266dde33c9c22d1db49e5aec7dd5f1","buy_quantity":2}]
	 */
	public ApiService.ApiResult purchaseList(String array, int coupon, String user,
			String token, AwardHolder holder) {
		// The array argument is an already serialized JSON list that is inserted into the form
		// body as is.
		ApiService.ApiResult result = new ApiService.ApiResult();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-AUTH-USER", user);
		headers.put("X-AUTH-TOKEN", token);
		headers.put("Content-Type",
				"application/x-www-form-urlencoded;charset=utf-8");

		String data = String.format("buy_list=%s", array);
		if (coupon > 0) {
			data = String.format("%s&coupon=%s", data, String.valueOf(coupon));
		}

		try {
			HttpRequester.HttpResult res = new HttpRequester.HttpResult();
			JSONObject json = HttpRequester.postJson(ApiUrls.payUrl, data, headers, res);

			result.response = res;
			result.status = json.getInt("status");

			if (result.isSuccess()) {
				// Each success_list entry becomes an ItemDetail: images takes the order numbers,
				// count takes order_num_count, price takes order_id and name takes activity_id;
				// result.data is set only when success_list is present.
				JSONObject something = json.getJSONObject("data");
				if (something != null) {
					JSONArray successList = something
							.optJSONArray("success_list");
					AwardHolder helder = holder != null ? holder
							: new AwardHolder();
					helder.credit = something.optInt("award_credit");

					if (successList != null) {
						List<ItemDetail> items = new ArrayList<ItemDetail>();
						int length = successList.length();
						for (int i = 0; i < length; ++i) {
							JSONObject object = successList.optJSONObject(i);
							if (object != null) {
								ItemDetail d = new ItemDetail();
								String activityId = object
										.optString("activity_id");
								int xuance = object.optInt("order_id");
								JSONArray numbers = object
										.optJSONArray("order_numbers");
								if (numbers != null) {
									List<String> list = new ArrayList<String>();
									int ll = numbers.length();
									for (int j = 0; j < ll; ++j) {
										list.add(numbers.optString(j));
									}
									d.images = list;
								}

								d.count = object.optInt("order_num_count");
								d.price = xuance;
								d.name = activityId;
								items.add(d);
							}
						}

						result.data = items;
					}
				}
			} else {
				Logger.debug("UserPayHelper", json.getString("msg"));
			}
		} catch (Exception e) {
			// Same mapping as in purchaseQuantity: a failure before a non-zero status was read is
			// reported as 4.
			if (result.status == 0) {
				// 服务器抛出异常
				result.status = 4;
			}
			e.printStackTrace();
		}

		return result;
	}

	public static interface PayListener {

	}

	/**
	 * Out-parameter the purchase and fetch methods fill with award_credit from the reply.
	 */
	public static class AwardHolder {
		public int credit;
	}

	/**
	 * Returns the inner "data" object only for status 0; a JSONException is printed and any other
	 * exception, such as a failed cast of a non-object body, is swallowed, both leaving null.
	 */
	private JSONObject parseData(String jsonContent) {
		JSONTokener jsonParser = new JSONTokener(jsonContent);
		JSONObject data = null;
		try {
			data = (JSONObject) jsonParser.nextValue();
			if (data != null) {

				int status = data.optInt("status", -1);
				if (status == 0) {
					data = data.optJSONObject("data");
				} else {
					data = null;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// XXX 服务器数据格式问题
		}
		return data;
	}

	/**
	 * Blocking GET of the payment status for activityId with the device info as parameter "p";
	 * session must be non-null, and only IOException is caught, so other exceptions reach the
	 * caller.
	 */
	public OrderDetail fetchExtendInfo(Credentials session, String activityId,
			AwardHolder holder) {
		OkHttpClient client = new OkHttpClient();

		String url = Uri
				.parse(String.format(ApiUrls.payStatusUrl, activityId)).buildUpon()
				.appendQueryParameter("p", DeviceInfo.getInfo()).build()
				.toString();

		Request request = new Request.Builder()
				.addHeader("X-AUTH-USER", session.getUser())
				.addHeader("X-AUTH-TOKEN", session.getToken()).url(url)
				.build();

		OrderDetail d = null;

		try {
			String json = client.newCall(request).execute().body().string();

			JSONObject data = parseData(json);
			if (data != null) {
				JSONObject extend = data.optJSONObject("extend");
				if (extend != null) {
					AwardHolder helder = holder != null ? holder
							: new AwardHolder();
					helder.credit = extend.optInt("award_credit");
				}
			}

			d = OrderDetail.parse(data);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return d;
	}

	/**
	 * Same request as fetchExtendInfo, but a list is built only when the inner status is 2 and
	 * extend holds refer_order_list; every other case returns null rather than an empty list.
	 */
	public List<ItemDetail> fetchReferOrders(Credentials session,
			String activityId, AwardHolder holder) {
		OkHttpClient client = new OkHttpClient();

		String url = Uri
				.parse(String.format(ApiUrls.payStatusUrl, activityId)).buildUpon()
				.appendQueryParameter("p", DeviceInfo.getInfo()).build()
				.toString();

		Request request = new Request.Builder()
				.addHeader("X-AUTH-USER", session.getUser())
				.addHeader("X-AUTH-TOKEN", session.getToken()).url(url)
				.build();

		List<ItemDetail> list = null;

		try {
			String json = client.newCall(request).execute().body().string();

			JSONObject data = parseData(json);
			if (data != null) {
				int status = data.optInt("status");

				// The status is cached per activity for every parsed reply, before the check for
				// 2.
				IntCache.getInstance().put(activityId, status);

				if (2 == status) {
					JSONObject extend = data.optJSONObject("extend");
					if (extend != null) {
						JSONArray array = extend.optJSONArray("refer_order_list");
						AwardHolder helder = holder != null ? holder
								: new AwardHolder();
						helder.credit = extend.optInt("award_credit");
						if (array != null) {
							List<ItemDetail> items = new ArrayList<ItemDetail>();
							int length = array.length();

							JSONObject object;
							for (int i = 0; i < length; ++i) {
								object = array.optJSONObject(i);
								if (object != null) {
									ItemDetail d = new ItemDetail();
									String aId = object.optString("activity_id");
									long xuance = object.optLong("order_id");
									JSONArray numbers = object
											.optJSONArray("refer_order_numbers");
									if (numbers != null) {
										List<String> numberList = new ArrayList<String>();
										int ll = numbers.length();
										for (int j = 0; j < ll; ++j) {
											numberList.add(numbers.optString(j));
										}
										d.images = numberList;
										// Here count is the number of order numbers received,
										// while price holds order_id read as a long.
										d.count = numberList.size();
									}
									d.price = xuance;
									d.name = aId;
									items.add(d);
								}
							}
							
							list = items;
						}
						
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Blocking GET that maps each "amount" to its "tag", skipping entries where either is empty; a
	 * repeated amount keeps the later tag, and any failure returns the map built so far, possibly
	 * empty.
	 */
	public Map<String, String> fetchPriceTags(Credentials session) {
		Map<String, String> map = new HashMap<String, String>();
		String url = Uri.parse(ApiUrls.payAmountsUrl).buildUpon().build().toString();

		Request request = new Request.Builder()
				.addHeader("X-AUTH-USER", session.getUser())
				.addHeader("X-AUTH-TOKEN", session.getToken()).url(url)
				.build();

		try {
			OkHttpClient client = new OkHttpClient();

			String json = client.newCall(request).execute().body().string();

			JSONObject data = parseData(json);
			if (data != null) {
				JSONArray array = data.optJSONArray("list");
				if (array != null && array.length() > 0) {
					JSONObject object;
					for (int i = 0; i < array.length(); ++i) {
						object = array.optJSONObject(i);
						if (object != null) {
							String price = object.optString("amount");
							String tag = object.optString("tag");
							if (!TextUtils.isEmpty(price)
									&& !TextUtils.isEmpty(tag)) {
								map.put(price, tag);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
}
