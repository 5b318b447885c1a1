/*
 * Represents one purchase record of a user and turns a JSON response's "list" array into such
 * records. sameRecord tells two records apart by user id, time, ip and nickname only, so
 * differences in avatar, address or count are ignored.
 */
package com.api.model;

import android.text.TextUtils;

import com.bralazo.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordInfo {

	/**
	 * 用户编号
	 */
	public String uid;
	/**
	 * 用户头像
	 */
	public String avatar;
	/**
	 * 用户昵称
	 */
	public String nickName;
	/**
	 * 用户ip
	 */
	public String ip;
	/**
	 * ip地址
	 */
	public String addr;
	/**
	 * 购买的数量
	 */
	public int numCount = 0;
	/**
	 * 出手时间
	 */
	public String time;

    /**
     * False if either side is null. TextUtils.equals counts two null fields as equal, and parsed
     * records hold empty strings for missing keys, so two records lacking the same keys match.
     */
    public static boolean sameRecord(RecordInfo record, RecordInfo other){
        return  record != null
                && other != null
                && TextUtils.equals(record.uid, other.uid)
                && TextUtils.equals(record.time, other.time)
                && TextUtils.equals(record.ip, other.ip)
                && TextUtils.equals(record.nickName, other.nickName);
    }

	/**
	 * 
	 * 从json中获取到RecordsInfo
	 * 
	 * @param json
	 *            json对象
	 */
	public static List<RecordInfo> fromJson(JSONObject json) {

		// Never returns null: a null json or a missing "list" key gives an empty list.
		List<RecordInfo> records = new ArrayList<RecordInfo>();
		try {
			if (json != null) {
				JSONArray list = json.optJSONArray("list");
				if (list != null) {

					int len = list.length();

					for (int i = 0; i < len; i++) {
						JSONObject jsonO = (JSONObject) list.get(i);

						String uid = jsonO.optString("uid");
						String avater = jsonO.optString("avatar");
						String nickName = jsonO.optString("nick_name");
						String ip = jsonO.optString("ip");
						String addr = jsonO.optString("addr");
						String time = jsonO.optString("time");
						int numCount = jsonO.optInt("num_count");

						RecordInfo recordsInfo = new RecordInfo();

						recordsInfo.uid = uid;
						recordsInfo.avatar = avater;
						recordsInfo.nickName = nickName;
						recordsInfo.ip = ip;
						recordsInfo.numCount = numCount;
						recordsInfo.addr = addr;
						recordsInfo.time = time;

						records.add(recordsInfo);
					}
				}
			}
		} catch (JSONException e) {
			// If list.get throws, the records parsed before the failure are still returned.
			Logger.debug("RecordsInfo", e.toString());
		}
		return records;
	}

}
