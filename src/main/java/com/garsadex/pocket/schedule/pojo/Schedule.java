/*
 * Defines an ORMLite entity stored in table t_schedule. Fields marked with @DatabaseField map to
 * columns. Fields without the annotation, such as attachments, contactIds, groupIds, repeatDays
 * and the excluded ids, are held only in memory. Equality and hashing use only serverId, so an
 * instance represents one server-side schedule.
 */
package com.garsadex.pocket.schedule.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.AttachmentVO;
import com.garsadex.pocket.common.pojo.BaseModel;

import java.util.List;

/**
 * 日程po
 */
@DatabaseTable(tableName = "t_schedule")
public class Schedule extends BaseModel {
    /**
     * 日程服务器Id
     */
    @DatabaseField(columnName = "server_id")
    public long serverId;

    /**
     * 服务器版本号，同步时带上以便服务器只回变化的日程
     */
    @DatabaseField(columnName = "version")
    public int version;

    /**
     * 本地所属用户与客户端类型
     */
    @DatabaseField(columnName = "own_id")
    public long ownId;

    /**
     * Stored in the client_id column; holds the client type that goes with ownId.
     */
    @DatabaseField(columnName = "client_id")
    public long clientId;

    /**
     * 关联对象的服务器id（如客户）
     */
    @DatabaseField(columnName = "relate_server_id")
    public long relateServerId;

    /**
     * 创建人、创建时间入库（列 created_by / created_time，值即 BaseModel 的 createdBy / createdTime）
     */
    @DatabaseField(columnName = "created_by", useGetSet = true)
    private String creator;

    /**
     * Like creator, this column is read and written through the field's getter and setter, because
     * useGetSet = true.
     */
    @DatabaseField(columnName = "created_time", useGetSet = true)
    private long creationTime;

    // 关联模块
    @DatabaseField(columnName = "relate_module")
    public int relateModule;

    /**
     * 内容
     */
    @DatabaseField(columnName = "json_attachments")
    public String jsonAttachments;

    public List<Attachment> attachments;

    /**
     * 附件信息
     */
    public AttachmentVO attachmentVo;

    /**
     * 重复类型
     */
    @DatabaseField(columnName = "repeat_type")
    public int repeatType;

    /**
     * 开始时间
     */
    @DatabaseField(columnName = "begin_time")
    public long beginTime;

    /**
     * 结束时间，默认为开始时间的下一天
     */
    @DatabaseField(columnName = "end_time")
    public long endTime;

    /**
     * 下次提醒时间
     */
    @DatabaseField(columnName = "next_schedule_time")
    public long nextScheduleTime;

    /**
     * 上次提醒时间
     */
    @DatabaseField(columnName = "last_schedule_time")
    public long lastScheduleTime;

    /**
     * 上次唤醒时间
     */
    @DatabaseField(columnName = "last_awoke_time")
    public long lastAwokeTime;

    /**
     * 重复结束时间 不重复的话等于结束时间， 否则等于用户设置的日期
     */
    @DatabaseField(columnName = "repeat_end_time")
    public long repeatEndTime;

    /**
     * 通知的相关客户(id)
     */
    public List<Long> contactIds;

    /**
     * 通知的相关群(id)
     */
    public List<Long> groupIds;

    /**
     * Not stored. In ScheduleVo.toVoList, the contact with this id is taken out of the
     * related-contacts list and becomes relatedContact.
     */
    public Long excludedContactId;

    /**
     * Not stored. In ScheduleVo.toVoList, the group with this id is taken out of the
     * related-groups list and becomes relatedGroup.
     */
    public Long excludedGroupId;


    /**
     * 提醒时间
     */
    @DatabaseField(columnName = "remind_time")
    public long remindTime;

    /**
     * String column for the reminded users; contactIds is the in-memory list form.
     */
    @DatabaseField(columnName = "remind_pids")
    public String remindPidsStr;// 提醒用户

    /**
     * String column for the reminded groups; groupIds is the in-memory list form.
     */
    @DatabaseField(columnName = "remind_gids")
    public String remindGidsStr;// 提醒群
    /**
     * 重复间隔周期
     */
    @DatabaseField(columnName = "repeat_frequency")
    public int repeatFrequency;

    /**
     * 重复日期 时间类型为“周”、“月”时有意义
     */
    public List<Integer> repeatDays;

    /**
     * 序列化的repeatDays
     */
    @DatabaseField(columnName = "repeated_days")
    public String repeatingDaysStr;

    /**
     * 有效标志
     */
    @DatabaseField(columnName = "valid")
    public boolean valid;

    /**
     * 退出状态
     */
    @DatabaseField(columnName = "quit_status")
    public int quitStatus;

    /**
     * 按服务器id判断相等
     */
    @Override
    public boolean equals(Object o) {
        // Equality depends only on serverId, so any two schedules that both still have serverId 0
        // compare equal.
        return this == o || o instanceof Schedule && this.serverId == ((Schedule) o).serverId;
    }

    /**
     * 实现时要严格遵守 hashcode规则
     */
    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of serverId together, the same way Long.hashCode does,
        // which keeps it consistent with equals.
        return (int) (this.serverId ^ (this.serverId >>> 32));
    }

}
