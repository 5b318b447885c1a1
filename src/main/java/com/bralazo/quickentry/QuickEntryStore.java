/*
 * Keeps the quick-entry JSON in a file under the app's files directory and a few small preset
 * values in private shared preferences. writeCache stores new text and then notifies the
 * registered observers, which QuickContainer uses to rebind from readCache. The preference getters
 * return defaults until a value has been saved.
 */
package com.bralazo.quickentry;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralazo.util.FileUtils;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class QuickEntryStore {

	public static String readCache(Context context) {
		return FileUtils.readText(cacheFile(context));
	}

	/**
	 * Attached strips are told on the main thread, where they rebind from the new cache.
	 */
	public static void writeCache(Context context, String text) {
		FileUtils.writeText(cacheFile(context), text);
		UiUtils.post(new Runnable() {
			@Override
			public void run() {
				observers.notifyObservers();
			}
		});
	}

	/**
	 * Resolves preset/quick_entry inside the files directory and calls createFile on every access,
	 * before both reads and writes.
	 */
	private static File cacheFile(Context context) {
		File dir = new File(context.getFilesDir(), "preset");
		File file = new File(dir, "quick_entry");
		FileUtils.createFile(file);
		return file;
	}

	/**
	 * java.util.Observable only notifies after setChanged, so this override sets the flag each
	 * time; without it writeCache would reach no observer.
	 */
	private static Observable observers = new Observable() {
		@Override
		public void notifyObservers() {
			setChanged();
			super.notifyObservers();
		}
	};

	/**
	 * Observers stay in this shared static Observable until removeObserver is called, as
	 * QuickContainer does on detach.
	 */
	public static void addObserver(Observer observer) {
		observers.addObserver(observer);
	}

	public static void removeObserver(Observer observer) {
		observers.deleteObserver(observer);
	}

	private final static String PREFS_NAME = "preset_store";

	public static void setPrize(Context context, String prize) {
		// Commit writes synchronously.
		SharedPreferences preset = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		preset.edit().putString("prize", prize).commit();
	}

	/**
	 * Returns the happy_buy_default_reg_prize string until setPrize has stored a value.
	 */
	public static String getPrize(Context context) {
		SharedPreferences preset = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return preset.getString("prize", context.getResources().getString(R.string.happy_buy_default_reg_prize));
	}

	public static void setCartTipsLimit(Context context, int number) {
		SharedPreferences preset = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		preset.edit().putInt("cart_tips_limit", number).commit();
	}

	/**
	 * Defaults to 1000 when no limit has been saved.
	 */
	public static int getCartTipsLimit(Context context) {
		SharedPreferences preset = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return preset.getInt("cart_tips_limit", 1000);
	}

	public static void setPassAppStore(Context context, boolean passAppstore) {
		SharedPreferences preset = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		preset.edit().putBoolean("pass_app_store", passAppstore).commit();
	}

	/**
	 * Defaults to false when nothing has been saved.
	 */
	public static boolean isPassAppStore(Context context) {
		SharedPreferences preset = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return preset.getBoolean("pass_app_store", false);
	}
}
