/*
 * Shows a vertically scrolling one-line notice banner that cycles through a queue of ScrollMessage
 * items, with two TextViews taking turns as the outgoing and incoming line. prepareAnimation
 * builds a 500 ms slide animator and fills the incoming view, and startScrolling runs it once. The
 * end of each run posts a delayed main-thread message. The tick that message triggers loads the
 * next text and runs the animator again, so the cycle keeps itself going until stopScrolling is
 * called or the queue is empty. Halfway through each slide the queue rotates and the shown message
 * becomes the click target. Each tick also asks the callback to reload data once the refresh
 * interval has passed since the time given to setLastFetchTime.
 */
package com.bralazo.home;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.ScrollMessage;
import com.bralazo.message.CommandUtil;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.EventReporter;
import com.millionaire.happybuy.R;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

public class NoticeView extends LinearLayout {

    /**
     * handleMessage treats any message as a tick, so this value is used only to let stopScrolling
     * remove pending ticks.
     */
    private static final int MESSAGE_SWAP = 0xFF02;
    private ScrollMessageQueue messageProvider;
    private boolean isSwapping = false;
    private ValueAnimator scrollAnimator;
    private View messageView;
    private TextView firstTextView;
    private TextView secondTextView;
    /**
     * This is the message whose command runs on click. It stays null until the first slide passes
     * its midpoint.
     */
    private ScrollMessage currentMessage;
    /**
     * loadConfig in the constructor overwrites this and refreshInterval, so these initial values
     * only hold until then.
     */
    private int displayDuration = 5000;
    private long refreshInterval = 10 * 60 * 1000;
    NoticeDataCallback noticeCallback;
    /**
     * This changes only through setLastFetchTime. While it is 0, the first tick finds a refresh
     * due.
     */
    private long lastFetchTime = 0;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // This is null before any slide reaches its midpoint, so an early click only resets
            // the callback's count.
            if(currentMessage != null){
                CommandUtil.executeCommand(getContext(), currentMessage.cmd);
                EventReporter.reportMainMarqueeClick(getContext());
            }
            if (noticeCallback != null) {
                noticeCallback.resetFetchDataCount(0);
            }

        }
    };

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onScrollTick();
        }
    };

    public NoticeView(Context context) {
        this(context, null);
    }

    public NoticeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoticeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    public void setNoticeCallback(NoticeDataCallback callback) {
        this.noticeCallback = callback;
    }

    private void initViews() {
        messageProvider = new ScrollMessageQueue();
        LayoutInflater.from(getContext()).inflate(R.layout.view_notice, this);
        messageView = findViewById(R.id.message);
        messageView.setOnClickListener(clickListener);
        firstTextView = (TextView) findViewById(R.id.text_1);
        secondTextView = (TextView) findViewById(R.id.text_2);
        loadConfig();
    }

    /**
     * Preferences hold seconds, and non-positive values fall back to a 5 s stay and a 600 s
     * interval before both become milliseconds; for example, a stored stay of 8 gives a
     * displayDuration of 8000.
     */
    private void loadConfig() {
        displayDuration = AppPreferences.getScrollingStay(getContext());
        refreshInterval = AppPreferences.getScrollingInterval(getContext());
        if (displayDuration <= 0) {
            displayDuration = 5;
        }
        if (refreshInterval <= 0) {
            refreshInterval = 600;
        }
        refreshInterval *= 1000;
        displayDuration *= 1000;
    }

    /**
     * 准备动画
     */
    public void prepareAnimation() {
        // Cancelling a running animator also fires its end listener, which swaps the views and
        // posts a tick. Its cancel listener clears the field before the new animator is assigned.
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        scrollAnimator = new ValueAnimator();
        scrollAnimator.setFloatValues(0, 1);
        scrollAnimator.setDuration(500);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (Float) valueAnimator.getAnimatedValue();
                // With h as the view height, value 0 to 1 moves the first view from -h to -2h and
                // the second from 0 to -h, so both shift up by exactly one line.
                firstTextView.setTranslationY((-1 - value) * firstTextView.getHeight());
                secondTextView.setTranslationY((0 - value) * secondTextView.getHeight());
                // isSwapping makes the rotation happen once per run, even though many updates pass
                // 0.5.
                if (value > 0.5f && isSwapping) {
                    // nextMessage moves the head to the tail. With [A, B, C] this sets A and
                    // leaves [B, C, A], so the next updateText shows B.
                    currentMessage = messageProvider.nextMessage();
                    isSwapping = false;
                }
            }
        });
        scrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                isSwapping = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Swapping the references makes the view just shown the outgoing one for the next
                // run, and the next tick writes into the other view.
                TextView tmp = firstTextView;
                firstTextView = secondTextView;
                secondTextView = tmp;
                isSwapping = false;
                // This delayed post is the only place the next tick is scheduled.
                handler.sendEmptyMessageDelayed(MESSAGE_SWAP, displayDuration);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // After a cancel, startScrolling does nothing until prepareAnimation builds a new
                // animator.
                scrollAnimator = null;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // Fills the incoming view with the head message so the first run has text to slide in.
        updateText();
    }

    /**
     * 开始轮播
     */
    public void startScrolling() {
        // This needs prepareAnimation to have run first, and an empty queue leaves the banner
        // idle.
        if (messageProvider.isEmpty() || scrollAnimator == null) {
            return;
        }
        scrollAnimator.start();
    }

    /**
     * 轮播的时候的处理
     */
    private void onScrollTick() {
        // Only a request is made here, and lastFetchTime keeps its value until setLastFetchTime is
        // called, so every tick after the interval asks again until then.
        if(isRefreshDue()){
            if(noticeCallback != null){
                noticeCallback.loadData();
            }
        }
        // With an empty queue no animation runs, no end listener fires, and the tick chain stops.
        if (!messageProvider.isEmpty()) {
            updateText();
            if (scrollAnimator != null) {
                scrollAnimator.start();
            }
        }
    }

    /**
     * 停止轮播
     */
    public void stopScrolling() {
        // Cancel comes before removeMessages because cancelling a running animator fires
        // onAnimationEnd, which posts a new tick that must then be removed.
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        handler.removeMessages(MESSAGE_SWAP);
    }

    private void updateText() {
        if (!messageProvider.isEmpty()) {
            ScrollMessage scrollMessage = messageProvider.peekMessage();
            // The text is parsed as HTML. A null or empty text clears the view so the previous
            // line isn't shown again.
            if (!TextUtils.isEmpty(scrollMessage.text)) {
                secondTextView.setText(Html.fromHtml(scrollMessage.text));
            } else {
                secondTextView.setText("");
            }
        }
    }

    private boolean isRefreshDue() {
        // Both sides are in milliseconds after loadConfig; with the 600 s default, a refresh falls
        // due 600000 ms after the last fetch time.
        return System.currentTimeMillis() - lastFetchTime >= refreshInterval;
    }

    public ScrollMessageQueue getScrollMessageProvider() {
        return messageProvider;
    }

    public void setLastFetchTime(long time) {
        this.lastFetchTime = time;
    }

    public interface NoticeDataCallback {

        void loadData();

        void resetFetchDataCount(int type);
    }

    /**
     * This is a non-static inner class, so each queue belongs to its NoticeView, and callers reach
     * it through getScrollMessageProvider to fill it.
     */
    public class ScrollMessageQueue  {
        Queue<ScrollMessage> messages = new LinkedList<ScrollMessage>();

        public ScrollMessage peekMessage() {
            return messages.peek();
        }

        /**
         * It rotates rather than removes, so the queue size never changes and the messages cycle
         * indefinitely.
         */
        public ScrollMessage nextMessage() {
            ScrollMessage message = messages.poll();
            messages.offer(message);
            return message;
        }

        public void setMessages(Collection<ScrollMessage> messages) {
            // A null or empty collection is ignored, so the current messages keep cycling instead
            // of the banner going blank.
            if (messages != null && messages.size() > 0) {
                this.messages.clear();
                this.messages.addAll(messages);
            }
        }

        public boolean isEmpty() {
            return messages.isEmpty();
        }

    }

}
