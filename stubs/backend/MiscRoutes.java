/*
 * Part of the backend stand-in (see BackendServer): sharing and the rewards it earns (a zero-buy term
 * shared, the daily sign-in), the invite QR code and the partner reward records, the patch check with
 * the device report it carries, downloads ("files"), and the web pages the app opens (rows of
 * "web_pages", plus the goods galleries, the zero-buy share page and the uninstall report).
 */
package backend;

import backend.BackendServer.Failure;
import backend.BackendServer.Page;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.BackendServer.ok;

class MiscRoutes {
    private static final int REWARDS_PAGE_SIZE = 10;

    static void register(BackendServer s) {
        s.route("POST", "/api/v1/zero/share", MiscRoutes::zeroShare);
        s.route("POST", "/api/v1/check/sign/", MiscRoutes::sign);
        s.route("GET", "/api/v1/qrcode/", MiscRoutes::qrcode);
        s.route("GET", "/api/v1/partner/reward/records/", MiscRoutes::rewards);
        s.route("GET", "/files/{name}", MiscRoutes::file);
        s.route("GET", "/activity_gallery/{type}/{id}", MiscRoutes::gallery);
        s.route("GET", "/discovery/free_buy", MiscRoutes::freeBuy);
        s.route("GET", "/uninstall", MiscRoutes::uninstall);
        s.route("GET", "/{a}", MiscRoutes::webPage);
        s.route("GET", "/{a}/{b}", MiscRoutes::webPage);
    }

    /** The signed-in user shared a zero-buy term (once per term is kept). */
    private static Object zeroShare(Request r) throws JSONException {
        Store.User u = r.requireUser();
        JSONObject b = r.json();
        JSONObject term = ItemRoutes.find(r.store, b.optString("gid"), b.optString("term_number"));
        if (term == null) {
            throw new Failure(404, 404, "no such term");
        }
        boolean first = true;
        for (JSONObject s : r.store.where("zero_shares", "uid", u.id())) {
            first &= !s.optString("aid").equals(term.optString("id"));
        }
        if (first) {
            r.store.table("zero_shares").put(new JSONObject().put("uid", u.id()).put("aid", term.optString("id"))
                    .put("gid", term.optString("gid")).put("term", term.optInt("term")));
        }
        return ok(new JSONObject().put("shared", r.store.where("zero_shares", "aid", term.optString("id")).size()));
    }

    /** The daily sign-in: once a day (status 301 after that), for config sign_credit credits; the run of days in a row. */
    private static Object sign(Request r) throws JSONException {
        Store.User u = r.requireUser();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long now = System.currentTimeMillis();
        List<String> days = new ArrayList<String>();
        for (JSONObject s : r.store.where("signs", "uid", u.id())) {
            days.add(s.optString("date"));
        }
        if (days.contains(day.format(new Date(now)))) {
            return BackendServer.fail(301, "signed in today already");
        }
        int times = 1;
        while (days.contains(day.format(new Date(now - times * 86400000L)))) {
            times++;
        }
        int credit = r.store.config.optInt("sign_credit");
        r.store.table("signs").put(new JSONObject().put("uid", u.id()).put("date", day.format(new Date(now))));
        u.json.put("credit", u.json.optInt("credit") + credit);
        WalletRoutes.record(r.store, u, credit, "Daily sign-in");
        return ok(new JSONObject().put("continuous_times", times).put("added_credit", credit));
    }

    /** The signed-in user's invite link as a QR code image. */
    private static Object qrcode(Request r) throws Exception {
        Store.User u = r.requireUser();
        String link = "http://" + r.header("Host") + "/user/invite?inviter=" + u.id() + "&source=" + r.query("source", "");
        BitMatrix code = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                img.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return Page.png(img);
    }

    /** The signed-in user's partner rewards, newest first, a page of REWARDS_PAGE_SIZE. */
    private static Object rewards(Request r) throws JSONException {
        Store.User u = r.requireUser();
        List<JSONObject> rows = r.store.where("partner_rewards", "uid", u.id());
        rows.sort((a, b) -> b.optString("reward_time").compareTo(a.optString("reward_time")));
        return ok(BackendServer.page(rows, r.queryInt("page", 1), REWARDS_PAGE_SIZE));
    }

    /** A download: the row of "files" by name, its bytes from "path" (a file on this machine) or "text"; counted. */
    private static Object file(Request r) throws Exception {
        JSONObject f = r.store.find("files", "name", r.param("name"));
        if (f == null) {
            throw new Failure(404, 404, "no such file");
        }
        f.put("downloads", f.optInt("downloads") + 1);
        byte[] body = f.has("path") ? Files.readAllBytes(Paths.get(f.getString("path")))
                : f.optString("text").getBytes(StandardCharsets.UTF_8);
        return new Page(200, "application/octet-stream", body);
    }

    /**
     * The patch check: the device report in p ("[aid:..],[code:..],..,[cvc:..],[chn:..]") is kept, the
     * latest by aid, in "devices"; the answer is the newest patch ("patches", by cvc) for the caller's app version.
     */
    static Object patch(Request r) throws JSONException {
        JSONObject report = new JSONObject();
        Matcher m = Pattern.compile("\\[(\\w+):([^\\]]*)\\]").matcher(r.query("p", ""));
        while (m.find()) {
            report.put(m.group(1), m.group(2));
        }
        JSONArray devices = r.store.table("devices");
        for (int i = devices.length() - 1; i >= 0; i--) {
            if (devices.getJSONObject(i).optString("aid").equals(report.optString("aid"))) {
                devices.remove(i);
            }
        }
        if (report.has("aid")) {
            devices.put(report);
        }
        JSONObject newest = null;
        for (JSONObject p : r.store.where("patches", "app_vc", report.optString("cvc"))) {
            newest = newest == null || p.optInt("cvc") > newest.optInt("cvc") ? p : newest;
        }
        return ok(new JSONObject().putOpt("data", newest));
    }

    /** A goods' pictures: type 0 a term, 1 an auction, 2 a bidding, 3 a hot-sale item; by its id. */
    private static Object gallery(Request r) throws JSONException {
        String[] tables = {"terms", "auctions", "biddings", "hotsale"};
        int type = Integer.parseInt(r.param("type"));
        JSONObject row = type >= 0 && type < tables.length ? r.store.find(tables[type], "id", r.param("id")) : null;
        JSONObject goods = row == null ? null : r.store.goods(row.optString("gid"));
        if (goods == null) {
            return new Page(404, "text/html; charset=utf-8", "<html><body>No such goods</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder imgs = new StringBuilder();
        for (String name : (row.optString("graphics") + "," + row.optString("images")).split(",")) {
            if (!name.isEmpty()) {
                imgs.append("<img width=\"100%\" src=\"/images/").append(name).append("\"/>");
            }
        }
        return Page.html(goods.optString("name"), "<p>" + goods.optString("desc") + "</p>" + imgs);
    }

    /** The page a zero-buy share links to: the goods and term, and how many have shared it. */
    private static Object freeBuy(Request r) throws JSONException {
        JSONObject term = ItemRoutes.find(r.store, r.query("gid", ""), r.query("term", ""));
        if (term == null) {
            return Page.html("Free buy", "<p>This free buy is over.</p>");
        }
        JSONObject goods = r.store.goods(term.optString("gid"));
        return Page.html(goods.optString("name") + " for free", "<p>Term " + term.optInt("term") + ", shared "
                + r.store.where("zero_shares", "aid", term.optString("id")).size() + " times.</p>");
    }

    /** Opened by the uninstall watcher: the report (run count, device, channel, user) is kept in "uninstalls". */
    private static Object uninstall(Request r) throws JSONException {
        r.store.table("uninstalls").put(new JSONObject(r.query));
        return Page.html("Sorry to see you go", "<p>Thanks for the " + r.query("run_count", "0") + " visits.</p>");
    }

    /** A plain page of "web_pages" by its path; other paths pass on. */
    private static Object webPage(Request r) throws JSONException {
        JSONObject p = r.store.find("web_pages", "path", r.path);
        return p == null ? null : Page.html(p.optString("title"), "<p>" + p.optString("text") + "</p>");
    }
}
