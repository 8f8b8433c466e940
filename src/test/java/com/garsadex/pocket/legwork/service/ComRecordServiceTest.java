/*
 * Runs ComRecordService and LegWorkService against a StandInServer and the local ORMLite tables.
 * Each test starts logged in with the person id set to ME and the ComRecord and LegWork tables
 * empty. Records are made through the service, while visits are written straight through the DAO.
 * The tests then check the merged customer timeline, its paging and count, deletion, draft listing
 * and the location-mode setting. Every asynchronous call goes through an Await, and await() blocks
 * until the expected number of callback results has arrived.
 */
package com.garsadex.pocket.legwork.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.customer.service.Await;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.pojo.LocationMode;
import com.garsadex.pocket.legwork.service.ComRecordService.LegworkRecordType;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;
import com.garsadex.pocket.legwork.vo.LegworkVo;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A customer's timeline of follow-up records and visits, visit drafts, and the legwork
 * location-mode setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ComRecordServiceTest {

    /**
     * Person id written as login_pid in setUp and as createdBy by the record and visit helpers, so
     * every row built here belongs to the logged-in person.
     */
    private static final long ME = 10001;

    @Rule
    public final StandInServer server = new StandInServer();
    /**
     * Customer id given to every record and visit the helpers build, and the id the timeline and
     * count queries ask for.
     */
    private static final long CUSTOMER = 55;

    @Before
    public void setUp() throws Exception {
        // The network login comes first, and login_pid is saved after it, so the stored pid is ME
        // when the test body runs.
        JobTestSupport.logInOverNet("admin@garsadex.example", "Admin@123");
        MoaApplication.getInstance().getPreferences().saveLong("login_pid", ME);
        // Both tables are emptied so that sizes and counts in each test see only the rows that
        // test makes.
        DaoProvider.getDao(ComRecord.class).deleteBuilder().delete();
        DaoProvider.getDao(LegWork.class).deleteBuilder().delete();
    }

    /**
     * Builds an unsaved ComRecord; nothing is stored until it is passed to create().
     */
    private static ComRecord record(String content, long time) {
        ComRecord r = new ComRecord();
        r.setContent(content);
        r.setCreatedTime(time);
        r.setCreatedBy(String.valueOf(ME));
        r.setCustomerId(CUSTOMER);
        return r;
    }

    /**
     * Writes a visit straight into the local LegWork table, without the service or the server.
     * pack() runs on the filled fields before the row is created, and the draft test later calls
     * unpack() on the same object.
     */
    private static LegWork visit(long time, LegWork.DataType type) throws Exception {
        LegWork lw = new LegWork();
        lw.createdBy = String.valueOf(ME);
        lw.customerId = CUSTOMER;
        lw.lwtime = time;
        lw.dataType = type;
        lw.pack();
        Dao<LegWork, Integer> dao = DaoProvider.getDao(LegWork.class);
        dao.create(lw);
        return lw;
    }

    /**
     * Runs ComRecordService.create with a one-result Await and returns that result; callers check
     * isError, and data holds the new record's Long id.
     */
    private static ResultCallback.CallbackResult<?> create(ComRecord r) throws Exception {
        Await await = new Await();
        ComRecordService.create(r, await);
        return await.await();
    }

    /**
     * Trace: records at 1000 and 3000, a normal visit at 2000 and a draft visit at 4000. Newest
     * first gives draft 4000, record 3000, visit 2000, record 1000, which are the four index
     * checks below.
     */
    @Test
    public void timelineMergesRecordsAndVisitsNewestFirst() throws Exception {
        assertFalse(create(record("电话沟通", 1000)).isError);
        assertFalse(create(record("上门演示", 3000)).isError);
        visit(2000, LegWork.DataType.NORMAL);
        visit(4000, LegWork.DataType.DRAFT);

        // queryComRecords delivers two results, so the Await waits for two, and the list is read
        // from the second.
        Await await = new Await(2);
        ComRecordService.queryComRecords(CUSTOMER, 0, 10, await);
        await.await();
        DataCallback.DataResult<?> net = (DataCallback.DataResult<?>) await.results.get(1);
        List<ComRecordLineVo> lines = (List<ComRecordLineVo>) net.list;
        assertEquals(4, lines.size());
        assertEquals(LegworkRecordType.LEGWORK_DRAFT, lines.get(0).type);
        assertEquals("上门演示", lines.get(1).content);
        assertEquals(LegworkRecordType.LEGWORK, lines.get(2).type);
        assertEquals(LegworkRecordType.TALK, lines.get(3).type);

        // The next page starts after the given row.
        Await page = new Await();
        // The id of the row at index 1 (the record at 3000) is the cursor, which leaves the two
        // older rows at 2000 and 1000.
        ComRecordService.queryComRecords(CUSTOMER, lines.get(1).id, 10, page);
        assertEquals(2, page.await().list.size());

        // Drafts are not counted.
        Await count = new Await();
        // Expected 3 = two records plus the one normal visit; the draft at 4000 is not counted.
        ComRecordService.queryComRecordCount(CUSTOMER, count);
        assertEquals(3, count.await().data);
    }

    @Test
    public void emptyRecordIsRefusedAndDeletedRecordIsGone() throws Exception {
        // Content of only spaces counts as empty and comes back as an error.
        assertTrue(create(record("   ", 1000)).isError);

        // The successful create returns the record's id in data, and that id is the sid
        // deleteRecord needs.
        long sid = (Long) create(record("报价", 1000)).data;
        Await del = new Await();
        ComRecordService.deleteRecord(LegworkRecordType.TALK, CUSTOMER, sid, del);
        assertFalse(del.await().isError);
        Await again = new Await();
        // Deleting the same sid a second time reports an error.
        ComRecordService.deleteRecord(LegworkRecordType.TALK, CUSTOMER, sid, again);
        assertTrue(again.await().isError);
    }

    @Test
    public void draftsAreListedUntilTheVisitIsSubmitted() throws Exception {
        // Signing in without a position is refused; with one it leaves a draft.
        LegWork noPlace = new LegWork();
        noPlace.createdBy = String.valueOf(ME);
        Await refused = new Await();
        // This visit has no customer and no map position, so it is refused.
        LegWorkService.addLegWork(noPlace, refused);
        assertTrue(refused.await().isError);
        LegWork signIn = new LegWork();
        signIn.createdBy = String.valueOf(ME);
        signIn.customerId = CUSTOMER;
        signIn.lwtime = 4000;
        signIn.mapPosition = new MapPosition(30.0, 120.0, "杭州");
        Await signed = new Await();
        LegWorkService.addLegWork(signIn, signed);
        assertFalse(signed.await().isError);
        // Emptying the LegWork table here means the listing below sees only the draft written
        // next, so it expects exactly one.
        DaoProvider.getDao(LegWork.class).deleteBuilder().delete();

        LegWork draft = visit(5000, LegWork.DataType.DRAFT);
        Await drafts = new Await();
        LegWorkService.getLegWorkDrafts(drafts);
        assertEquals(1, ((List<LegworkVo>) drafts.await().data).size());

        // unpack() undoes the pack() from visit() before the draft is submitted through the
        // service; the positive id in data marks success, after which no draft is listed.
        draft.unpack();
        Await created = new Await();
        LegWorkService.create(draft, created);
        assertTrue((Long) created.await().data > 0);
        Await none = new Await();
        LegWorkService.getLegWorkDrafts(none);
        assertTrue(((List<LegworkVo>) none.await().data).isEmpty());
    }

    @Test
    public void locationModeKeepsOnlyOneOrTwoSteps() throws Exception {
        // locationTime 1 is accepted and 5 is refused. The later load still returns 1, so the
        // refused call left the saved mode unchanged.
        LocationMode two = new LocationMode();
        two.locationTime = 1;
        Await set = new Await();
        LegWorkService.setLocationMode(two, set);
        assertFalse(set.await().isError);

        LocationMode bad = new LocationMode();
        bad.locationTime = 5;
        Await refused = new Await();
        LegWorkService.setLocationMode(bad, refused);
        assertTrue(refused.await().isError);

        final Await load = new Await();
        // loadLocationMode takes a LoadCallback, so an anonymous one forwards its result into the
        // Await.
        LegWorkService.loadLocationMode(new LoadCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                load.onResult(result);
            }
        });
        assertEquals(1, ((LocationMode) load.await().data).locationTime);
    }
}
