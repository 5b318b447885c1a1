/*
 * Scrolls a floating overlay view from right to left across the screen, showing queued items one
 * after another. A what == 1 message calls startShow, which attaches the view and calls showNext.
 * showNext binds the next item, places the view at initialX and a random y, sizes it to its text,
 * and posts frameRunnable. Each frame moves x left by scrollStep until the view is fully off
 * screen, and then the next item is shown.
 */
package com.bralazo.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralazo.level.LevelIconUtils;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.Logger;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;

public class WinFloatingService extends Service {

    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    TextView messageView;
    ImageView avatarView;
    ImageView iconView;
    TextView descView;
    ImageView badgeView;

    private WindowManager windowManager;
    /**
     * 从屏幕某处开始显示
     */
    private int initialX;

    private int scrollStep;

    private int cycleDelay = 10000;
    /**
     * 滚动一次的动画间隔
     */
    private int frameDelay = 30;

    private int displayDuration = 5 * 60 * 1000;

    public WinFloatingService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    private void startShow() {
        running = true;
        addFloatView();
        showNext();
    }

    private void addFloatView() {
        try {
            // addView throws if the view is already added, so the view is only added when it is
            // detached; any failure is logged, not rethrown.
            if (!ViewCompat.isAttachedToWindow(floatView)) {
                windowManager.addView(floatView, layoutParams);
            }
        } catch (Exception e) {
            Logger.error("float", e.getLocalizedMessage());
        }
    }

    private void removeFloatView() {
        try {
            if (ViewCompat.isAttachedToWindow(floatView)) {
                windowManager.removeView(floatView);
            }
        } catch (Exception e) {
            Logger.error("float", e.getLocalizedMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started use is supported; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        Logger.debug("float", "WinFloatService onDestroy");
        if (executor != null) executor.shutdown();
        // Pending frames are cleared before the view is removed, so a queued frame cannot update
        // the layout of a detached view.
        handler.removeCallbacksAndMessages(null);
        removeFloatView();
        super.onDestroy();
    }


    private int measureTextWidth(String txt) {
        Rect bounds = new Rect();
        // Measuring with messageView's paint makes the width follow that view's text size.
        messageView.getPaint().getTextBounds(txt, 0, txt.length(), bounds);
        return bounds.width();
    }

    private int viewWidth;

    ExecutorService executor;

    /**
     * -1 means nothing has been shown yet; showNext increments before reading, so the first item
     * read is at index 0.
     */
    private int currentIndex = -1;
    /**
     * FloatItem.styleIndex indexes this array, so it must lie in 0..7.
     */
    private int[] drawableIds = new int[]{
            R.drawable.barrage_float_cygj,
            R.drawable.barrage_float_yjcm,
            R.drawable.barrage_float_gxfc,
            R.drawable.barrage_float_tclj,
            R.drawable.barrage_float_zcjb,
            R.drawable.barrage_float_tjhy,
            R.drawable.barrage_float_hydt,
            R.drawable.barrage_float_csxl,
    };

    private List<FloatItem> items = new ArrayList<>();

    private boolean running = false;

    class FloatItem {
        public String name;
        public String avatarUrl;
        public int iconId;
        public String desc;

        public int styleIndex;
    }

    View floatView;
    // what == 0: advance the scroll by one frame; what == 1: start showing items
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 0) {
                currentX -= scrollStep;

                // The view is off screen once its right edge passes 0, that is when x <=
                // -viewWidth. With initialX 1080, scrollStep 5 and viewWidth 400, this takes
                // (1080+400)/5 = 296 frames, about 8.9 s at 30 ms each.
                if (currentX <= -viewWidth) {

                    // Removing pending frames leaves only the chain that showNext starts.
                    // INVISIBLE is set after showNext, so the new item stays hidden until its
                    // first frame makes it visible.
                    handler.removeCallbacks(frameRunnable);
                    showNext();
                    floatView.setVisibility(View.INVISIBLE);
                } else {

                    layoutParams.x = currentX;
                    windowManager.updateViewLayout(floatView, layoutParams);
                    handler.postDelayed(frameRunnable, frameDelay);
                    floatView.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 1) {
                startShow();
            }
        }
    };

    Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            // Each frame goes through handleMessage as what == 0.
            handler.sendEmptyMessage(0);
        }
    };

    private int currentX;

    private void showNext() {
        currentIndex++;
        Logger.debug("float", "mCurrentIndex = " + currentIndex);

        if (currentIndex < items.size()) {
            floatView.setVisibility(View.VISIBLE);

            FloatItem item = items.get(currentIndex);

            messageView.setText(item.name);
            ImageLoader.loadImageWithRes(this, avatarView, item.avatarUrl, R.drawable.default_avatar);
            Drawable dr = LevelIconUtils.getLevelDrawable(this, item.iconId);
            iconView.setImageDrawable(dr);
            descView.setText(item.desc);
            badgeView.setImageResource(drawableIds[item.styleIndex]);

            // This string is only measured, never displayed; its spaces add padding to the
            // measured width.
            String narutoStr = String.format(" %s  %s", item.name, item.desc);

            currentX = initialX;
            layoutParams.x = initialX;
            layoutParams.y = randomY();

            // The view width also sets how far x must travel before the next item is shown.
            viewWidth = measureTextWidth(narutoStr) + getResources().getDimensionPixelSize(R.dimen.fly_view_min_width);
            layoutParams.width = viewWidth;

            windowManager.updateViewLayout(floatView, layoutParams);

            handler.postDelayed(frameRunnable, frameDelay);
        } else {
            Logger.debug("float", "暂无中奖信息");
            // Clearing the list and resetting the index to -1 lets a later start begin again at
            // index 0.
            items.clear();
            currentIndex = -1;
            floatView.setVisibility(View.GONE);
        }


    }

    private int randomY() {
        // Returns a y from 100 to 199 inclusive, so each item gets a random height.
        return new Random().nextInt(100) + 100;
    }


}
