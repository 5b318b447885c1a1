/*
 * Maps a lottery item's status and remaining time to a display status code, then formats
 * countdowns and durations as text. getStatus yields the 0 to 3 codes that formatCountdown checks.
 * Codes 3 and 2 become fixed strings, and every other code, including 1 and 0, is formatted from
 * the time.
 */
package com.bralazo.util;

import android.content.Context;

import com.api.model.LotteryItem;
import com.millionaire.happybuy.R;

public class TimeUtils {

    /**
     * 状态: 3 已结束, 2 倒计时结束, 1 倒计时中, 0 其它
     */
    public static int getStatus(LotteryItem data, long cur_time) {
        int timeStatus;
        if(data.status == 4) {
            timeStatus = 3;
        } else if(data.status == 2) {
            // Item status 2 counts as still counting down while cur_time is at least 10. Below
            // that it is treated as ended, so cur_time 9 gives 2.
            if (cur_time >= 10) {
                timeStatus = 1;
            } else {
                timeStatus = 2;
            }
        } else {
            timeStatus = 0;
        }
        return timeStatus;
    }

    public static String formatCountdown(Context context, int status, long time) {
        String format = "";
        if (status == 3) {
            format = context.getResources().getString(R.string.happy_buy_finished);
        } else if (status == 2){
            format = context.getResources().getString(R.string.happy_buy_main_item_progress_end_text);
        } else {
            // Splits milliseconds into minutes, seconds and hundredths: 125430 ms gives 2 min, 5
            // s, 43 centiseconds. Minutes are not capped at 59.
            int minute = (int) (time / (1000 * 60));
            int second = (int) (time % (1000 * 60) / 1000);
            int centiSecond = (int) (time % (1000 * 60) % 1000 / 10);
            // Pads single digits with a leading zero, giving 02, 05 and 43 for the example above.
            String minuteShow = minute < 10 ? String.format("0%s", minute) : String.format("%s", minute);
            String secondShow = second < 10 ? String.format("0%s", second) : String.format("%s", second);
            String centiSecondShow = centiSecond < 10 ? String.format("0%s", centiSecond)
                    : String.format("%s", centiSecond);

            format = String.format(context.getString(R.string.happy_buy_time_format_m_s_ms), minuteShow, secondShow, centiSecondShow);
        }
        return format;
    }

    public static String formatDuration(Context context, long timeMillis) {
        // Example: 3725000 ms gives 1 hour, 2 minutes and 5 seconds. Hours are not capped at 23.
        int hour = (int) (timeMillis / (1000 * 60 * 60));
        int minute = (int) (timeMillis % (1000 * 60 * 60) / (1000 * 60));
        int second = (int) (timeMillis % (1000 * 60 * 60) % (1000 * 60) / 1000);
        String hourShow = hour < 10 ? String.format("0%s", hour) : String.format("%s", hour);
        String minuteShow = minute < 10 ? String.format("0%s", minute) : String.format("%s", minute);
        // A duration under one second is shown as one second, so 400 ms gives 00时00分01秒 rather
        // than all zeros.
        if(hour <= 0 && minute <= 0 && second <= 0) {
            second = 1;
        }
        String secondShow = second < 10 ? String.format("0%s", second) : String.format("%s", second);
        return String.format("%s时%s分%s秒", hourShow, minuteShow, secondShow);
    }
}
