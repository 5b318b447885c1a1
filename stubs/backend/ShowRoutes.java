/*
 * Part of the backend stand-in (see BackendServer): prize shows. A show ("shows": id, aid the term
 * won, uid its winner, title, content, images - names under this server's /images/ or the URLs the
 * app sent, comma separated -, status, written_at and verified_at in seconds, verify_comment) is
 * 1 to be written, 2 written and awaiting review, 4 verified or 8 refused. Each lottery term a user
 * has won gets its show (status 1) when the winner's shows are first read. Writing one (edit) sends
 * it to review; the review happens outside the app (a test sets status 4 or 8 in the store), and
 * only verified shows are public: the timeline, a user's page and, for others, a show by id.
 * Also the my tab's show badge counts (see badges) and the Qiniu remove call, which forgets the
 * uploads (UserRoutes.upload) named by their keys.
 */
package backend;

import static backend.BackendServer.ok;

import backend.BackendServer.Failure;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ShowRoutes {
    static final int TO_WRITE = 1, IN_REVIEW = 2, VERIFIED = 4, REFUSED = 8;
    static final int PAGE_SIZE = 10;

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/shows/timeline/", ShowRoutes::timeline);
        s.route("GET", "/api/v1/user/{uid}/shows", r -> {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject show : newestFirst(r.store.where("shows", "uid", r.param("uid")))) {
                if (show.optInt("status") == VERIFIED) {
                    rows.add(item(r, show));
                }
            }
            return ok(BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), PAGE_SIZE));
        });
        s.route("GET", "/api/v1/my/shows", ShowRoutes::mine);
        s.route("GET", "/api/v1/my/shows/detail/", r -> {
            Store.User u = r.requireUser();
            for (JSONObject show : own(r.store, u)) {
                JSONObject t = r.store.find("terms", "id", show.optString("aid"));
                if (t.optString("gid").equals(r.query("gid", "")) && t.optString("term").equals(r.query("term", ""))) {
                    return ok(detail(r, show));
                }
            }
            throw new Failure(404, 404, "no show of yours for this term");
        });
        s.route("GET", "/api/v1/shows/{id}", r -> {
            JSONObject show = show(r);
            Store.User u = r.user();
            if (show.optInt("status") != VERIFIED && (u == null || !u.id().equals(show.optString("uid")))) {
                throw new Failure(404, 404, "no such show");
            }
            return ok(detail(r, show));
        });
        s.route("POST", "/api/v1/shows/{id}/edit", ShowRoutes::edit);
        s.route("POST", "/api/v1/third/qiniu/remove/", ShowRoutes::remove);
    }

    /** Verified shows, newest first, of one goods (gid) or all, older than max_ts when given; one page. */
    private static Object timeline(Request r) throws JSONException {
        long maxTs = Long.parseLong(r.query("max_ts", "0"));
        String gid = r.query("gid", "");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject show : newestFirst(r.store.where("shows", "status", VERIFIED))) {
            JSONObject t = r.store.find("terms", "id", show.optString("aid"));
            if ((gid.isEmpty() || gid.equals(t.optString("gid"))) && (maxTs <= 0 || show.optLong("verified_at") < maxTs)) {
                rows.add(item(r, show));
            }
        }
        return ok(new JSONObject().put("list", new JSONArray(rows.subList(0, Math.min(PAGE_SIZE, rows.size())))));
    }

    /** The user's shows, those to write first, then the newest; a page at a time (page 0 is the first). */
    private static Object mine(Request r) throws JSONException {
        Store.User u = r.requireUser();
        List<JSONObject> shows = own(r.store, u);
        Collections.sort(shows, (a, b) -> Long.compare(sortKey(b), sortKey(a)));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject show : shows) {
            rows.add(item(r, show));
        }
        JSONObject page = BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), PAGE_SIZE);
        return ok(page.put("total_count", rows.size()));
    }

    /** Writes the show (form title, content, images): one to write or refused, by its winner; it goes to review. */
    private static Object edit(Request r) throws JSONException {
        Store.User u = r.requireUser();
        JSONObject show = show(r);
        JSONObject b = r.json();
        if (!u.id().equals(show.optString("uid"))) {
            throw new Failure(403, 403, "not your show");
        }
        if (show.optInt("status") != TO_WRITE && show.optInt("status") != REFUSED) {
            throw new Failure(400, 301, "this show can't be changed now");
        }
        int length = b.optString("content").length();
        if (length < 5 || length > 300 || b.optString("images").isEmpty()) {
            throw new Failure(400, 302, "a show needs 5 to 300 characters and a picture");
        }
        show.put("title", b.optString("title")).put("content", b.optString("content")).put("images", b.optString("images"))
                .put("status", IN_REVIEW).put("written_at", System.currentTimeMillis() / 1000).remove("verify_comment");
        return ok(null);
    }

    /** Forgets the user's uploads named by their keys (URL paths: this server keeps them under images/). */
    private static Object remove(Request r) throws JSONException {
        Store.User u = r.requireUser();
        JSONArray keys = r.json().optJSONArray("keys");
        JSONArray uploads = r.store.table("uploads");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            String key = keys.getString(i).replaceFirst("^images/", "");
            for (int j = uploads.length() - 1; j >= 0; j--) {
                JSONObject up = uploads.getJSONObject(j);
                if (up.optString("key").equals(key) && up.optString("uid").equals(u.id())) {
                    uploads.remove(j);
                    r.store.files.remove(key);
                }
            }
        }
        return ok(null);
    }

    /** The my tab's show badge (ApiClient.refreshTips): the user's shows to write and those refused. */
    static void badges(Store store, Store.User u, JSONObject counts) throws JSONException {
        for (JSONObject show : own(store, u)) {
            String key = show.optInt("status") == TO_WRITE ? "available_show" : show.optInt("status") == REFUSED ? "verify_fail" : null;
            if (key != null) {
                counts.put(key, counts.optInt(key) + 1);
            }
        }
    }

    // ---- helpers

    /** The user's shows, after giving each lottery term they won and that is revealed a show to write. */
    static List<JSONObject> own(Store store, Store.User u) throws JSONException {
        for (JSONObject t : store.where("terms", "winner_uid", u.id())) {
            if (ItemRoutes.settle(store, t, System.currentTimeMillis()).optInt("status") == 4 && store.find("shows", "aid", t.optString("id")) == null) {
                store.table("shows").put(new JSONObject().put("id", store.newId()).put("aid", t.optString("id")).put("uid", u.id())
                        .put("title", "").put("content", "").put("images", "").put("status", TO_WRITE));
            }
        }
        return store.where("shows", "uid", u.id());
    }

    private static JSONObject show(Request r) {
        JSONObject show = r.store.find("shows", "id", r.param("id"));
        if (show == null) {
            throw new Failure(404, 404, "no such show");
        }
        return show;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> shows) {
        Collections.sort(shows, (a, b) -> Long.compare(b.optLong("verified_at"), a.optLong("verified_at")));
        return shows;
    }

    /** Shows to write come first (no time), then by the time written or verified, newest first. */
    private static long sortKey(JSONObject show) {
        return show.optInt("status") == TO_WRITE ? Long.MAX_VALUE : Math.max(show.optLong("written_at"), show.optLong("verified_at"));
    }

    /** A list row as ProductItem reads it. */
    private static JSONObject item(Request r, JSONObject show) throws JSONException {
        JSONObject t = r.store.find("terms", "id", show.optString("aid"));
        JSONObject rec = winningRecord(r.store, t);
        return common(r, show, t).put("term", t.optInt("term")).put("verified_at", show.optLong("verified_at")).put("pk", 0)
                .put("order_id", rec == null ? 0 : rec.optLong("id"))
                .put("winner", r.store.userById(show.optString("uid")).person()).put("revealed", revealed(r.store, t));
    }

    /** One show as ProductDetail reads it. */
    private static JSONObject detail(Request r, JSONObject show) throws JSONException {
        JSONObject t = r.store.find("terms", "id", show.optString("aid"));
        return common(r, show, t).put("unit", r.store.goods(t.opt("gid")).optInt("unit")).put("price", ItemRoutes.price(r.store, t))
                .put("verify_comment", show.optString("verify_comment")).put("revealed", revealed(r.store, t));
    }

    private static JSONObject common(Request r, JSONObject show, JSONObject t) throws JSONException {
        List<String> images = new ArrayList<String>();
        for (String image : show.optString("images").split(",")) {
            if (!image.isEmpty()) {
                images.add(image.startsWith("http") ? image : r.image(image));
            }
        }
        long at = Math.max(show.optLong("written_at"), show.optLong("verified_at"));
        return new JSONObject().put("id", show.optLong("id")).put("gid", t.optInt("gid")).put("status", show.optInt("status"))
                .put("title", show.optString("title")).put("content", show.optString("content")).put("images", String.join(",", images))
                .put("show_time", at == 0 ? "" : BackendServer.time(at * 1000)).put("goods", AuctionRoutes.goods(r.store, t.opt("gid")));
    }

    /** The term's draw as Lottery and ProductDetail read "revealed". */
    private static JSONObject revealed(Store store, JSONObject t) throws JSONException {
        Store.User w = store.userById(t.optString("winner_uid"));
        JSONObject rec = winningRecord(store, t);
        JSONObject winner = w.person().put("num_count", t.optInt("winner_count")).put("ip", rec == null ? "" : rec.optString("ip"))
                .put("time", BackendServer.time(t.optLong("reveal_at")));
        return new JSONObject().put("term", t.optInt("term")).put("activity_id", t.optString("id")).put("pk", 0)
                .put("target_amount", t.optInt("target_amount")).put("lucky_number", t.optString("lucky_number"))
                .put("reveal_time", BackendServer.time(t.optLong("reveal_at"))).put("winner", winner);
    }

    /** The winner's buy record of the term that holds the lucky number, or null. */
    private static JSONObject winningRecord(Store store, JSONObject t) {
        for (JSONObject rec : store.where("records", "aid", t.optString("id"))) {
            JSONArray numbers = rec.optJSONArray("numbers");
            for (int i = 0; numbers != null && i < numbers.length(); i++) {
                if (numbers.optString(i).equals(t.optString("lucky_number"))) {
                    return rec;
                }
            }
        }
        return null;
    }
}
