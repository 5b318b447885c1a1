/*
 * Part of the backend stand-in (see BackendServer): the signed-in user's wallet. Credit: its history
 * ("credit_records": uid, amount + earned / - spent, title, time; record() adds one where credit
 * changes), the packages it is exchanged for coins at ("credit_packages": amount coins for credit, from
 * level, count times a day), and withdrawals of it as money (config "withdraw": base unit, rule, the
 * payout types; 1000 credit a unit of money; "withdraws" rows start in processing, status 1). Also
 * the user's coupons ("coupons", as ItemRoutes and CartRoutes keep them: status 1 unused, 2 used; an
 * unused one past its end_date reads 4, expired) filtered by status bit flags, and the balance
 * records: the user's top-ups ("pay_orders" told their amount, type 11), pending until paid.
 */
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;

import backend.BackendServer.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class WalletRoutes {
    static final int PAGE_SIZE = 10;
    /** Credit per unit of money or coin. */
    static final int CREDIT_UNIT = 1000;
    /** The balance records' type of a top-up. */
    static final int TOP_UP = 11;

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/credit/records/", WalletRoutes::records);
        s.route("GET", "/api/v1/credit/packages/", r -> {
            r.requireUser();
            return ok(new JSONObject().put("list", r.store.table("credit_packages")));
        });
        s.route("POST", "/api/v1/credit/exchange/", WalletRoutes::exchange);
        s.route("GET", "/api/v1/withdraw/dtypes", r -> {
            r.requireUser();
            JSONObject w = r.store.config.getJSONObject("withdraw");
            return ok(new JSONObject().put("base", w.optInt("base")).put("rule", w.optString("rule")).put("list", w.getJSONArray("types")));
        });
        s.route("POST", "/api/v1/credit/withdraw", WalletRoutes::withdraw);
        s.route("GET", "/api/v1/withdraws", r -> ok(newestPage(r, r.store.where("withdraws", "uid", r.requireUser().id()), "created_at")));
        s.route("GET", "/api/v1/my/coupons/", WalletRoutes::coupons);
        s.route("GET", "/api/v1/transactions", WalletRoutes::transactions);
    }

    static String now() {
        return BackendServer.time(System.currentTimeMillis());
    }

    /** Notes a change of the user's credit (made by the caller) in its history. */
    static void record(Store store, Store.User u, long amount, String title) throws JSONException {
        store.table("credit_records").put(new JSONObject().put("uid", u.id()).put("amount", amount).put("title", title).put("time", now()));
    }

    /** Newest first by the field, the request's page, with total_count. */
    private static JSONObject newestPage(Request r, List<JSONObject> rows, String field) throws JSONException {
        List<JSONObject> sorted = new ArrayList<JSONObject>(rows);
        Collections.sort(sorted, (a, b) -> b.optString(field).compareTo(a.optString(field)));
        return BackendServer.page(sorted, Math.max(1, r.queryInt("page", 1)), PAGE_SIZE).put("total_count", sorted.size());
    }

    /** The user's credit history; type 1 only what was earned, 2 only what was spent. */
    private static Object records(Request r) throws JSONException {
        int type = r.queryInt("type", 0);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject c : r.store.where("credit_records", "uid", r.requireUser().id())) {
            if (type == 0 || (type == 1) == (c.optLong("amount") > 0)) {
                rows.add(c);
            }
        }
        return ok(newestPage(r, rows, "time"));
    }

    /** Exchanges credit for coins at a listed package the user's level reaches, its count times a day. */
    private static Object exchange(Request r) throws JSONException {
        Store.User u = r.requireUser();
        JSONObject b = r.json();
        JSONObject p = null;
        for (JSONObject c : r.store.where("credit_packages", "amount", b.optString("amount"))) {
            p = c.optString("credit").equals(b.optString("credit")) ? c : p;
        }
        if (p == null) {
            return fail(1, "no such package");
        }
        String title = "Exchanged for " + p.optInt("amount") + " coins", today = now().substring(0, 10);
        int done = 0;
        for (JSONObject c : r.store.where("credit_records", "uid", u.id())) {
            done += c.optString("title").equals(title) && c.optString("time").startsWith(today) ? 1 : 0;
        }
        if (u.level().optInt("level") < p.optInt("level")) {
            return fail(2, "level too low");
        } else if (done >= p.optInt("count")) {
            return fail(3, "no more exchanges of this package today");
        } else if (u.json.optLong("credit") < p.optLong("credit")) {
            return fail(4, "not enough credit");
        }
        u.json.put("credit", u.json.optLong("credit") - p.optLong("credit")).put("balance", u.json.optDouble("balance") + p.optInt("amount"));
        record(r.store, u, -p.optLong("credit"), title);
        return ok(new JSONObject().put("exchanged_credit", p.optLong("credit")).put("added_coin", p.optInt("amount")));
    }

    /** The fields each payout type needs: its account, the payee's name and phone. */
    private static String[] fields(int type) {
        switch (type) {
            case 10: return new String[]{"alipay_num", "name", "phone"};
            case 11: return new String[]{"bank_no", "bank_addr", "name", "phone"};
            case 12: return new String[]{"qq_no", "name", "phone"};
            case 13: return new String[]{"wechat_no", "name", "phone"};
            default: return null;
        }
    }

    /** A withdrawal of whole units of money, paid for with credit; it starts in processing. */
    private static Object withdraw(Request r) throws JSONException {
        Store.User u = r.requireUser();
        JSONObject b = r.json();
        int base = r.store.config.getJSONObject("withdraw").optInt("base", 1), amount = b.optInt("amount");
        String[] fields = fields(b.optInt("type"));
        if (fields == null) {
            return fail(1, "no such payout type");
        } else if (amount < base || amount % base != 0) {
            return fail(2, "the amount must be a whole number of " + base);
        } else if (u.json.optLong("credit") < (long) amount * CREDIT_UNIT) {
            return fail(3, "not enough credit");
        }
        JSONObject w = new JSONObject().put("id", String.valueOf(r.store.newId())).put("uid", u.id()).put("price", amount)
                .put("type", b.optInt("type")).put("status", 1).put("created_at", now()).put("updated_at", "");
        for (String f : fields) {
            if (b.optString(f).trim().isEmpty()) {
                return fail(5, f + " is required");
            }
            w.put(f, b.optString(f));
        }
        u.json.put("credit", u.json.optLong("credit") - (long) amount * CREDIT_UNIT);
        record(r.store, u, -(long) amount * CREDIT_UNIT, "Withdrawal of " + amount);
        r.store.table("withdraws").put(w);
        return ok(new JSONObject().put("id", w.getString("id")).put("credit", u.json.optLong("credit")));
    }

    /** The user's coupons whose status is among the status flags (1 unused, 2 used, 4 expired). */
    private static Object coupons(Request r) throws JSONException {
        int flags = r.queryInt("status", 7);
        String today = now().substring(0, 10);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject c : r.store.where("coupons", "uid", r.requireUser().id())) {
            int status = c.optInt("status") == 1 && today.compareTo(c.optString("end_date")) > 0 ? 4 : c.optInt("status");
            int min = c.optInt("condition_price");
            if ((status & flags) != 0) {
                rows.add(new JSONObject(c.toString()).put("status", status).put("type", min > 0 ? 2 : 1)
                        .put("remark", min > 0 ? "On a buy of " + min + " or more" : "On any buy"));
            }
        }
        return ok(newestPage(r, rows, "end_date"));
    }

    /** The user's balance records (my=1): top-ups, pending (0) until paid (1). */
    private static Object transactions(Request r) throws JSONException {
        Store.User u = r.requireUser();
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject o : r.store.where("pay_orders", "uid", u.id())) {
            JSONObject channel = r.store.find("pay_channels", "type", o.optInt("channel"));
            if (o.optLong("amount") > 0 && r.queryInt("type", TOP_UP) == TOP_UP) {
                rows.add(new JSONObject().put("title", "Top-up by " + (channel == null ? "" : channel.optString("name")))
                        .put("time", BackendServer.time(o.optLong("ts"))).put("price", o.optLong("amount"))
                        .put("status", o.optInt("status") == 2 ? 1 : 0).put("type", TOP_UP));
            }
        }
        return ok(newestPage(r, rows, "time"));
    }
}
