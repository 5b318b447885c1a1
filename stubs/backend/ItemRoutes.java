/*
 * Part of the backend stand-in (see BackendServer): one lottery term and buying it. A term's detail
 * (by id, by goods and term number, or the goods' newest term), its buy records ("records": one row
 * an order, with the numbers it got), buying units of it from the balance (an optional coupon from
 * "coupons" taking its price off), an order's numbers, the goods' past draws, how a draw was
 * computed and the coupons usable for a payment; also how every route serves a term (lite). Buying
 * follows the cart's rules (CartRoutes.buy), which records each order here (buy).
 * Each unit bought gets the term's next number, counted from BASE_NUMBER. The buy that fills a term
 * draws it: A is the sum of the times (HHmmssSSS) of the last CALC_COUNT buys of the whole site up
 * to that one, and the lucky number is A modulo the term's target plus BASE_NUMBER; its owner wins.
 * The term then counts down (status 2) for config "reveal_delay_ms" and is shown drawn (status 4)
 * once that has passed; the goods' next term opens at once.
 */
package backend;

import backend.BackendServer.Failure;
import backend.BackendServer.Page;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static backend.BackendServer.ok;

class ItemRoutes {
    static final long BASE_NUMBER = 10000001;
    static final int CALC_COUNT = 50;
    static final int PAGE_SIZE = 10;
    /** How many of an order's numbers its record row carries; the order's own page has them all. */
    static final int NUMBERS_SHOWN = 6;
    static final long REVEAL_DELAY_MS = 180000;

    static void register(BackendServer s) {
        s.route("GET", "/api/v2/activitys/{id}", r -> detail(r, term(r.store, r.param("id"))));
        s.route("GET", "/api/v2/groups/{gid}/latest", r -> detail(r, latest(r.store, r.param("gid"))));
        s.route("GET", "/api/v1/groups/{gid}/terms/{term}", r -> detail(r, byNumber(r.store, r.param("gid"), r.param("term"))));
        s.route("GET", "/api/v1/activitys/{id}/records", ItemRoutes::records);
        s.route("GET", "/api/v1/activitys/{id}/records/{oid}", ItemRoutes::orderNumbers);
        s.route("POST", "/api/v2/activitys/{id}/pay", ItemRoutes::pay);
        s.route("GET", "/api/v2/groups/{gid}/winners", ItemRoutes::winners);
        s.route("GET", "/api/v1/activitys/{id}/calclist", r -> ok(calc(r.store, term(r.store, r.param("id")))));
        s.route("GET", "/calculate/{id}", ItemRoutes::calcPage);
        s.route("GET", "/api/v1/coupons/available/", ItemRoutes::coupons);
    }

    // ---- terms

    /** The term with the id, brought up to date (see settle); 404 when there is none. */
    static JSONObject term(Store store, String id) throws JSONException {
        JSONObject t = store.find("terms", "id", id);
        if (t == null) {
            throw new Failure(404, 404, "no such term");
        }
        return settle(store, t, System.currentTimeMillis());
    }

    private static JSONObject byNumber(Store store, String gid, String number) throws JSONException {
        JSONObject t = find(store, gid, number);
        if (t == null) {
            throw new Failure(404, 404, "no such term");
        }
        return term(store, t.optString("id"));
    }

    /** The goods' term of the number, as stored, or null. */
    static JSONObject find(Store store, String gid, String number) {
        for (JSONObject t : store.where("terms", "gid", gid)) {
            if (t.optString("term").equals(number)) {
                return t;
            }
        }
        return null;
    }

    /** The goods' term with the highest number. */
    static JSONObject latest(Store store, String gid) throws JSONException {
        JSONObject newest = null;
        for (JSONObject t : store.where("terms", "gid", gid)) {
            newest = newest == null || t.optInt("term") > newest.optInt("term") ? t : newest;
        }
        if (newest == null) {
            throw new Failure(404, 404, "no such goods");
        }
        return term(store, newest.optString("id"));
    }

    /**
     * A term counting down gets its draw time on first sight (now plus its reveal_in_ms, as the
     * draw tab does), is drawn if it isn't yet, and is shown drawn once that time has come.
     */
    static JSONObject settle(Store store, JSONObject t, long now) throws JSONException {
        if (t.optInt("status") == 2) {
            if (!t.has("reveal_at")) {
                t.put("reveal_at", now + t.optLong("reveal_in_ms"));
            }
            if (!t.has("lucky_number")) {
                draw(store, t, now);
            }
            if (now >= t.getLong("reveal_at")) {
                t.put("status", 4);
            }
        }
        return t;
    }

    /**
     * A term as the app reads it wherever it is served (LotteryItem, LotteryPeriod, the detail's
     * bundle): its stored fields less the draw's workings (and the lucky number while it counts
     * down), its goods' unit, its price (see price) and texts; counting down, the time left; drawn,
     * its winner.
     */
    static JSONObject lite(Store store, JSONObject t) throws JSONException {
        long now = System.currentTimeMillis();
        settle(store, t, now);
        JSONObject out = new JSONObject(t.toString()).put("unit", store.goods(t.opt("gid")).optInt("unit"))
                .put("price", price(store, t)).put("goods", AuctionRoutes.goods(store, t.opt("gid")));
        out.remove("calc");
        if (t.optInt("status") == 2) {
            out.remove("lucky_number");
            out.put("remain_ms", Math.max(0, t.optLong("reveal_at") - now));
        }
        Store.User w = store.userById(t.optString("winner_uid"));
        if (t.optInt("status") == 4 && w != null) {
            out.put("winner", w.person().put("num_count", t.optInt("winner_count")).put("time", BackendServer.time(t.optLong("reveal_at"))));
        }
        return out;
    }

    /**
     * What one unit of the term costs, as the app reads a term's price (the pay screen shows the
     * units times it; 0 is a free term): the goods' price shared over the target.
     */
    static int price(Store store, JSONObject t) {
        return store.goods(t.opt("gid")).optInt("price") / Math.max(1, t.optInt("target_amount"));
    }

    /** The detail as ApiClient.parseGoodsBundle reads it. */
    private static Object detail(Request r, JSONObject t) throws JSONException {
        Store store = r.store;
        JSONObject latest = latest(store, t.optString("gid"));
        JSONObject d = lite(store, t).put("latest_term", latest.optInt("term")).put("latest_id", latest.optString("id"));
        d.getJSONObject("goods").put("images", r.image("goods_" + t.optString("gid") + ".png"));
        Store.User u = r.user();
        if (u != null) {
            JSONArray numbers = numbers(store.where("records", "aid", t.optString("id")), u.id());
            d.put("my", new JSONObject().put("num_count", numbers.length()).put("numbers", numbers));
        }
        long now = System.currentTimeMillis();
        if (t.optInt("status") == 2) {
            d.put("revealing", new JSONObject().put("remain_ms", Math.max(0, t.optLong("reveal_at") - now)));
        } else if (t.optInt("status") == 4) {
            JSONObject revealed = new JSONObject().put("reveal_time", time(t.optLong("reveal_at")))
                    .put("lucky_number", t.optString("lucky_number"));
            Store.User w = store.userById(t.optString("winner_uid"));
            if (w != null) {
                revealed.put("winner", w.person().put("time", time(t.optLong("reveal_at"))).put("num_count", t.optInt("winner_count")));
            }
            JSONObject calc = t.optJSONObject("calc");
            if (calc != null) {
                revealed.put("calc", new JSONObject().put("result_a", calc.optString("result_a")).put("result_b", t.optInt("target_amount")));
            }
            d.put("revealed", revealed);
        }
        return ok(d);
    }

    // ---- records and numbers

    /** The term's orders, newest first, a page at a time; my=1 only the user's, other=uid another's. */
    private static Object records(Request r) throws JSONException {
        String id = term(r.store, r.param("id")).optString("id");
        String uid = r.query.containsKey("my") ? r.requireUser().id() : r.query.get("other");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject rec : newestFirst(r.store.where("records", "aid", id))) {
            if (uid == null || uid.equals(rec.optString("uid"))) {
                rows.add(recordRow(r.store, rec));
            }
        }
        int page = Math.max(1, r.queryInt("page", 1));
        return ok(BackendServer.page(rows, page, PAGE_SIZE).put("total_count", rows.size()));
    }

    private static JSONObject recordRow(Store store, JSONObject rec) throws JSONException {
        JSONArray all = rec.getJSONArray("numbers");
        JSONArray shown = new JSONArray();
        for (int i = 0; i < Math.min(all.length(), NUMBERS_SHOWN); i++) {
            shown.put(all.get(i));
        }
        return store.userById(rec.optString("uid")).person().put("ip", rec.optString("ip")).put("time", time(rec.optLong("ts")))
                .put("num_count", rec.optInt("num_count")).put("order_id", rec.optLong("id")).put("numbers", shown);
    }

    /** All numbers of one of the user's orders. */
    private static Object orderNumbers(Request r) throws JSONException {
        Store.User u = r.requireUser();
        for (JSONObject rec : r.store.where("records", "id", r.param("oid"))) {
            if (rec.optString("aid").equals(r.param("id")) && rec.optString("uid").equals(u.id())) {
                return ok(new JSONObject().put("numbers", rec.getJSONArray("numbers")));
            }
        }
        throw new Failure(404, 404, "no such order");
    }

    /** The numbers the user's orders got, in the order they were bought. */
    private static JSONArray numbers(List<JSONObject> records, String uid) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject rec : records) {
            JSONArray n = rec.getJSONArray("numbers");
            for (int i = 0; uid.equals(rec.optString("uid")) && i < n.length(); i++) {
                out.put(n.get(i));
            }
        }
        return out;
    }

    // ---- buying

    /** Buys buy_quantity units of the term from the balance, with an optional coupon, by the cart's rules (CartRoutes.buy). */
    private static Object pay(Request r) throws JSONException {
        JSONObject body = r.json();
        JSONArray list = new JSONArray().put(new JSONObject().put("activity_id", r.param("id")).put("buy_quantity", body.optLong("buy_quantity")));
        JSONObject bought = CartRoutes.buy(r.store, r.requireUser(), list, body.optInt("coupon"));
        JSONObject rec = bought.getJSONArray("records").getJSONObject(0);
        return ok(new JSONObject().put("order_id", rec.getLong("id")).put("order_numbers", rec.getJSONArray("numbers")).put("award_credit", bought.get("charge")));
    }

    /**
     * Records an order of count units of an open term for the user: the term's next numbers, the
     * sold count raised, and the term drawn when that fills it. Returns the record.
     */
    static JSONObject buy(Store store, Store.User u, JSONObject t, long count, long now) throws JSONException {
        JSONArray numbers = new JSONArray();
        long current = t.optLong("current_amount");
        for (long i = 0; i < count; i++) {
            numbers.put(String.valueOf(BASE_NUMBER + current + i));
        }
        JSONObject rec = new JSONObject().put("id", store.newId()).put("aid", t.optString("id")).put("gid", t.opt("gid"))
                .put("uid", u.id()).put("num_count", count).put("numbers", numbers).put("ts", now).put("ip", "127.0.0.1");
        store.table("records").put(rec);
        t.put("current_amount", current + count);
        if (t.optLong("current_amount") >= t.optLong("target_amount")) {
            t.put("status", 2).put("reveal_at", now + store.config.optLong("reveal_delay_ms", REVEAL_DELAY_MS));
            draw(store, t, now);
            JSONObject next = new JSONObject(t.toString());
            for (String k : new String[]{"status", "current_amount", "reveal_at", "lucky_number", "winner_uid", "winner_count", "calc", "reveal_in_ms"}) {
                next.remove(k);
            }
            store.table("terms").put(next.put("id", String.valueOf(store.newId())).put("term", t.optInt("term") + 1)
                    .put("status", 1).put("current_amount", 0));
        }
        return rec;
    }

    /**
     * Draws the term from the last CALC_COUNT buys of the site up to time: stores A with its list,
     * the lucky number, and its owner in the term with the units they hold.
     */
    static void draw(Store store, JSONObject t, long until) throws JSONException {
        List<JSONObject> last = new ArrayList<JSONObject>();
        JSONArray all = store.table("records");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optLong("ts") <= until) {
                last.add(all.getJSONObject(i));
            }
        }
        last = newestFirst(last).subList(0, Math.min(CALC_COUNT, last.size()));
        long a = 0;
        JSONArray list = new JSONArray();
        for (JSONObject rec : last) {
            long code = Long.parseLong(new SimpleDateFormat("HHmmssSSS").format(new Date(rec.optLong("ts"))));
            a += code;
            Store.User buyer = store.userById(rec.optString("uid"));
            list.put(new JSONObject().put("code", String.valueOf(code)).put("time", time(rec.optLong("ts")))
                    .put("uid", rec.optString("uid")).put("name", buyer == null ? "" : buyer.json.optString("nick_name")));
        }
        String lucky = String.valueOf(a % Math.max(1, t.optLong("target_amount")) + BASE_NUMBER);
        t.put("lucky_number", lucky).put("calc", new JSONObject().put("result_a", String.valueOf(a)).put("a_list", list));
        List<JSONObject> records = store.where("records", "aid", t.optString("id"));
        for (JSONObject rec : records) {
            if (rec.getJSONArray("numbers").toString().contains("\"" + lucky + "\"")) {
                t.put("winner_uid", rec.optString("uid")).put("winner_count", numbers(records, rec.optString("uid")).length());
            }
        }
    }

    // ---- draws

    /** The goods' drawn terms, newest first, a page (of size) at a time. */
    private static Object winners(Request r) throws JSONException {
        long now = System.currentTimeMillis();
        List<JSONObject> drawn = new ArrayList<JSONObject>();
        for (JSONObject t : r.store.where("terms", "gid", r.param("gid"))) {
            if (settle(r.store, t, now).optInt("status") == 4) {
                drawn.add(t);
            }
        }
        Collections.sort(drawn, (a, b) -> Integer.compare(b.optInt("term"), a.optInt("term")));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject t : drawn) {
            Store.User w = r.store.userById(t.optString("winner_uid"));
            rows.add(new JSONObject().put("term", t.optInt("term")).put("activity_id", t.optString("id"))
                    .put("name", r.store.goods(t.opt("gid")).optString("name"))
                    .put("target_amount", t.optInt("target_amount")).put("lucky_number", t.optString("lucky_number"))
                    .put("reveal_time", time(t.optLong("reveal_at")))
                    .put("winner", w == null ? new JSONObject() : w.person().put("num_count", t.optInt("winner_count"))));
        }
        int page = Math.max(1, r.queryInt("page", 1));
        return ok(BackendServer.page(rows, page, r.queryInt("size", 20)).put("total_count", rows.size()));
    }

    /** How the term was drawn (CalcResult): A with its list, B the target; the number once shown. */
    private static JSONObject calc(Store store, JSONObject t) throws JSONException {
        JSONObject out = new JSONObject().put("lucky_number", t.optInt("status") == 4 ? t.optString("lucky_number") : "")
                .put("reveal_time", t.has("reveal_at") ? time(t.optLong("reveal_at")) : "");
        JSONObject calc = t.optJSONObject("calc");
        if (calc != null) {
            out.put("calc", new JSONObject(calc.toString()).put("result_b", t.optString("target_amount")));
        }
        return out;
    }

    private static Object calcPage(Request r) throws JSONException {
        JSONObject c = calc(r.store, term(r.store, r.param("id")));
        JSONObject calc = c.optJSONObject("calc");
        if (calc == null) {
            return Page.html("Not drawn yet", "<p>The lucky number is worked out when the term is full.</p>");
        }
        StringBuilder rows = new StringBuilder("<ol>");
        for (int i = 0; i < calc.getJSONArray("a_list").length(); i++) {
            JSONObject e = calc.getJSONArray("a_list").getJSONObject(i);
            rows.append("<li>").append(e.optString("time")).append(" ").append(e.optString("name")).append(" ").append(e.optString("code")).append("</li>");
        }
        return Page.html("How the lucky number is worked out", "<p>A = " + calc.optString("result_a") + ", B = " + calc.optString("result_b")
                + ", lucky number = A mod B + " + BASE_NUMBER + " = " + c.optString("lucky_number") + "</p>" + rows + "</ol>");
    }

    // ---- coupons

    /** The user's unused coupons in date for a payment of price: those it reaches, then those it doesn't yet. */
    private static Object coupons(Request r) throws JSONException {
        Store.User u = r.requireUser();
        int price = r.queryInt("price", 0);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        List<JSONObject> usable = new ArrayList<JSONObject>();
        List<JSONObject> pending = new ArrayList<JSONObject>();
        for (JSONObject c : r.store.where("coupons", "uid", u.id())) {
            if (c.optInt("status") == 1 && today.compareTo(c.optString("end_date")) <= 0) {
                (c.optInt("condition_price") <= price ? usable : pending).add(c);
            }
        }
        Collections.sort(usable, (a, b) -> Integer.compare(b.optInt("price"), a.optInt("price")));
        return ok(new JSONObject().put("list", new JSONArray(usable)).put("pending_list", new JSONArray(pending)).put("total_count", usable.size()));
    }

    static JSONObject usableCoupon(Store store, Store.User u, int id, long quantity) {
        JSONObject c = store.find("coupons", "id", id);
        if (c == null || !u.id().equals(c.optString("uid")) || c.optInt("status") != 1 || c.optLong("condition_price") > quantity) {
            throw new Failure(400, 304, "this coupon can't be used");
        }
        return c;
    }

    // ---- helpers

    private static List<JSONObject> newestFirst(List<JSONObject> records) {
        List<JSONObject> out = new ArrayList<JSONObject>(records);
        Collections.sort(out, (a, b) -> Long.compare(b.optLong("ts"), a.optLong("ts")));
        return out;
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(ms));
    }
}
