/*
 * Sorts RecordInfo objects newest-first by their time value, which is compared as text under
 * US-locale collation, not as a number.
 */
package com.api.message;

import com.api.model.RecordInfo;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class ReverseCollatorComparator implements Comparator {
    RuleBasedCollator collator;

    public ReverseCollatorComparator() {
        collator = (RuleBasedCollator) Collator.getInstance(Locale.US);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        RecordInfo a1 = (RecordInfo)lhs;
        RecordInfo a2 = (RecordInfo)rhs;

        // Values are compared as strings and the sign is then flipped. Values with the same number
        // of digits end up in descending numeric order. With different lengths, "10" collates
        // before "9" because '1' < '9', so after the flip 9 sorts ahead of 10.
        return -collator.compare(String.valueOf(a1.time), String.valueOf(a2.time));
    }
}
