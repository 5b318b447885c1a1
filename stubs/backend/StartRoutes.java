/*
 * Part of the backend stand-in (see BackendServer): what the app asks for while it starts — the view
 * and tab config, the presets (scrolling, start pages, app configs, pay mode, sign key), quick
 * entries, the theme, the "mine" menu, badge counts and their tracking, the top-up campaign's
 * state, notifications, the update and patch checks, and the start-page images. Read from the
 * store's config and tables.
 */
package backend;

import backend.BackendServer.Page;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static backend.BackendServer.ok;

class StartRoutes {

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/viewconfig", r -> ok(new JSONObject()
                .put("home", r.store.config.optJSONObject("home_view"))
                .put("tab", r.store.config.optJSONArray("tabs"))));
        s.route("GET", "/api/v1/preset", StartRoutes::preset);
        s.route("GET", "/api/v1/shortcut", r -> ok(new JSONObject().put("list", withImages(r, sorted(r.store.rows("shortcuts")), "icon"))));
        s.route("GET", "/api/v1/theme", r -> ok(new JSONObject(r.store.config.getJSONObject("theme").toString())
                .put("last_modified", r.store.config.optLong("updated_at"))));
        s.route("GET", "/api/v1/homepage", StartRoutes::homepage);
        s.route("GET", "/api/v2/tips", StartRoutes::tips);
        s.route("GET", "/api/v1/tips/track", StartRoutes::trackTip);
        s.route("GET", "/api/v1/campaign/bill/status", StartRoutes::billStatus);
        s.route("GET", "/api/v1/notifications", StartRoutes::notifications);
        s.route("GET", "/api/v1/update", StartRoutes::update);
        s.route("GET", "/api/v1/patch", MiscRoutes::patch);
        s.route("GET", "/images/{name}", StartRoutes::image);
    }

    /** Everything the presets sync stores; start pages that have ended are left out. */
    private static Object preset(Request r) throws Exception {
        JSONObject c = r.store.config;
        List<JSONObject> pages = new ArrayList<JSONObject>();
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        for (JSONObject p : sorted(r.store.rows("start_pages"))) {
            if (p.optString("end_date").compareTo(today) > 0) {
                pages.add(p);
            }
        }
        return ok(new JSONObject()
                .put("last_modified", c.optLong("updated_at"))
                .put("scrolling", c.optJSONObject("scrolling"))
                .put("pages", withImages(r, pages, "imageUrl"))
                .put("app_configs", c.optJSONObject("app_configs"))
                .put("ipay", new JSONObject().put("webmode", c.optInt("webmode")))
                .put("startup", c.optString("startup_key"))
                .put("view_config", c.optJSONObject("home_view")));
    }

    /** The "mine" menu; the message entry's dot is the caller's unread notification count. */
    private static Object homepage(Request r) throws Exception {
        JSONObject menu = new JSONObject(r.store.config.getJSONObject("mine_menu").toString());
        Store.User u = r.user();
        JSONArray groups = menu.getJSONArray("list_item");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray items = groups.getJSONObject(i).getJSONArray("group");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                if ("1#".equals(item.optString("cmd")) && u != null) {
                    item.put("dot", r.store.where("notifications", "uid", u.id()).isEmpty() ? 0 : 1);
                }
            }
        }
        return ok(menu.put("last_modified", r.store.config.optLong("updated_at")));
    }

    /** The signed-in user's badge counts by key (rows of "tips"), and the key aliases. */
    private static Object tips(Request r) throws Exception {
        Store.User u = r.requireUser();
        JSONObject counts = new JSONObject();
        for (JSONObject t : r.store.where("tips", "uid", u.id())) {
            counts.put(t.getString("key"), counts.optInt(t.getString("key")) + t.optInt("count", 1));
        }
        ShowRoutes.badges(r.store, u, counts);
        return ok(new JSONObject().put("status", 0).put("tips", counts)
                .put("map", r.store.config.optJSONObject("tips_map")));
    }

    /** The user has seen what the command leads to: its badge counts drop to 0 (sent as 0, which hides the badge). */
    private static Object trackTip(Request r) throws Exception {
        Store.User u = r.requireUser();
        String cmd = r.query("cmd", "");
        int cleared = 0;
        for (JSONObject row : r.store.where("tips", "uid", u.id())) {
            if (cmd.equals(row.optString("key"))) {
                cleared += row.optInt("count", 1);
                row.put("count", 0);
            }
        }
        return ok(new JSONObject().put("cmd", cmd).put("cleared", cleared));
    }

    /**
     * The signed-in user's state in the top-up campaign ("charge_campaign"): each turn_amount paid
     * (paid "pay_orders" in its time) earns a turn of the wheel ("campaign_turns" holds those used).
     * 0 nothing paid yet, 1 paid less than a turn, 2 a turn waiting, 3 every turn used, 4 over.
     */
    private static Object billStatus(Request r) throws Exception {
        Store.User u = r.requireUser();
        JSONObject c = r.store.config.getJSONObject("charge_campaign");
        long now = System.currentTimeMillis() / 1000;
        long paid = 0;
        for (JSONObject o : r.store.where("pay_orders", "uid", u.id())) {
            long ts = o.optLong("ts") / 1000;
            paid += o.optInt("status") == 2 && ts >= c.optLong("start_ts") ? o.optLong("amount") : 0;
        }
        long turns = paid / c.getLong("turn_amount");
        int used = r.store.where("campaign_turns", "uid", u.id()).size();
        int status = now < c.optLong("start_ts") || now > c.optLong("end_ts") ? 4
                : paid == 0 ? 0 : turns > used ? 2 : used == 0 ? 1 : 3;
        return ok(new JSONObject().put("status", status).put("paid", paid).put("turns", turns - used));
    }

    /**
     * Announcements (notify_type 0, for everyone) after sys_sync_id and, for a signed-in user, the
     * user's own notifications after user_sync_id, by id; less the announcements the user removed.
     */
    private static Object notifications(Request r) throws Exception {
        Store.User u = r.user();
        long userSince = r.queryInt("user_sync_id", 0);
        long sysSince = r.queryInt("sys_sync_id", 0);
        JSONArray list = new JSONArray();
        for (JSONObject n : sorted(r.store.rows("notifications"))) {
            boolean announce = n.optInt("notify_type") == 0;
            if (announce ? n.optLong("id") > sysSince && !MessageRoutes.hidden(r, u, n)
                    : u != null && u.id().equals(n.optString("uid")) && n.optLong("id") > userSince) {
                list.put(MessageRoutes.withAlertImage(r, n));
            }
        }
        return ok(new JSONObject().put("list", list));
    }

    /** The newest release when it is newer than the caller's version code; otherwise no data. */
    private static Object update(Request r) throws Exception {
        JSONObject v = r.store.config.optJSONObject("version");
        return ok(v != null && v.optInt("cvc") > r.queryInt("vc", 0) ? v : null);
    }

    /** The rows in ascending "sort" (then "id") order. */
    private static List<JSONObject> sorted(List<JSONObject> rows) {
        Collections.sort(rows, (a, b) -> a.optInt("sort", a.optInt("id")) - b.optInt("sort", b.optInt("id")));
        return rows;
    }

    /** Copies of the rows whose image field, a name, becomes a URL of this server's /images/. */
    private static JSONArray withImages(Request r, List<JSONObject> rows, String field) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : rows) {
            JSONObject row = new JSONObject(o.toString());
            String name = row.optString(field);
            if (!name.isEmpty() && !name.contains("://")) {
                row.put(field, r.image(name));
            }
            out.put(row);
        }
        return out;
    }

    /** An uploaded file (UserRoutes.upload) as it was sent; any other name a plain 360x640 image in a colour taken from it. */
    private static Page image(Request r) throws IOException {
        String name = r.param("name");
        byte[] file = r.store.files.get(name);
        if (file != null) {
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(file));
            return new Page(200, type == null ? "application/octet-stream" : type, file);
        }
        BufferedImage img = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
        g.fillRect(0, 0, 360, 640);
        g.dispose();
        return Page.png(img);
    }
}
