/*
 * Holds the repeat types a schedule can use, each a numeric type with a display label. getAll
 * pairs the schedule_mode string-array labels with the codes 1 to 5 by position. findByType builds
 * that list and returns the first entry whose code matches. Instances can be passed in Android
 * Parcels and shown through Labeled, where string() returns the label.
 */
package com.garsadex.pocket.schedule.vo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.Labeled;
import com.garsadex.pocket.utils.filter.ItemFilter;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class RepeatTypeVo implements Parcelable, Labeled {
    public int type;

    public String label;

    /**
     * Label i of schedule_mode gets code REPEAT_TYPES[i]. More than five labels would make getAll
     * throw ArrayIndexOutOfBoundsException.
     */
    private static int[] REPEAT_TYPES = new int[] {1, 2, 3, 4, 5};

    public RepeatTypeVo() {
        super();
    }

    public RepeatTypeVo(int type, String label) {
        this.type = type;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal only when both type and label match. If this label is null, the
        // instance equals nothing but itself.
        return (o == this)
               || ((o instanceof RepeatTypeVo)
                   && (label != null
                       && type == ((RepeatTypeVo) o).type
                          && label.equals(((RepeatTypeVo) o).label )));

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(label);
    }

    /**
     * Reads type and then label, the same order writeToParcel writes them.
     */
    protected RepeatTypeVo(Parcel in) {
        type = in.readInt();
        label = in.readString();
    }

    public static final Creator<RepeatTypeVo> CREATOR = new Creator<RepeatTypeVo>() {
        @Override
        public RepeatTypeVo createFromParcel(Parcel in) {
            return new RepeatTypeVo(in);
        }

        @Override
        public RepeatTypeVo[] newArray(int size) {
            return new RepeatTypeVo[size];
        }
    };

    @Override
    public String string() {
        return label;
    }

    public static List<RepeatTypeVo> getAll(Context context) {
        String[] labels = context.getResources().getStringArray(R.array.schedule_mode);
        List<RepeatTypeVo> ret = new ArrayList<RepeatTypeVo>();
        for (int i = 0; i < labels.length; i++) {
            ret.add(new RepeatTypeVo(REPEAT_TYPES[i], labels[i]));
        }
        return ret;
    }

    public static RepeatTypeVo findByType(Context context, int type) {
        // Each call reads the resources again and builds a new list before searching it.
        return CollectionUtils.findFirst(getAll(context), new TypeMatcher(type));
    }

    private static class TypeMatcher implements ItemFilter<RepeatTypeVo> {
        private int type;

        public TypeMatcher(int type) {
            super();
            this.type = type;
        }

        @Override
        public boolean accept(RepeatTypeVo item) {
            return item.type == type;
        }
    }
}
