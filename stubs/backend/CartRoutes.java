/*
 * Part of the backend stand-in (see BackendServer): the cart. The app posts its whole cart
 * ("list": [{"activity_id","quantity"}]) and gets back each item it may buy with the term's data:
 * terms that are not on sale are dropped, quantities are rounded up to the goods' unit and capped at
 * what is left, at most 10 items.
 * A signed-in user's cart is stored ("carts", keeping each item's first time); a guest's is not.
 */
package backend;

import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class CartRoutes {
    static final int MAX_ITEMS = 10;

    static void register(BackendServer s) {
        s.route("POST", "/api/v1/cart/edit/", CartRoutes::edit);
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
            if (term == null || term.optInt("status") != 1 || item.optLong("quantity") <= 0) {
                continue;
            }
            long left = term.optLong("target_amount") - term.optLong("current_amount");
            long unit = Math.max(1, r.store.find("goods", "id", term.opt("gid")).optLong("unit"));
            JSONObject old = null;
            for (JSONObject row : r.store.where("carts", "activity_id", term.optString("id"))) {
                old = u != null && u.id().equals(row.optString("uid")) ? row : old;
            }
            JSONObject row = new JSONObject().put("uid", u == null ? "" : u.id()).put("activity_id", term.optString("id"))
                    .put("quantity", Math.min((item.optLong("quantity") + unit - 1) / unit * unit, left))
                    .put("ts", old == null ? System.currentTimeMillis() : old.optLong("ts"));
            kept.put(row);
            list.add(new JSONObject().put("lite", lite(r.store, term)).put("quantity", row.get("quantity")).put("ts", row.get("ts")));
        }
        if (u != null) {
            r.store.tables.put("carts", kept);
        }
        return BackendServer.ok(new JSONObject().put("list", new JSONArray(list)));
    }

    /** A term as the app's lists read it (LotteryItem): its fields with its goods' unit, price and texts. */
    static JSONObject lite(Store store, JSONObject term) throws JSONException {
        JSONObject g = store.find("goods", "id", term.opt("gid"));
        return new JSONObject(term.toString()).put("unit", g.optInt("unit")).put("price", g.optInt("price"))
                .put("goods", AuctionRoutes.goods(store, term.opt("gid")));
    }
}
