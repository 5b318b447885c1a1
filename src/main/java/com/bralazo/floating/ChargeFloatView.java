/*
 * Shows a draggable floating button in its own system-alert window that opens
 * ApiUrls.chargeTurntableUrl through BrowserUtil when tapped. The constructor adds the view to the
 * window manager at once, hidden, at the position saved in preferences; show and hide only change
 * its visibility, after a 200 ms delay on a main-looper handler. setState drives both visibility
 * and a pulse animation on the background image, and a posted runnable restarts that pulse every
 * 60 seconds while the state is 0 or 1. Dragging moves the window, and on release it snaps to the
 * nearer side edge and the position is saved. detach clears pending work and removes the window.
 */
package com.bralazo.floating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bralazo.ApiUrls;
import com.bralazo.browser.BrowserUtil;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.Logger;
import com.millionaire.happybuy.R;

public class ChargeFloatView extends FrameLayout {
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
    /**
     * Below 0 hides the view, 0 to 2 show it and anything above 2 hides it; the handler shows the
     * view only while this stays within 0 to 2.
     */
    public int state = -1;
    private Animation animation;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The state is checked again when the delayed show runs, so a state that left
                    // 0 to 2 within the 200 ms keeps the view hidden.
                    if (state >= 0 && state <= 2) {
                        setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public ChargeFloatView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(
                R.layout.charge_activity_float_view, this);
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
        int x = AppPreferences.getChargeViewX(context);
        int y = AppPreferences.getChargeViewY(getContext());
        // A negative stored coordinate counts as unset. The default is 160 px from the right
        // edge, halfway down.
        x = x < 0 ? screenWidth - 160 : x;
        y = y < 0 ? screenHeight / 2 : y;
        layoutParams.x = x;
        layoutParams.y = y;
        // Fallback window size used when the bitmap cannot be decoded; otherwise the drawable's
        // own pixel size is used.
        layoutParams.width = 160;
        layoutParams.height = 180;

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_charge_activity);
        if (bitmap != null) {
            layoutParams.width = bitmap.getWidth();
            layoutParams.height = bitmap.getHeight();
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserUtil.openUrl(getContext(), ApiUrls.chargeTurntableUrl, "抽奖送话费");
            }
        });
        state = -1;
        try {
            // Attached right away but left GONE, so later show calls only need to change
            // visibility.
            if (!ViewCompat.isAttachedToWindow(this)) {
                windowManager.addView(this, layoutParams);
            }
        } catch (Exception e) {
            Logger.error("", e.getLocalizedMessage());
        }
        setVisibility(GONE);
        // Posted by scheduleHide; when it runs it restarts the pulse, which for states 0 and 1
        // posts it again.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                startPulse();
            }
        };
    }

    /**
     * Same-value calls are ignored. States 0 and 1 drop any pending restart before pulsing, so a
     * second one is not queued; state 2 does not, so a restart queued earlier still fires once and
     * just replaces the endless pulse.
     */
    public void setState(int s) {
        if (state != s) {
            state = s;
            if (state < 0) {
                hide();
                if (handler != null) {
                    handler.removeCallbacks(hideRunnable);
                }

                if (animation != null) {
                    animation.cancel();
                }
            } else if (s < 2) {
                show();
                handler.removeCallbacks(hideRunnable);
                startPulse();
            } else if (state == 2) {
                show();
                startPulse();
            } else {
                hide();
                if (handler != null) {
                    handler.removeCallbacks(hideRunnable);
                }

                if (animation != null) {
                    animation.cancel();
                }
            }
        }
    }

    private void startPulse() {
        if (animation != null) {
            animation.cancel();
        }
        // Scales the image to 80% around its centre over 400 ms and back; for states 0 and 1 it
        // runs four times in all (down, up, down, up), for state 2 without end.
        animation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        if (state == 0 || state == 1) {
            animation.setRepeatCount(3);
        } else if (state == 2) {
            animation.setRepeatCount(Animation.INFINITE);
        }
        animation.setRepeatMode(Animation.REVERSE);
        animation.setDuration(400);

        bgImage.startAnimation(animation);
        if (state == 0 || state == 1) {
            scheduleHide();
        }
    }

    private Runnable hideRunnable;

    private void scheduleHide() {
        handler.postDelayed(hideRunnable, 60000);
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
                // Moves of 10 px or less from the press point are ignored so a tap does not shift
                // the window; the first larger move marks the gesture as a drag.
                if (Math.abs(touchX - startX) > 10 || Math.abs(touchY - startY) > 10) {
                    moved = true;
                    moveWithTouch();
                }
                return true;
            case MotionEvent.ACTION_UP:
                startY = 0;
                startX = 0;
                // Snaps to the side holding the view's centre: on a 1080 px screen a 160 px wide
                // view at x 500 has its centre at 580, past 540, so it goes to x 920. Y is then
                // kept between 0 and the point where the bottom sits 60 px above the screen
                // bottom.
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
                windowManager.updateViewLayout(this, layoutParams);
                AppPreferences.setChargeViewX(getContext(), layoutParams.x);
                AppPreferences.setChargeViewY(getContext(), layoutParams.y);
                break;
        }
        // A drag consumes the event so it is not reported as a click; otherwise the normal
        // handling lets a tap reach the click listener.
        return moved ? true : super.onTouchEvent(event);
    }

    /**
     * 手指移动时，更新小悬浮窗的位置
     */
    private void moveWithTouch() {
        // Places the window so the point pressed inside the view stays under the finger.
        layoutParams.x = (int) (rawX - startX);
        layoutParams.y = (int) (rawY - startY);
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * Cancels a pending hide and shows after 200 ms, so rapid show and hide calls settle on the
     * last one.
     */
    public void show() {
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(1, 200);
    }

    public void hide() {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(2, 200);
    }

    /**
     * Clears queued messages, the pulse restart and the animation before removing the window, so
     * none of them acts on the view after removal.
     */
    public void detach() {
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeCallbacks(hideRunnable);
            if (animation != null) {
                animation.cancel();
            }
        }

        try {
            if (ViewCompat.isAttachedToWindow(this)) {
                windowManager.removeView(this);
            }
        } catch (Exception e) {
            Logger.error("", e.getLocalizedMessage());
        }
    }
}
