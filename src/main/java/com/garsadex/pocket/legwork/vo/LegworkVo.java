/*
 * Represents one row of the field-visit list, built from a LegWork plus a contact supplied by the
 * caller. Rows sort newest first, and equals and hashCode rest on serverId alone.
 */
package com.garsadex.pocket.legwork.vo;

import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 外勤列表的一行
 */
public class LegworkVo implements Comparable<LegworkVo> {

    /** 本地记录ID */
    public int id;
    public long serverId;
    /** 外勤人 */
    public Contact contact;
    public long customerId;
    /** 签到时间 */
    public long lwtime;
    public String content;
    /** 是否为草稿(只签到未提交) */
    public boolean draft;
    /** 已标记(已读/已点评) */
    public boolean marked;
    /** 翻页游标: 取下一页时带上最后一行的此值 */
    public long cursorId;

    public static LegworkVo fromLegWork(LegWork lw, Contact contact) {
        LegworkVo vo = new LegworkVo();
        vo.id = lw.id;
        vo.serverId = lw.serverId;
        // The cursor starts as the server id, so paging continues from the last row's server id.
        vo.cursorId = lw.serverId;
        vo.contact = contact;
        vo.customerId = lw.customerId;
        vo.lwtime = lw.lwtime;
        vo.content = lw.content;
        vo.draft = lw.dataType == LegWork.DataType.DRAFT;
        return vo;
    }

    /**
     * 由近到远(签到时间倒序), 同一时间按服务端ID倒序; 与 queryPersonalLegworks 的顺序一致
     */
    @Override
    public int compareTo(LegworkVo other) {
        if (lwtime != other.lwtime) {
            return lwtime > other.lwtime ? -1 : 1;
        }
        // With equal times, serverIds 9 and 5 order as 9 then 5; compareTo returns 0 only when
        // both time and server id match.
        return serverId == other.serverId ? 0 : (serverId > other.serverId ? -1 : 1);
    }

    /** 同一条外勤(服务端ID相同) */
    @Override
    public boolean equals(Object o) {
        return o instanceof LegworkVo && ((LegworkVo) o).serverId == serverId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit serverId into 32 bits as Long.hashCode does, so rows that are equal by
        // serverId hash alike.
        return (int) (serverId ^ (serverId >>> 32));
    }
}
