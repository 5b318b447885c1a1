/*
 * Part of the backend stand-in (see BackendServer): user levels. The level table ("levels": level,
 * level_name, need_exp, coupon amount) and each user's experience ("level_exp": uid, exp) give the
 * user's level: the highest one whose need_exp the experience reaches. Each level reached that has a
 * coupon can be received once; receiving it adds the coupon to the user's "coupons" (marked with
 * the level), which also tells the level table that it was received.
 */
package backend;

import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class LevelRoutes {
    /** A level row's coupon state: 0 no coupon, 1 can be received, 2 received, 3 level not reached. */
    static final int NONE = 0, RECEIVABLE = 1, RECEIVED = 2, NOT_REACHED = 3;

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/my/level", LevelRoutes::myLevel);
        s.route("POST", "/api/v1/level/activate_coupon", LevelRoutes::receiveCoupon);
    }

    private static Object myLevel(Request r) throws JSONException {
        Store.User u = r.requireUser();
        int exp = exp(r.store, u);
        int current = level(r.store, exp);
        JSONArray list = new JSONArray();
        int next = 0;
        for (JSONObject l : levels(r.store)) {
            list.put(new JSONObject(l.toString()).put("level_icon", "").put("coupon", state(r.store, u, l, current)));
            next = next == 0 && l.optInt("level") > current ? l.optInt("need_exp") : next;
        }
        return BackendServer.ok(new JSONObject().put("level_icon", "").put("level_icon_big", "").put("exp", exp)
                .put("exp_to_next_level", next == 0 ? 0 : next - exp).put("current_level", current).put("list", list));
    }

    private static Object receiveCoupon(Request r) throws JSONException {
        Store.User u = r.requireUser();
        JSONObject l = r.store.find("levels", "level", r.json().optString("level"));
        int state = l == null ? NONE : state(r.store, u, l, level(r.store, exp(r.store, u)));
        if (state != RECEIVABLE) {
            return BackendServer.fail(state == NONE ? 1 : state == RECEIVED ? 2 : 3,
                    state == NONE ? "no coupon at this level" : state == RECEIVED ? "already received" : "level not reached");
        }
        r.store.table("coupons").put(new JSONObject().put("id", r.store.newId()).put("uid", u.id())
                .put("title", l.optString("level_name") + " level reward").put("desc", "For reaching " + l.optString("level_name"))
                .put("price", l.optInt("coupon")).put("condition_price", 0).put("status", 1)
                .put("start_date", "2026-01-01").put("end_date", "2030-12-31").put("level", l.optInt("level")));
        return BackendServer.ok(null);
    }

    private static int exp(Store store, Store.User u) {
        JSONObject e = store.find("level_exp", "uid", u.id());
        return e == null ? 0 : e.optInt("exp");
    }

    /** The highest level whose need_exp the experience reaches. */
    private static int level(Store store, int exp) {
        int level = 0;
        for (JSONObject l : levels(store)) {
            level = exp >= l.optInt("need_exp") ? Math.max(level, l.optInt("level")) : level;
        }
        return level;
    }

    private static int state(Store store, Store.User u, JSONObject l, int current) {
        if (l.optInt("coupon") <= 0) {
            return NONE;
        }
        for (JSONObject c : store.where("coupons", "uid", u.id())) {
            if (c.has("level") && c.optInt("level") == l.optInt("level")) {
                return RECEIVED;
            }
        }
        return l.optInt("level") <= current ? RECEIVABLE : NOT_REACHED;
    }

    private static List<JSONObject> levels(Store store) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (int i = 0; i < store.table("levels").length(); i++) {
            rows.add(store.table("levels").optJSONObject(i));
        }
        rows.sort((a, b) -> Integer.compare(a.optInt("level"), b.optInt("level")));
        return rows;
    }
}
