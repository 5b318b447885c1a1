package com.bralazo.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.api.model.LotteryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Test
    public void countdownStatusFollowsTheItemStatusAndTheTimeLeft() {
        LotteryItem item = new LotteryItem();
        item.status = 4;
        assertEquals(3, TimeUtils.getStatus(item, 5000));
        item.status = 2;
        assertEquals(1, TimeUtils.getStatus(item, 5000));
        assertEquals(2, TimeUtils.getStatus(item, 9));
        item.status = 1;
        assertEquals(0, TimeUtils.getStatus(item, 5000));
    }

    @Test
    public void countdownAndDurationArePaddedToTwoDigits() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("01:05:43", TimeUtils.formatCountdown(context, 1, 65_437));
        assertEquals(context.getString(com.millionaire.happybuy.R.string.happy_buy_finished),
                TimeUtils.formatCountdown(context, 3, 65_437));
        assertEquals("02时03分00秒", TimeUtils.formatDuration(context, (2 * 3600 + 3 * 60) * 1000L));
    }
}
