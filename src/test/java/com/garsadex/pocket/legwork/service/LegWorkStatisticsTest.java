/*
 * Creates visits through LegWorkService under two accounts, then checks the server's per-person
 * statistics for a time range, one person per page, and one person's visit list after a cursor id.
 * Later pages reuse the queryKey returned with the first page.
 */
package com.garsadex.pocket.legwork.service;

import static org.junit.Assert.assertEquals;

import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.customer.service.Await;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.vo.LegworkStatVo;
import com.garsadex.pocket.legwork.vo.LegworkVo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Visit statistics per person within a day or month range, a page at a time, and one person's visit
 * list after a cursor, as the server counts the visits submitted.
 */
@RunWith(RobolectricTestRunner.class)
public class LegWorkStatisticsTest {

    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Creates a visit at the given time for whoever is logged in and returns its server id, taken
     * from the result's data.
     */
    private static long visit(long time) throws Exception {
        LegWork lw = new LegWork();
        lw.lwtime = time;
        lw.content = "拜访";
        Await created = new Await();
        LegWorkService.create(lw, created);
        return (Long) created.await().data;
    }

    @Test
    public void countsPerPersonInRangeMostFirstPagedAndListedAfterTheCursor() throws Exception {
        // Trace: the first account (10002 in the asserts) makes one visit at 1000; account 10001
        // makes visits at 1500, 2000 and 9000. The range 1000..2999 holds 1000, 1500 and 2000, so
        // totalCount is 3 and personCount is 2. With a page size of 1, page 0 is 10001 with 2
        // visits and nextPage 1; page 1 is 10002 with nextPage 0, marking the last page.
        JobTestSupport.logInOverNet("lina@garsadex.example", "Lina@2024");
        visit(1000);
        JobTestSupport.logInOverNet("admin@garsadex.example", "Admin@123");
        long first = visit(1500);
        long second = visit(2000);
        visit(9000);  // outside the range

        Await page0 = new Await();
        // The first call passes a null query key.
        LegWorkService.queryStatistics(null, 1000, 2999, Arrays.asList(0L), 0, 1, page0);
        LegworkStatVo stat = (LegworkStatVo) page0.await().data;
        assertEquals(3, stat.totalCount);
        assertEquals(2, stat.personCount);
        assertEquals(10001, stat.items.get(0).contactSid);
        assertEquals(2, stat.items.get(0).count);
        assertEquals(1, stat.nextPage);
        Await page1 = new Await();
        // The queryKey returned with page 0 is passed back to fetch page 1 of the same query.
        LegWorkService.queryStatistics(stat.queryKey, 1000, 2999, Arrays.asList(0L), 1, 1, page1);
        stat = (LegworkStatVo) page1.await().data;
        assertEquals(10002, stat.items.get(0).contactSid);
        assertEquals(0, stat.nextPage);

        Await after = new Await();
        // For 10001 in 0..5000, with cursor second (time 2000) and a limit of 2, only the older
        // visit first (1500) follows; 9000 is outside the range.
        LegWorkService.queryPersonalLegworks(10001, 0, 5000, 2, second, false, after);
        List<LegworkVo> rest = (List<LegworkVo>) after.await().list;
        assertEquals(1, rest.size());
        assertEquals(first, rest.get(0).serverId);
    }
}
