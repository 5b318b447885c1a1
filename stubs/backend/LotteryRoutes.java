/*
 * Part of the backend stand-in (see BackendServer): the round lottery tab. Rounds ("lottery_rounds",
 * the last one current) last 60 s: 50 s of betting (status 1), then the result (status 4, its
 * win_index drawn once). A new round starts when the current one is over. A bet ("lottery_bets") is
 * taken from the user's credit, with coins (1000 credit each) changed into credit as needed when the
 * user lets them be used; bets on the winning slot win their amount times the slot's multiple, paid
 * into the user's credit when the round is drawn.
 */
package backend;

import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

class LotteryRoutes {
    static final long ROUND_MS = 60000;
    static final long BETTING_MS = 50000;
    /** What a winning bet on slot 0..5 is multiplied by. */
    static final int[] MULTIPLE = {3, 4, 5, 6, 10, 100};

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/lottery/fresh/", LotteryRoutes::fresh);
        s.route("GET", "/api/v1/lottery/bet/fresh/", r -> BackendServer.ok(new JSONObject()
                .put("bet", slots(r.store, current(r.store, System.currentTimeMillis()), null))));
        s.route("GET", "/api/v1/lottery/history/reveal/", LotteryRoutes::reveal);
        s.route("GET", "/api/v1/lottery/history/winner/", LotteryRoutes::winners);
        s.route("POST", "/api/v1/lottery/bet/", LotteryRoutes::bet);
    }

    /** The current round; starts the next one once the last is over, draws the result after betting. */
    static JSONObject current(Store store, long now) throws JSONException {
        JSONArray rounds = store.table("lottery_rounds");
        JSONObject last = rounds.getJSONObject(rounds.length() - 1);
        if (last.has("start_at") && now >= last.getLong("start_at") + BETTING_MS && !last.has("win_index")) {
            draw(store, last, now);
        }
        if (!last.has("start_at") || now >= last.getLong("start_at") + ROUND_MS) {
            last = new JSONObject().put("term_number", last.getInt("term_number") + 1).put("start_at", now);
            rounds.put(last);
        }
        return last;
    }

    /** Draws the round's result and pays its winning bets into their users' credit. */
    private static void draw(Store store, JSONObject round, long now) throws JSONException {
        int win = new Random().nextInt(MULTIPLE.length);
        round.put("win_index", win).put("time", new SimpleDateFormat("HH:mm:ss").format(new Date(now)));
        for (JSONObject b : store.where("lottery_bets", "term_number", round.get("term_number"))) {
            Store.User u = store.userById(b.optString("uid"));
            if (b.getInt("bet_index") == win && u != null) {
                u.json.put("credit", u.json.optLong("credit") + b.getLong("bet_amount") * MULTIPLE[win]);
            }
        }
    }

    /** A bet on the open round: its amount leaves the user's credit, coins making up what is short. */
    private static Object bet(Request r) throws JSONException {
        Store.User u = r.requireUser();
        JSONObject body = r.json();
        JSONObject round = current(r.store, System.currentTimeMillis());
        int index = body.optInt("bet_index", -1);
        long amount = body.optLong("bet_amount");
        if (round.getInt("term_number") != body.optInt("term_number") || round.has("win_index")) {
            return BackendServer.fail(1, "betting on this round is closed");
        } else if (index < 0 || index >= MULTIPLE.length || amount <= 0) {
            return BackendServer.fail(2, "no such bet");
        }
        long credit = u.json.optLong("credit");
        long coins = credit >= amount || body.optInt("use_coin") != 1 ? 0 : (amount - credit + 999) / 1000;
        if (credit + coins * 1000 < amount || coins > u.json.optLong("balance")) {
            return BackendServer.fail(3, "not enough credit");
        }
        u.json.put("balance", u.json.optLong("balance") - coins).put("credit", credit + coins * 1000 - amount);
        r.store.table("lottery_bets").put(new JSONObject().put("term_number", round.getInt("term_number"))
                .put("uid", u.id()).put("bet_index", index).put("bet_amount", amount));
        return BackendServer.ok(new JSONObject().put("coin", u.json.optLong("balance")).put("credit", u.json.optLong("credit")));
    }

    /** The amounts bet on each slot ("0".."5") of a round, by everyone or by one user. */
    private static JSONObject slots(Store store, JSONObject round, Store.User user) throws JSONException {
        long[] sums = new long[MULTIPLE.length];
        for (JSONObject b : store.where("lottery_bets", "term_number", round.get("term_number"))) {
            if (user == null || user.id().equals(b.optString("uid"))) {
                sums[b.getInt("bet_index")] += b.getLong("bet_amount");
            }
        }
        JSONObject out = new JSONObject();
        for (int i = 0; i < sums.length; i++) {
            out.put(String.valueOf(i), sums[i]);
        }
        return out;
    }

    private static Object fresh(Request r) throws JSONException {
        Store.User u = r.requireUser();
        long now = System.currentTimeMillis();
        JSONObject round = current(r.store, now);
        long elapsed = now - round.getLong("start_at");
        boolean betting = elapsed < BETTING_MS;
        JSONObject part = slots(r.store, round, u);
        long award = betting ? 0 : part.getLong(String.valueOf(round.getInt("win_index"))) * MULTIPLE[round.getInt("win_index")];
        JSONObject data = new JSONObject().put("term_number", round.getInt("term_number")).put("status", betting ? 1 : 4)
                .put("remain_ts", ((betting ? BETTING_MS : ROUND_MS) - elapsed + 999) / 1000)
                .put("my", new JSONObject().put("award", award).put("coin", u.json.optLong("balance"))
                        .put("credit", u.json.optLong("credit")).put("single_risk", false).put("today_risk", false)
                        .put("part", part));
        return BackendServer.ok(betting ? data : data.put("win_index", round.getInt("win_index")));
    }

    /** The results of the drawn rounds, latest first, and the round of the last 100-times result. */
    private static Object reveal(Request r) throws JSONException {
        current(r.store, System.currentTimeMillis());
        JSONArray rounds = r.store.table("lottery_rounds");
        JSONArray list = new JSONArray();
        String bigbang = "";
        for (int i = rounds.length() - 1; i >= 0; i--) {
            JSONObject round = rounds.getJSONObject(i);
            if (round.has("win_index") && list.length() < 10) {
                list.put(round.getInt("win_index"));
            }
            if (bigbang.isEmpty() && round.optInt("win_index", -1) == 5) {
                bigbang = round.optString("term_number");
            }
        }
        return BackendServer.ok(new JSONObject().put("last_bigbang", bigbang).put("list", list));
    }

    /** The winning bets of the drawn rounds, latest round first; "last" is the latest one. */
    private static Object winners(Request r) throws JSONException {
        current(r.store, System.currentTimeMillis());
        JSONArray rounds = r.store.table("lottery_rounds");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = rounds.length() - 1; i >= 0 && list.size() < 20; i--) {
            JSONObject round = rounds.getJSONObject(i);
            for (JSONObject b : r.store.where("lottery_bets", "term_number", round.get("term_number"))) {
                Store.User u = r.store.userById(b.optString("uid"));
                if (round.has("win_index") && b.getInt("bet_index") == round.getInt("win_index") && u != null) {
                    JSONObject level = u.level();
                    list.add(new JSONObject().put("uid", u.id()).put("nick_name", u.json.optString("nick_name"))
                            .put("avatar_id", u.json.optString("avatar")).put("level", level.optInt("level"))
                            .put("level_name", level.optString("level_name")).put("level_icon", "")
                            .put("win_amount", b.getLong("bet_amount") * MULTIPLE[b.getInt("bet_index")])
                            .put("time", round.optString("time")));
                }
            }
        }
        JSONObject data = new JSONObject().put("list", new JSONArray(list));
        return BackendServer.ok(list.isEmpty() ? data : data.put("last", list.get(0)));
    }
}
