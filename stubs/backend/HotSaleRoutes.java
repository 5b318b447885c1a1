/*
 * Part of the backend stand-in (see BackendServer): hot sale (direct sale from the balance). An item
 * ("hotsale": id, gid, price, stock, sold, image names) is shown with its goods; paying takes its price
 * from the signed-in user's balance and a unit from its stock, and adds an order ("hotsale_orders":
 * 2 address needed, 3 awaiting shipment, 4 shipped, 5 received) that the user's record list shows,
 * newest first; its receiver is given through the order award call with goods type 3, its receiver and
 * express are shown through the order status call with goods type 3, and a shipped order is confirmed
 * through the order deal call with goods type 3.
 */
package backend;

import backend.BackendServer.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class HotSaleRoutes {
    /** Orders per page of the record list (the app sends no size). */
    static final int PAGE_SIZE = 10;

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/hotsale/activity/detail/{id}", HotSaleRoutes::detail);
        s.route("POST", "/api/v1/hotsale/pay/{id}", HotSaleRoutes::pay);
        s.route("GET", "/api/v1/hotsale/activitys/record/", HotSaleRoutes::records);
        s.route("POST", "/api/v2/orders/{id}/type/{type}/award", HotSaleRoutes::award);
        s.route("GET", "/api/v2/activitys/{aid}/orders/{id}/type/{type}/status", HotSaleRoutes::status);
        s.route("POST", "/api/v2/orders/{id}/type/{type}/deal", HotSaleRoutes::confirmReceipt);
    }

    private static Object detail(Request r) throws JSONException {
        JSONObject h = r.store.find("hotsale", "id", r.param("id"));
        return h == null ? BackendServer.fail(1, "no such hot-sale item") : BackendServer.ok(item(r, h));
    }

    /** Checks stock and balance, then takes the price and one unit and adds an order awaiting its address. */
    private static Object pay(Request r) throws JSONException {
        Store.User u = r.requireUser();
        JSONObject h = r.store.find("hotsale", "id", r.param("id"));
        if (h == null) {
            return BackendServer.fail(1, "no such hot-sale item");
        } else if (h.optInt("stock") <= 0) {
            return BackendServer.fail(2, "sold out");
        } else if (u.json.optDouble("balance") < h.optInt("price")) {
            return BackendServer.fail(3, "balance not enough");
        }
        u.json.put("balance", u.json.optDouble("balance") - h.optInt("price"));
        h.put("stock", h.optInt("stock") - 1).put("sold", h.optInt("sold") + 1);
        JSONObject order = new JSONObject().put("order_id", r.store.newId()).put("hsid", h.optInt("id"))
                .put("uid", u.id()).put("price", h.optInt("price")).put("order_status", 2).put("shipping_type", 0)
                .put("buy_time", BackendServer.time(System.currentTimeMillis()));
        r.store.table("hotsale_orders").put(order);
        return BackendServer.ok(new JSONObject().put("order_id", order.getLong("order_id")).put("order_status", 2));
    }

    /** The signed-in user's orders, newest first, each as its item with the order under "my". */
    private static Object records(Request r) throws JSONException {
        Store.User u = r.requireUser();
        List<JSONObject> orders = r.store.where("hotsale_orders", "uid", u.id());
        Collections.sort(orders, (a, b) -> Long.compare(b.optLong("order_id"), a.optLong("order_id")));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject o : orders) {
            rows.add(item(r, r.store.find("hotsale", "id", o.opt("hsid"))).put("price", o.optInt("price"))
                    .put("my", new JSONObject().put("order_id", o.optLong("order_id"))
                            .put("order_status", o.optInt("order_status")).put("buy_time", o.optString("buy_time"))
                            .put("shipping_type", o.optInt("shipping_type"))));
        }
        return BackendServer.ok(BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), PAGE_SIZE));
    }

    /**
     * Goods type 3 (hot sale): the body is the receiver (ReceiverInfo) of the user's order, which
     * then awaits shipment; it may be changed until the order ships. Other types pass on.
     */
    private static Object award(Request r) throws JSONException {
        if (!"3".equals(r.param("type"))) {
            return null;
        }
        JSONObject o = order(r);
        JSONObject b = r.json();
        String error = OrderRoutes.check(b);
        if (o == null) {
            return BackendServer.fail(1, "no such order");
        } else if (o.optInt("order_status") != 2 && o.optInt("order_status") != 3) {
            return BackendServer.fail(2, "order already shipped");
        } else if (error != null) {
            return BackendServer.fail(400, error);
        }
        o.put("receipt_info", b).put("shipping_type", b.optInt("shipping_type")).put("order_status", 3);
        return BackendServer.ok(new JSONObject().put("order_id", o.getLong("order_id")).put("order_status", 3));
    }

    /** Goods type 3 (hot sale): the user's order of the item as Order.fromJson reads it; other types pass on. */
    private static Object status(Request r) throws JSONException {
        if (!"3".equals(r.param("type"))) {
            return null;
        }
        JSONObject o = order(r);
        if (o == null || !r.param("aid").equals(o.optString("hsid"))) {
            return BackendServer.fail(1, "no such order");
        }
        return BackendServer.ok(new JSONObject().put("info", new JSONObject().put("order_id", o.optString("order_id"))
                .put("activity_id", o.optString("hsid")).put("status", o.optInt("order_status")).put("uid", o.optInt("uid"))
                .put("shipping_type", o.optInt("shipping_type")).put("receipt_info", o.opt("receipt_info")).put("shipping", o.opt("shipping"))));
    }

    /** Goods type 3 (hot sale): the user's shipped order becomes received; other types pass on. */
    private static Object confirmReceipt(Request r) throws JSONException {
        if (!"3".equals(r.param("type"))) {
            return null;
        }
        JSONObject o = order(r);
        if (o == null) {
            return BackendServer.fail(1, "no such order");
        } else if (o.optInt("order_status") != 4) {
            return BackendServer.fail(2, "order not shipped");
        }
        o.put("order_status", 5);
        return BackendServer.ok(null);
    }

    /** The signed-in user's order of the path's id, or null. */
    private static JSONObject order(Request r) {
        JSONObject o = r.store.find("hotsale_orders", "order_id", r.param("id"));
        return o != null && r.requireUser().id().equals(o.optString("uid")) ? o : null;
    }

    /** An item as HotSaleItem.parse reads it: on sale (status 1) while in stock, with its goods and images. */
    private static JSONObject item(Request r, JSONObject h) throws JSONException {
        return new JSONObject().put("id", h.optInt("id")).put("gid", h.optInt("gid")).put("price", h.optInt("price"))
                .put("status", h.optInt("stock") > 0 ? 1 : 2)
                .put("unit", r.store.goods(h.opt("gid")).optInt("unit"))
                .put("goods", AuctionRoutes.goods(r.store, h.opt("gid"))
                        .put("images", urls(r, h.optString("images"))).put("graphics", urls(r, h.optString("graphics"))));
    }

    /** Comma-separated image names made URLs of this server's /images/. */
    private static String urls(Request r, String names) {
        StringBuilder out = new StringBuilder();
        for (String name : names.split(",")) {
            if (!name.isEmpty()) {
                out.append(out.length() > 0 ? "," : "").append(r.image(name));
            }
        }
        return out.toString();
    }
}
