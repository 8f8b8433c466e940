/*
 * Holds one department choice for the statistics filter and travels between Android components as
 * a Parcelable. The nested Converter builds these choices from per-department statistics lines.
 * Equality and hashing rest on groupId alone, so collections treat two entries with the same id as
 * one, whatever their name or count.
 */
package com.garsadex.pocket.roster.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.subscribe.vo.GroupStatisticsLineVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计页按部门筛选时的一个部门: ID(0 为全部)、名称和该部门的条数。
 * 两个对象的部门ID相同即视为同一部门
 */
public class DepartChooseGroup implements Parcelable {

    public long groupId;

    public String name;

    public int count;

    public DepartChooseGroup() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (long, string, int);
     * changing one side without the other would misread the parcel.
     */
    protected DepartChooseGroup(Parcel in) {
        groupId = in.readLong();
        name = in.readString();
        count = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        // Name and count are ignored, so contains() or a set lookup finds an entry by id alone.
        return o instanceof DepartChooseGroup && ((DepartChooseGroup) o).groupId == groupId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does, so equal ids give equal
        // hashes as equals requires; for example, id 5 hashes to 5.
        return (int) (groupId ^ (groupId >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(groupId);
        dest.writeString(name);
        dest.writeInt(count);
    }

    public static final Creator<DepartChooseGroup> CREATOR = new Creator<DepartChooseGroup>() {
        @Override
        public DepartChooseGroup createFromParcel(Parcel source) {
            return new DepartChooseGroup(source);
        }

        @Override
        public DepartChooseGroup[] newArray(int size) {
            return new DepartChooseGroup[size];
        }
    };

    public static class Converter {
        /**
         * 按部门统计的各行转为可选的部门: 名称取本地的部门(本地没有时为空), 条数为该行的合计
         */
        public static ArrayList<DepartChooseGroup> fromStatistics(List<GroupStatisticsLineVo> lines) {
            // A null input yields an empty list rather than null; each line becomes one entry in
            // input order, duplicates included.
            ArrayList<DepartChooseGroup> list = new ArrayList<DepartChooseGroup>();
            if (lines != null) {
                for (GroupStatisticsLineVo line : lines) {
                    DepartChooseGroup g = new DepartChooseGroup();
                    g.groupId = line.groupId;
                    g.name = line.group != null ? line.group.name : null;
                    g.count = line.total;
                    list.add(g);
                }
            }
            return list;
        }
    }
}
