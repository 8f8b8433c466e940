/*
 * Turns per-department statistics into display rows, looking up each department locally through
 * GroupService and keeping the raw id and total beside it.
 */
package com.garsadex.pocket.subscribe.vo;

import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.subscribe.model.response.PersonStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * 按部门统计的一行; group 为本地没有的部门时为 null
 */
public class GroupStatisticsLineVo {

    public long groupId;

    public Group group;

    public int total;

    public static class Converter {
        /**
         * A null input yields an empty list, never null; the output keeps the input order, with
         * one row per entry.
         */
        public static List<GroupStatisticsLineVo> convert(List<PersonStatistics> statistics) {
            List<GroupStatisticsLineVo> list = new ArrayList<GroupStatisticsLineVo>();
            if (statistics != null) {
                // One service instance is created per call and reused for every lookup in the
                // loop.
                GroupService groupService = new GroupService();
                for (PersonStatistics ps : statistics) {
                    GroupStatisticsLineVo vo = new GroupStatisticsLineVo();
                    vo.groupId = ps.id;
                    vo.group = groupService.getGroup(ps.id);
                    vo.total = ps.total;
                    list.add(vo);
                }
            }
            return list;
        }
    }
}
