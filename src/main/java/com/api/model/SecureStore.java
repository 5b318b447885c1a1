/*
 * Stores string secrets in one private SharedPreferences file. Each value is XORed byte by byte
 * with a constant and then Base64 encoded, and decoded values are kept in a static in-memory map
 * that all callers share. The same file holds the boolean remember-password flag, which defaults
 * to true. putSecret writes to both the map and the file, getSecret reads the map first and falls
 * back to the file, and preloadSecrets fills the map from the whole file.
 */
package com.api.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class SecureStore {
	
	/**
	 * Holds decoded values; an entry stays until removeSecret is called or the process ends.
	 */
	private static Map<String, String> cache = new HashMap<String, String>();

	public static boolean isRememberPassword(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("abc_dwp_xxx", Context.MODE_PRIVATE);
		return prefs.getBoolean("remember_password", true);
	}
	
	private static final String SP_DEFAULT_FILE = "abc_dwp_xxx";
	private static final String PREF_SAVE_PASSWORD = "remember_password";
	public static void setRememberPassword(Context context, boolean val) {
		SharedPreferences prefs = context.getSharedPreferences(SP_DEFAULT_FILE, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(PREF_SAVE_PASSWORD, val).commit();
	}
	
	/**
	 * Runs only when the map is empty, so once any value is cached, a later call loads nothing.
	 * The flag is removed from the map returned by getAll before decoding, because it is a
	 * boolean, not an encoded string. Always returns true.
	 */
	public static boolean preloadSecrets(Context context) {
		if (cache.isEmpty()) {
			SharedPreferences prefs = context.getSharedPreferences("abc_dwp_xxx", Context.MODE_PRIVATE);
			Map<String, ?> map = prefs.getAll();
			map.remove("remember_password");
			for (Entry<String, ?> entry : map.entrySet()) {
				String key = entry.getKey();
				Object val = entry.getValue();
				String value = decode((String) val);
				cache.put(key,  value);
			}
		}
		return true;
	}
	
	/**
	 * An empty cached value counts as a miss and is read again from the file; a key with nothing
	 * stored returns null.
	 */
	public final static String getSecret(Context context, String key) {
		String value = null;
		if (TextUtils.isEmpty(key))
			return value;
		
		value = cache.get(key);
		if (TextUtils.isEmpty(value)) {
			SharedPreferences prefs = context.getSharedPreferences("abc_dwp_xxx", Context.MODE_PRIVATE);
			value = prefs.getString(key, null);
			if (!TextUtils.isEmpty(value)) {
				value = decode(value);
				cache.put(key, value);
			} else {
				value = null;
			}
		}
		
		return value;
	}
	
	/**
	 * An empty key or value is ignored, so putting "" cannot clear a secret; removeSecret does
	 * that. The map holds the plain value and the file holds the encoded one.
	 */
	public final static void putSecret(Context context, String key, String value) {
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
			return;
		cache.put(key, value);
		
		if (!TextUtils.isEmpty(value)) {
			value = encode(value);
			SharedPreferences prefs = context.getSharedPreferences("abc_dwp_xxx", Context.MODE_PRIVATE);
			prefs.edit().putString(key, value).commit();
		}
	}

	public final static void removeSecret(Context context, String key) {
		cache.remove(key);
		SharedPreferences prefs = context.getSharedPreferences("abc_dwp_xxx", Context.MODE_PRIVATE);
		prefs.edit().remove(key).commit();
	}
	
	/**
	 * decode(encode(s)) returns s, because XOR with the same constant undoes itself. Both methods
	 * convert with the platform default charset, and Base64.DEFAULT output may contain line
	 * breaks, which decode accepts.
	 */
	private static String encode(String input) {
		final int C = 'X';
		byte[] bytes = input.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= C;
		}
		return new String(Base64.encode(bytes, Base64.DEFAULT));
	}

	private static String decode(String input) {
		final int C = 'X';
		byte[] bytes = Base64.decode(input.getBytes(), Base64.DEFAULT);
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= C;
		}
		return new String(bytes);
	}
}
