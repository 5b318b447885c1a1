/*
 * Part of the backend stand-in (see BackendServer): paying through a pay channel (PaySdkInit) and a
 * pay order's status (PayHelper). The channels ("pay_channels") are billing services this stand-in
 * can't reach: an order ("pay_orders") is made for one, told its amount and what it pays for (a top-up,
 * units of one term, or the cart's buy_list), handed to the channel in the form its SDK takes, and
 * stays unpaid (status 0). Only a test's own call (paid), standing for the channel's notice, pays it:
 * the amount tops up the balance, which then buys what the order pays for (CartRoutes.buy); status 2.
 * The top-up screen's amount tags come from "pay_amounts".
 */
package backend;

import static backend.BackendServer.ok;

import backend.BackendServer.Failure;
import backend.BackendServer.Page;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayRoutes {

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/pay/channels/", r -> ok(new JSONObject().put("list", r.store.table("pay_channels"))));
        s.route("GET", "/api/v1/pay/amounts/", r -> ok(new JSONObject().put("list", r.store.table("pay_amounts"))));
        s.route("POST", "/api/v1/pay/order/", PayRoutes::create);
        s.route("POST", "/api/v1/pay/info/", PayRoutes::info);
        s.route("POST", "/api/v1/pay/code/info/", PayRoutes::info);
        s.route("GET", "/api/v1/pay/{id}/status", PayRoutes::status);
        s.route("GET", "/pay/cashier/{id}", PayRoutes::cashier);
    }

    /** A new unpaid order of the user for a listed channel. */
    private static Object create(Request r) throws JSONException {
        Store.User u = r.requireUser();
        int channel = r.json().optInt("channel");
        if (r.store.find("pay_channels", "type", channel) == null) {
            throw new Failure(400, 2, "no such pay channel");
        }
        JSONObject o = new JSONObject().put("id", String.valueOf(r.store.newId())).put("uid", u.id())
                .put("channel", channel).put("status", 0).put("ts", System.currentTimeMillis());
        r.store.table("pay_orders").put(o);
        return ok(new JSONObject().put("order_id", o.getString("id")));
    }

    /** The user's order; 404 when there is none. */
    private static JSONObject order(Store store, Store.User u, String id) {
        JSONObject o = store.find("pay_orders", "id", id);
        if (o == null || !o.optString("uid").equals(u.id())) {
            throw new Failure(404, 404, "no such order");
        }
        return o;
    }

    /** Stores what an unpaid order pays for and answers what its channel's SDK takes. */
    private static Object info(Request r) throws JSONException {
        JSONObject body = r.json();
        JSONObject o = order(r.store, r.requireUser(), body.optString("order_id"));
        if (o.optInt("status") != 0 || body.optLong("amount") <= 0) {
            throw new Failure(400, 2, o.optInt("status") != 0 ? "this order is closed" : "nothing to pay");
        }
        for (String k : new String[]{"amount", "price", "activity_id", "coupon_id", "buy_list"}) {
            if (body.has(k)) {
                o.put(k, body.get(k));
            }
        }
        String id = o.getString("id");
        String page = "http://" + r.header("Host") + "/pay/cashier/" + id;
        switch (o.optInt("channel")) {
            case 9: // BX pay: the order id as its pay_id
                return ok(id);
            case 12: // a web cashier
                return ok(new JSONObject().put("url", page).toString());
            case 13: // SwiftPass's WAP page
                return ok(new JSONObject().put("xml", new JSONObject().put("pay_info", page)).toString());
            case 18:
            case 26: // SwiftPass: its token
                return ok(new JSONObject().put("xml", new JSONObject().put("token_id", id)).toString());
            case 21:
            case 22: // DL pay's SDK parameters (amount in fen)
                return ok(new JSONObject().put("type", "sdk").put("content", new JSONObject().put("amount", o.optLong("amount") * 100)
                        .put("appid", "dlpay").put("mchntOrderNo", id).put("subject", "Order " + id).put("body", "Order " + id)
                        .put("clientIp", "127.0.0.1").put("notifyUrl", page).put("payChannelId", o.optString("channel")).toString()));
            default: // a Ping++ charge
                return ok(new JSONObject().put("order_no", id).put("amount", o.optLong("amount")).put("channel", o.optInt("channel")).toString());
        }
    }

    /** The channel's page for an order: the billing service isn't reachable, so it stays unpaid. */
    private static Object cashier(Request r) {
        JSONObject o = r.store.find("pay_orders", "id", r.param("id"));
        if (o == null) {
            throw new Failure(404, 404, "no such order");
        }
        return Page.html("Order " + o.optString("id") + ": " + o.optLong("amount") + " yuan",
                "<p>This pay service is not reachable here; the order stays unpaid.</p>");
    }

    /**
     * As PayHelper reads it: status (0 unpaid, 2 paid) and extend: what it pays for, and once paid
     * the orders it bought (refer_order_list) with their numbers and the credit earned.
     */
    private static Object status(Request r) throws JSONException {
        JSONObject o = order(r.store, r.requireUser(), r.param("id"));
        JSONObject extend = new JSONObject().put("type", o.has("buy_list") ? 2 : o.has("activity_id") ? 1 : 0)
                .put("price", o.optLong("price")).put("quantity", o.optLong("amount")).put("activity_id", o.optString("activity_id"))
                .put("award_credit", o.optLong("award_credit"));
        JSONArray refer = o.optJSONArray("refer_order_list");
        if (refer != null) {
            JSONArray numbers = new JSONArray();
            for (int i = 0; i < refer.length(); i++) {
                JSONArray n = refer.getJSONObject(i).getJSONArray("refer_order_numbers");
                for (int j = 0; j < n.length(); j++) {
                    numbers.put(n.get(j));
                }
            }
            extend.put("refer_order_list", refer).put("refer_order_numbers", numbers);
        }
        return ok(new JSONObject().put("status", o.optInt("status")).put("extend", extend));
    }

    /**
     * The channel's notice that it took the order's amount (billing isn't reachable here: only a
     * test's own call makes it): the amount tops up the balance, which then buys what the order pays
     * for; the order is paid.
     */
    public static void paid(Store store, String orderId) throws JSONException {
        JSONObject o = store.find("pay_orders", "id", orderId);
        Store.User u = store.userById(o.optString("uid"));
        u.json.put("balance", u.json.optDouble("balance") + o.optLong("amount"));
        JSONArray list = o.has("buy_list") ? new JSONArray(o.getString("buy_list")) : new JSONArray();
        if (o.has("activity_id")) {
            list.put(new JSONObject().put("activity_id", o.get("activity_id")).put("buy_quantity", o.optLong("price")));
        }
        if (list.length() > 0) {
            JSONObject bought = CartRoutes.buy(store, u, list, o.optInt("coupon_id"));
            JSONArray refer = new JSONArray();
            for (int i = 0; i < bought.getJSONArray("records").length(); i++) {
                JSONObject rec = bought.getJSONArray("records").getJSONObject(i);
                refer.put(new JSONObject().put("activity_id", rec.get("aid")).put("order_id", rec.get("id"))
                        .put("refer_order_numbers", rec.get("numbers")));
            }
            o.put("refer_order_list", refer).put("award_credit", bought.get("charge"));
        }
        o.put("status", 2);
    }
}
