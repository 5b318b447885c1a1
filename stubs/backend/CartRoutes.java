/*
 * Part of the backend stand-in (see BackendServer): the cart. The app posts its whole cart
 * ("list": [{"activity_id","quantity"}]) and gets back each item it may buy with the term's data:
 * terms that are not on sale are dropped, quantities are rounded up to the goods' unit and capped at
 * what is left, at most 10 items.
 * A signed-in user's cart is stored ("carts", keeping each item's first time); a guest's is not.
 * Paying for the cart from the balance (buy): each term still on sale gets its units and numbers
 * (ItemRoutes.buy, which draws a term that fills); a bought term's row is marked paid and left out of
 * the answers while the app still posts it.
 */
package backend;

import backend.BackendServer.Failure;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CartRoutes {
    static final int MAX_ITEMS = 10;

    static void register(BackendServer s) {
        s.route("POST", "/api/v1/cart/edit/", CartRoutes::edit);
        s.route("POST", "/api/v2/activitys/pay", CartRoutes::pay);
    }

    private static Object edit(Request r) throws JSONException {
        Store.User u = r.user();
        JSONArray posted = new JSONArray(r.json().optString("list", "[]"));
        JSONArray kept = new JSONArray();
        JSONArray carts = r.store.table("carts");
        for (int i = 0; i < carts.length(); i++) {
            if (u == null || !u.id().equals(carts.getJSONObject(i).optString("uid"))) {
                kept.put(carts.getJSONObject(i));
            }
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < posted.length() && list.size() < MAX_ITEMS; i++) {
            JSONObject item = posted.getJSONObject(i);
            JSONObject term = r.store.find("terms", "id", item.optString("activity_id"));
            JSONObject old = null;
            for (JSONObject row : r.store.where("carts", "activity_id", item.optString("activity_id"))) {
                old = u != null && u.id().equals(row.optString("uid")) ? row : old;
            }
            if (old != null && old.optBoolean("paid")) {
                kept.put(old); // bought since it was added: left out for as long as the app still posts it
                continue;
            } else if (term == null || term.optInt("status") != 1 || item.optLong("quantity") <= 0) {
                continue;
            }
            long left = term.optLong("target_amount") - term.optLong("current_amount");
            long unit = Math.max(1, r.store.goods(term.opt("gid")).optLong("unit"));
            JSONObject row = new JSONObject().put("uid", u == null ? "" : u.id()).put("activity_id", term.optString("id"))
                    .put("quantity", Math.min((item.optLong("quantity") + unit - 1) / unit * unit, left))
                    .put("ts", old == null ? System.currentTimeMillis() : old.optLong("ts"));
            kept.put(row);
            list.add(new JSONObject().put("lite", ItemRoutes.lite(r.store, term)).put("quantity", row.get("quantity")).put("ts", row.get("ts")));
        }
        if (u != null) {
            r.store.tables.put("carts", kept);
        }
        return BackendServer.ok(new JSONObject().put("list", new JSONArray(list)));
    }

    /** PayHelper.purchaseList: buy_list [{activity_id, buy_quantity}] and a coupon id, paid from the balance. */
    private static Object pay(Request r) throws JSONException {
        JSONObject body = r.json();
        JSONObject bought = buy(r.store, r.requireUser(), new JSONArray(body.optString("buy_list", "[]")), body.optInt("coupon"));
        JSONArray success = new JSONArray();
        JSONArray records = bought.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject rec = records.getJSONObject(i);
            success.put(new JSONObject().put("activity_id", rec.get("aid")).put("order_id", rec.get("id"))
                    .put("order_numbers", rec.get("numbers")).put("order_num_count", rec.get("num_count")));
        }
        return BackendServer.ok(new JSONObject().put("success_list", success).put("award_credit", bought.get("charge")));
    }

    /**
     * Buys the listed terms ([{activity_id, buy_quantity}]) for the user: each one still on sale gets
     * its units, fewer if fewer are left; the others are left out. Their cost, less a coupon's price,
     * comes off the balance and earns as much credit. HTTP 403 with status 301 past a term's
     * buy_limit, 302 when the balance is short; status 303 when nothing is on sale. The bought terms'
     * cart rows are marked paid. Returns {"records": the orders (ItemRoutes.buy), "charge"}.
     */
    static JSONObject buy(Store store, Store.User u, JSONArray list, int couponId) throws JSONException {
        Map<JSONObject, Long> counts = new LinkedHashMap<JSONObject, Long>();
        long total = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = store.find("terms", "id", list.getJSONObject(i).optString("activity_id"));
            long count = t == null || t.optInt("status") != 1 ? 0
                    : Math.min(list.getJSONObject(i).optLong("buy_quantity"), t.optLong("target_amount") - t.optLong("current_amount"));
            long mine = 0;
            for (JSONObject rec : store.where("records", "aid", t == null ? "" : t.optString("id"))) {
                mine += u.id().equals(rec.optString("uid")) ? rec.optLong("num_count") : 0;
            }
            if (count > 0 && t.optInt("buy_limit") > 0 && mine + count > t.optInt("buy_limit")) {
                throw new Failure(403, 301, "over the purchase limit");
            } else if (count > 0) {
                counts.put(t, count);
                total += count;
            }
        }
        if (total == 0) {
            throw new Failure(200, 303, "nothing on sale to buy");
        }
        JSONObject coupon = couponId > 0 ? ItemRoutes.usableCoupon(store, u, couponId, total) : null;
        long charge = Math.max(0, total - (coupon == null ? 0 : coupon.optLong("price")));
        if (u.json.optDouble("balance") < charge) {
            throw new Failure(403, 302, "balance not enough");
        }
        u.json.put("balance", u.json.optDouble("balance") - charge).put("credit", u.json.optLong("credit") + charge);
        WalletRoutes.record(store, u, charge, "Buy");
        if (coupon != null) {
            coupon.put("status", 2);
        }
        JSONArray records = new JSONArray();
        for (Map.Entry<JSONObject, Long> e : counts.entrySet()) {
            records.put(ItemRoutes.buy(store, u, e.getKey(), e.getValue(), System.currentTimeMillis()));
            for (JSONObject row : store.where("carts", "activity_id", e.getKey().optString("id"))) {
                if (u.id().equals(row.optString("uid"))) {
                    row.put("paid", true);
                }
            }
        }
        return new JSONObject().put("records", records).put("charge", charge);
    }
}
