/*
 * Singleton store of on/off flags for each category, kept in a private preferences file and keyed
 * by the category id as a string. It is also an Observable, so listeners are told when a flag
 * changes.
 */
package com.bralazo.category;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Observable;

public class CategoryPreferences extends Observable {

    private static final CategoryPreferences INSTANCE = new CategoryPreferences();
    private static final String FILE_NAME = "goods_category_file";

    public static CategoryPreferences getInstance() {
        return INSTANCE;
    }

    private CategoryPreferences() {
        // singleton
    }

    public boolean isCategoryEnabled(Context context, long categoryId) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // A category that has never been written counts as enabled.
        return preferences.getBoolean(String.valueOf(categoryId), true);
    }

    public void setCategoryEnabled(Context context, long categoryId, boolean enable) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        boolean enabled = isCategoryEnabled(context, categoryId);
        // The flag is written, and observers notified, only when the value actually changes.
        // setChanged must run before notifyObservers, or Observable sends nothing.
        if (enabled != enable) {
            // broadcast changes
            preferences.edit().putBoolean(String.valueOf(categoryId), enable).commit();
            setChanged();
            notifyObservers();
        }
    }
}
