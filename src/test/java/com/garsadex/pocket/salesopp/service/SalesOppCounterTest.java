/*
 * Tests SalesOppCounter with a logged-in session and the rule's server. saveSalesStages replaces
 * the company's stage list as a whole. A list containing a blank name is rejected, and none of it
 * is stored. queryCount counts a customer's opportunities in the local store, leaving out deleted
 * ones. setUp logs in and empties both local tables, so stage lists and counts start from nothing.
 */
package com.garsadex.pocket.salesopp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.customer.service.Await;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.salesopp.dao.SalesOppDao;
import com.garsadex.pocket.salesopp.dao.SalesOppDaoHelper;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.salesopp.pojo.SalesStage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sales stages of the company and the per-customer opportunity count.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesOppCounterTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void setUp() throws Exception {
        JobTestSupport.logInOverNet("admin@garsadex.example", "Admin@123");
        DaoProvider.getDao(SalesStage.class).deleteBuilder().delete();
        DaoProvider.getDao(SalesOpp.class).deleteBuilder().delete();
    }

    /**
     * Every stage built here has type -1. percent is the win rate that the stages sort by.
     */
    private static SalesStage stage(String name, double percent) {
        SalesStage s = new SalesStage();
        s.name = name;
        s.percent = percent;
        s.type = -1;
        return s;
    }

    @Test
    public void stagesAreReplacedAndSortByWinRate() throws Exception {
        Await bad = new Await();
        // One blank name fails the whole save, so the valid first stage is not kept either.
        SalesOppCounter.saveSalesStages(Arrays.asList(stage("赢单", 100), stage(" ", 30)), bad);
        assertTrue(bad.await().isError);
        assertTrue(SalesOppCounter.getSalesStages().isEmpty());

        Await ok = new Await();
        SalesOppCounter.saveSalesStages(Arrays.asList(stage("赢单", 100), stage("输单", 0), stage("报价", 60)), ok);
        ok.await();
        List<SalesStage> stages = SalesOppCounter.getSalesStages();
        // Sorting uses SalesStage's natural order, which the asserts expect to run by percent: 0,
        // then 60, then 100.
        Collections.sort(stages);
        assertEquals("输单", stages.get(0).name);
        assertEquals("报价", stages.get(1).name);
        assertEquals("赢单", stages.get(2).name);
    }

    @Test
    public void countSkipsDeletedOpportunities() throws Exception {
        List<SalesOpp> opps = new ArrayList<SalesOpp>();
        // Three opportunities for customer 7, where sid 3 is marked deleted. prepare runs on each
        // one before the batch insert.
        for (long sid = 1; sid <= 3; sid++) {
            SalesOpp o = new SalesOpp();
            o.serverId = sid;
            o.custSid = 7;
            o.isDelete = sid == 3 ? IsDelete.YES : IsDelete.NO;
            SalesOppDaoHelper.prepare(o);
            opps.add(o);
        }
        SalesOppDao.getInstance().batchInsertOrUpdate(opps);
        Await count = new Await();
        SalesOppCounter.queryCount(7, count);
        // The count arrives as a Long in data: 2, from the three saved minus the deleted one.
        assertEquals(2L, count.await().data);
    }
}
