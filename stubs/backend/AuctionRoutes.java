/*
 * Part of the backend stand-in (see BackendServer): auctions. Each stored auction ("auctions") gets
 * its start time on first sight (now plus start_in_ms) and runs for length_ms; its status (0 coming,
 * 1 ongoing, 2 ended), countdown and current price follow from the clock and its stored bids
 * ("auction_bids", in order: the n-th raises the price to start_price + n * step). A bid costs the
 * bidder up_consume coins (1 unless stored); the leader can't outbid himself and the price can't
 * pass the goods' price (the cap). Auto bids ("auction_autos") bid again for a user each time he
 * is outbid, until his count is used up. When the time is over, the last (highest) bid wins.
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
        Row brief = (r, a, now) -> brief(r.store, a, r.user(), now), item = (r, a, now) -> item(r.store, a, r.user(), now);
        s.route("GET", "/api/v1/auction/activitys/ongoing/", r -> list(r, "auctions", 1, brief));
        s.route("GET", "/api/v1/auction/activitys/preparing/", r -> list(r, "auctions", 0, brief));
        s.route("GET", "/api/v1/auction/activity/lite/{id}", r -> BackendServer.ok(
                brief(r.store, row(r.store, "auctions", r.param("id")), r.user(), System.currentTimeMillis())));
        s.route("GET", "/api/v1/auction/activity/preparing/lite/{gid}", r -> newest(r, "auctions", brief));
        s.route("GET", "/api/v1/auction/activity/detail/{id}", r -> BackendServer.ok(
                detail(r, row(r.store, "auctions", r.param("id")), System.currentTimeMillis())));
        s.route("GET", "/api/v1/auction/activity/preparing/detail/{gid}", r -> newest(r, "auctions", AuctionRoutes::detail));
        s.route("GET", "/api/v1/auction/activitys/revealed/{gid}", r -> revealed(r, "auctions", item));
        s.route("GET", "/api/v1/auction/activitys/record/{type}", r -> record(r, "auctions", "auction_bids", "aid", 1, item));
        s.route("GET", "/api/v1/auction/activitys/{id}/records", r -> records(r, null));
        s.route("GET", "/api/v1/auction/activitys/{id}/my/records", r -> records(r, r.requireUser()));
        s.route("POST", "/api/v1/auction/pay/{id}", AuctionRoutes::bid);
        s.route("POST", "/api/v1/auction/pay/{id}/add/{num}", AuctionRoutes::autoBid);
    }

    /** Makes the row of a timed term (an auction or a bidding round) that a request reads: its brief, list item or detail. */
    interface Row {
        JSONObject of(Request r, JSONObject term, long now) throws JSONException;
    }

    /** The terms of the table now in the given status, soonest countdown first, one page of 20. */
    static Object list(Request r, String table, int status, Row row) throws JSONException {
        long now = System.currentTimeMillis();
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject t : r.store.rows(table)) {
            if (status(t, now) == status) {
                rows.add(row.of(r, t, now));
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
        JSONObject g = store.goods(gid);
        return new JSONObject().put("name", g.optString("name")).put("desc", g.optString("desc"))
                .put("cover", g.optString("cover")).put("short_title", g.optString("short_title"));
    }

    static JSONObject brief(Store store, JSONObject a, Store.User user, long now) throws JSONException {
        List<JSONObject> bids = store.where("auction_bids", "aid", a.opt("id"));
        JSONObject g = store.goods(a.opt("gid"));
        double price = price(a, bids.size());
        int st = status(a, now);
        Store.User leader = leader(store, bids);
        return new JSONObject().put("id", a.optInt("id")).put("gid", a.optInt("gid")).put("term", a.optInt("term"))
                .put("status", st).put("unit", g.optInt("unit")).put("price", g.optInt("price"))
                .put("current_price", price).put("end_price", st == 2 ? (int) price : 0)
                .put("current_user", leader == null ? "" : leader.json.optString("nick_name"))
                .put("current_uid", leader == null ? "" : leader.id())
                .put("rate", price / g.optInt("price")).put("total_apply", bids.size())
                .put("remain_ts", remainSeconds(a, now)).put("goods", goods(store, a.opt("gid")))
                .put("my", new JSONObject().put("num_count", count(bids, user)));
    }

    /** The price after n bids. */
    private static double price(JSONObject a, int n) {
        return a.optDouble("start_price") + n * a.optDouble("step");
    }

    /** The last bidder, who leads (or won). */
    private static Store.User leader(Store store, List<JSONObject> bids) {
        return bids.isEmpty() ? null : store.userById(bids.get(bids.size() - 1).optString("uid"));
    }

    /** How many of the rows are the user's (by their uid). */
    static int count(List<JSONObject> rows, Store.User user) {
        int n = 0;
        for (JSONObject row : rows) {
            n += user != null && user.id().equals(row.optString("uid")) ? 1 : 0;
        }
        return n;
    }

    /** A list row of an auction (brief, with the result once ended and what the user won). */
    private static JSONObject item(Store store, JSONObject a, Store.User user, long now) throws JSONException {
        JSONObject out = brief(store, a, user, now);
        List<JSONObject> bids = store.where("auction_bids", "aid", a.opt("id"));
        Store.User leader = leader(store, bids);
        boolean won = out.getInt("status") == 2 && leader != null && leader == user;
        out.getJSONObject("my").put("lucky_price", won ? out.getDouble("current_price") : 0);
        if (out.getInt("status") == 2) {
            out.put("announced", announced(a, out.getDouble("current_price"), leader, count(bids, leader)));
        }
        return out;
    }

    /** The detail of an auction: its row, the bid's cost and step, the cap, and the user's part. */
    private static JSONObject detail(Request r, JSONObject a, long now) throws JSONException {
        Store.User user = r.user();
        JSONObject out = item(r.store, a, user, now);
        List<JSONObject> bids = r.store.where("auction_bids", "aid", a.opt("id"));
        out.put("latest_term", latestTerm(r.store, "auctions", a.opt("gid"))).put("up_price", a.optDouble("step"))
                .put("up_consume", a.optInt("up_consume", 1)).put("end_price", out.getInt("price"));
        out.getJSONObject("goods").put("images", images(r, a.opt("gid")));
        if (user != null) {
            JSONArray numbers = new JSONArray();
            for (int i = bids.size() - 1; i >= 0; i--) {
                if (user.id().equals(bids.get(i).optString("uid"))) {
                    numbers.put(price(a, i + 1));
                }
            }
            JSONObject auto = r.store.find("auction_autos", "key", a.opt("id") + "_" + user.id());
            out.getJSONObject("my").put("balance", user.json.optLong("balance")).put("numbers", numbers)
                    .put("auto_count", auto == null || out.getInt("status") != 1 ? 0 : auto.optInt("left"))
                    .put("i_am_winner", user.id().equals(out.getString("current_uid")));
        }
        return out;
    }

    /** The result of an ended term: its final price, the time, and the winner (if anyone bid). */
    static JSONObject announced(JSONObject timed, Object price, Store.User winner, int winnerCount) throws JSONException {
        String at = BackendServer.time(timed.getLong("start_at") + timed.optLong("length_ms"));
        JSONObject out = new JSONObject().put("lucky_price", price).put("announced_time", at);
        return winner == null ? out : out.put("winner", new JSONObject().put("uid", winner.id())
                .put("avatar", winner.json.optString("avatar")).put("nick_name", winner.json.optString("nick_name"))
                .put("ip", IP).put("addr", winner.json.optString("addr")).put("num_count", winnerCount).put("time", at));
    }

    /** Every client of the stand-in reaches it on this address. */
    static final String IP = "127.0.0.1";

    /** The goods' pictures: its stored "images", else one picture of this server named after it. */
    static String images(Request r, Object gid) {
        String images = r.store.goods(gid).optString("images");
        return images.isEmpty() ? r.image("goods_" + gid + ".png") : images;
    }

    /** The stored row with the id, or 404. */
    static JSONObject row(Store store, String table, String id) {
        JSONObject row = store.find(table, "id", id);
        if (row == null) {
            throw new BackendServer.Failure(404, 404, "no such term: " + id);
        }
        return row;
    }

    /** The highest term stored for the goods. */
    static int latestTerm(Store store, String table, Object gid) {
        int term = 0;
        for (JSONObject t : store.where(table, "gid", gid)) {
            term = Math.max(term, t.optInt("term"));
        }
        return term;
    }

    /** The goods' newest term not yet ended, or null. */
    static JSONObject newest(Store store, String table, Object gid, long now) throws JSONException {
        JSONObject out = null;
        for (JSONObject t : store.where(table, "gid", gid)) {
            if (status(t, now) < 2 && (out == null || t.optInt("term") > out.optInt("term"))) {
                out = t;
            }
        }
        return out;
    }

    /** The newest running or coming term of the path's goods (status 3 when there is none). */
    static Object newest(Request r, String table, Row row) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject t = newest(r.store, table, r.param("gid"), now);
        if (t == null) {
            return BackendServer.ok(new JSONObject().put("gid", Integer.parseInt(r.param("gid"))).put("status", 3));
        }
        return BackendServer.ok(row.of(r, t, now));
    }

    /** The ended terms of the path's goods, the latest first. */
    static Object revealed(Request r, String table, Row item) throws JSONException {
        long now = System.currentTimeMillis();
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject t : r.store.where(table, "gid", r.param("gid"))) {
            if (status(t, now) == 2) {
                rows.add(item.of(r, t, now));
            }
        }
        Collections.sort(rows, (a, b) -> b.optInt("term") - a.optInt("term"));
        return BackendServer.ok(BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), 20));
    }

    /**
     * The terms the user entered (entries pointing at them by key): all, ongoing, announced (ended)
     * or win; the latest started first. A win carries its prize order (OrderRoutes, of the play).
     */
    static Object record(Request r, String table, String entries, String key, int play, Row item) throws JSONException {
        Store.User user = r.requireUser();
        long now = System.currentTimeMillis();
        String type = r.param("type");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject t : mine(r.store, table, entries, key, user)) {
            JSONObject it = item.of(r, t, now);
            int st = it.getInt("status");
            double won = st == 2 ? it.getJSONObject("my").getDouble("lucky_price") : 0;
            if (type.equals("all") || type.equals("ongoing") && st == 1 || type.equals("announced") && st == 2
                    || type.equals("win") && won > 0) {
                rows.add(it.put("start_at", t.getLong("start_at")));
                if (won > 0) {
                    OrderRoutes.attach(r.store, it.getJSONObject("my"), play, t.optString("id"), t.opt("gid"), user, won);
                }
            }
        }
        Collections.sort(rows, (a, b) -> Long.compare(b.optLong("start_at"), a.optLong("start_at")));
        return BackendServer.ok(BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), 20));
    }

    /** The stored terms that have an entry of the user (in entries, pointing at a term by key). */
    static List<JSONObject> mine(Store store, String table, String entries, String key, Store.User user) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray terms = store.table(table);
        for (int i = 0; i < terms.length(); i++) {
            JSONObject t = terms.optJSONObject(i);
            if (count(store.where(entries, key, t.opt("id")), user) > 0) {
                out.add(t);
            }
        }
        return out;
    }

    /** The bids of a term (or only the user's), the latest (highest) first, a page of size. */
    private static Object records(Request r, Store.User only) throws JSONException {
        JSONObject a = row(r.store, "auctions", r.param("id"));
        List<JSONObject> bids = r.store.where("auction_bids", "aid", a.opt("id"));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (int i = bids.size() - 1; i >= 0; i--) {
            JSONObject b = bids.get(i);
            Store.User u = r.store.userById(b.optString("uid"));
            if (only == null || only == u) {
                rows.add(new JSONObject().put("uid", u.id()).put("nickname", u.json.optString("nick_name"))
                        .put("avatar_id", u.json.optString("avatar")).put("ip", b.optString("ip"))
                        .put("addr", u.json.optString("addr")).put("price", price(a, i + 1))
                        .put("time", b.has("at") ? BackendServer.time(b.getLong("at")) : ""));
            }
        }
        return BackendServer.ok(BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), r.queryInt("size", 20)));
    }

    /** What a refused payment answers: no count, and the reason the app shows. */
    static JSONObject refused(String reason) throws JSONException {
        return BackendServer.ok(new JSONObject().put("num_count", 0).put("msg", reason));
    }

    /** Bids once now (the body's num must be at least 1). */
    private static Object bid(Request r) throws JSONException {
        Store.User user = r.requireUser();
        JSONObject a = row(r.store, "auctions", r.param("id"));
        long now = System.currentTimeMillis();
        String refusal = status(a, now) != 1 ? "This auction is not running"
                : r.json().optInt("num") < 1 ? "Bid at least once" : place(r.store, a, user, now);
        if (refusal != null) {
            return refused(refusal);
        }
        runAutos(r.store, a, now);
        return BackendServer.ok(new JSONObject().put("num_count", 1));
    }

    /** Bids for the user num more times, each time he is outbid, while he has the coins. */
    private static Object autoBid(Request r) throws JSONException {
        Store.User user = r.requireUser();
        JSONObject a = row(r.store, "auctions", r.param("id"));
        long now = System.currentTimeMillis();
        int num = Integer.parseInt(r.param("num"));
        if (status(a, now) != 1) {
            return refused("This auction is not running");
        } else if (num < 1) {
            return refused("Bid at least once");
        } else if (user.json.optLong("balance") < (long) num * a.optInt("up_consume", 1)) {
            return refused("Not enough coins for " + num + " bids");
        }
        String key = a.opt("id") + "_" + user.id();
        JSONObject auto = r.store.find("auction_autos", "key", key);
        if (auto == null) {
            auto = new JSONObject().put("key", key).put("aid", a.opt("id")).put("uid", user.id()).put("left", 0);
            r.store.table("auction_autos").put(auto);
        }
        auto.put("left", auto.getInt("left") + num);
        runAutos(r.store, a, now);
        return BackendServer.ok(new JSONObject().put("num_count", num));
    }

    /** Places one bid of the user; null when placed, else why not. */
    private static String place(Store store, JSONObject a, Store.User user, long now) throws JSONException {
        List<JSONObject> bids = store.where("auction_bids", "aid", a.opt("id"));
        int cost = a.optInt("up_consume", 1);
        if (leader(store, bids) == user) {
            return "You are already the highest bidder";
        } else if (user.json.optLong("balance") < cost) {
            return "Not enough coins";
        } else if (price(a, bids.size() + 1) > store.goods(a.opt("gid")).optInt("price")) {
            return "The price has reached its cap";
        }
        user.json.put("balance", user.json.optLong("balance") - cost);
        store.table("auction_bids").put(new JSONObject().put("aid", a.opt("id")).put("uid", user.id())
                .put("ip", IP).put("at", now));
        return null;
    }

    /** Lets every auto bidder who was outbid bid again, until none can or needs to. */
    private static void runAutos(Store store, JSONObject a, long now) throws JSONException {
        boolean placed = true;
        while (placed) {
            placed = false;
            for (JSONObject auto : store.where("auction_autos", "aid", a.opt("id"))) {
                Store.User u = store.userById(auto.optString("uid"));
                if (auto.getInt("left") > 0 && place(store, a, u, now) == null) {
                    auto.put("left", auto.getInt("left") - 1);
                    placed = true;
                }
            }
        }
    }
}
