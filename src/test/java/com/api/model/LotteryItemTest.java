package com.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.api.cache.ExpiringCache;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LotteryItemTest {

    @Test
    public void parsesTheServerListWithGoodsMineAndWinner() throws Exception {
        JSONObject data = new JSONObject("{\"list\":["
                + "{\"id\":\"1001\",\"gid\":1,\"term\":12,\"status\":2,\"remain_ms\":5000,\"target_amount\":5000,"
                + "\"current_amount\":3100,\"buy_limit\":3,\"my\":{\"num_count\":4},"
                + "\"goods\":{\"name\":\"Phone\",\"short_title\":\"P\",\"cover\":\"c.png\"},"
                + "\"lucky_number\":\"10000123\",\"winner\":{\"nick_name\":\"Alice\",\"uid\":\"10001\",\"num_count\":9}},"
                + "{\"id\":\"1002\",\"term\":1}]}");
        List<LotteryItem> items = LotteryItem.parseList(data);
        assertEquals("an item without goods is dropped", 1, items.size());
        LotteryItem item = items.get(0);
        assertEquals("Phone", item.name);
        assertEquals(3100, item.currentAmount);
        assertEquals(4, item.myCount);
        assertEquals("a running countdown gets 2 s more", 7000, item.remainMs);
        long cached = ExpiringCache.getInstance().remainingTime("1001");
        assertEquals(true, cached > 6000 && cached <= 7000);
        assertEquals("Alice", item.winner.winner.nickName);
        assertEquals(12, item.winner.term);
        assertEquals("10000123", item.winner.luckyNumber);
        assertNull(LotteryItem.parse(null));
    }
}
