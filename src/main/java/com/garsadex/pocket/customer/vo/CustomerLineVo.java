/*
 * One row of the customer list, passed between Android components as a Parcelable by writing the
 * whole object as one Gson JSON string and reading it back. Converter turns Customer records into
 * rows and sets sortTime from the chosen order field. Sorter orders a row list in place by
 * distance, by last follow time or by sortTime, breaking ties by descending serverId. Rows are
 * identified by serverId alone, in both equals and hashCode.
 */
package com.garsadex.pocket.customer.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.customer.CustomerLineComparator;
import com.garsadex.pocket.customer.dao.CustomerOrderField;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 客户列表的一行. 两行 serverId 相同即相等.
 */
public class CustomerLineVo implements Parcelable {

    /**
     * Shared by writeToParcel and CREATOR, so both sides use the same field mapping.
     */
    private static final Gson GSON = new Gson();

    public static class CustomerLineContactVo {
        public String name;
        public List<String> mobiles;
        public List<String> phones;
    }

    public long id;
    public long serverId;
    public String name;
    public MapPosition location;
    public boolean isLocated;
    /** 离当前位置的距离(米), 负数表示算不出 */
    public double distance = -1;
    public boolean showDistance;
    /** 最后跟进时间, null 表示未跟进 */
    public Long followTime;
    /** 排序所用的时间, 分页时作为游标 */
    public long sortTime;
    public List<String> followNames = new ArrayList<String>();
    /** 当前用户是否是跟进人 */
    public boolean followed;
    public boolean isPrincipal;
    public boolean isRelated;
    public CustomerLabelDoc labelDoc;
    public List<CustomerLineContactVo> contacts = new ArrayList<CustomerLineContactVo>();
    /** 列表分组的标题 */
    public String sectionName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the whole object, nested lists included, as a single string and ignores flags;
        // createFromParcel reads exactly that one string back, so the two must change together.
        dest.writeString(GSON.toJson(this));
    }

    public static final Creator<CustomerLineVo> CREATOR = new Creator<CustomerLineVo>() {
        @Override
        public CustomerLineVo createFromParcel(Parcel source) {
            // Reads back the single JSON string that writeToParcel wrote and rebuilds the row with
            // Gson.
            return GSON.fromJson(source.readString(), CustomerLineVo.class);
        }

        @Override
        public CustomerLineVo[] newArray(int size) {
            return new CustomerLineVo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Only serverId is compared, so rows with different id or fields but the same serverId are
        // equal; two rows that both have serverId 0 are equal too.
        return o instanceof CustomerLineVo && ((CustomerLineVo) o).serverId == serverId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit serverId into 32 bits the way Long.hashCode does, which keeps equal
        // rows at equal hashes.
        return (int) (serverId ^ (serverId >>> 32));
    }

    public static class Sorter {

        /** 有位置的在前, 按距离由近到远 */
        @SuppressWarnings("unchecked")
        public static void sortByDistance(List<CustomerLineVo> list) {
            // The ordering described above comes entirely from CustomerLineComparator.
            Collections.sort(list, new CustomerLineComparator());
        }

        /** 按最后跟进时间由近到远, 未跟进的在后 */
        public static void sortByLastFollowTime(List<CustomerLineVo> list) {
            Collections.sort(list, new Comparator<CustomerLineVo>() {
                @Override
                public int compare(CustomerLineVo a, CustomerLineVo b) {
                    // A missing follow time becomes Long.MIN_VALUE, so unfollowed rows sink to the
                    // end of the descending order. For example, follow times 5, null and 9 sort as
                    // 9, 5, null.
                    long ta = a.followTime == null ? Long.MIN_VALUE : a.followTime;
                    long tb = b.followTime == null ? Long.MIN_VALUE : b.followTime;
                    // Uses explicit comparisons instead of subtraction, which could overflow
                    // between Long.MIN_VALUE and a positive time; equal times, such as two
                    // unfollowed rows, fall to the serverId tie-break.
                    return ta == tb ? compareServerIdDesc(a, b) : (ta > tb ? -1 : 1);
                }
            });
        }

        /** 按排序时间由近到远 */
        public static void sortByDefault(List<CustomerLineVo> list) {
            Collections.sort(list, new Comparator<CustomerLineVo>() {
                @Override
                public int compare(CustomerLineVo a, CustomerLineVo b) {
                    return a.sortTime == b.sortTime ? compareServerIdDesc(a, b) : (a.sortTime > b.sortTime ? -1 : 1);
                }
            });
        }

        static int compareServerIdDesc(CustomerLineVo a, CustomerLineVo b) {
            // The larger serverId comes first, so ids 3 and 7 sort as 7, 3; equal ids give 0.
            return a.serverId == b.serverId ? 0 : (a.serverId > b.serverId ? -1 : 1);
        }
    }

    public static class Converter {

        public static CustomerLineVo convert(Customer c, CustomerOrderField orderField) {
            CustomerLineVo vo = new CustomerLineVo();
            vo.id = c.id;
            vo.serverId = c.serverId;
            vo.name = c.name;
            vo.isLocated = c.isLocated();
            vo.location = vo.isLocated ? new MapPosition(c.latitude, c.longitude, c.addr) : null;
            // A follow time of zero or less is stored as null, which marks the row as never
            // followed.
            vo.followTime = c.followTime > 0 ? Long.valueOf(c.followTime) : null;
            // Without an order field, the creation time is used; this sortTime drives
            // sortByDefault and serves as the paging cursor.
            vo.sortTime = orderField == null ? c.createTime : orderField.timeOf(c);
            vo.labelDoc = c.labelDoc;
            if (c.contacts != null) {
                for (Customer.CusContact cc : c.contacts) {
                    CustomerLineContactVo contact = new CustomerLineContactVo();
                    contact.name = cc.name;
                    // The contact's lists are shared with the Customer, not copied, so a change
                    // made through one is seen through the other.
                    contact.mobiles = cc.mobiles;
                    contact.phones = cc.phones;
                    vo.contacts.add(contact);
                }
            }
            return vo;
        }

        public static List<CustomerLineVo> convert(List<Customer> customers, CustomerOrderField orderField) {
            // A null customer list gives an empty row list rather than null.
            List<CustomerLineVo> list = new ArrayList<CustomerLineVo>();
            if (customers != null) {
                for (Customer c : customers) {
                    list.add(convert(c, orderField));
                }
            }
            return list;
        }
    }
}
