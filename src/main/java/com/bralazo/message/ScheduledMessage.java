/*
 * Holds one scheduled message: its type, period, date range, time, a list of alternative title,
 * content and command options, an id and the last show time. toJson packs these into a JSONObject,
 * and toString returns that object as text.
 */
package com.bralazo.message;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledMessage {

    public static class MessageOption {
        public String title;
        public String content;
        public String command;
    }

    public int type;
    public long period;
    public String startDate;
    public String endDate;
    public String time;
    public List<MessageOption> options;
    public int id;
    public long lastShow;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("period", period);
            json.put("start_date", startDate);
            json.put("end_date", endDate);
            json.put("time", time);
            JSONArray array = new JSONArray();
            // Needs options to be non-null; an empty list writes an empty array. The list is
            // written under the key "optional", and the id and last-show time follow it.
            for (int i = 0; i < options.size(); i++) {
                MessageOption option = options.get(i);
                JSONObject json2 = new JSONObject();
                json2.put("title", option.title);
                json2.put("content", option.content);
                json2.put("command", option.command);
                array.put(json2);
            }
            json.put("optional", array);
            json.put("id", id);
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
