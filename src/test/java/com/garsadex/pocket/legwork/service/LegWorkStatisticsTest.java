package com.garsadex.pocket.legwork.service;

import static org.junit.Assert.assertEquals;

import com.garsadex.pocket.customer.service.Await;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.vo.LegworkStatVo;
import com.garsadex.pocket.legwork.vo.LegworkVo;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Visit statistics per person within a day or month range, and one person's visit list.
 */
@RunWith(RobolectricTestRunner.class)
public class LegWorkStatisticsTest {

    @Before
    public void setUp() throws Exception {
        DaoProvider.getDao(LegWork.class).deleteBuilder().delete();
    }

    private static void visit(long serverId, long person, long time, LegWork.DataType type) throws Exception {
        LegWork lw = new LegWork();
        lw.serverId = serverId;
        lw.createdBy = String.valueOf(person);
        lw.lwtime = time;
        lw.dataType = type;
        lw.pack();
        Dao<LegWork, Integer> dao = DaoProvider.getDao(LegWork.class);
        dao.create(lw);
    }

    @Test
    public void countsPerPersonInRangeMostFirstAndPaged() throws Exception {
        visit(1, 100, 1000, LegWork.DataType.NORMAL);
        visit(2, 200, 1500, LegWork.DataType.NORMAL);
        visit(3, 200, 2000, LegWork.DataType.NORMAL);
        visit(4, 300, 2000, LegWork.DataType.DRAFT);   // drafts do not count
        visit(5, 300, 9000, LegWork.DataType.NORMAL);  // outside the range

        Await first = new Await();
        LegWorkService.queryStatistics(null, 1000, 2999, Arrays.asList(0L), 0, 1, first);
        LegworkStatVo page0 = (LegworkStatVo) first.await().data;
        assertEquals(3, page0.totalCount);
        assertEquals(2, page0.personCount);
        assertEquals(200, page0.items.get(0).contactSid);
        assertEquals(2, page0.items.get(0).count);
        assertEquals(1, page0.nextPage);

        Await second = new Await();
        LegWorkService.queryStatistics(page0.queryKey, 1000, 2999, Arrays.asList(0L), 1, 1, second);
        LegworkStatVo page1 = (LegworkStatVo) second.await().data;
        assertEquals(100, page1.items.get(0).contactSid);
        assertEquals(0, page1.nextPage);
    }

    @Test
    public void personalListIsNewestFirstAfterTheCursor() throws Exception {
        visit(1, 200, 1000, LegWork.DataType.NORMAL);
        visit(2, 200, 3000, LegWork.DataType.NORMAL);
        visit(3, 200, 2000, LegWork.DataType.NORMAL);
        visit(4, 100, 2500, LegWork.DataType.NORMAL);

        Await all = new Await();
        LegWorkService.queryPersonalLegworks(200, 0, 5000, 2, 0, false, all);
        List<LegworkVo> page = (List<LegworkVo>) all.await().list;
        assertEquals(2, page.size());
        assertEquals(2, page.get(0).serverId);
        assertEquals(3, page.get(1).serverId);

        Await next = new Await();
        LegWorkService.queryPersonalLegworks(200, 0, 5000, 2, 3, false, next);
        List<LegworkVo> rest = (List<LegworkVo>) next.await().list;
        assertEquals(1, rest.size());
        assertEquals(1, rest.get(0).serverId);
    }
}
