/*
 * Part of the backend stand-in (see BackendServer): removing notifications from the message centre
 * (the list itself is StartRoutes' /api/v1/notifications/, which leaves out what a user removed and
 * gives pop-up images their URLs through the helpers below). The app posts "list", a JSON array of
 * ids: the signed-in user's own notifications are deleted; announcements, which everyone shares, are
 * hidden from that user only ("notifications_removed" rows).
 */
package backend;

import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

class MessageRoutes {

    static void register(BackendServer s) {
        s.route("POST", "/api/v1/notifications/remove", MessageRoutes::remove);
    }

    private static Object remove(Request r) throws Exception {
        Store.User u = r.requireUser();
        JSONArray ids = new JSONArray(r.json().optString("list", "[]"));
        JSONArray all = r.store.table("notifications");
        int removed = 0;
        for (int i = 0; i < ids.length(); i++) {
            for (int j = all.length() - 1; j >= 0; j--) {
                JSONObject n = all.getJSONObject(j);
                if (n.optLong("id") != ids.optLong(i)) {
                    continue;
                }
                if (n.optInt("notify_type") == 0) {
                    r.store.table("notifications_removed").put(new JSONObject().put("uid", u.id()).put("id", n.optLong("id")));
                    removed++;
                } else if (u.id().equals(n.optString("uid"))) {
                    all.remove(j);
                    removed++;
                }
            }
        }
        return BackendServer.ok(new JSONObject().put("removed", removed));
    }

    /** True when the user removed this announcement from their message centre. */
    static boolean hidden(Request r, Store.User u, JSONObject announcement) {
        if (u != null) {
            for (JSONObject row : r.store.where("notifications_removed", "uid", u.id())) {
                if (row.optLong("id") == announcement.optLong("id")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A copy of the notification whose pop-up image ("extend"."alert"."image"), a name, becomes a URL of /images/. */
    static JSONObject withAlertImage(Request r, JSONObject n) throws Exception {
        JSONObject copy = new JSONObject(n.toString());
        JSONObject alert = copy.optJSONObject("extend") == null ? null : copy.getJSONObject("extend").optJSONObject("alert");
        if (alert != null && !alert.optString("image").contains("://")) {
            alert.put("image", r.image(alert.optString("image")));
        }
        return copy;
    }
}
