/*
 * Part of the backend stand-in (see BackendServer): user levels. The level table ("levels": level,
 * level_name, need_exp, coupon amount) and each user's experience (the sum of their gains in
 * "level_exp": uid, exp, date yyyy-MM-dd) give the user's level: the highest one whose need_exp the
 * experience reaches (Store.User.level, the one source of the level everywhere). Each level reached
 * that has a coupon can be received once; receiving it adds the coupon to the user's "coupons"
 * (marked with the level), which also tells the level table that it was received. The ranking lists
 * the users by experience; a week's ranking (ISO weeks, Monday to Sunday) by the experience gained
 * in it, and the past weeks are those before the current one with any gain.
 */
package backend;

import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class LevelRoutes {
    /** A level row's coupon state: 0 no coupon, 1 can be received, 2 received, 3 level not reached. */
    static final int NONE = 0, RECEIVABLE = 1, RECEIVED = 2, NOT_REACHED = 3;

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/my/level", LevelRoutes::myLevel);
        s.route("POST", "/api/v1/level/activate_coupon", LevelRoutes::receiveCoupon);
        s.route("GET", "/api/v1/my/level/rank", LevelRoutes::rank);
        s.route("GET", "/api/v1/my/level/week_rank", LevelRoutes::weekRank);
        s.route("GET", "/api/v1/my/level/week_rank_list", LevelRoutes::weekRankList);
    }

    private static Object myLevel(Request r) throws JSONException {
        Store.User u = r.requireUser();
        int exp = u.exp();
        int current = u.level().optInt("level");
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
        int state = l == null ? NONE : state(r.store, u, l, u.level().optInt("level"));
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

    /** All users, most experience first. */
    private static Object rank(Request r) throws JSONException {
        Map<Store.User, Integer> exp = new HashMap<Store.User, Integer>();
        for (Store.User u : r.store.users) {
            exp.put(u, u.exp());
        }
        return BackendServer.ok(new JSONObject().put("list", ranked(exp)));
    }

    /** The users who gained experience in the week asked for (year and week), else this week; most gained first. */
    private static Object weekRank(Request r) throws JSONException {
        LocalDate now = LocalDate.now();
        LocalDate monday = now.with(WeekFields.ISO.weekBasedYear(), r.queryInt("year", now.get(WeekFields.ISO.weekBasedYear())))
                .with(WeekFields.ISO.weekOfWeekBasedYear(), r.queryInt("week", now.get(WeekFields.ISO.weekOfWeekBasedYear())))
                .with(DayOfWeek.MONDAY);
        return BackendServer.ok(new JSONObject().put("list", ranked(weeks(r.store).getOrDefault(monday, new HashMap<Store.User, Integer>()))));
    }

    /** The past weeks with any gain, latest first: their dates and the avatar of the week's top user. */
    private static Object weekRankList(Request r) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<LocalDate, Map<Store.User, Integer>> w : weeks(r.store).tailMap(LocalDate.now().with(DayOfWeek.MONDAY), false).entrySet()) {
            list.put(new JSONObject().put("start", w.getKey().toString()).put("end", w.getKey().plusDays(6).toString())
                    .put("top_user_avatar_id", ranked(w.getValue()).getJSONObject(0).getString("avatar_id"))
                    .put("year", w.getKey().get(WeekFields.ISO.weekBasedYear())).put("week", w.getKey().get(WeekFields.ISO.weekOfWeekBasedYear())));
        }
        return BackendServer.ok(new JSONObject().put("list", list));
    }

    /** Each week's gains (by its Monday, latest first): the experience each user gained in it. */
    private static TreeMap<LocalDate, Map<Store.User, Integer>> weeks(Store store) {
        TreeMap<LocalDate, Map<Store.User, Integer>> weeks = new TreeMap<LocalDate, Map<Store.User, Integer>>(Comparator.reverseOrder());
        for (JSONObject e : store.rows("level_exp")) {
            Store.User u = store.userById(e.optString("uid"));
            if (u != null) {
                weeks.computeIfAbsent(LocalDate.parse(e.optString("date")).with(DayOfWeek.MONDAY), k -> new HashMap<Store.User, Integer>())
                        .merge(u, e.optInt("exp"), Integer::sum);
            }
        }
        return weeks;
    }

    /** The users as the ranking lists show them (LevelRankingUser), by their experience, most first. */
    private static JSONArray ranked(Map<Store.User, Integer> exp) throws JSONException {
        List<Store.User> users = new ArrayList<Store.User>(exp.keySet());
        users.sort((a, b) -> exp.get(a).equals(exp.get(b)) ? a.id().compareTo(b.id()) : exp.get(b) - exp.get(a));
        JSONArray list = new JSONArray();
        for (Store.User u : users) {
            JSONObject level = u.level();
            list.put(new JSONObject().put("user_id", u.id()).put("nickname", u.json.optString("nick_name"))
                    .put("avatar_id", u.json.optString("avatar")).put("exp", exp.get(u)).put("current_level", level.optInt("level"))
                    .put("level_name", level.optString("level_name")).put("level_icon", ""));
        }
        return list;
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
