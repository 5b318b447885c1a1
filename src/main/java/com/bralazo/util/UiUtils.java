/*
 * Main-thread helpers. A lazily created Handler on the main Looper runs posted tasks inside a
 * wrapper that prints exceptions instead of letting them propagate. The class also sets a View's
 * background across API levels and picks a label image for an ImageView from three numbers.
 */
package com.bralazo.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.millionaire.happybuy.R;

/**
 * UI相关的工具类
 *
 */
public class UiUtils {

    /**
     * 主线程Handler
     */
    private static volatile Handler mainHandler;

    /**
     * 检查Handler是否被初始化，如果没有则初始化之。
     *
     */
    private static void ensureHandler() {
        // Double-checked locking. The volatile field makes the fully built Handler visible to
        // other threads, so any thread may be the first to post.
        if (mainHandler == null) {
            synchronized (UiUtils.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
    }

    /**
     * 发送一个处理请求, 在主线程执行.
     */
    public static void post(Runnable task) {
        // A zero delay still queues the task behind pending messages, so it runs later even when
        // called on the main thread.
        postDelayed(task, 0l);
    }

    /**
     * 延迟发送一个处理请求，在主线程执行.
     */
    public static void postDelayed(Runnable task, long delay) {
        try {
            ensureHandler();
            // Failures to post are printed, not thrown. The SafeRunnable wrapper keeps an
            // Exception thrown by the task from reaching the main Looper.
            mainHandler.postDelayed(new SafeRunnable(task), delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same shared Handler, but anything posted through it directly skips the
     * SafeRunnable wrapper.
     */
    public static Handler getHandler() {
        ensureHandler();
        return mainHandler;
    }

    /**
     * 在外面套一层，捕获Runnable中抛出的异常
     *
     */
    private static class SafeRunnable implements Runnable {

        private Runnable task;

        public SafeRunnable(Runnable task) {
            this.task = task;
        }

        /**
         * 运行Task，捕获所有异常
         */
        @Override
        public void run() {
            // Catches Exception only, so Errors such as OutOfMemoryError still propagate.
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置View的背景Drawable
     * API 16以下没有setBackground方法,自行处理
     *
     * @param view
     * @param drawable
     */
    @SuppressWarnings("deprecation")
    public static void setBackgroundCompat(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Entry i is R.drawable.number_i, so a digit 0 to 9 indexes it directly.
     */
    private static int[] numberImages = {
            R.drawable.number_0,
            R.drawable.number_1,
            R.drawable.number_2,
            R.drawable.number_3,
            R.drawable.number_4,
            R.drawable.number_5,
            R.drawable.number_6,
            R.drawable.number_7,
            R.drawable.number_8,
            R.drawable.number_9
    };




    /**
     * Checks run in a fixed order: unit values 5, 10 and 100 win over storage 0, which wins over a
     * non-zero limit. For example, unit 10 with storage 0 shows the unit-10 label.
     */
    public static void setUnitLabel(Context context, ImageView unitLabel, int unit, int storage, int limit) {
        if(unit == 5) {
            unitLabel.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_unit_5_label));
            unitLabel.setVisibility(View.VISIBLE);
        } else if(unit == 10) {
            unitLabel.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_unit_10_label));
            unitLabel.setVisibility(View.VISIBLE);
        } else if(unit == 100) {
            unitLabel.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_unit_100_label));
            unitLabel.setVisibility(View.VISIBLE);
        } else if(storage == 0) {
            unitLabel.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_unit_0_label));
            unitLabel.setVisibility(View.VISIBLE);
        } else if(limit != 0) {
            unitLabel.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_unit_limit_label));
            unitLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label's layout space.
            unitLabel.setVisibility(View.INVISIBLE);
        }
    }
}
