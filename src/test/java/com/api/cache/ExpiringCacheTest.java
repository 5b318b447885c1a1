package com.api.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExpiringCacheTest {

    @Test
    public void remainingTimeCountsDownAndStopsAtZero() {
        ExpiringCache cache = ExpiringCache.getInstance();
        cache.put("running", 60_000);
        long left = cache.remainingTime("running");
        assertTrue("left " + left, left > 59_000 && left <= 60_000);

        cache.put("over", -5);
        assertEquals(0, cache.remainingTime("over"));
        assertEquals(0, cache.remainingTime("never-put"));
    }
}
