/*
 * Wraps the order and award HTTP endpoints behind one shared instance and reports results through
 * single-method callback interfaces. Each request method fills a URL template with its ids and
 * appends the device info as the "p" query parameter. It then hands the URL, plus a JSON body for
 * writes, to a GetJsonTask or PostJsonTask and starts it. The anonymous JsonCallback turns the
 * result JSON into a model or a boolean and passes it to the caller's callback if one was given,
 * with a null result standing for a failed call. The URL templates are static fields derived from
 * ApiUrls at class load and are rebuilt together by resetUrls.
 */
package com.api.net;

import android.content.Context;
import android.net.Uri;

import com.api.cache.http.GetJsonTask;
import com.api.cache.http.JsonCallback;
import com.api.cache.http.PostJsonTask;
import com.api.model.AccountInfo;
import com.api.model.detail.Order;
import com.bralazo.ApiUrls;
import com.bralazo.Order.OrderOption;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.RefreshObservable;
import com.bralazo.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderApi {

    public interface ActivityInfoCallback {
        void onInfoLoaded(Order order);
    }

    public interface OrderListCallback {
        void onOrdersLoaded(List<OrderOption> options);
    }

    public interface UserCallback {
        void onUserLoaded(AccountInfo info);
    }

    public interface PayCallback {
        void onSuccess();
    }

    public interface AwardCallback {
        void onAwardResult(boolean ok);
    }

    public interface ShippingFlagCallback {
        void onResult(boolean ok);
    }

    private static String baseUrl = ApiUrls.baseUrl;
    /**
     * Three %s slots, filled by getActivityInfo with gid, term and aid in that order.
     */
    private static String activityStatusUrl = baseUrl + "/api/v2/activitys/%s/orders/%s/type/%s/status";
    private static String awardTypeUrl = baseUrl + "/api/v2/orders/%s/type/%s/award/type/";
    /**
     * Unlike the other templates this one is built from ApiUrls.fallbackBaseUrl, both here and in
     * resetUrls.
     */
    public static String userUrl = ApiUrls.fallbackBaseUrl + "/api/v1/user/";
    private static String payUrl = baseUrl + "/api/v2/orders/%s/type/%s/pay/";
    public static String awardUrl = baseUrl + "/api/v2/orders/%s/type/%s/award";

    public static void resetUrls() {
        // baseUrl is reassigned first because the templates below are concatenated from it; in the
        // reverse order they would keep the old host.
        baseUrl = ApiUrls.baseUrl;
        activityStatusUrl = baseUrl + "/api/v2/activitys/%s/orders/%s/type/%s/status";
        awardTypeUrl = baseUrl + "/api/v2/orders/%s/type/%s/award/type/";
        userUrl = ApiUrls.fallbackBaseUrl + "/api/v1/user/";
        payUrl = baseUrl + "/api/v2/orders/%s/type/%s/pay/";
        awardUrl = baseUrl + "/api/v2/orders/%s/type/%s/award";
    }

    /**
     * Eagerly created; with the constructor private, getInstance always returns this one object.
     */
    public static final OrderApi INSTANCE = new OrderApi();

    private OrderApi() {
    }

    public static OrderApi getInstance() {
        return INSTANCE;
    }

    public void getActivityInfo(Context context, String gid, String term, int aid, final ActivityInfoCallback callback) {
        // %s accepts the int aid as well, e.g. gid "7", term "20" and aid 3 give
        // .../activitys/7/orders/20/type/3/status before p is appended.
        Uri uri = Uri.parse(String.format(activityStatusUrl, gid, term, aid));
        String url = uri.buildUpon().appendQueryParameter("p", DeviceInfo.getInfo()).build().toString();
        GetJsonTask task = new GetJsonTask(context, url, new JsonCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject result) {
                Order order = null;
                if (result != null) {
                    JSONObject info = result.optJSONObject("info");
                    if (info != null) {
                        // order stays null when the result or its "info" object is missing, and
                        // the callback receives that null.
                        order = Order.fromJson(info);
                    }
                }
                if (callback != null) {
                    callback.onInfoLoaded(order);
                }
            }
        });
        task.execute();
    }

    public void getOrderList(Context context, long gid, int aid, final OrderListCallback callback) {
        // Two slots: gid 12 and aid 3 give .../orders/12/type/3/award/type/ before the p parameter
        // is appended.
        Uri uri = Uri.parse(String.format(awardTypeUrl, gid, aid));
        String url = uri.buildUpon().appendQueryParameter("p", DeviceInfo.getInfo()).build().toString();
        GetJsonTask task = new GetJsonTask(context, url, new JsonCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject result) {
                List<OrderOption> list = new ArrayList<>();
                if (result != null) {
                    JSONArray array = result.optJSONArray("list");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            // Entries that are not JSON objects are skipped; a missing price or
                            // shipping_type becomes 0 in the option.
                            JSONObject object = array.optJSONObject(i);
                            if (object != null) {
                                int price = object.optInt("price");
                                int shipType = object.optInt("shipping_type");
                                OrderOption option = new OrderOption();
                                option.amount = price;
                                option.type = shipType;
                                list.add(option);
                            }
                        }
                    }
                }
                if (callback != null) {
                    // Called whenever a callback is given, with an empty list if the request
                    // failed or the result had no "list".
                    callback.onOrdersLoaded(list);
                }
            }
        });
        task.execute();
    }

    public void getUserInfo(Context context, final UserCallback callback) {
        Uri uri = Uri.parse(userUrl);
        String url = uri.buildUpon().appendQueryParameter("p", DeviceInfo.getInfo()).build().toString();
        GetJsonTask task = new GetJsonTask(context, url, new JsonCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject result) {
                AccountInfo info = null;
                if (result != null) {
                    // The whole result object, not a nested field, is passed to
                    // AccountInfo.fromJson.
                    info = AccountInfo.fromJson(result);
                }
                if (callback != null) {
                    callback.onUserLoaded(info);
                }
            }
        });
        task.execute();
    }

    public void payOrder(Context context, long gid, int aid, final PayCallback callback) {
        Uri uri = Uri.parse(String.format(payUrl, gid, aid));
        String url = uri.buildUpon().appendQueryParameter("p", DeviceInfo.getInfo()).build().toString();
        // Empty POST body; the payment is identified only by gid and aid in the URL.
        String body = "";
        PostJsonTask task = new PostJsonTask(context, url, body, new JsonCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject result) {
                // onSuccess fires only for a non-null result, so a failed payment produces no
                // callback at all.
                if (callback != null && result != null) {
                    callback.onSuccess();
                }
            }
        });
        task.execute();
    }

    public void confirmAward(Context context, long gid, int aid, final AwardCallback callback) {
        Uri uri = Uri.parse(String.format(awardUrl, gid, aid));
        String url = uri.buildUpon().appendQueryParameter("p", DeviceInfo.getInfo()).build().toString();
        // confirmAward sends shipping_type 3 and rejectAward sends 4 to the same award URL; only
        // confirmAward notifies RefreshObservable.
        String body = "{\"shipping_type\":3}";
        PostJsonTask task = new PostJsonTask(context, url, body, new JsonCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject result) {
                // Observers are notified before the caller's callback and whether or not the
                // request succeeded.
                RefreshObservable observable = ObservableRegistry.getInstance().get(RefreshObservable.class);
                observable.notifyChanged();
                if (callback != null) {
                    // true when a result object arrived, false when it was null.
                    callback.onAwardResult(result != null);
                }
            }
        });
        task.execute();
    }

    public void rejectAward(Context context, long gid, int aid, final ShippingFlagCallback callback) {
        Uri uri = Uri.parse(String.format(awardUrl, gid, aid));
        String url = uri.buildUpon().appendQueryParameter("p", DeviceInfo.getInfo()).build().toString();
        String body = "{\"shipping_type\":4}";
        PostJsonTask task = new PostJsonTask(context, url, body, new JsonCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject result) {
                if (callback != null) {
                    callback.onResult(result != null);
                }
            }
        });
        task.execute();
    }

    public void confirmAwardWithBody(Context context, long gid, int aid, String body, final AwardCallback callback) {
        Uri uri = Uri.parse(String.format(awardUrl, gid, aid));
        String url = uri.buildUpon().appendQueryParameter("p", DeviceInfo.getInfo()).build().toString();
        // The caller supplies the whole JSON body; unlike confirmAward, no refresh notification is
        // sent.
        PostJsonTask task = new PostJsonTask(context, url, body, new JsonCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject result) {
                if (callback != null) {
                    callback.onAwardResult(result != null);
                }
            }
        });
        task.execute();
    }
}
