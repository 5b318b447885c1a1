/*
 * Part of the backend stand-in (see BackendServer): the endpoints of the draw, discovery, mine and
 * game city tabs. The draw list is the terms being drawn or drawn (status 2 counting down, status 4
 * with a winner; ItemRoutes draws them), with each drawn term's result; the discovery list the stored
 * notices in group order, flagged while the signed-in user has unseen tips for their command; the mine
 * page's credit and withdraw state come from the signed-in user, and the game city is a plain HTML
 * page of the games.
 */
package backend;

import backend.BackendServer.Page;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TabRoutes {
    /** The status the draw tab asks for: terms counting down (2) and terms drawn (4). */
    static final int STATUS_REVEAL = 6;

    static void register(BackendServer s) {
        // /api/v1/activitys?status=..; a request without status is left to the home list's route
        s.route("GET", "/api/v1/activitys", TabRoutes::revealList);
        s.route("GET", "/api/v2/activitys/{id}/revealed", TabRoutes::revealed);
        s.route("GET", "/api/v1/discovery/", TabRoutes::discovery);
        s.route("GET", "/api/v1/withdraw/on/", r -> BackendServer.ok(new JSONObject().put("on",
                r.requireUser().json.optLong("credit") >= r.store.config.optLong("withdraw_min_credit") ? 1 : 0)));
        s.route("GET", "/api/v1/my/credit/", TabRoutes::credit);
        s.route("GET", "/discovery/game_city", TabRoutes::gameCity);
    }

    private static Object revealList(Request r) throws JSONException {
        if (r.query.get("status") == null) {
            return null;
        }
        int status = r.queryInt("status", STATUS_REVEAL);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray terms = r.store.table("terms");
        long now = System.currentTimeMillis();
        for (int i = 0; i < terms.length(); i++) {
            // a term being drawn is drawn by the item rule and shown drawn once its countdown ends
            JSONObject t = ItemRoutes.settle(r.store, terms.getJSONObject(i), now);
            int st = t.optInt("status");
            if (status == STATUS_REVEAL ? st == 2 || st == 4 : st == status) {
                rows.add(ItemRoutes.lite(r.store, t));
            }
        }
        // latest reveal first: those still counting down, then the most recently drawn
        Collections.sort(rows, (a, b) -> Long.compare(b.optLong("reveal_at"), a.optLong("reveal_at")));
        int page = Math.max(1, r.queryInt("page", 1));
        JSONObject data = BackendServer.page(rows, page, r.queryInt("size", 10));
        return BackendServer.ok(data.put("total_count", rows.size()));
    }

    /** A drawn term's result as Lottery.fromJson reads it; answers status 1 while its countdown runs. */
    private static Object revealed(Request r) throws JSONException {
        JSONObject t = ItemRoutes.term(r.store, r.param("id"));
        if (t.optInt("status") != 4) {
            return BackendServer.fail(1, "not revealed yet");
        }
        String time = BackendServer.time(t.optLong("reveal_at"));
        JSONObject out = new JSONObject().put("term", t.optInt("term")).put("activity_id", t.optString("id"))
                .put("name", r.store.goods(t.opt("gid")).optString("name"))
                .put("target_amount", t.optInt("target_amount")).put("lucky_number", t.optString("lucky_number"))
                .put("reveal_time", time);
        Store.User winner = r.store.userById(t.optString("winner_uid"));
        if (winner != null) {
            out.put("winner", winner.person().put("num_count", t.optInt("winner_count")).put("time", time));
        }
        JSONObject calc = t.optJSONObject("calc");
        if (calc != null) {
            out.put("cal", new JSONObject().put("url", "http://" + r.header("Host") + "/calculate/" + t.optString("id"))
                    .put("result_a", calc.optString("result_a")).put("result_b", t.optInt("target_amount")));
        }
        return BackendServer.ok(out);
    }

    /** The notices in group order; one is flagged while the signed-in user has unseen tips for its command. */
    private static Object discovery(Request r) throws JSONException {
        Store.User u = r.user();
        List<JSONObject> rows = r.store.rows("discovery");
        Collections.sort(rows, (a, b) -> Integer.compare(a.optInt("group"), b.optInt("group")));
        JSONArray list = new JSONArray(rows);
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.getJSONObject(i);
            int unseen = 0;
            for (JSONObject tip : u == null ? new ArrayList<JSONObject>() : r.store.where("tips", "uid", u.id())) {
                unseen += tip.optString("key").equals(n.optString("cmd")) ? tip.optInt("count", 1) : 0;
            }
            list.put(i, new JSONObject(n.toString()).put("notify", n.optInt("notify") + unseen));
        }
        return BackendServer.ok(new JSONObject().put("list", list));
    }

    /** The user's credit and the ways to earn it, grouped by their group title in stored order. */
    private static Object credit(Request r) throws JSONException {
        Store.User u = r.requireUser();
        JSONArray groups = new JSONArray();
        JSONArray items = r.store.table("credit_activities");
        for (int i = 0; i < items.length(); i++) {
            JSONObject a = items.getJSONObject(i);
            JSONObject group = null;
            for (int j = 0; j < groups.length(); j++) {
                if (groups.getJSONObject(j).getString("title").equals(a.getString("group"))) {
                    group = groups.getJSONObject(j);
                }
            }
            if (group == null) {
                group = new JSONObject().put("title", a.getString("group")).put("credit_activity", new JSONArray());
                groups.put(group);
            }
            group.getJSONArray("credit_activity").put(new JSONObject(a.toString())
                    .put("enable", u.level().optInt("level") >= a.optInt("min_level") ? 1 : 0));
        }
        return BackendServer.ok(new JSONObject().put("total", u.json.optLong("credit")).put("category", groups));
    }

    private static Object gameCity(Request r) throws JSONException {
        StringBuilder html = new StringBuilder("<ul>");
        JSONArray games = r.store.table("games");
        for (int i = 0; i < games.length(); i++) {
            html.append("<li>").append(games.getJSONObject(i).optString("name")).append("</li>");
        }
        return Page.html("Game city", html.append("</ul>").toString());
    }
}
