/*
 * A plain holder that pairs protobuf follow-up talk messages with protobuf legwork messages; a
 * list stays null until it is set.
 */
package com.garsadex.pocket.subscribe.model.response;

import com.garsadex.pocket.protobuf.PB_CusTalk;
import com.garsadex.pocket.protobuf.PB_Legwork;

import java.util.List;

/**
 * 一页新增跟进: 跟进记录与外勤拜访
 */
public class ComRecordStatistics {

    public List<PB_CusTalk> comRecords;

    public List<PB_Legwork> legWorks;
}
