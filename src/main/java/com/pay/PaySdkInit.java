package com.pay;

import android.content.Context;

import com.api.model.Credentials;
import com.api.model.SdkConfig;
import com.api.net.ApiService;
import com.api.net.HttpRequester;
import com.bralazo.ApiUrls;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * The pay server's calls: the channel list, a new pay order id, and the pay info a channel needs
 * to start paying. All of them block, so they run on worker threads. The pay info comes back in
 * ApiResult.data either as the channel's raw payload string or as a PayResult.
 */
public class PaySdkInit {

    private static String channelsUrl = ApiUrls.baseUrl + "/api/v1/pay/channels/";
    private static String orderUrl = ApiUrls.baseUrl + "/api/v1/pay/order/";
    private static String payInfoUrl = ApiUrls.baseUrl + "/api/v1/pay/info/";
    private static String codePayInfoUrl = ApiUrls.baseUrl + "/api/v1/pay/code/info/";

    /**
     * What to do with a payment: type is "url", "sys_url", "html_text" or "sdk", and content the
     * url, page or SDK parameters.
     */
    public static class PayResult {
        public String type;
        public String content;
    }

    /**
     * Rebuilds the endpoints after ApiUrls.baseUrl has changed.
     */
    public static void init() {
        channelsUrl = ApiUrls.baseUrl + "/api/v1/pay/channels/";
        orderUrl = ApiUrls.baseUrl + "/api/v1/pay/order/";
        payInfoUrl = ApiUrls.baseUrl + "/api/v1/pay/info/";
        codePayInfoUrl = ApiUrls.baseUrl + "/api/v1/pay/code/info/";
    }

    /**
     * null when the list could not be had.
     */
    public static ArrayList<PayChannel> getPayChannels(Context context, Credentials session) {
        ApiService.ApiResult result = new ApiService.ApiResult();
        try {
            JSONObject response = HttpRequester.getJson(channelsUrl, headers(session), result.response);
            if (response != null && response.getInt("status") == 0) {
                return PayChannel.parseList(response.getJSONObject("data").getJSONArray("list"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The id of a new pay order for the channel, or null when none was made.
     */
    public static String createOrderId(Credentials session, int channelId) {
        ApiService.ApiResult result = new ApiService.ApiResult();
        try {
            FormEncodingBuilder body = new FormEncodingBuilder().add("channel", String.valueOf(channelId));
            JSONObject response = HttpRequester.postRequest(orderUrl, body.build(), headers(session), result.response);
            if (response != null && response.getInt("status") == 0) {
                return response.getJSONObject("data").getString("order_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pay info for buying goods activityId (null when charging the balance): amount is what the
     * channel is to charge, price the goods price, couponId and giftId 0 or -1 when none.
     */
    public static ApiService.ApiResult requestPayInfo(Credentials session, String orderId, long amount, String activityId,
                                                      long price, int channelId, int couponId, int giftId, SdkConfig sdkConfig) {
        FormEncodingBuilder body = new FormEncodingBuilder()
                .add("order_id", orderId)
                .add("amount", String.valueOf(amount))
                .add("price", String.valueOf(price))
                .add("channel", String.valueOf(channelId))
                .add("coupon_id", String.valueOf(couponId))
                .add("gift_id", String.valueOf(giftId));
        if (activityId != null) {
            body.add("activity_id", activityId);
        }
        if (sdkConfig != null) {
            body.add("sdk_config", sdkConfig.toJsonString());
        }
        return postPayInfo(payInfoUrl, body, session);
    }

    /**
     * Pay info for the cart: buyList is the JSON list of what is bought.
     */
    public static ApiService.ApiResult requestCodePayInfo(Credentials session, long amount, String orderId, String buyList,
                                                          int channelId) {
        FormEncodingBuilder body = new FormEncodingBuilder()
                .add("order_id", orderId)
                .add("amount", String.valueOf(amount))
                .add("buy_list", buyList)
                .add("channel", String.valueOf(channelId));
        return postPayInfo(codePayInfoUrl, body, session);
    }

    /**
     * "data" is either the payload string or an object with type and content.
     */
    private static ApiService.ApiResult postPayInfo(String url, FormEncodingBuilder body, Credentials session) {
        ApiService.ApiResult result = new ApiService.ApiResult();
        try {
            JSONObject response = HttpRequester.postRequest(url, body.build(), headers(session), result.response);
            result.status = response.getInt("status");
            Object data = response.opt("data");
            if (data instanceof JSONObject) {
                PayResult payResult = new PayResult();
                payResult.type = ((JSONObject) data).optString("type", null);
                payResult.content = ((JSONObject) data).optString("content");
                result.data = payResult;
            } else if (data instanceof String) {
                result.data = data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (result.status == 0) {
                result.status = 4;
            }
        }
        return result;
    }

    private static Map<String, String> headers(Credentials session) {
        return session == null ? null : ApiService.authHeaders(session.getUser(), session.getToken());
    }
}
