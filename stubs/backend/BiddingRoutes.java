/*
 * Part of the backend stand-in (see BackendServer): the bidding tab's lists, ongoing and next. Each
 * stored round ("biddings") is timed like an auction (start on first sight plus start_in_ms, then
 * length_ms; status 0 next, 1 ongoing, 2 revealed); its entries are the prices guessed for it
 * ("bidding_prices").
 */
package backend;

import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class BiddingRoutes {
    static void register(BackendServer s) {
        s.route("GET", "/api/v1/bidding/activitys/ongoing/", r -> list(r, 1));
        s.route("GET", "/api/v1/bidding/activitys/preparing/", r -> list(r, 0));
    }

    /** The rounds now in the given status, soonest countdown first, one page of 20. */
    private static Object list(Request r, int status) throws JSONException {
        long now = System.currentTimeMillis();
        Store.User user = r.user();
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray rounds = r.store.table("biddings");
        for (int i = 0; i < rounds.length(); i++) {
            JSONObject b = rounds.getJSONObject(i);
            if (AuctionRoutes.status(b, now) == status) {
                rows.add(summary(r.store, b, user, now));
            }
        }
        Collections.sort(rows, (a, b) -> Long.compare(a.optLong("remain_ts"), b.optLong("remain_ts")));
        return BackendServer.ok(BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), 20));
    }

    static JSONObject summary(Store store, JSONObject b, Store.User user, long now) throws JSONException {
        List<JSONObject> prices = store.where("bidding_prices", "bid", b.opt("id"));
        JSONObject g = store.find("goods", "id", b.opt("gid"));
        int mine = 0;
        for (JSONObject p : prices) {
            mine += user != null && user.id().equals(p.optString("uid")) ? 1 : 0;
        }
        return new JSONObject().put("id", b.optInt("id")).put("gid", b.optInt("gid")).put("term", b.optInt("term"))
                .put("status", AuctionRoutes.status(b, now)).put("unit", g.optInt("unit")).put("price", g.optInt("price"))
                .put("total_apply", prices.size()).put("remain_ts", AuctionRoutes.remainSeconds(b, now))
                .put("goods", AuctionRoutes.goods(store, b.opt("gid"))).put("my", new JSONObject().put("num_count", mine));
    }
}
