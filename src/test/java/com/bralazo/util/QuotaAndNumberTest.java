package com.bralazo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuotaAndNumberTest {

    @Test
    public void quotaIsRecalculatedOnlyForANonzeroModeAndASmallQuota() {
        assertEquals(1, QuotaCalculator.calculateQuota(0, 1, 3000, 100));
        assertEquals(7, QuotaCalculator.calculateQuota(1, 7, 3000, 100));
        assertEquals(1, QuotaCalculator.calculateQuota(1, 1, 1999, 0));
        assertEquals(5, QuotaCalculator.calculateQuota(1, 0, 3000, 100));
        assertEquals(3, QuotaCalculator.calculateQuota(1, 0, 3000, 2997));
        assertEquals(10, QuotaCalculator.calculateQuota(1, 1, 5000, 100));
        assertEquals(0, QuotaCalculator.calculateQuota(1, 1, 5000, 5000));
    }

    @Test
    public void formatFloorDropsTheFractionAndClampsAtZero() {
        assertEquals("12", NumberFormatter.formatFloor(12.9));
        assertEquals("0", NumberFormatter.formatFloor(-3));
        assertEquals("1000000", NumberFormatter.formatFloor(1e6));
    }
}
