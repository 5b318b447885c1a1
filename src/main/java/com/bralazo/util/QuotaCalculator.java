package com.bralazo.util;

/**
 * A calculator for the quota of an order.
 */
public class QuotaCalculator {

    /**
     * Calculate current quota setting according to original setting
     * @param mode current mode, the quota is only recalculated when it is not 0
     * @param quota current quota setting
     * @param price total price
     * @param ordered ordered price
     * @return a calculated quota
     */
    public static int calculateQuota(int mode, int quota, int price, int ordered) {
        // The quota is recalculated only for a nonzero mode and a quota of 1 or less. With price
        // 3000 and ordered 2800, min(200, 5) gives 5; with price 5000 and ordered 4995, it gives
        // 5. Prices below 2000 always give 1.
        if (mode != 0 && quota <= 1) {
            if (price < 2000) {
                return 1;
            } else if (price < 4000) {
                // If ordered is at or above price, the difference is 0 or negative and is returned
                // as is.
                return Math.min(price - ordered, 5);
            } else {
                return Math.min(price - ordered, 10);
            }
        }
        return quota;
    }
}
