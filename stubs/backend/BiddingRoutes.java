/*
 * Part of the backend stand-in (see BackendServer): guess-the-price rounds. Each stored round
 * ("biddings") is timed like an auction (start on first sight plus start_in_ms, then length_ms;
 * status 0 next, 1 ongoing, 2 revealed); its entries are the prices guessed for it
 * ("bidding_prices"), each costing the goods' unit in coins. The lowest price that exactly one
 * entry guessed (the unique lowest) leads, and wins when the round is revealed.
 */
package backend;

import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

class BiddingRoutes {
    static void register(BackendServer s) {
        AuctionRoutes.Row summary = (r, b, now) -> summary(r.store, b, r.user(), now), item = (r, b, now) -> item(r.store, b, r.user(), now);
        s.route("GET", "/api/v1/bidding/activitys/ongoing/", r -> AuctionRoutes.list(r, "biddings", 1, summary));
        s.route("GET", "/api/v1/bidding/activitys/preparing/", r -> AuctionRoutes.list(r, "biddings", 0, summary));
        s.route("GET", "/api/v1/bidding/activity/lite/{id}", r -> BackendServer.ok(summary(r.store,
                AuctionRoutes.row(r.store, "biddings", r.param("id")), r.user(), System.currentTimeMillis())));
        s.route("GET", "/api/v1/bidding/activity/preparing/lite/{gid}", r -> AuctionRoutes.newest(r, "biddings", summary));
        s.route("GET", "/api/v1/bidding/activity/detail/{id}", r -> BackendServer.ok(
                detail(r, AuctionRoutes.row(r.store, "biddings", r.param("id")), System.currentTimeMillis())));
        s.route("GET", "/api/v1/bidding/activity/preparing/detail/{gid}", r -> AuctionRoutes.newest(r, "biddings", BiddingRoutes::detail));
        s.route("GET", "/api/v1/bidding/activity/numbers/{id}", BiddingRoutes::numbers);
        s.route("GET", "/api/v1/bidding/activitys/revealed/{gid}", r -> AuctionRoutes.revealed(r, "biddings", item));
        s.route("GET", "/api/v1/bidding/activitys/record/{type}", r -> AuctionRoutes.record(r, "biddings", "bidding_prices", "bid", 2, item));
        s.route("POST", "/api/v1/bidding/pay/{id}", BiddingRoutes::pay);
    }

    static JSONObject summary(Store store, JSONObject b, Store.User user, long now) throws JSONException {
        List<JSONObject> prices = store.where("bidding_prices", "bid", b.opt("id"));
        JSONObject g = store.goods(b.opt("gid"));
        return new JSONObject().put("id", b.optInt("id")).put("gid", b.optInt("gid")).put("term", b.optInt("term"))
                .put("status", AuctionRoutes.status(b, now)).put("unit", g.optInt("unit")).put("price", g.optInt("price"))
                .put("total_apply", prices.size()).put("remain_ts", AuctionRoutes.remainSeconds(b, now))
                .put("goods", AuctionRoutes.goods(store, b.opt("gid")))
                .put("my", new JSONObject().put("num_count", AuctionRoutes.count(prices, user)));
    }

    /** The entry with the lowest price that no other entry has, or null. */
    private static JSONObject uniqueLowest(List<JSONObject> prices) {
        TreeMap<Integer, List<JSONObject>> byPrice = new TreeMap<Integer, List<JSONObject>>();
        for (JSONObject p : prices) {
            byPrice.computeIfAbsent(p.optInt("price"), k -> new ArrayList<JSONObject>()).add(p);
        }
        for (List<JSONObject> same : byPrice.values()) {
            if (same.size() == 1) {
                return same.get(0);
            }
        }
        return null;
    }

    /** A list row of a round: its summary, the user's leading price, and the result once revealed. */
    private static JSONObject item(Store store, JSONObject b, Store.User user, long now) throws JSONException {
        JSONObject out = summary(store, b, user, now);
        List<JSONObject> prices = store.where("bidding_prices", "bid", b.opt("id"));
        JSONObject lowest = uniqueLowest(prices);
        Store.User leader = lowest == null ? null : store.userById(lowest.optString("uid"));
        out.getJSONObject("my").put("lucky_price", leader != null && leader == user ? lowest.optInt("price") : 0);
        if (out.getInt("status") == 2) {
            // what the winner pays: the rate of the goods' price that the winning price is, one step
            // up so that the app's (int) (price * rate) gives the winning price, not one less
            out.put("rate", Math.nextUp((lowest == null ? 0 : lowest.optInt("price")) / (double) out.getInt("price")));
            out.put("announced", AuctionRoutes.announced(b, lowest == null ? 0 : lowest.optInt("price"), leader,
                    AuctionRoutes.count(prices, leader)));
        }
        return out;
    }

    /** The detail of a round: its row, the newest term of its goods, and the user's prices. */
    private static JSONObject detail(Request r, JSONObject b, long now) throws JSONException {
        Store.User user = r.user();
        JSONObject out = item(r.store, b, user, now).put("latest_term",
                AuctionRoutes.latestTerm(r.store, "biddings", b.opt("gid")));
        out.getJSONObject("goods").put("images", AuctionRoutes.images(r, b.opt("gid")));
        if (user != null) {
            out.getJSONObject("my").put("balance", user.json.optLong("balance"))
                    .put("numbers", new JSONArray(myPrices(r.store, b, user)));
        }
        return out;
    }

    /** The user's prices for a round, lowest first. */
    private static List<Integer> myPrices(Store store, JSONObject b, Store.User user) {
        List<Integer> out = new ArrayList<Integer>();
        for (JSONObject p : store.where("bidding_prices", "bid", b.opt("id"))) {
            if (user.id().equals(p.optString("uid"))) {
                out.add(p.optInt("price"));
            }
        }
        Collections.sort(out);
        return out;
    }

    /** The user's prices for a round, lowest first, a page of size. */
    private static Object numbers(Request r) throws JSONException {
        JSONObject b = AuctionRoutes.row(r.store, "biddings", r.param("id"));
        return BackendServer.ok(BackendServer.page(myPrices(r.store, b, r.requireUser()),
                Math.max(1, r.queryInt("page", 1)), r.queryInt("size", 100)));
    }

    /** Guesses one price ("num") or each price of a range ("num_range": [from, to]), unit coins each. */
    private static Object pay(Request r) throws JSONException {
        Store.User user = r.requireUser();
        JSONObject b = AuctionRoutes.row(r.store, "biddings", r.param("id"));
        JSONObject body = r.json();
        JSONArray range = body.optJSONArray("num_range");
        int from = range == null ? body.optInt("num") : range.optInt(0);
        int to = range == null ? from : range.optInt(1);
        if (AuctionRoutes.status(b, System.currentTimeMillis()) != 1) {
            return AuctionRoutes.refused("This round is not open");
        } else if (from < 1 || to < from) {
            return AuctionRoutes.refused("Enter prices above zero");
        }
        List<Integer> mine = myPrices(r.store, b, user);
        List<Integer> fresh = new ArrayList<Integer>();
        for (int p = from; p <= to; p++) {
            if (!mine.contains(p)) {
                fresh.add(p);
            }
        }
        long cost = (long) fresh.size() * r.store.goods(b.opt("gid")).optInt("unit");
        if (fresh.isEmpty()) {
            return AuctionRoutes.refused("You have already guessed these prices");
        } else if (user.json.optLong("balance") < cost) {
            return AuctionRoutes.refused("Not enough coins");
        }
        user.json.put("balance", user.json.optLong("balance") - cost);
        for (int p : fresh) {
            r.store.table("bidding_prices").put(new JSONObject().put("bid", b.opt("id")).put("uid", user.id()).put("price", p));
        }
        return BackendServer.ok(new JSONObject().put("num_count", fresh.size()));
    }
}
