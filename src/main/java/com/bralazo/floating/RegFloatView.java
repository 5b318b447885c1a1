/*
 * Shows a draggable floating button in a system-alert window that runs command "5#" through
 * CommandUtil when tapped. It is not attached on construction: show adds the window if it is not
 * already attached, and hide posts its removal through UiUtils.post. Dragging follows the finger,
 * and on release the window snaps to the nearer side edge, is kept within the screen height and
 * has its position saved under the lottery keys in preferences, which the constructor reads back.
 */
package com.bralazo.floating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bralazo.message.CommandUtil;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.Logger;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

public class RegFloatView extends FrameLayout {
    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;

    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float rawX;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float rawY;

    /**
     * 记录手指按下时在小悬浮窗的X坐标
     */
    private float startX;

    /**
     * 记录手指按下时在小悬浮窗的Y坐标
     */
    private float startY;

    /**
     * 手指是否已拖动小悬浮窗
     */
    private boolean moved;
    /**
     * 触屏事件的横坐标值
     */
    private float touchX;

    /**
     * 触屏事件的纵坐标值
     */
    private float touchY;
    /**
     * Screen size in pixels, read once at construction and used for the default position and for
     * snapping.
     */
    private final int screenWidth;
    private final int screenHeight;

    private ImageView bgImage;

    public RegFloatView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(
                R.layout.reg_float_view_layout, this);
        bgImage = (ImageView) findViewById(R.id.ic_bg_img);
        // 获取屏幕的宽和高
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.alpha = 1.0f;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        int x = AppPreferences.getLotteryViewX(context);
        int y = AppPreferences.getLotteryViewY(getContext());
        // A negative stored coordinate counts as unset. The default is 160 px from the right
        // edge, halfway down.
        x = x < 0 ? screenWidth - 160 : x;
        y = y < 0 ? screenHeight / 2 : y;
        layoutParams.x = x;
        layoutParams.y = y;
        // Fallback size for a bitmap that fails to decode; a decoded background sets the window to
        // its pixel size.
        layoutParams.width = 160;
        layoutParams.height = 180;

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_reg_tips_float_view_bg);
        if (bitmap != null) {
            layoutParams.width = bitmap.getWidth();
            layoutParams.height = bitmap.getHeight();
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommandUtil.executeCommand(getContext(), String.format("%s#", "5"));
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rawX = event.getRawX();
        rawY = event.getRawY() - 25;
        Log.i("currP", "currX" + rawX + "====currY" + rawY);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                // 手指按下时记录必要数据
                startX = event.getX();
                startY = event.getY();
                Log.i("startP", "startX" + startX + "====startY"
                        + startY);
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                // A move counts as a drag only past 10 px from the press point on either axis, so
                // a small wobble during a tap leaves the window still.
                if (Math.abs(touchX - startX) > 10 || Math.abs(touchY - startY) > 10) {
                    moved = true;
                    moveWithTouch();
                }
                return true;
            case MotionEvent.ACTION_UP:
                startY = 0;
                startX = 0;
                // With a 720 px screen and a 120 px view dropped at x 250, the centre 310 is below
                // 360, so it snaps to x 0. Y is clamped so the bottom stays at least 60 px above
                // the screen bottom.
                if (layoutParams.x + getWidth() / 2 >= screenWidth / 2) {
                    layoutParams.x = screenWidth - getWidth();
                } else {
                    layoutParams.x = 0;
                }
                if (layoutParams.y <= 0) {
                    layoutParams.y = 0;
                } else if (layoutParams.y >= screenHeight - getHeight() - 60) {
                    layoutParams.y = screenHeight - getHeight() - 60;
                }
                // The snapped position is stored so the next RegFloatView starts where this one
                // was left.
                windowManager.updateViewLayout(this, layoutParams);
                AppPreferences.setLotteryViewX(getContext(), layoutParams.x);
                AppPreferences.setLotteryViewY(getContext(), layoutParams.y);
                break;
        }
        // Consumes a drag so it does not also fire the click; an undragged press goes to normal
        // handling, which delivers the tap to the listener.
        return moved ? true : super.onTouchEvent(event);
    }

    /**
     * 手指移动时，更新小悬浮窗的位置
     */
    private void moveWithTouch() {
        // Window top-left is the raw finger position less the press offset inside the view,
        // keeping the grabbed point under the finger.
        layoutParams.x = (int) (rawX - startX);
        layoutParams.y = (int) (rawY - startY);
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * Adding is skipped when already attached, so repeated show calls do not add the view twice; a
     * failure is only logged.
     */
    public void show() {
        try {
            if (!ViewCompat.isAttachedToWindow(this)) {
                windowManager.addView(this, layoutParams);
            }
        } catch (Exception e) {
            Logger.error("", e.getLocalizedMessage());
        }
    }

    /**
     * Removal runs later through UiUtils.post and checks attachment at that moment, so a hide
     * before any show does nothing.
     */
    public void hide() {
        try {
            UiUtils.post(new Runnable() {
                @Override
                public void run() {
                    if (ViewCompat.isAttachedToWindow(RegFloatView.this)) {
                        windowManager.removeView(RegFloatView.this);
                    }

                }
            });
        } catch (Exception e) {
            Logger.error("", e.getLocalizedMessage());
        }
    }
}
