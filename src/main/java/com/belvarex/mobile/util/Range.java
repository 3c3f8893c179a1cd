/*
 * Merges inclusive integer intervals in place. collapse sorts by start, then folds each range into
 * the one before it when they touch, so 1-3 and 3-5 become 1-5.
 */
package com.belvarex.mobile.util;

import java.util.Collections;
import java.util.List;

public class Range implements Comparable<Range> {

    public int start;
    public int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public String toString() {
        return "" + start + "-" + end;
    }

    public static void collapse(List<Range> lst) {
        // Example: [5-7, 1-3, 2-4] sorts to [1-3, 2-4, 5-7]. Then 1-3 absorbs 2-4 to become 1-4,
        // which stays apart from 5-7. j does not advance after a merge, so the grown range is
        // tested against its new neighbour. The list must support remove.
        Collections.sort(lst);

        int j = 0;
        while (j < lst.size() - 1) {
            Range thisRange = lst.get(j);
            Range nextRange = lst.get(j + 1);
            if (thisRange.intersects(nextRange)) {
                thisRange.end = Math.max(nextRange.end, thisRange.end);
                lst.remove(j + 1);
            } else {
                j++;
            }
        }
    }

    public boolean intersects(Range o) {
        Range inst = this;
        return (inst.start <= o.start && inst.end >= o.start) ||
                (inst.end >= o.end && inst.start <= o.end);
    }

    @Override
    public int compareTo(Range another) {
        Range inst = this;
        return inst.start < another.start ? -1 : (inst.start == another.start ? 0 : 1);
    }
}
