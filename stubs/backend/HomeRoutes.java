/*
 * Part of the backend stand-in (see BackendServer): the home tab. The goods list is the ongoing terms
 * (status 1) with their goods, sorted by the tab's sort_id and paged PAGE_SIZE at a time; the header's
 * banners ("banners"), scrolling notices (the stored "notices", then the latest winners), the
 * zero-fresh activity (config "zero_fresh", timed like an auction) and the hot lists of the hot-sale
 * ("hotsale"), auction and bidding strips.
 */
package backend;

import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class HomeRoutes {
    /** Terms per page of the home list. */
    static final int PAGE_SIZE = 4;

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/activitys", HomeRoutes::goodsList);
        s.route("GET", "/api/v1/banners/", r -> BackendServer.ok(new JSONObject().put("list", banners(r))));
        s.route("GET", "/api/v1/scrolling/", r -> BackendServer.ok(new JSONObject().put("list", notices(r.store))));
        s.route("GET", "/api/v1/zero/fresh", HomeRoutes::zeroFresh);
        s.route("GET", "/api/v1/hotsale/activitys/hot/", HomeRoutes::hotSale);
        s.route("GET", "/api/v1/auction/activitys/hot/", r -> hot(r, "auctions"));
        s.route("GET", "/api/v1/bidding/activitys/hot/", r -> hot(r, "biddings"));
    }

    /**
     * The ongoing terms in the order of sort_id: 1 most joined, 2 newest, 3 nearest to full,
     * 4 dearest, 5 cheapest.
     */
    private static Object goodsList(Request r) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject t : r.store.where("terms", "status", 1)) {
            rows.add(ItemRoutes.lite(r.store, t));
        }
        Comparator<JSONObject> order;
        switch (r.queryInt("sort_id", 1)) {
            case 2:
                order = (a, b) -> Long.compare(b.optLong("id"), a.optLong("id"));
                break;
            case 3:
                order = (a, b) -> Integer.compare(left(a), left(b));
                break;
            case 4:
                order = (a, b) -> Integer.compare(value(r.store, b), value(r.store, a));
                break;
            case 5:
                order = (a, b) -> Integer.compare(value(r.store, a), value(r.store, b));
                break;
            default:
                order = (a, b) -> Integer.compare(b.optInt("current_amount"), a.optInt("current_amount"));
        }
        Collections.sort(rows, order);
        JSONObject data = BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), PAGE_SIZE);
        return BackendServer.ok(data.put("total_count", rows.size()));
    }

    private static int left(JSONObject term) {
        return term.optInt("target_amount") - term.optInt("current_amount");
    }

    /** What the term's goods are worth (their price). */
    private static int value(Store store, JSONObject term) {
        return store.goods(term.opt("gid")).optInt("price");
    }

    /** The banners in "sort" order, each image name made a URL of this server's /images/. */
    private static JSONArray banners(Request r) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject b : r.store.rows("banners")) {
            rows.add(new JSONObject(b.toString()).put("image", r.image(b.optString("image"))));
        }
        Collections.sort(rows, (a, b) -> Integer.compare(a.optInt("sort"), b.optInt("sort")));
        return new JSONArray(rows);
    }

    /** The stored notices, then one line for each drawn term's winner. */
    private static JSONArray notices(Store store) throws JSONException {
        JSONArray out = new JSONArray(store.table("notices").toString());
        for (JSONObject t : store.where("terms", "status", 2)) {
            ItemRoutes.settle(store, t, System.currentTimeMillis());
        }
        for (JSONObject t : store.where("terms", "status", 4)) {
            Store.User winner = store.userById(t.optString("winner_uid"));
            if (winner != null) {
                String goods = store.goods(t.opt("gid")).optString("name");
                out.put(new JSONObject().put("id", t.optInt("id")).put("cmd", "2#" + t.optString("id"))
                        .put("text", "<font color=\"#E53935\">" + winner.json.optString("nick_name")
                                + "</font> won " + goods + " (term " + t.optInt("term") + ")"));
            }
        }
        return out;
    }

    /** The zero-fresh activity while it is coming (status 0) or on (1); none once it has ended. */
    private static Object zeroFresh(Request r) throws JSONException {
        JSONObject z = r.store.config.optJSONObject("zero_fresh");
        long now = System.currentTimeMillis();
        if (z == null || AuctionRoutes.status(z, now) == 2) {
            return BackendServer.fail(1, "no zero-fresh activity");
        }
        return BackendServer.ok(new JSONObject().put("status", AuctionRoutes.status(z, now))
                .put("remain_ts", AuctionRoutes.remainSeconds(z, now)).put("gid", z.optLong("gid"))
                .put("term_number", z.optLong("term_number")).put("name", z.optString("name"))
                .put("cover", z.optString("cover")).put("cmd", z.optString("cmd")));
    }

    /** The hot-sale items in stock (status 1), best sellers first. */
    private static Object hotSale(Request r) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject h : r.store.rows("hotsale")) {
            if (h.optInt("stock") > 0) {
                rows.add(new JSONObject(h.toString()).put("status", 1)
                        .put("unit", r.store.goods(h.opt("gid")).optInt("unit"))
                        .put("goods", AuctionRoutes.goods(r.store, h.opt("gid"))));
            }
        }
        Collections.sort(rows, (a, b) -> Integer.compare(b.optInt("sold"), a.optInt("sold")));
        int page = Math.max(1, r.queryInt("page", 1));
        return BackendServer.ok(BackendServer.page(rows, page, r.queryInt("size", 20)));
    }

    /** The auctions or bidding rounds not yet ended, the most entries first, then the soonest. */
    private static Object hot(Request r, String table) throws JSONException {
        long now = System.currentTimeMillis();
        Store.User user = r.user();
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray t = r.store.table(table);
        for (int i = 0; i < t.length(); i++) {
            JSONObject a = t.getJSONObject(i);
            if (AuctionRoutes.status(a, now) < 2) {
                rows.add(table.equals("auctions") ? AuctionRoutes.brief(r.store, a, user, now)
                        : BiddingRoutes.summary(r.store, a, user, now));
            }
        }
        Collections.sort(rows, (a, b) -> a.optInt("total_apply") != b.optInt("total_apply")
                ? Integer.compare(b.optInt("total_apply"), a.optInt("total_apply"))
                : Long.compare(a.optLong("remain_ts"), b.optLong("remain_ts")));
        return BackendServer.ok(new JSONObject().put("list", new JSONArray(rows)));
    }
}
