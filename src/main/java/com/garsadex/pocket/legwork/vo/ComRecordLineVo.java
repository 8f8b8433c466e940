/*
 * Turns follow-up records and field-visit entries into one serializable row type for a timeline,
 * then merges both kinds into a single list. Builder.fromRecord and Builder.fromLegWork each fill
 * a fresh row. Each also looks up the creator's contact by the id parsed from the created-by
 * value. merge calls them for every input item and sorts the result newest first by recordTime.
 * Record rows carry text and attachments, while field-visit rows carry sign-in and sign-out
 * positions and times.
 */
package com.garsadex.pocket.legwork.vo;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.service.ComRecordService.LegworkRecordType;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 客户/销售机会动态时间线的一行: 跟进记录或外勤
 */
public class ComRecordLineVo implements java.io.Serializable {

    /** 记录ID(跟进记录或外勤的 serverId) */
    public long id;
    /**
     * Always copies the source's server id, so it differs from id only for draft field visits,
     * where id holds the local id.
     */
    public long serverId;
    public LegworkRecordType type;
    public Contact contact;
    public long contactPid;
    public String content;
    public long recordTime;
    /** 签到位置 */
    public MapPosition position;
    /** 所属客户的位置 */
    public MapPosition customerPosition;
    public MapPosition signOutPosition;
    public long signOutTime;
    public int commentCount;
    public ImJsonParser.ImVoiceOrMedia voice;
    /**
     * Both lists start empty rather than null, so fromRecord can append without checks and callers
     * can iterate rows that have none.
     */
    public List<ImJsonParser.ImPictureOrFile> pictures = new ArrayList<ImJsonParser.ImPictureOrFile>();
    public List<Attachment> attachments = new ArrayList<Attachment>();

    /**
     * 由跟进记录和外勤生成时间线行
     */
    public static class Builder {

        public static ComRecordLineVo fromRecord(ComRecord r) {
            ComRecordLineVo vo = new ComRecordLineVo();
            vo.id = r.getServerId();
            vo.serverId = r.getServerId();
            vo.type = LegworkRecordType.TALK;
            vo.content = r.getContent();
            vo.recordTime = r.getCreatedTime();
            // Each row costs one contact lookup, keyed by the id parsed from the record's
            // created-by value.
            vo.contactPid = LegWorkService.parseId(r.getCreatedBy());
            vo.contact = ContactService.getContact(vo.contactPid);
            if (r.getAttachments() != null) {
                // Every attachment is kept in attachments, but only those the converter turns into
                // a non-null picture or file entry also go into pictures, so pictures can be
                // shorter than attachments.
                vo.attachments.addAll(r.getAttachments());
                for (Attachment a : r.getAttachments()) {
                    ImJsonParser.ImPictureOrFile picture = AttachmentConverter.toPictureOrFile(a);
                    if (picture != null) {
                        vo.pictures.add(picture);
                    }
                }
            }
            return vo;
        }

        /** 草稿以本地ID为行ID */
        public static ComRecordLineVo fromLegWork(LegWork lw) {
            ComRecordLineVo vo = new ComRecordLineVo();
            boolean draft = lw.dataType == LegWork.DataType.DRAFT;
            // A draft with local id 7 gets row id 7, while serverId below still copies
            // lw.serverId.
            vo.id = draft ? lw.id : lw.serverId;
            vo.serverId = lw.serverId;
            vo.type = draft ? LegworkRecordType.LEGWORK_DRAFT : LegworkRecordType.LEGWORK;
            vo.content = lw.content;
            vo.recordTime = lw.lwtime;
            // The position objects are the source's own references, not copies.
            vo.position = lw.mapPosition;
            vo.signOutTime = lw.signOutTime;
            vo.signOutPosition = lw.signOutPosition;
            vo.contactPid = LegWorkService.parseId(lw.createdBy);
            vo.contact = ContactService.getContact(vo.contactPid);
            return vo;
        }

        /**
         * 合并成一条时间线, 按时间由近到远
         */
        public static List<ComRecordLineVo> merge(List<ComRecord> records, List<LegWork> legworks) {
            List<ComRecordLineVo> lines = new ArrayList<ComRecordLineVo>();
            // A null list counts as empty, so merge(null, null) returns an empty list.
            if (records != null) {
                for (ComRecord r : records) {
                    lines.add(fromRecord(r));
                }
            }
            if (legworks != null) {
                for (LegWork lw : legworks) {
                    lines.add(fromLegWork(lw));
                }
            }
            // Ordering is descending by recordTime, so times 300, 100, 200 come out as 300, 200,
            // 100. Collections.sort is stable, so rows with equal times keep insertion order:
            // records first, then field visits, each in input order.
            Collections.sort(lines, new Comparator<ComRecordLineVo>() {
                @Override
                public int compare(ComRecordLineVo a, ComRecordLineVo b) {
                    return a.recordTime == b.recordTime ? 0 : (a.recordTime > b.recordTime ? -1 : 1);
                }
            });
            return lines;
        }
    }
}
