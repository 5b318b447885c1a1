/*
 * Part of the backend stand-in (see BackendServer): categories and search. The categories
 * ("categories": id, name, icon, tag) in stored order; a category's goods are the ongoing terms
 * (status 1) of the goods in it, the most joined first, a page at a time. A search finds the ongoing
 * terms whose goods' name or short title holds the key (any case) and counts the key; the hot keys
 * are the stored ones ("hot_words": word, count) with the most searched first.
 */
package backend;

import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

class CategoryRoutes {
    /** Terms per page of a category. */
    static final int PAGE_SIZE = 10;
    /** Hot keys shown. */
    static final int HOT_KEYS = 8;

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/categorys", CategoryRoutes::categories);
        s.route("GET", "/api/v1/categorys/{id}", CategoryRoutes::category);
        s.route("GET", "/api/v1/search/hotkeys/", CategoryRoutes::hotKeys);
        s.route("GET", "/api/v1/search/", CategoryRoutes::search);
    }

    private static Object categories(Request r) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : r.store.rows("categories")) {
            out.put(new JSONObject(c.toString()).put("icon", r.image(c.optString("icon"))));
        }
        return BackendServer.ok(new JSONObject().put("categorys", out));
    }

    private static Object category(Request r) throws JSONException {
        if (r.store.find("categories", "id", r.param("id")) == null) {
            return BackendServer.fail(1, "no such category");
        }
        List<JSONObject> rows = ongoing(r.store, g -> g.optString("category").equals(r.param("id")));
        JSONObject data = BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), PAGE_SIZE);
        return BackendServer.ok(data.put("total_count", rows.size()));
    }

    private static Object hotKeys(Request r) throws JSONException {
        List<JSONObject> words = r.store.rows("hot_words");
        Collections.sort(words, (a, b) -> Integer.compare(b.optInt("count"), a.optInt("count")));
        JSONArray keys = new JSONArray();
        for (int i = 0; i < Math.min(HOT_KEYS, words.size()); i++) {
            keys.put(words.get(i).optString("word"));
        }
        return BackendServer.ok(new JSONObject().put("hot_keys", keys));
    }

    private static Object search(Request r) throws JSONException {
        String key = r.query("key", "").trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) {
            return BackendServer.fail(1, "empty key");
        }
        JSONObject word = null;
        for (JSONObject w : r.store.rows("hot_words")) {
            word = w.optString("word").equalsIgnoreCase(key) ? w : word;
        }
        if (word == null) {
            r.store.table("hot_words").put(word = new JSONObject().put("word", key));
        }
        word.put("count", word.optInt("count") + 1);
        List<JSONObject> found = ongoing(r.store, g -> g.optString("name").toLowerCase(Locale.ROOT).contains(key)
                || g.optString("short_title").toLowerCase(Locale.ROOT).contains(key));
        return BackendServer.ok(new JSONObject().put("list", new JSONArray(found)));
    }

    /** The ongoing terms of the goods that pass, as LotteryItem.parse reads them, the most joined first. */
    private static List<JSONObject> ongoing(Store store, Predicate<JSONObject> filter) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject t : store.where("terms", "status", 1)) {
            JSONObject g = store.goods(t.opt("gid"));
            if (g != null && filter.test(g)) {
                rows.add(ItemRoutes.lite(store, t));
            }
        }
        Collections.sort(rows, (a, b) -> Integer.compare(b.optInt("current_amount"), a.optInt("current_amount")));
        return rows;
    }
}
