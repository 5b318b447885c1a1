package com.pay;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One way to pay from the channel list. type is the channel id that payment requests carry (9 is
 * paying from the balance). A channel with a url is paid in the browser; appId is the WeChat app
 * id some channels need; minAmount is the smallest charge the channel takes, in yuan.
 */
public class PayChannel {
    public int type;
    public String name;
    public String icon;
    public String appId;
    public String url;
    public int minAmount;
    private boolean selected;

    public int getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public static PayChannel parse(JSONObject data) {
        PayChannel channel = new PayChannel();
        channel.type = data.optInt("type");
        channel.name = data.optString("name");
        channel.icon = data.optString("icon");
        channel.appId = data.optString("app_id");
        channel.url = data.optString("url");
        channel.minAmount = data.optInt("min_amount");
        return channel;
    }

    public static ArrayList<PayChannel> parseList(JSONArray array) {
        ArrayList<PayChannel> list = new ArrayList<PayChannel>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(parse(item));
            }
        }
        return list;
    }
}
