/*
 * Part of the backend stand-in (see BackendServer): the auction tab's lists, ongoing and coming.
 * Each stored auction ("auctions") gets its start time on first sight (now plus start_in_ms) and
 * runs for length_ms; its status (0 coming, 1 ongoing, 2 ended), countdown and current price follow
 * from the clock and its stored bids ("auction_bids": each raises the price by the auction's step).
 */
package backend;

import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class AuctionRoutes {
    static void register(BackendServer s) {
        s.route("GET", "/api/v1/auction/activitys/ongoing/", r -> list(r, 1));
        s.route("GET", "/api/v1/auction/activitys/preparing/", r -> list(r, 0));
    }

    /** The auctions now in the given status, soonest countdown first, one page of 20. */
    private static Object list(Request r, int status) throws JSONException {
        long now = System.currentTimeMillis();
        Store.User user = r.user();
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray auctions = r.store.table("auctions");
        for (int i = 0; i < auctions.length(); i++) {
            JSONObject a = auctions.getJSONObject(i);
            if (status(a, now) == status) {
                rows.add(brief(r.store, a, user, now));
            }
        }
        Collections.sort(rows, (a, b) -> Long.compare(a.optLong("remain_ts"), b.optLong("remain_ts")));
        return BackendServer.ok(BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), 20));
    }

    /** 0 before the start (start_at is set on first sight), 1 until start + length, then 2. */
    static int status(JSONObject timed, long now) throws JSONException {
        if (!timed.has("start_at")) {
            timed.put("start_at", now + timed.optLong("start_in_ms"));
        }
        long start = timed.getLong("start_at");
        return now < start ? 0 : now < start + timed.optLong("length_ms") ? 1 : 2;
    }

    /** Seconds to the start (coming), to the end (ongoing) or 0 (ended). */
    static long remainSeconds(JSONObject timed, long now) throws JSONException {
        int st = status(timed, now);
        long at = timed.getLong("start_at") + (st == 0 ? 0 : timed.optLong("length_ms"));
        return st == 2 ? 0 : (at - now + 999) / 1000;
    }

    static JSONObject goods(Store store, Object gid) throws JSONException {
        JSONObject g = store.find("goods", "id", gid);
        return new JSONObject().put("name", g.optString("name")).put("desc", g.optString("desc"))
                .put("cover", g.optString("cover")).put("short_title", g.optString("short_title"));
    }

    static JSONObject brief(Store store, JSONObject a, Store.User user, long now) throws JSONException {
        List<JSONObject> bids = store.where("auction_bids", "aid", a.opt("id"));
        JSONObject g = store.find("goods", "id", a.opt("gid"));
        double price = a.optDouble("start_price") + bids.size() * a.optDouble("step");
        int st = status(a, now);
        int mine = 0;
        for (JSONObject b : bids) {
            mine += user != null && user.id().equals(b.optString("uid")) ? 1 : 0;
        }
        Store.User leader = bids.isEmpty() ? null : store.userById(bids.get(bids.size() - 1).optString("uid"));
        return new JSONObject().put("id", a.optInt("id")).put("gid", a.optInt("gid")).put("term", a.optInt("term"))
                .put("status", st).put("unit", g.optInt("unit")).put("price", g.optInt("price"))
                .put("current_price", price).put("end_price", st == 2 ? (int) price : 0)
                .put("current_user", leader == null ? "" : leader.json.optString("nick_name"))
                .put("current_uid", leader == null ? "" : leader.id())
                .put("rate", price / g.optInt("price")).put("total_apply", bids.size())
                .put("remain_ts", remainSeconds(a, now)).put("goods", goods(store, a.opt("gid")))
                .put("my", new JSONObject().put("num_count", mine));
    }
}
