/*
 * Sorts Message objects by descending id: for ids 3 and 7, compare(3, 7) returns 7 - 3 = 4, so 7
 * sorts first.
 */
package com.api.message;

import com.api.model.Message;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class MessageIdComparator implements Comparator<Object> {
    RuleBasedCollator collator;

    public MessageIdComparator() {
        collator = (RuleBasedCollator) Collator.getInstance(Locale.US);

    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // Arguments that are not Message objects throw ClassCastException here.
        Message a1 = (Message)lhs;
        Message a2 = (Message)rhs;

        return a2.id - a1.id;
    }
}
