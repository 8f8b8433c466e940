/*
 * Carries one purchase line of an expense claim between screens as a Parcelable and, through
 * LineUtils, into the LineDto form sent to the server. from builds a line from a stored Purchase,
 * and lists of lines sort newest first through compareTo. equals and hashCode both use only
 * serverId, so two lines with the same server id count as one line in sets and maps even when
 * their other fields differ.
 */
package com.garsadex.pocket.expenses.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.expenses.pojo.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * 报销单里的一条消费记录（选自本地消费记录，或报销单详情）；按消费日期新的在前排序
 */
public class PurchaseLineVo implements Parcelable, Comparable<PurchaseLineVo> {
    /** 消费记录的服务端id */
    public long serverId;
    public PurchaseTypeVo type;
    /** 消费日期（毫秒） */
    public long date;
    /** 金额（元） */
    public double money;
    public String description;
    /**
     * Starts as an empty list so from and LineUtils can use it without a null check; the Parcel
     * constructor replaces it with the list it reads back.
     */
    public ArrayList<String> images = new ArrayList<String>();

    public PurchaseLineVo() {
    }

    /**
     * Only purchaseTypeId and purchaseTypeName are copied into the new type, so its icon stays
     * null; a null image list on the purchase leaves images empty, and the image strings go into
     * this line's own list.
     */
    public static PurchaseLineVo from(Purchase p) {
        PurchaseLineVo vo = new PurchaseLineVo();
        vo.serverId = p.serverId;
        vo.type = new PurchaseTypeVo();
        vo.type.id = p.purchaseTypeId;
        vo.type.name = p.purchaseTypeName;
        vo.date = p.purchaseDate;
        vo.money = p.amount;
        vo.description = p.remark;
        if (p.images != null) {
            vo.images.addAll(p.images);
        }
        return vo;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value.
     */
    protected PurchaseLineVo(Parcel in) {
        serverId = in.readLong();
        type = in.readParcelable(PurchaseTypeVo.class.getClassLoader());
        date = in.readLong();
        money = in.readDouble();
        description = in.readString();
        images = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(serverId);
        dest.writeParcelable(type, flags);
        dest.writeLong(date);
        dest.writeDouble(money);
        dest.writeString(description);
        dest.writeStringList(images);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PurchaseLineVo> CREATOR = new Creator<PurchaseLineVo>() {
        @Override
        public PurchaseLineVo createFromParcel(Parcel in) {
            return new PurchaseLineVo(in);
        }

        @Override
        public PurchaseLineVo[] newArray(int size) {
            return new PurchaseLineVo[size];
        }
    };

    /** 日期新的在前，同一天按服务端id倒序 */
    @Override
    public int compareTo(PurchaseLineVo o) {
        if (date != o.date) {
            // Example: with dates 200 and 100, the line dated 200 gets -1 and sorts first; equal
            // dates fall through to serverId, where the larger id also comes first.
            return date > o.date ? -1 : 1;
        }
        return serverId == o.serverId ? 0 : (serverId > o.serverId ? -1 : 1);
    }

    /** 同一条消费记录：服务端id相同 */
    @Override
    public boolean equals(Object o) {
        return o instanceof PurchaseLineVo && ((PurchaseLineVo) o).serverId == serverId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, matching equals, which
        // compares only serverId.
        return (int) (serverId ^ (serverId >>> 32));
    }

    /** 提交给服务端的一条明细 */
    public static class LineDto {
        public long purchaseId;
        public long typeId;
        public String typeName;
        public long date;
        public double money;
        public String description;
        public List<String> images;
    }

    public static class LineUtils {
        /**
         * Returns an empty list for null input; otherwise each line becomes one LineDto in the
         * same order.
         */
        public static List<LineDto> toDtoList(List<PurchaseLineVo> lines) {
            List<LineDto> list = new ArrayList<LineDto>();
            if (lines == null) {
                return list;
            }
            for (PurchaseLineVo vo : lines) {
                LineDto dto = new LineDto();
                dto.purchaseId = vo.serverId;
                // A line with no type leaves typeId at 0 and typeName null.
                if (vo.type != null) {
                    dto.typeId = vo.type.id;
                    dto.typeName = vo.type.name;
                }
                dto.date = vo.date;
                dto.money = vo.money;
                dto.description = vo.description;
                // Assigns the same list object, so later changes to the line's images also show in
                // the DTO.
                dto.images = vo.images;
                list.add(dto);
            }
            return list;
        }
    }
}
