/*
 * Copies customer analysis day entries into time-list rows field by field, keeping their order.
 */
package com.garsadex.pocket.subscribe.vo;

import com.garsadex.pocket.subscribe.model.response.CustomerStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户分析时间列表的一项: 某天的报表及其是否已读
 */
public class TimeLineVo {

    public long time;

    public boolean read;

    public static class Converter {
        public static List<TimeLineVo> convert(List<CustomerStatistics> statistics) {
            // A null input gives an empty list, never null, so callers can iterate without checks.
            List<TimeLineVo> list = new ArrayList<TimeLineVo>();
            if (statistics != null) {
                for (CustomerStatistics s : statistics) {
                    TimeLineVo vo = new TimeLineVo();
                    // time is copied unchanged; no rounding to midnight happens here.
                    vo.time = s.time;
                    vo.read = s.read;
                    list.add(vo);
                }
            }
            return list;
        }
    }
}
