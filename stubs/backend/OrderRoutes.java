/*
 * Part of the backend stand-in (see BackendServer): addresses, the user's records and prize orders.
 * Regions ("regions": id, parent_id, name, full_name) are listed by parent (0: provinces). A user's
 * receivers ("receipts") are postal addresses (shipping type 0: name, phone, address, addr_code) or
 * numbers (1 phone, 2 QQ); one of each type may be the default. "my/activitys" lists the terms the
 * user bought into (filtered by a status mask: 1 open, 2 counting down, 4 drawn, 8 expired) or, with
 * win=1, the terms they won. Each win has a prize order ("orders", made on first sight: play 0 a
 * lottery term, 1 an auction, 2 a bidding round) that goes 1 (won; an auction or bidding win must
 * first be paid: 2) -> 3 (receiver given, waiting for shipment or payout) -> 4 (shipped, set by the
 * operator) -> 5 (received). Exchanging the prize for coins (3) or credit (4) pays it out at once
 * (status 5); recycling it for cash (10 Alipay, 11 bank card, 12 QQ wallet, 13 WeChat) waits for the
 * payout (3). Prices: coins the goods' price, credit and recycling config "award" rates of it.
 */
package backend;

import backend.BackendServer.Failure;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;

class OrderRoutes {
    static final int PAGE_SIZE = 10;
    /** The payout channels of a recycle and the body key of each one's account. */
    static final String[] RECYCLE_KEYS = {"alipay_num", "bank_no", "qq_no", "wechat_no"};

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/regions/", r -> ok(new JSONObject().put("regions", new JSONArray(r.store.where("regions", "parent_id", r.queryInt("area_id", 0))))));
        s.route("GET", "/api/v1/receipts/", r -> ok(new JSONObject().put("list", new JSONArray(receipts(r.store, r.requireUser(), r.queryInt("shipping_type", 0))))));
        s.route("POST", "/api/v1/receipts/add/", r -> saveReceipt(r, new JSONObject().put("id", r.store.newId()).put("uid", r.requireUser().id())));
        s.route("POST", "/api/v1/receipts/{id}/modify/", r -> saveReceipt(r, receipt(r)));
        s.route("POST", "/api/v1/receipts/{id}/remove/", OrderRoutes::removeReceipt);
        s.route("GET", "/api/v2/my/activitys", OrderRoutes::myActivities);
        s.route("GET", "/api/v2/activitys/{aid}/orders/{oid}/type/{play}/status", r -> ok(new JSONObject().put("info", info(r.store, order(r, r.param("aid"))))));
        s.route("GET", "/api/v1/activitys/{aid}/orders/{oid}/status", r -> ok(new JSONObject().put("info", info(r.store, order(r, r.param("aid"))))));
        s.route("GET", "/api/v2/orders/{oid}/type/{play}/award/type/", OrderRoutes::awardTypes);
        s.route("POST", "/api/v2/orders/{oid}/type/{play}/award", OrderRoutes::award);
        s.route("POST", "/api/v2/orders/{oid}/type/{play}/pay/", OrderRoutes::pay);
        s.route("POST", "/api/v2/orders/{oid}/type/{play}/deal", OrderRoutes::deal);
        s.route("GET", "/user/my_logistice", OrderRoutes::logistics);
    }

    // ---- receivers

    /** The user's receivers of the type, in the order they were added. */
    private static List<JSONObject> receipts(Store store, Store.User u, int type) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject row : store.where("receipts", "uid", u.id())) {
            if (row.optInt("shipping_type") == type) {
                out.add(row);
            }
        }
        return out;
    }

    /** The user's receiver named in the path, or 404. */
    private static JSONObject receipt(Request r) {
        JSONObject row = r.store.find("receipts", "id", r.param("id"));
        if (row == null || !row.optString("uid").equals(r.requireUser().id())) {
            throw new Failure(404, 404, "no such receiver");
        }
        return row;
    }

    /** Checks the sent receiver and stores it in row (added when new); a new default clears the type's others. */
    private static Object saveReceipt(Request r, JSONObject row) throws JSONException {
        Store.User u = r.requireUser();
        JSONObject b = r.json();
        String error = check(b);
        if (error != null) {
            return fail(400, error);
        }
        for (String k : new String[]{"shipping_type", "default", "name", "phone", "address", "addr_code", "number", "remark"}) {
            row.put(k, b.opt(k));
        }
        if (!r.store.where("receipts", "id", row.opt("id")).contains(row)) {
            r.store.table("receipts").put(row);
        }
        for (JSONObject other : receipts(r.store, u, row.optInt("shipping_type"))) {
            if (other != row && row.optInt("default") == 1) {
                other.put("default", 0);
            }
        }
        return ok(new JSONObject().put("id", row.getLong("id")));
    }

    /** What is missing from a receiver: a postal one needs name, an 11-digit phone and an address; the others a number. */
    static String check(JSONObject b) {
        int type = b.optInt("shipping_type");
        if (type == 0 && (b.optString("name").isEmpty() || !b.optString("phone").matches("1\\d{10}") || b.optString("address").isEmpty())) {
            return "name, mobile phone and address are needed";
        } else if ((type == 1 || type == 2) && !b.optString("number").matches("\\d{5,11}")) {
            return "a number is needed";
        }
        return null;
    }

    private static Object removeReceipt(Request r) {
        JSONObject row = receipt(r);
        JSONArray all = r.store.table("receipts");
        for (int i = 0; i < all.length(); i++) {
            if (all.opt(i) == row) {
                all.remove(i);
            }
        }
        return ok(new JSONObject());
    }

    // ---- the user's records

    /** The terms the user bought into (status mask), latest buy first; win=1: the terms they won, latest first. */
    private static Object myActivities(Request r) throws JSONException {
        Store.User u = r.requireUser();
        long now = System.currentTimeMillis();
        List<JSONObject> terms = new ArrayList<JSONObject>();
        if (r.query("win", "").equals("1")) {
            for (JSONObject t : r.store.where("terms", "winner_uid", u.id())) {
                if (ItemRoutes.settle(r.store, t, now).optInt("status") == 4) {
                    terms.add(t);
                }
            }
            Collections.sort(terms, (a, b) -> Long.compare(b.optLong("reveal_at"), a.optLong("reveal_at")));
        } else {
            List<JSONObject> records = r.store.where("records", "uid", u.id());
            Collections.sort(records, (a, b) -> Long.compare(b.optLong("ts"), a.optLong("ts")));
            for (JSONObject rec : records) {
                JSONObject t = ItemRoutes.settle(r.store, r.store.find("terms", "id", rec.optString("aid")), now);
                if (!terms.contains(t) && (t.optInt("status") & r.queryInt("status", 15)) != 0) {
                    terms.add(t);
                }
            }
        }
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject t : terms) {
            rows.add(row(r.store, t, u));
        }
        int page = Math.max(1, r.queryInt("page", 1));
        return ok(BackendServer.page(rows, page, PAGE_SIZE).put("total_count", rows.size()));
    }

    /** A term as LotteryResult reads it: its goods, the user's numbers ("my", with the prize order when won) and the winner. */
    private static JSONObject row(Store store, JSONObject t, Store.User u) throws JSONException {
        JSONArray numbers = new JSONArray();
        for (JSONObject rec : store.where("records", "aid", t.optString("id"))) {
            for (int i = 0; u.id().equals(rec.optString("uid")) && i < rec.getJSONArray("numbers").length(); i++) {
                numbers.put(rec.getJSONArray("numbers").get(i));
            }
        }
        JSONObject my = new JSONObject().put("num_count", numbers.length()).put("numbers", numbers);
        JSONObject out = ItemRoutes.lite(store, t).put("my", my);
        if (out.has("winner") && u.id().equals(t.optString("winner_uid"))) {
            attach(store, my, 0, t.optString("id"), t.opt("gid"), u, 0);
        }
        return out;
    }

    // ---- prize orders

    /**
     * Puts the prize order of the user's win into my (order_id, order_status, shipping_type): a
     * won term (play 0), auction (1) or bidding round (2) of the goods, to be paid price first.
     */
    static void attach(Store store, JSONObject my, int play, String aid, Object gid, Store.User u, double price) throws JSONException {
        JSONObject order = null;
        for (JSONObject o : store.where("orders", "aid", aid)) {
            order = o.optInt("play") == play ? o : order;
        }
        if (order == null) {
            JSONObject g = store.goods(gid);
            order = new JSONObject().put("id", store.newId()).put("play", play).put("aid", aid).put("gid", gid).put("uid", u.id())
                    .put("status", 1).put("shipping_type", g.optInt("shipping_type")).put("price", (long) Math.floor(price));
            store.table("orders").put(order);
        }
        my.put("order_id", order.getLong("id")).put("order_status", order.optInt("status")).put("shipping_type", order.optInt("shipping_type"));
    }

    /** The user's order of the path (of the activity, when given), or 404. */
    private static JSONObject order(Request r, String aid) {
        JSONObject o = r.store.find("orders", "id", r.param("oid"));
        if (o == null || !o.optString("uid").equals(r.requireUser().id()) || aid != null && !aid.equals(o.optString("aid"))) {
            throw new Failure(404, 404, "no such order");
        }
        return o;
    }

    /** The order as Order.fromJson reads it, with what taking the prize each way is worth. */
    private static JSONObject info(Store store, JSONObject o) throws JSONException {
        JSONObject out = new JSONObject().put("order_id", o.optString("id")).put("activity_id", o.optString("aid"))
                .put("status", o.optInt("status")).put("uid", o.optInt("uid")).put("shipping_type", o.optInt("shipping_type"))
                .put("show_id", o.optLong("show_id")).put("remark", o.optString("remark"));
        for (String k : new String[]{"coin_price", "credit_price", "recycle_price"}) {
            out.put(k, worth(store, o, k));
        }
        return out.put("receipt_info", o.opt("receipt_info")).put("shipping", o.opt("shipping"));
    }

    /** The goods' price in coins, or the config "award" rate (credit_rate, recycle_rate) of it. */
    private static long worth(Store store, JSONObject o, String key) {
        double price = store.goods(o.opt("gid")).optDouble("price");
        JSONObject rates = store.config.optJSONObject("award");
        return Math.round(key.equals("coin_price") ? price : price * (rates == null ? 1 : rates.optDouble(key.replace("price", "rate"), 1)));
    }

    /** The ways to take the prize: ship it (the goods' own type), coins (3), credit (4) and each recycle channel (10 to 13). */
    private static Object awardTypes(Request r) throws JSONException {
        JSONObject o = order(r, null);
        JSONArray list = new JSONArray().put(new JSONObject().put("shipping_type", r.store.goods(o.opt("gid")).optInt("shipping_type")).put("price", 0))
                .put(new JSONObject().put("shipping_type", 3).put("price", worth(r.store, o, "coin_price")))
                .put(new JSONObject().put("shipping_type", 4).put("price", worth(r.store, o, "credit_price")));
        for (int i = 0; i < RECYCLE_KEYS.length; i++) {
            list.put(new JSONObject().put("shipping_type", 10 + i).put("price", worth(r.store, o, "recycle_price")));
        }
        return ok(new JSONObject().put("list", list));
    }

    /**
     * Takes the prize the way the body says: coins (3) or credit (4) are paid out now; a recycle
     * (10 to 13) needs the payee's name, phone and account; otherwise the body is the receiver
     * (ReceiverInfo), which may also be changed while the order waits for shipment.
     */
    private static Object award(Request r) throws JSONException {
        JSONObject o = order(r, null);
        Store.User u = r.requireUser();
        JSONObject b = r.json();
        int type = b.optInt("shipping_type");
        boolean open = o.optInt("status") == (o.optInt("play") == 0 ? 1 : 2);
        if (!open && !(type < 3 && o.optInt("status") == 3 && o.optInt("shipping_type") < 3)) {
            return fail(409, "the prize has been taken");
        }
        if (type == 3 || type == 4) {
            String field = type == 3 ? "balance" : "credit";
            u.json.put(field, u.json.optLong(field) + worth(r.store, o, type == 3 ? "coin_price" : "credit_price"));
            o.put("status", 5);
        } else if (type >= 10 && type < 10 + RECYCLE_KEYS.length) {
            String account = b.optString(RECYCLE_KEYS[type - 10]);
            if (account.isEmpty() || b.optString("name").isEmpty() || !b.optString("phone").matches("1\\d{10}") || type == 11 && b.optString("bank_addr").isEmpty()) {
                return fail(400, "the payee's name, mobile phone and account are needed");
            }
            o.put("receipt_info", new JSONObject().put("name", b.optString("name")).put("phone", b.optString("phone"))
                    .put("number", account).put("address", b.optString("bank_addr"))).put("status", 3);
        } else {
            String error = check(b);
            if (error != null) {
                return fail(400, error);
            }
            o.put("receipt_info", b).put("status", 3);
        }
        o.put("shipping_type", type);
        return ok(info(r.store, o));
    }

    /** Pays a won auction or bidding round from the balance (status 1 to 2). */
    private static Object pay(Request r) throws JSONException {
        JSONObject o = order(r, null);
        Store.User u = r.requireUser();
        if (o.optInt("status") != 1 || o.optInt("play") == 0) {
            return fail(409, "nothing to pay");
        } else if (u.json.optLong("balance") < o.optLong("price")) {
            return fail(3, "balance not enough");
        }
        u.json.put("balance", u.json.optLong("balance") - o.optLong("price"));
        o.put("status", 2);
        return ok(info(r.store, o));
    }

    /** The logistics page of a shipped prize or hot-sale order (type: the express company, postid: its tracking number). */
    private static Object logistics(Request r) {
        List<JSONObject> orders = r.store.rows("orders");
        orders.addAll(r.store.rows("hotsale_orders"));
        for (JSONObject o : orders) {
            JSONObject shipping = o.optJSONObject("shipping");
            if (shipping != null && shipping.optString("express_num").equals(r.query("postid", "")) && shipping.optString("express").equals(r.query("type", ""))) {
                boolean received = o.optInt("status", o.optInt("order_status")) >= 5;
                return BackendServer.Page.html("Parcel " + shipping.optString("express_num"), "<p>" + shipping.optString("express") + ": "
                        + (received ? "delivered and signed for" : "on its way") + "</p>");
            }
        }
        return BackendServer.Page.html("No such parcel", "<p>Check the tracking number.</p>");
    }

    /** Confirms a shipped prize as received (status 4 to 5); hot-sale orders (type 3) pass on. */
    private static Object deal(Request r) throws JSONException {
        if (r.param("play").equals("3")) {
            return null;
        }
        JSONObject o = order(r, null);
        if (o.optInt("status") != 4) {
            return fail(409, "the prize has not been shipped");
        }
        o.put("status", 5);
        return ok(new JSONObject());
    }
}
