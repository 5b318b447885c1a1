/*
 * Serializable record of a numeric type, a display label and an amount, carried between activities
 * in Intent extras.
 */
package com.bralazo.Order;

import java.io.Serializable;

public class OrderOption implements Serializable {
    public int type;
    public String label;
    public int amount;
}
