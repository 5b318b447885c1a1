/*
 * Part of the backend stand-in (see BackendServer): the account endpoints (/api/v1/user/*: login,
 * logout, register, profile and password changes, SMS and image codes), another user's public page
 * and records (their shows are ShowRoutes'), feedback, the new-user reward, and the avatar upload: a
 * Qiniu upload token and the form upload the Qiniu SDK posts to its zone's host, here this server.
 * The SMS gateway is the "sms" table: each code sent is a row {phone, use, code}, read there as a
 * phone would receive it.
 */
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;

import backend.BackendServer.Failure;
import backend.BackendServer.Page;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.Random;
import java.util.UUID;

class UserRoutes {
    /** Codes a phone gets by SMS before it must pass an image code first. */
    static final int FREE_SMS = 3;
    static final int PAGE_SIZE = 10;
    private static final Random RANDOM = new Random();

    static void register(BackendServer s) {
        s.route("POST", "/api/v1/user/login/", UserRoutes::login);
        s.route("POST", "/api/v1/user/logout/", r -> {
            r.requireUser().json.put("token", "");
            return ok(null);
        });
        s.route("GET", "/api/v1/user/", r -> ok(profile(r.requireUser())));
        s.route("POST", "/api/v1/user/", UserRoutes::create);
        s.route("PUT", "/api/v1/user/", UserRoutes::update);
        s.route("GET", "/api/v1/user/auth_code/", UserRoutes::sendCode);
        s.route("POST", "/api/v1/user/auth_code/", r -> {
            JSONObject b = r.json();
            JSONObject sms = lastCode(r.store, b.optString("phone"), null);
            return sms != null && sms.optString("code").equals(b.optString("auth_code")) ? ok(null) : fail(103, "wrong code");
        });
        s.route("GET", "/api/v1/imagecode/", UserRoutes::imageCode);
        s.route("POST", "/api/v1/imagecode/check/", UserRoutes::checkImageCode);
        s.route("GET", "/api/v1/user/public_profile", UserRoutes::publicProfile);
        s.route("GET", "/api/v2/user/{uid}/activitys", UserRoutes::activities);
        s.route("POST", "/api/v1/feedback/", r -> {
            Store.User u = r.user();
            JSONObject b = r.json();
            r.store.table("feedback").put(new JSONObject().put("uid", u == null ? "" : u.id())
                    .put("content", b.optString("content")).put("qq", b.optString("qq")).put("ts", System.currentTimeMillis()));
            return ok(null);
        });
        s.route("GET", "/api/v3/recommend/fresh/", UserRoutes::fresh);
        s.route("GET", "/api/v1/third/qiniu/token/", UserRoutes::qiniuToken);
        s.route("POST", "/", UserRoutes::upload);
    }

    /** The user as the app reads it (AccountInfo): the stored fields less the password, avatar as avatar_id, and the level. */
    static JSONObject profile(Store.User u) throws JSONException {
        JSONObject data = new JSONObject(u.json.toString());
        data.remove("password");
        data.remove("fresh");
        JSONObject level = u.level();
        return data.put("avatar_id", u.json.optString("avatar")).put("level", level.optInt("level"))
                .put("level_name", level.optString("level_name"));
    }

    /** Checks the phone and password against the stored users and issues a new token. */
    private static Object login(Request r) throws JSONException {
        JSONObject body = r.json();
        Store.User u = r.store.userByPhone(body.optString("phone"));
        if (u == null) {
            return fail(101, "no such user");
        } else if (!u.json.optString("password").equals(body.optString("password"))) {
            return fail(102, "wrong password");
        }
        u.json.put("token", UUID.randomUUID().toString());
        return ok(profile(u));
    }

    /** Registers a phone with the code sent to it; the new user starts with the sign-up bonus. */
    private static Object create(Request r) throws JSONException {
        JSONObject b = r.json();
        String phone = b.optString("phone");
        if (r.store.userByPhone(phone) != null) {
            return fail(104, "phone registered");
        }
        useCode(r.store, phone, "register", b.optString("auth_code"));
        Store.User u = r.store.addUser(new JSONObject().put("phone", phone).put("password", b.optString("password"))
                .put("nick_name", "").put("avatar", "").put("balance", r.store.config.optInt("reg_bonus"))
                .put("credit", 0).put("token", "")
                .put("inviter_id", b.optString("inviter_id")).put("fresh", true));
        return ok(new JSONObject().put("id", u.id()));
    }

    /** Without a session: a password reset by code. With one: the profile fields sent. */
    private static Object update(Request r) throws JSONException {
        JSONObject b = r.json();
        if (r.header("X-AUTH-TOKEN") == null) {
            Store.User u = r.store.userByPhone(b.optString("phone"));
            if (u == null) {
                return fail(101, "no such user");
            }
            useCode(r.store, b.optString("phone"), "changepwd", b.optString("auth_code"));
            u.json.put("password", b.optString("password")).put("token", "");
            return ok(new JSONObject());
        }
        Store.User u = r.requireUser();
        if (b.has("phone")) {
            Store.User other = r.store.userByPhone(b.optString("phone"));
            if (other != null) {
                return fail(104, "phone registered");
            }
            useCode(r.store, b.optString("phone"), "changephone", b.optString("auth_code"));
            u.json.put("phone", b.optString("phone"));
        }
        if (b.has("password")) {
            if (!u.json.optString("password").equals(b.optString("old_password"))) {
                return fail(102, "wrong password");
            }
            u.json.put("password", b.optString("password"));
        }
        if (b.has("nick_name")) {
            u.json.put("nick_name", b.optString("nick_name"));
        }
        if (b.has("avatar_id")) {
            u.json.put("avatar", b.optString("avatar_id"));
        }
        return ok(new JSONObject().put("avatar_id", u.json.optString("avatar")));
    }

    /**
     * Sends a code for the use: register and changephone need a free phone, changepwd a registered
     * one. After FREE_SMS codes the phone must first pass an image code (data.image true).
     */
    private static Object sendCode(Request r) throws JSONException {
        String phone = r.query("phone", "");
        String use = r.query("use", "");
        boolean registered = r.store.userByPhone(phone) != null;
        if (use.equals("changepwd") && !registered) {
            return fail(101, "no such user");
        } else if (!use.equals("changepwd") && registered) {
            return fail(104, "phone registered");
        }
        if (r.store.where("sms", "phone", phone).size() >= FREE_SMS) {
            r.store.table("image_codes").put(new JSONObject().put("phone", phone).put("use", use).put("code", ""));
            return ok(new JSONObject().put("image", true));
        }
        sms(r.store, phone, use);
        return ok(new JSONObject().put("image", false));
    }

    private static void sms(Store store, String phone, String use) throws JSONException {
        store.table("sms").put(new JSONObject().put("phone", phone).put("use", use)
                .put("code", String.format("%06d", RANDOM.nextInt(1000000))));
    }

    /** The phone's latest code (of the use, when given), or null. */
    private static JSONObject lastCode(Store store, String phone, String use) {
        List<JSONObject> rows = store.where("sms", "phone", phone);
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (use == null || use.equals(rows.get(i).optString("use"))) {
                return rows.get(i);
            }
        }
        return null;
    }

    /** Takes the phone's latest code of the use; answers 103 when it differs or was taken before. */
    private static void useCode(Store store, String phone, String use, String code) throws JSONException {
        JSONObject sms = lastCode(store, phone, use);
        if (sms == null || sms.optBoolean("used") || !sms.optString("code").equals(code)) {
            throw new Failure(200, 103, "wrong code");
        }
        sms.put("used", true);
    }

    /** A new image code for the phone's pending request, drawn into a PNG. */
    private static Object imageCode(Request r) throws JSONException, IOException {
        JSONObject pending = last(r.store.where("image_codes", "phone", r.query("phone", "")));
        if (pending == null) {
            return fail(404, "no pending code");
        }
        String code = Integer.toString(1000 + RANDOM.nextInt(9000));
        pending.put("code", code);
        BufferedImage img = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 48);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(code, 24, 34);
        g.dispose();
        return Page.png(img);
    }

    /** A right image code sends the SMS code the phone asked for. */
    private static Object checkImageCode(Request r) throws JSONException {
        JSONObject b = r.json();
        JSONObject pending = last(r.store.where("image_codes", "phone", b.optString("phone")));
        if (pending == null || pending.optString("code").isEmpty() || !pending.optString("code").equals(b.optString("code"))) {
            return fail(103, "wrong image code");
        }
        pending.put("code", "").put("phone", "");
        sms(r.store, b.optString("phone"), pending.optString("use"));
        return ok(null);
    }

    private static Object publicProfile(Request r) throws JSONException {
        Store.User u = r.store.userById(r.query("user_id", ""));
        if (u == null) {
            return fail(101, "no such user");
        }
        JSONObject level = u.level();
        return ok(new JSONObject().put("level", level.optInt("level")).put("level_name", level.optString("level_name"))
                .put("level_icon", u.json.optString("level_icon")).put("level_icon_big", u.json.optString("level_icon_big")));
    }

    /** The terms the user bought into, latest buy first, with the user's numbers; win=1: those they won, latest first. */
    private static Object activities(Request r) throws JSONException {
        String uid = r.param("uid");
        Map<String, JSONObject> mine = new LinkedHashMap<String, JSONObject>();
        List<JSONObject> records = r.store.where("records", "uid", uid);
        Collections.sort(records, (a, b) -> Long.compare(b.optLong("ts"), a.optLong("ts")));
        for (JSONObject rec : records) {
            JSONObject my = mine.get(rec.optString("aid"));
            if (my == null) {
                my = new JSONObject().put("num_count", 0).put("numbers", new JSONArray());
                mine.put(rec.optString("aid"), my);
            }
            my.put("num_count", my.optInt("num_count") + rec.optInt("num_count"));
            JSONArray numbers = rec.optJSONArray("numbers");
            for (int i = 0; numbers != null && i < numbers.length(); i++) {
                my.getJSONArray("numbers").put(numbers.get(i));
            }
        }
        List<JSONObject> terms = new ArrayList<JSONObject>();
        if (r.query("win", "").equals("1")) {
            terms.addAll(r.store.where("terms", "winner_uid", uid));
            Collections.reverse(terms);
        } else {
            for (String aid : mine.keySet()) {
                terms.add(r.store.find("terms", "id", aid));
            }
        }
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject t : terms) {
            JSONObject my = mine.get(t.optString("id"));
            rows.add(ItemRoutes.lite(r.store, t).put("my", my != null ? my : new JSONObject().put("num_count", 0).put("numbers", new JSONArray())));
        }
        JSONObject data = BackendServer.page(rows, Math.max(1, r.queryInt("page", 1)), PAGE_SIZE);
        return ok(data.put("total_count", rows.size()));
    }

    /** The new-user reward: its command, once, for a user who has just registered. */
    private static Object fresh(Request r) throws JSONException {
        Store.User u = r.requireUser();
        if (u.json.optBoolean("fresh")) {
            u.json.remove("fresh");
            return ok(new JSONObject().put("cmd", r.store.config.optString("fresh_cmd")));
        }
        return ok(new JSONObject());
    }

    /** An upload token in Qiniu's form (key:sign:policy); files uploaded with it show under host + key. */
    private static Object qiniuToken(Request r) throws JSONException {
        Store.User u = r.requireUser();
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        String policy = new JSONObject().put("scope", "avatars").put("deadline", deadline).toString();
        String token = "backend:" + UUID.randomUUID() + ":"
                + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        r.store.table("upload_tokens").put(new JSONObject().put("token", token).put("uid", u.id()).put("deadline", deadline));
        return ok(new JSONObject().put("token", token).put("host", r.image("")));
    }

    /**
     * The Qiniu form upload (multipart fields token, key, file): keeps the key with its uploader and
     * the file's bytes in the store, which /images/key then serves.
     */
    private static Object upload(Request r) throws JSONException {
        JSONObject t = r.store.find("upload_tokens", "token", text(r.part("token")));
        byte[] file = r.part("file");
        if (t == null || t.optLong("deadline") < System.currentTimeMillis() / 1000 || file == null) {
            throw new Failure(401, 401, "bad token");
        }
        String key = text(r.part("key"));
        r.store.table("uploads").put(new JSONObject().put("key", key).put("uid", t.optString("uid")));
        r.store.files.put(key, file);
        return new JSONObject().put("key", key).put("hash", Integer.toHexString(Arrays.hashCode(file)));
    }

    private static String text(byte[] part) {
        return part == null ? "" : new String(part, StandardCharsets.UTF_8);
    }

    private static JSONObject last(List<JSONObject> rows) {
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }
}
