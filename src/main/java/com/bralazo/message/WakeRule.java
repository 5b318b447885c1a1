/*
 * Flattens one wake rule into a JSON object whose keys match the fields, with lastShow written as
 * "last_show"; toString returns that JSON text.
 */
package com.bralazo.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 唤起规则
 */
public class WakeRule {
    public int status;
    public long condition;
    public int weight;
    public long period;
    public long lastShow;
    public String title;
    public String content;
    public String command;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("status", status);
            json.put("condition", condition);
            json.put("weight", weight);
            json.put("period", period);
            // With org.json, putting a null String removes the key, so a null title, content or
            // command is left out of the output rather than written as null.
            json.put("title", title);
            json.put("content", content);
            json.put("command", command);
            json.put("last_show", lastShow);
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
