/*
 * Describes one start-page entry read from JSON and decides whether today falls inside its date
 * window. parseList turns a JSON array string into entries through parseArray, which skips
 * elements that parse rejects. parse requires all five string fields, while stay and jump are
 * optional.
 */
package com.bralazo.startpage;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartPageInfo {
    public String imageUrl;
    public String title;
    public String command;
    public String startDate;
    public String endDate;
    /**
     * Display duration, defaulting to 3000 when jump is true and to 1500 otherwise.
     */
    public long stay;
    public boolean jump;

    @SuppressLint("SimpleDateFormat")
    public boolean isInDateRange() {
        boolean result = false;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date startDate = sdf.parse(this.startDate);
            Date endDate = sdf.parse(this.endDate);
            Date today = new Date(System.currentTimeMillis());
            // Both dates parse to midnight and the comparisons are strict, so the window covers
            // the start day but not the end day.
            if (startDate.before(today) && today.before(endDate)) {
                result = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static StartPageInfo parse(JSONObject json) {
        if (json != null) {
            try {
                StartPageInfo page = new StartPageInfo();

                page.jump = json.optBoolean("jump", false);
                // The default depends on jump, so jump must be read first; for example,
                // {"jump":true} without stay gives 3000.
                page.stay = json.optLong("stay", page.jump ? 3000 : 1500);
                // getString throws when a key is missing, and the catch below then makes parse
                // return null.
                page.imageUrl = json.getString("imageUrl");
                page.title = json.getString("title");
                page.command = json.getString("command");
                page.startDate = json.getString("start_date");
                page.endDate = json.getString("end_date");

                return page;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    public static List<StartPageInfo> parseArray(JSONArray json) {
        List<StartPageInfo> pages = new ArrayList<>();

        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject obj = json.getJSONObject(i);
                    // A non-object element or an entry missing fields is skipped without stopping
                    // the loop.
                    if (StartPageInfo.parse(obj) != null) {
                        pages.add(StartPageInfo.parse(obj));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return pages;
    }

    public static List<StartPageInfo> parseList(String json) {
        List<StartPageInfo> pages = null;

        // Null, empty or malformed input all yield an empty list, never null.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                pages = parseArray(array);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        if (pages == null) {
            pages = new ArrayList<>(0);
        }

        return pages;
    }
}
