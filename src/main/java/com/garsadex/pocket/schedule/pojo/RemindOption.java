/*
 * Builds the reminder choices offered for a schedule by pairing each label in the remind_time
 * string array with a fixed offset in milliseconds, matched by position. getRemindOptions returns
 * a new list on each call, with only the first entry preselected. findRemindOption maps a stored
 * offset back to the option at the same position.
 */
package com.garsadex.pocket.schedule.pojo;

import android.content.Context;

import com.garsadex.natgas.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RemindOption implements Serializable {
    public RemindOption(String label, long offsetMillis) {
        this.label = label;
        this.offsetMillis = offsetMillis;
    }

    public RemindOption(String label, long offsetMillis, boolean selected) {
        this.label = label;
        this.offsetMillis = offsetMillis;
        this.selected = selected;
    }

    public String label;
    public boolean selected;
    public long offsetMillis;

    /**
     * The offsets are 0, 1 min, 5 min, 15 min, 30 min, 1 h, 2 h and 5 h. Offset i pairs with label
     * i, so remind_time must not hold more than these eight labels, or getRemindOptions throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final long[] OFFSETS_MILLIS = new long[] {
        0L,
        60 * 1000L,
        60 * 5 * 1000L,
        60 * 15 * 1000L,
        60 * 30 * 1000L,
        60 * 60 * 1000L,
        60 * 60 * 2 * 1000L,
        60 * 60 * 5 * 1000L
    };

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares offset and selection state but ignores the label, so an unselected and
        // a selected option with the same offset are not equal.
        return o == this || (o instanceof RemindOption
                             && ((RemindOption)o).offsetMillis == offsetMillis
                                && ((RemindOption)o).selected == selected);
    }

    public static List<RemindOption> getRemindOptions(Context context) {
        String[] labels = context.getResources().getStringArray(R.array.remind_time);
        List<RemindOption> options = new ArrayList<RemindOption>();
        for (int i = 0; i < labels.length; i++) {
            // Only the first option, offset 0, is marked selected in a freshly built list.
            if (i == 0) {
                options.add(new RemindOption(labels[i], OFFSETS_MILLIS[i], true));
            } else {
                options.add(new RemindOption(labels[i], OFFSETS_MILLIS[i]));
            }
        }

        return options;
    }

    public static RemindOption findRemindOption(Context context, long offset) {
        int index = -1;

        // The offsets are all distinct, so at most one index matches; an unknown offset leaves
        // index at -1 and the method returns null.
        for (int i = 0; i < OFFSETS_MILLIS.length; i++) {
            if (OFFSETS_MILLIS[i] == offset) {
                index = i;
            }
        }

        if (index != -1) {
            List<RemindOption> options = getRemindOptions(context);
            // For example, an offset of 15 minutes gives index 3, and the option at that position
            // is returned if remind_time has at least four labels; otherwise the result is null.
            if (index < options.size()) {
                return options.get(index);
            } else {
                return null;
            }
        }
        return null;
    }
}
