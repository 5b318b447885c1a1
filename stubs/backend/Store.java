/*
 * Part of the backend stand-in (see BackendServer): its in-memory state. Seeded from
 * stubs/backend/seed.json: users, goods (with their terms) and the tables the other endpoints read
 * (banners, notices, categories, config ...). Handlers read and change it under the server's lock.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    /** A user; json holds the stored fields under the keys the app's parsers read (id, phone, nick_name ...). */
    public static class User {
        public final JSONObject json;
        private final Store store;

        User(Store store, JSONObject json) {
            this.store = store;
            this.json = json;
        }

        public String id() {
            return json.optString("id");
        }

        public String token() {
            return json.optString("token");
        }

        /** The user as the app's lists show a person (a buyer, a winner): id, nick name, avatar, level, place. */
        public JSONObject person() throws JSONException {
            return new JSONObject().put("uid", id()).put("nick_name", json.optString("nick_name")).put("avatar", json.optString("avatar"))
                    .put("level", level().optInt("level")).put("addr", json.optString("addr"));
        }

        /** The user's experience: the sum of their gains in "level_exp" (uid, exp, date). */
        public int exp() {
            int exp = 0;
            for (JSONObject e : store.where("level_exp", "uid", id())) {
                exp += e.optInt("exp");
            }
            return exp;
        }

        /** The user's level, derived from the experience: the "levels" row (level, level_name, need_exp ...) of the highest level whose need_exp it reaches. */
        public JSONObject level() {
            JSONObject best = new JSONObject();
            int exp = exp();
            for (JSONObject l : store.rows("levels")) {
                best = exp >= l.optInt("need_exp") && l.optInt("level") >= best.optInt("level") ? l : best;
            }
            return best;
        }
    }

    public final List<User> users = new ArrayList<User>();
    /** Every other seeded or created collection, by name (goods, terms, banners ...). */
    public final Map<String, JSONArray> tables = new LinkedHashMap<String, JSONArray>();
    /** The seed's "config" object: single values (theme, view config, version ...). */
    public JSONObject config = new JSONObject();
    /** Uploaded files (UserRoutes.upload) by their key; served under /images/. */
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private long nextId = 100000;

    /** The bundled seed: stubs/backend/seed.json under the working directory (the project root). */
    public static Store seeded() throws IOException {
        File f = new File(System.getProperty("backend.seed", "stubs/backend/seed.json"));
        return fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    public static Store fromJson(String seed) {
        Store s = new Store();
        try {
            JSONObject root = (JSONObject) new JSONTokener(seed).nextValue();
            JSONArray names = root.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String name = names.getString(i);
                if (name.equals("users")) {
                    JSONArray us = root.getJSONArray(name);
                    for (int j = 0; j < us.length(); j++) {
                        s.users.add(new User(s, us.getJSONObject(j)));
                    }
                } else if (name.equals("config")) {
                    s.config = root.getJSONObject(name);
                } else {
                    s.tables.put(name, root.getJSONArray(name));
                }
            }
            // a seeded buy record without numbers holds the first num_count of its term's numbers that no other record holds
            for (JSONObject rec : s.rows("records")) {
                if (!rec.has("numbers")) {
                    String held = s.where("records", "aid", rec.optString("aid")).toString();
                    JSONArray numbers = new JSONArray();
                    for (long n = ItemRoutes.BASE_NUMBER; numbers.length() < rec.optInt("num_count"); n++) {
                        if (!held.contains("\"" + n + "\"")) {
                            numbers.put(String.valueOf(n));
                        }
                    }
                    rec.put("numbers", numbers);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad seed: " + e.getMessage(), e);
        }
        return s;
    }

    /** A new id, unique in this store. */
    public synchronized long newId() {
        return nextId++;
    }

    /** The named table, created empty on first use. */
    public JSONArray table(String name) {
        JSONArray t = tables.get(name);
        if (t == null) {
            t = new JSONArray();
            tables.put(name, t);
        }
        return t;
    }

    /** The rows of a table, in stored order. */
    public List<JSONObject> rows(String table) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray t = table(table);
        for (int i = 0; i < t.length(); i++) {
            out.add(t.optJSONObject(i));
        }
        return out;
    }

    /** The rows of a table whose field equals value (compared as strings). */
    public List<JSONObject> where(String table, String field, Object value) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray t = table(table);
        for (int i = 0; i < t.length(); i++) {
            JSONObject row = t.optJSONObject(i);
            if (row != null && String.valueOf(value).equals(row.optString(field))) {
                out.add(row);
            }
        }
        return out;
    }

    /** The first row whose field equals value, or null. */
    public JSONObject find(String table, String field, Object value) {
        List<JSONObject> rows = where(table, field, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The goods with the id. */
    public JSONObject goods(Object gid) {
        return find("goods", "id", gid);
    }

    public User userById(String id) {
        for (User u : users) {
            if (u.id().equals(id)) {
                return u;
            }
        }
        return null;
    }

    public User userByPhone(String phone) {
        for (User u : users) {
            if (u.json.optString("phone").equals(phone)) {
                return u;
            }
        }
        return null;
    }

    public User userByToken(String id, String token) {
        User u = id == null ? null : userById(id);
        return u != null && token != null && !token.isEmpty() && token.equals(u.token()) ? u : null;
    }

    /** Adds a user with a fresh id. */
    public User addUser(JSONObject json) throws JSONException {
        json.put("id", String.valueOf(newId()));
        User u = new User(this, json);
        users.add(u);
        return u;
    }
}
