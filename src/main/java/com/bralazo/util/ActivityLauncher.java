/*
 * Starts activities from a Context and silently does nothing when the context or the target
 * class/intent is null. launchWithExtra attaches one Serializable, which may itself be null, under
 * the key "Extra", and the receiving screen must read it back by that same key.
 */
package com.bralazo.util;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * 启动Activity的工具类
 */
public class ActivityLauncher {
    public static void launch(Context context, Class<?> c) {
        if (context == null || c == null) {
            return;
        }
        Intent i = new Intent(context, c);
        context.startActivity(i);
    }

    public static void launchIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    public static void launchWithExtra(Context context, Class<?> clazz, Serializable serializable) {
        if (context == null || clazz == null) {
            return;
        }
        Intent i = new Intent(context, clazz);
        i.putExtra("Extra", serializable);
        context.startActivity(i);
    }
}
