/*
 * Turns a reminder configuration into JSON, nesting one array of wake rules and one of scheduled
 * messages under "notify", each element built by that item's own toJson; toString yields the same
 * text.
 */
package com.bralazo.message;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提醒配置
 */
public class ProfileNotice {
    public long lastModified;
    public List<WakeRule> wakes;
    public List<ScheduledMessage> activates;

    /**
     * Both lists must be non-null for the loops, and an empty list gives []. Result shape:
     * {"last_modified":n,"notify":{"wake":[...],"activate":[...]}}.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("last_modified", lastModified);

            JSONObject notifyJson = new JSONObject();
            JSONArray wakeJsonArray = new JSONArray();
            for (WakeRule rule : wakes) {
                wakeJsonArray.put(rule.toJson());
            }
            notifyJson.put("wake", wakeJsonArray);

            JSONArray activateJsonArray = new JSONArray();
            for (ScheduledMessage message : activates) {
                activateJsonArray.put(message.toJson());
            }
            notifyJson.put("activate", activateJsonArray);
            json.put("notify", notifyJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
