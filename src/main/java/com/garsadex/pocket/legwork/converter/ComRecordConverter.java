/*
 * Builds a ComRecord from a PB_CusTalk message. Each missing numeric field maps to 0 and a missing
 * creator maps to null, and the attachments are copied into Attachment objects.
 */
package com.garsadex.pocket.legwork.converter;

import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_CusTalk;

import java.util.ArrayList;
import java.util.List;

/**
 * 跟进记录: 协议消息转本地对象
 */
public class ComRecordConverter {

    public static ComRecord fromProto(PB_CusTalk pb) {
        ComRecord r = new ComRecord();
        // Boxed protobuf fields are null when absent. A serverId of 0 means the record has no
        // server id, and ComRecordDbHelper.save inserts such a record as a new row.
        r.setServerId(pb.id == null ? 0 : pb.id);
        r.setCustomerId(pb.customer_id == null ? 0 : pb.customer_id);
        r.setSalesId(pb.sales_id == null ? 0 : pb.sales_id);
        r.setContent(pb.content);
        // The numeric creator id is kept as text, e.g. 1024 becomes "1024".
        r.setCreatedBy(pb.created_by == null ? null : String.valueOf(pb.created_by));
        r.setCreatedTime(pb.created_time == null ? 0 : pb.created_time);
        // The list is always set, even when the message has no attachments, so getAttachments is
        // non-null after this method.
        List<Attachment> attachments = new ArrayList<Attachment>();
        if (pb.attachments != null) {
            for (PB_Attachment a : pb.attachments) {
                // Null entries in the message list are dropped rather than turned into empty
                // attachments.
                if (a == null) {
                    continue;
                }
                Attachment att = new Attachment();
                att.attachId = a.id == null ? 0 : a.id;
                att.attachName = a.name;
                att.attachType = a.type == null ? 0 : a.type;
                att.attachSize = a.size == null ? 0 : a.size;
                // Byte fields are copied out to plain arrays, and absent ones stay null.
                att.attachInfo = a.typeinfo == null ? null : a.typeinfo.toByteArray();
                att.attachValue = a.value == null ? null : a.value.toByteArray();
                attachments.add(att);
            }
        }
        r.setAttachments(attachments);
        return r;
    }
}
