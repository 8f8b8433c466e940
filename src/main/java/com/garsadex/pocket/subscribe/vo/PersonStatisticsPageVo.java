/*
 * Builds one page of per-person rows, resolving each id to a contact through ContactService, plus
 * a grand total summed over a separate full list so the total also covers people outside the shown
 * page.
 */
package com.garsadex.pocket.subscribe.vo;

import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.subscribe.model.response.PersonStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * 按人统计的一页, 以及全部人员的新增总数
 */
public class PersonStatisticsPageVo {

    public List<PersonStatisticsLineVo> lines;

    public Integer total;

    public static class Converter {
        /**
         * page 为这一页的人员, all 为全部人员 (用来求总数)
         */
        public static PersonStatisticsPageVo convert(List<PersonStatistics> page, List<PersonStatistics> all) {
            PersonStatisticsPageVo pageVo = new PersonStatisticsPageVo();
            // lines is always non-null, so a null page gives an empty list.
            pageVo.lines = new ArrayList<PersonStatisticsLineVo>();
            if (page != null) {
                for (PersonStatistics ps : page) {
                    PersonStatisticsLineVo vo = new PersonStatisticsLineVo();
                    vo.personId = ps.id;
                    vo.contact = ContactService.getContact(ps.id);
                    vo.total = ps.total;
                    pageVo.lines.add(vo);
                }
            }
            // Sums every entry of all, not of page; for example, totals 3, 5 and 2 give 10, and a
            // null all gives 0.
            int total = 0;
            if (all != null) {
                for (PersonStatistics ps : all) {
                    total += ps.total;
                }
            }
            pageVo.total = total;
            return pageVo;
        }
    }
}
