/*
 * Models one receiver entry, either a postal address (shipping type 0) or a phone or QQ number
 * (other types), and converts it to and from the API's JSON. Parsing is lenient: missing fields
 * become 0 or empty strings, and the region list travels as a JSON array encoded inside a string
 * field, which fromJson parses and toJson rebuilds. toString yields the same JSON, so an entry can
 * be passed between screens as one string.
 */
package com.bralazo.user.address;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverInfo {
    public long id;
    public String name;

    /**
     * Only exactly 1 counts as default in isDefault; AddressManager sorts higher values first.
     */
    public int defaultFlag;
    public int shippingType;
    public String remark;

    // if phone or qq
    public String number;

    // if shipping type 0 (postal address)
    public String phone;
    public String address;
    public List<RegionCode> regions = new ArrayList<>();

    public static class RegionCode {
        long id;
        String name;

        public RegionCode() {
        }
    }

    public String getRegionNames() {
        StringBuilder builder = new StringBuilder();
        for (RegionCode rc : regions) {
            // Each name is followed by a space, so regions A and B give "A B " with a trailing
            // space.
            builder.append(rc.name).append(" ");
        }
        return builder.toString();
    }

    public boolean isDefault() {
        return defaultFlag == 1;
    }

    public ReceiverInfo() {
    }

    public static ReceiverInfo fromJsonString(String jsonString) {
        ReceiverInfo info = null;
        // Null, empty or malformed input all give null; a parse error is only logged.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                info = ReceiverInfo.fromJson(new JSONObject(jsonString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    public static ReceiverInfo fromJson(JSONObject json) {
        ReceiverInfo info = null;

        if (json != null) {
            try {
                info = new ReceiverInfo();
                // opt getters do not throw on a missing key: numbers fall back to 0 and strings to
                // the empty string.
                info.id = json.optLong("id");
                info.defaultFlag = json.optInt("default");
                info.shippingType = json.optInt("shipping_type");
                info.remark = json.optString("remark");

                info.name = json.optString("name");
                info.phone = json.optString("phone");
                info.address = json.optString("address");

                // addr_code holds a JSON array as text, such as the string [{"id":1,"name":"X"}],
                // so it needs a second parse.
                String addrCode = json.optString("addr_code");
                if (!TextUtils.isEmpty(addrCode)) {
                    // A broken addr_code keeps the entry with the regions parsed before the error
                    // instead of dropping it.
                    try {
                        JSONArray array = new JSONArray(addrCode);
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                RegionCode code = new RegionCode();
                                code.id = obj.optLong("id");
                                code.name = obj.optString("name");
                                info.regions.add(code);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                info.number = json.optString("number");
            } catch (Exception e) {
                // Any other failure drops the whole entry.
                info = null;
            }
        }

        return info;
    }

    public static List<ReceiverInfo> listFromJson(JSONArray jsonArray) {
        List<ReceiverInfo> list = new ArrayList<>();
        if (jsonArray != null) {
            try {
                // An element that is not an object stops the loop; entries parsed before it are
                // still returned.
                for (int i = 0; i < jsonArray.length(); i++) {
                    ReceiverInfo info = ReceiverInfo.fromJson(jsonArray.getJSONObject(i));
                    list.add(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // An id of 0 is left out, marking an entry not yet saved; VirtualAddressEditActivity
            // uses the same 0 to choose add over modify.
            if (id != 0) {
                json.put("id", id);
            }

            json.put("default", defaultFlag);
            json.put("shipping_type", shippingType);

            if (!TextUtils.isEmpty(remark)) {
                json.put("remark", remark);
            }

            // Postal entries send name, phone, address and regions; other types send only number,
            // so fields of the other kind are not written.
            if (shippingType == 0) {
                json.put("name", name);
                json.put("phone", phone);
                json.put("address", address);

                JSONArray array = new JSONArray();
                for (RegionCode rc : regions) {
                    JSONObject code = new JSONObject();
                    code.put("id", rc.id);
                    code.put("name", rc.name);
                    array.put(code);
                }
                // Written as a string, mirroring how fromJson reads addr_code.
                json.put("addr_code", array.toString());
            } else {
                json.put("number", number);
            }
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
