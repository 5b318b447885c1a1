/*
 * Holds one timed activity parsed from a JSON object, with getKey naming it by gid and term number
 * for the countdown cache.
 */
package com.bralazo.activitytimer;

import org.json.JSONObject;

public class ActivityInfo {

    public int status;

    public long remainTs;

    public long gid;

    public long termNumber;

    public String name;

    public String cover;

    public String cmd;

    /**
     * Returns null for a null object; absent fields keep the opt defaults, 0 for numbers and an
     * empty string for text.
     */
    public static ActivityInfo parse(JSONObject object) {
        ActivityInfo info = null;
        try {
            if (object != null) {
                info = new ActivityInfo();
                info.status = object.optInt("status");
                info.remainTs = object.optLong("remain_ts");
                info.gid = object.optLong("gid");
                info.termNumber = object.optLong("term_number");
                info.name = object.optString("name");
                info.cover = object.optString("cover");
                info.cmd = object.optString("cmd");
            }
        } catch (Exception e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }

    /**
     * Joins gid and term number with an underscore, so gid 12 and term 3 give "12_3".
     */
    public String getKey() {
        return String.format("%s_%s", gid, termNumber);
    }
}
