/*
 * Part of the backend stand-in (see BackendServer): PK goods. A PK group ("pk") sells its goods
 * split into `size` balls (2: small and large, 3: small, middle and large), each costing price/size;
 * its open term holds the balls taken so far ("seats": ball, uid, time). A drawn term ("pk_results":
 * gid, term, winning ball, winner) has a lucky number in the winning ball's range (10000001 up, unit
 * numbers per ball). The PK list's "size" parameter is the tab's PK size (2 or 3). The group, term,
 * rivals, winners and pay endpoints answer for PK groups and terms (activity id gid * 1000 + term)
 * and pass other ids on to the item detail's routes; paying for a PK term takes the ball it names.
 */
package backend;

import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PkRoutes {
    /** Groups per page of the PK list. */
    static final int PAGE_SIZE = 10;

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/pk/", PkRoutes::list);
        s.route("GET", "/api/v2/groups/{gid}/latest", r -> term(r, group(r, r.param("gid")), -1));
        s.route("GET", "/api/v1/groups/{gid}/terms/{term}", r -> term(r, group(r, r.param("gid")), Integer.parseInt(r.param("term"))));
        s.route("GET", "/api/v2/activitys/{id}", r -> term(r, group(r, byActivity(r.param("id"), 0)), byActivity(r.param("id"), 1)));
        s.route("GET", "/api/v1/activitys/{id}/records", PkRoutes::rivals);
        s.route("GET", "/api/v2/groups/{gid}/winners", PkRoutes::winners);
        s.route("POST", "/api/v2/activitys/{id}/pay", PkRoutes::join);
    }

    /** The groups of the asked PK size, in stored order, with the balls still free as left_p. */
    private static Object list(Request r) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject g : r.store.where("pk", "size", r.queryInt("size", 2))) {
            rows.add(new JSONObject().put("gid", g.optInt("gid")).put("name", g.optString("name"))
                    .put("cover", g.optString("cover")).put("count", g.optJSONArray("seats").length())
                    .put("left_p", g.optInt("size") - g.optJSONArray("seats").length()));
        }
        return BackendServer.ok(BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), PAGE_SIZE));
    }

    private static JSONObject group(Request r, Object gid) {
        return r.store.find("pk", "gid", gid);
    }

    /** Part i of an activity id: 0 the group, 1 the term; -2 for ids that aren't a number. */
    private static int byActivity(String id, int part) {
        try {
            int n = Integer.parseInt(id);
            return part == 0 ? n / 1000 : n % 1000;
        } catch (NumberFormatException e) {
            return -2;
        }
    }

    /** The open term (term -1 or the group's term) or a drawn one, as ApiClient's goods bundle reads it. */
    private static Object term(Request r, JSONObject g, int term) throws JSONException {
        if (g == null) {
            return null;
        }
        int open = g.optInt("term");
        JSONObject result = result(r.store, g, term);
        if (term != -1 && term != open && result == null) {
            return BackendServer.fail(1, "no such term");
        }
        int t = term == -1 ? open : term;
        int unit = unit(g);
        JSONObject info = new JSONObject();
        JSONArray seats = t == open ? g.optJSONArray("seats") : new JSONArray();
        for (int i = 0; i < seats.length(); i++) {
            info.put(seats.getJSONObject(i).optString("ball"), new JSONObject().put("uid", seats.getJSONObject(i).optInt("uid")));
        }
        JSONArray trend = new JSONArray();
        List<JSONObject> drawn = results(r.store, g);
        for (int i = drawn.size() - 1; i >= 0; i--) {
            trend.put(new JSONObject().put("size", drawn.get(i).optInt("ball")).put("term", drawn.get(i).optInt("term"))
                    .put("lucky_number", luckyNumber(g, drawn.get(i))));
        }
        JSONObject goods = new JSONObject().put("name", g.optString("name")).put("desc", g.optString("desc"))
                .put("cover", g.optString("cover")).put("images", "").put("graphics", "");
        JSONObject out = new JSONObject().put("id", String.valueOf(g.optInt("gid") * 1000 + t)).put("gid", g.optInt("gid"))
                .put("term", t).put("latest_term", open).put("latest_id", String.valueOf(g.optInt("gid") * 1000 + open))
                .put("unit", unit).put("price", g.optInt("price")).put("target_amount", g.optInt("price"))
                .put("current_amount", seats.length() * unit).put("status", t == open ? 1 : 4).put("goods", goods)
                .put("pk", new JSONObject().put("size", g.optInt("size")).put("info", info).put("trend", trend));
        if (result != null) {
            Store.User w = r.store.userById(result.optString("uid"));
            out.put("revealed", new JSONObject().put("reveal_time", result.optString("reveal_time"))
                    .put("lucky_number", luckyNumber(g, result)).put("winner", player(w, "", result.optString("reveal_time"))));
        }
        return BackendServer.ok(out);
    }

    /** The players of a PK term: its taken balls' owners for the open term, the winner for a drawn one. */
    private static Object rivals(Request r) throws JSONException {
        JSONObject g = group(r, byActivity(r.param("id"), 0));
        if (g == null) {
            return null;
        }
        int t = byActivity(r.param("id"), 1);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray seats = t == g.optInt("term") ? g.optJSONArray("seats") : new JSONArray();
        for (int i = 0; i < seats.length(); i++) {
            JSONObject seat = seats.getJSONObject(i);
            rows.add(player(r.store.userById(seat.optString("uid")), "10.0.0." + seat.optInt("ball"), seat.optString("time")));
        }
        JSONObject result = result(r.store, g, t);
        if (result != null) {
            rows.add(player(r.store.userById(result.optString("uid")), "", result.optString("reveal_time")));
        }
        JSONObject data = BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), 20);
        return BackendServer.ok(data.put("total_count", rows.size()));
    }

    /** The group's drawn terms, newest first, as Lottery.fromJson reads them. */
    private static Object winners(Request r) throws JSONException {
        JSONObject g = group(r, r.param("gid"));
        if (g == null) {
            return null;
        }
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject res : results(r.store, g)) {
            Store.User w = r.store.userById(res.optString("uid"));
            rows.add(new JSONObject().put("term", res.optInt("term")).put("name", g.optString("name"))
                    .put("target_amount", g.optInt("price")).put("activity_id", String.valueOf(g.optInt("gid") * 1000 + res.optInt("term")))
                    .put("lucky_number", luckyNumber(g, res)).put("reveal_time", res.optString("reveal_time"))
                    .put("winner", player(w, "", res.optString("reveal_time")).put("level", w.level().optInt("level"))));
        }
        JSONObject data = BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), r.queryInt("size", 20));
        return BackendServer.ok(data.put("total_count", rows.size()));
    }

    /**
     * Joins the open term on the ball sent as pk_size: a free ball of the group, one per user, paid
     * from the balance at the price of a ball, less a coupon's price as the cart takes it (the coupon
     * is used). The last ball draws the term: the winning ball is the sum of the players' ids and the
     * term, modulo the size; the group moves on to its next term.
     */
    private static Object join(Request r) throws JSONException {
        JSONObject g = group(r, byActivity(r.param("id"), 0));
        if (g == null || byActivity(r.param("id"), 1) != g.optInt("term")) {
            return g == null ? null : BackendServer.fail(1, "term is over");
        }
        Store.User u = r.requireUser();
        int ball = r.json().optInt("pk_size", -1);
        JSONArray seats = g.getJSONArray("seats");
        for (int i = 0; i < seats.length(); i++) {
            JSONObject seat = seats.getJSONObject(i);
            if (seat.optInt("ball") == ball || seat.optString("uid").equals(u.id())) {
                return BackendServer.fail(2, "ball taken or already joined");
            }
        }
        if (ball < 0 || ball >= g.optInt("size")) {
            return BackendServer.fail(3, "no such ball");
        }
        int couponId = r.json().optInt("coupon");
        JSONObject coupon = couponId > 0 ? ItemRoutes.usableCoupon(r.store, u, couponId, unit(g)) : null;
        long charge = Math.max(0, unit(g) - (coupon == null ? 0 : coupon.optLong("price")));
        if (u.json.optDouble("balance") < charge) {
            return BackendServer.fail(4, "balance not enough");
        }
        String now = BackendServer.time(System.currentTimeMillis());
        u.json.put("balance", u.json.optDouble("balance") - charge);
        if (coupon != null) {
            coupon.put("status", 2);
        }
        seats.put(new JSONObject().put("ball", ball).put("uid", u.id()).put("time", now));
        if (seats.length() == g.optInt("size")) {
            long sum = g.optInt("term");
            for (int i = 0; i < seats.length(); i++) {
                sum += Long.parseLong(seats.getJSONObject(i).optString("uid"));
            }
            int won = (int) (sum % g.optInt("size"));
            for (int i = 0; i < seats.length(); i++) {
                if (seats.getJSONObject(i).optInt("ball") == won) {
                    r.store.table("pk_results").put(new JSONObject().put("gid", g.optInt("gid")).put("term", g.optInt("term"))
                            .put("ball", won).put("uid", seats.getJSONObject(i).optString("uid")).put("reveal_time", now));
                }
            }
            g.put("term", g.optInt("term") + 1).put("seats", new JSONArray());
        }
        JSONArray numbers = new JSONArray();
        for (int i = 1; i <= unit(g); i++) {
            numbers.put(String.valueOf(10000000 + ball * unit(g) + i));
        }
        return BackendServer.ok(new JSONObject().put("order_id", r.store.newId()).put("order_numbers", numbers).put("award_credit", 0));
    }

    private static int unit(JSONObject g) {
        return g.optInt("price") / g.optInt("size");
    }

    /** The group's drawn terms, newest first. */
    private static List<JSONObject> results(Store store, JSONObject g) {
        List<JSONObject> rows = store.where("pk_results", "gid", g.optInt("gid"));
        Collections.sort(rows, (a, b) -> Integer.compare(b.optInt("term"), a.optInt("term")));
        return rows;
    }

    private static JSONObject result(Store store, JSONObject g, int term) {
        for (JSONObject res : results(store, g)) {
            if (res.optInt("term") == term) {
                return res;
            }
        }
        return null;
    }

    /** A number inside the winning ball's range of unit numbers, varied by the term. */
    private static String luckyNumber(JSONObject g, JSONObject result) {
        int unit = unit(g);
        return String.valueOf(10000001 + result.optInt("ball") * unit + result.optInt("term") % unit);
    }

    private static JSONObject player(Store.User u, String ip, String time) throws JSONException {
        return new JSONObject().put("uid", u.id()).put("nick_name", u.json.optString("nick_name"))
                .put("avatar", u.json.optString("avatar")).put("ip", ip).put("addr", "").put("time", time).put("num_count", 1);
    }
}
