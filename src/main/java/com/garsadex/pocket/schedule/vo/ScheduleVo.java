/*
 * Holds one schedule in the form a list item displays, with contact and group ids already resolved
 * to Contact and Group objects. It can be passed between components through Android Parcels.
 * toVoList builds these items from Schedule entities together with the full contact and group
 * lists. The related contacts and groups are filled in, and the excluded contact or group is
 * pulled out into its own field. Equality and hashing use only serverId, so one server-side
 * schedule counts as one item.
 */
package com.garsadex.pocket.schedule.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.common.pojo.AttachmentVO;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.utils.filter.ContactIdFilter;
import com.garsadex.pocket.utils.filter.GroupIdFilter;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表日程
 */
public class ScheduleVo implements Parcelable {
    /**
     * 日程服务器id
     */
    public long serverId;

    /**
     * 附件
     */
    public AttachmentVO attachment;

    /**
     * 下次提醒时间
     */
    public long nextScheduleTime;

    /**
     * 上次提醒时间
     */
    public long lastScheduleTime;

    /**
     * 有效标志
     */
    public boolean valid;

    /**
     * 关联的客户
     */
    public List<Contact> contacts;

    /**
     * 关联的群组
     */
    public List<Group> groups;

    /**
     * 重复类型
     */
    public int repeatType;

    /**
     * 重复间隔周期
     */
    public int repeatFrequency;

    /**
     * 重复日期，时间类型为“周”、“月”时有意义
     */
    public List<Integer> repeatDays;

    /**
     * 重复结束时间
     */
    public long repeatEndTime;

    /**
     * 创建人
     */
    public Contact creator;

    /**
     * 退出状态
     */
    public int quitStatus;

    /**
     * 所关联的客户，当关联客户时才有内容
     */
    public Contact relatedContact;

    /**
     * 所关联的分群，当关联分群时才有内容
     */
    public Group relatedGroup;

    public ScheduleVo() {
    }

    /**
     * Copies the scalar fields from the schedule and turns the attachment list into one
     * AttachmentVO. The lists and Contact/Group objects are assigned by reference.
     */
    public ScheduleVo(Schedule schedule, List<Contact> contacts, List<Group> groups,
                      Contact creator, Contact relatedContact, Group relatedGroup) {
        this.serverId = schedule.serverId;
        this.attachment = AttachmentVO.parse(schedule.attachments);
        this.nextScheduleTime = schedule.nextScheduleTime;
        this.lastScheduleTime = schedule.lastScheduleTime;
        this.valid = schedule.valid;
        this.contacts = contacts;
        this.groups = groups;
        this.repeatType = schedule.repeatType;
        this.repeatFrequency = schedule.repeatFrequency;
        this.repeatDays = schedule.repeatDays;
        this.repeatEndTime = schedule.repeatEndTime;
        this.creator = creator;
        this.quitStatus = schedule.quitStatus;
        this.relatedContact = relatedContact;
        this.relatedGroup = relatedGroup;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. A new field has to be added
     * at the same position in both methods, or every later field is read wrongly.
     */
    protected ScheduleVo(Parcel in) {
        serverId = in.readLong();
        attachment = in.readParcelable(AttachmentVO.class.getClassLoader());
        nextScheduleTime = in.readLong();
        lastScheduleTime = in.readLong();
        // valid travels as one byte: 1 for true, 0 for false.
        valid = in.readByte() != 0;
        contacts = in.createTypedArrayList(Contact.CREATOR);
        groups = in.createTypedArrayList(Group.CREATOR);
        repeatType = in.readInt();
        repeatFrequency = in.readInt();
        // The repeat days are written with writeList, so they are read back with the Integer class
        // loader.
        repeatDays = in.readArrayList(Integer.class.getClassLoader());
        repeatEndTime = in.readLong();
        creator = in.readParcelable(Contact.class.getClassLoader());
        quitStatus = in.readInt();
        relatedContact = in.readParcelable(Contact.class.getClassLoader());
        relatedGroup = in.readParcelable(Group.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(serverId);
        dest.writeParcelable(attachment, flags);
        dest.writeLong(nextScheduleTime);
        dest.writeLong(lastScheduleTime);
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeTypedList(contacts);
        dest.writeTypedList(groups);
        dest.writeInt(repeatType);
        dest.writeInt(repeatFrequency);
        dest.writeList(repeatDays);
        dest.writeLong(repeatEndTime);
        dest.writeParcelable(creator, flags);
        dest.writeInt(quitStatus);
        dest.writeParcelable(relatedContact, flags);
        dest.writeParcelable(relatedGroup, flags);
    }

    public static final Creator<ScheduleVo> CREATOR = new Creator<ScheduleVo>() {
        @Override
        public ScheduleVo createFromParcel(Parcel in) {
            return new ScheduleVo(in);
        }

        @Override
        public ScheduleVo[] newArray(int size) {
            return new ScheduleVo[size];
        }
    };

    /**
     * Returns null, not an empty list, when schedules is null. Null entries are skipped, so the
     * result can be shorter than the input.
     */
    public static List<ScheduleVo> toVoList(List<Schedule> schedules, List<Contact> contacts, List<Group> groups) {
        List<ScheduleVo> retScheduleVos = null;

        if (schedules != null) {
            retScheduleVos = new ArrayList<>();

            // Each filter is reused for every lookup: its id is set right before each findFirst
            // call.
            ContactIdFilter contactIdFilter = new ContactIdFilter();
            GroupIdFilter groupIdFilter = new GroupIdFilter();

            for (Schedule oneSchedule : schedules) {
                if (oneSchedule != null) {
                    List<Contact> oneRelateContacts = null;
                    List<Group> oneRelateGroups = null;
                    Contact oneCreator = null;
                    Contact oneRelatedContact = null;
                    Group oneRelatedGroup = null;

                    // If contacts is null, the creator, the related contacts and the related
                    // contact all stay null for every schedule.
                    if (contacts != null) {
                        // 创建人
                        if (oneSchedule.createdBy != null) {
                            try {
                                // createdBy holds the creator's id as text; if it does not parse
                                // as a long, the exception is ignored and the creator stays null.
                                contactIdFilter.id = Long.parseLong(oneSchedule.createdBy);
                                oneCreator = CollectionUtils.findFirst(contacts, contactIdFilter);
                            } catch (Exception ex) {

                            }
                        }

                        // 关联人
                        if (oneSchedule.contactIds != null) {
                            oneRelateContacts = new ArrayList<>();
                            for (Long oneContactId : oneSchedule.contactIds) {
                                if (oneContactId == null) {
                                    continue;
                                }
                                contactIdFilter.id = oneContactId;
                                Contact findContact = CollectionUtils.findFirst(contacts, contactIdFilter);
                                if (findContact != null) {
                                    // Ids that have no match in contacts are dropped. The id equal
                                    // to excludedContactId becomes relatedContact instead of
                                    // joining the list. For example, ids [5, 7] with excluded 7,
                                    // both found, give a list holding contact 5 and a
                                    // relatedContact of 7. An id listed twice is added twice.
                                    if (oneSchedule.excludedContactId == null || oneSchedule.excludedContactId.longValue() != oneContactId.longValue()) {
                                        oneRelateContacts.add(findContact);
                                    } else {
                                        oneRelatedContact = findContact;
                                    }
                                }
                            }
                        }
                    }
                    // Groups are resolved only when both the group list and the schedule's
                    // groupIds are present; otherwise the related-groups list stays null. Excluded
                    // groups follow the same rule as contacts.
                    if (groups != null && oneSchedule.groupIds != null) {
                        oneRelateGroups = new ArrayList<>();
                        for (Long oneGroupId : oneSchedule.groupIds) {
                            if (oneGroupId == null) {
                                continue;
                            }
                            groupIdFilter.id = oneGroupId;
                            Group findGroup = CollectionUtils.findFirst(groups, groupIdFilter);
                            if (findGroup != null) {
                                if (oneSchedule.excludedGroupId == null || oneSchedule.excludedGroupId.longValue() != oneGroupId.longValue()) {
                                    oneRelateGroups.add(findGroup);
                                } else {
                                    oneRelatedGroup = findGroup;
                                }
                            }
                        }
                    }

                    retScheduleVos.add(new ScheduleVo(oneSchedule, oneRelateContacts, oneRelateGroups, oneCreator, oneRelatedContact, oneRelatedGroup));
                }
            }
        }

        return retScheduleVos;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares serverId only; hashCode folds the same value, so the two stay
        // consistent.
        if (o != null && o instanceof ScheduleVo) {
            return this.serverId == ((ScheduleVo) o).serverId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int) (serverId ^ (serverId >>> 32));
    }

}
