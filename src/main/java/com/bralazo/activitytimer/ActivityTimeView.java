/*
 * Shows a top-bar countdown for a timed activity fetched from the server, or a go button once the
 * activity is running. startFetch runs a background request, the resulting ActivityInfo has its
 * remaining time stored in the shared ExpiringCache under its key, and setActivity then displays
 * it. Each onCountdown call reads the cache again and redraws the six digit views, so the
 * displayed time comes from the cache rather than from the info object. Tapping the view runs the
 * activity's command and reports the click.
 */
package com.bralazo.activitytimer;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.api.cache.ExpiringCache;
import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.bralazo.countdown.CountdownView;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.EventReporter;
import com.millionaire.happybuy.R;

public class ActivityTimeView extends CountdownView {

    private TextView activityNameView;

    private TextView statusView;

    private TextView goButton;

    private View timeDownContainer;

    /**
     * Tens and ones digits of hours, minutes and seconds, each shown in its own view.
     */
    private TextView hourTens, minuteTens, secondTens,
            hourOnes, minuteOnes, secondOnes;

    private ActivityInfo activity;

    private FetchTask fetchTask;

    // 0: not set, 1: counting down to start, 2: ongoing
    private int status = 0;

    public ActivityTimeView(Context context) {
        this(context, null);
    }

    public ActivityTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivityTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.view_activity_time, this);
        activityNameView = (TextView) findViewById(R.id.activity_name);
        statusView = (TextView) findViewById(R.id.activity_status);
        // The status background must be a GradientDrawable, since it is cast here and tinted with
        // the theme colour.
        GradientDrawable gd = (GradientDrawable) statusView.getBackground();
        gd.setColor(ThemeManager.getInstance().getTheme().getThemeColor());
        statusView.setTextColor(ThemeManager.getInstance().getTheme().getZeroFreshCountDownTextColor());
        goButton = (TextView) findViewById(R.id.go_button);
        ThemeConfig.applyTextViewTheme(goButton);
        timeDownContainer = findViewById(R.id.time_down_container);
        hourTens = (TextView) findViewById(R.id.hour);
        minuteTens = (TextView) findViewById(R.id.minute);
        secondTens = (TextView) findViewById(R.id.second);
        hourOnes = (TextView) findViewById(R.id.hour2);
        minuteOnes = (TextView) findViewById(R.id.minute2);
        secondOnes = (TextView) findViewById(R.id.second2);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    CommandUtil.executeCommand(getContext(), activity.cmd);
                }
                EventReporter.reportTopBarTimeClick(getContext());
            }
        });
    }

    /**
     * updateCountdown runs before the label is chosen because it is what sets status; a null
     * activity hides the view and passes true to setCountEnd.
     */
    public void setActivity(ActivityInfo activity) {
        this.activity = activity;
        if (this.activity != null) {
            setVisibility(VISIBLE);
            updateCountdown(this.activity);
            String statusStr = "";
            if (status == 2) {
                statusStr = getResources().getString(R.string.happy_buy_activity_ongoing);
            } else if (status == 1) {
                statusStr = getResources().getString(R.string.happy_buy_activity_to_start);
            }
            activityNameView.setText(activity.name);
            statusView.setText(statusStr);
            setCountEnd(false);
        } else {
            setCountEnd(true);
            setVisibility(GONE);
        }
    }

    @Override
    public void onCountdown() {
        if (activity != null) {
            updateCountdown(activity);
        }
    }

    /**
     * A missing cache or a non-positive remaining time shows the go button and sets status 2.
     * Otherwise the millis are split into hours, minutes and seconds: 3,725,000 ms is 3725 s,
     * giving 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s, drawn as 01:02:05.
     */
    private void updateCountdown(ActivityInfo ai) {
        long remainMillis = 0;
        ExpiringCache cache = ExpiringCache.getInstance();
        if (cache != null) {
            remainMillis = cache.remainingTime(ai.getKey());
        }

        if (remainMillis > 0) {
            long remainSeconds = remainMillis / 1000;
            long remainMinutes = remainSeconds / 60;
            long remainHours = remainMinutes / 60;
            remainSeconds = remainSeconds % 60;
            remainMinutes = remainMinutes % 60;
            String hour = formatTwoDigits(remainHours);
            String minute = formatTwoDigits(remainMinutes);
            String second = formatTwoDigits(remainSeconds);
            if (remainHours > 0) {
                hourTens.setText(String.valueOf(hour.charAt(0)));
                hourOnes.setText(String.valueOf(hour.charAt(1)));
                secondTens.setText(String.valueOf(second.charAt(0)));
                secondOnes.setText(String.valueOf(second.charAt(1)));
            } else {
                hourTens.setText(String.valueOf(hour.charAt(0)));
                hourOnes.setText(String.valueOf(hour.charAt(1)));
                secondTens.setText(String.valueOf(second.charAt(0)));
                secondOnes.setText(String.valueOf(second.charAt(1)));
            }
            minuteTens.setText(String.valueOf(minute.charAt(0)));
            minuteOnes.setText(String.valueOf(minute.charAt(1)));
            timeDownContainer.setVisibility(VISIBLE);
            goButton.setVisibility(GONE);
            status = 1;
        } else {
            timeDownContainer.setVisibility(GONE);
            goButton.setVisibility(VISIBLE);
            if (status != 2) {
            }
            status = 2;
        }
    }

    /**
     * Pads to two characters: 7 gives "07", zero or any negative gives "00", and 10 or more is
     * returned as it is.
     */
    private String formatTwoDigits(long number) {
        String nor = "";
        if (number >= 10) {
            nor = String.valueOf(number);
        } else if (number > 0) {
            nor = "0" + String.valueOf(number);
        } else {
            nor = "00";
        }
        return nor;
    }

    /**
     * Cancels any running fetch first so only the latest request delivers a result.
     */
    public void startFetch() {
        cancelFetch();
        fetchTask = new FetchTask(getContext());
        fetchTask.execute();
    }

    private void cancelFetch() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach keeps a finished request from updating a view that is no longer on
        // screen.
        cancelFetch();
    }

    private class FetchTask extends AsyncTask<Void, Void, ApiResult> {

        private Context context;

        public FetchTask(Context context) {
            this.context = context;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            try {
                // The short delay runs before the request; an interrupt from cancel(true) is only
                // logged and the request still goes out.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Credentials credentials = UserManager.getSession(context);
            // Without a session the request is made with a null user and token.
            return credentials != null ? ApiService.getZeroFresh(credentials.getUser(), credentials.getToken()) : ApiService.getZeroFresh(null, null);
        }

        @Override
        protected void onPostExecute(ApiResult r) {
            applyResult(r);
        }

        /**
         * A failed or null result hides the view. Server status 1 stores zero remaining time,
         * which updateCountdown shows as the go button; any other status stores remain_ts
         * multiplied by 1000, matching the millisecond value updateCountdown divides back down.
         */
        protected void applyResult(ApiResult r) {
            if (r == null || !r.isSuccess()) {
                setActivity(null);
            } else {
                // Expects the result data to be an ActivityInfo; any other type throws
                // ClassCastException here.
                ActivityInfo info = (ActivityInfo) r.data;
                if (info.status != 1) {
                    ExpiringCache cache = ExpiringCache.getInstance();
                    if (cache != null) {
                        cache.put(info.getKey(), info.remainTs * 1000);
                    }
                } else {
                    ExpiringCache cache = ExpiringCache.getInstance();
                    if (cache != null) {
                        cache.put(info.getKey(), (long) 0);
                    }
                }
                setActivity(info);
            }
        }

    }

}
