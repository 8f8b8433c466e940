/*
 * Turns a server PB_Legwork into a LegWork marked NORMAL, so every converted visit counts as
 * submitted rather than as a draft.
 */
package com.garsadex.pocket.legwork.converter;

import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.protobuf.PB_Legwork;

/**
 * 外勤: 协议消息转本地对象
 */
public class LegWorkConverter {

    public static LegWork fromProto(PB_Legwork pb) {
        LegWork lw = new LegWork();
        lw.serverId = pb.id == null ? 0 : pb.id;
        lw.createdBy = pb.created_by == null ? null : String.valueOf(pb.created_by);
        lw.customerId = pb.customer_id == null ? 0 : pb.customer_id;
        lw.lwtime = pb.lwtime == null ? 0 : pb.lwtime;
        lw.content = pb.content;
        lw.locationTimes = pb.location_times == null ? 0 : pb.location_times;
        lw.dataType = LegWork.DataType.NORMAL;
        // A position is set only when both coordinates are present, though the address may still
        // be null. Without it mapPosition stays null and pack later stores zeros.
        if (pb.lat != null && pb.lon != null) {
            lw.mapPosition = new MapPosition(pb.lat, pb.lon, pb.mapaddr);
        }
        return lw;
    }
}
