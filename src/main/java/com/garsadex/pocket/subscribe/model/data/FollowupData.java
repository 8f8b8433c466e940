/*
 * A plain data holder with public fields and no logic; callers fill and read both lists and the
 * read point directly.
 */
package com.garsadex.pocket.subscribe.model.data;

import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.pojo.LegWork;

import java.util.List;

/**
 * 同事的跟进动态: 外勤与跟进记录, 以及已读到的时间点
 */
public class FollowupData {

    public List<LegWork> legworks;

    public List<ComRecord> records;

    public long readPointTime;
}
