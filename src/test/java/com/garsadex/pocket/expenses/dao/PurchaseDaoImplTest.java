/*
 * Tests for PurchaseDaoImpl, run under Robolectric. Before each test, the Purchase table is
 * emptied, an id is saved under "login_pid", and the dao singleton is fetched. Each row comes from
 * one helper that fills in server id, client flag, date and amount. The helper also sets SUCCESS
 * status and version 1, so a test changes only the fields it checks.
 */
package com.garsadex.pocket.expenses.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.expenses.pojo.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The local purchase store that expense reports pick their lines from: sync matches rows by
 * server id or by the client flag, pages newest first by (purchase date, server id), deletes in
 * batches and counts the synced, unused rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDaoImplTest {

    /**
     * Saved under the "login_pid" preference in setUp, before the dao is obtained.
     */
    private static final long ME = 100;

    private PurchaseDaoImpl dao;

    @Before
    public void setUp() throws Exception {
        MoaApplication.getInstance().getPreferences().saveLong("login_pid", ME);
        // Deleting every row first makes exact counts, such as countPurchases() == 2, depend only
        // on the current test.
        DaoProvider.getDao(Purchase.class).deleteBuilder().delete();
        dao = (PurchaseDaoImpl) PurchaseDaoImpl.getInstance();
    }

    /**
     * Defaults are SUCCESS and version 1; tests override sendStatus or version when the case needs
     * it.
     */
    private static Purchase purchase(long serverId, String flag, long date, double amount) {
        Purchase p = new Purchase();
        p.serverId = serverId;
        p.appFlagId = flag;
        p.purchaseDate = date;
        p.amount = amount;
        p.sendStatus = SendStatus.SUCCESS;
        p.version = 1;
        return p;
    }

    @Test
    public void syncUpdatesTheRowCreatedLocallyInsteadOfAddingOne() throws Exception {
        Purchase local = purchase(0, "flag-1", 1000, 12.5);
        local.sendStatus = SendStatus.SENDING;
        // A locally created row: server id 0, status SENDING, client flag "flag-1".
        dao.insertOrUpdate(local, 0, true);

        // Server id 7 carries "flag-1", so it lands on the local row and its amount goes from 12.5
        // to 30. Server id 8 with "flag-2" is new, which gives 2 rows, not 3.
        assertTrue(dao.batchInsertOrUpdate(Arrays.asList(purchase(7, "flag-1", 1000, 30), purchase(8, "flag-2", 900, 5))));

        List<Purchase> rows = DaoProvider.getDao(Purchase.class).queryForAll();
        assertEquals(2, rows.size());
        Purchase synced = dao.queryByServerIdOrAppId(7, null);
        // The same primary id proves the local row was updated rather than a new one inserted.
        assertEquals(local.id, synced.id);
        assertEquals(30, synced.amount, 0.001);
        assertEquals(2, dao.countPurchases());
    }

    @Test
    public void sameVersionWithOtherSendStatusIsSkipped() throws Exception {
        dao.insertOrUpdate(purchase(7, "f", 1000, 10), 7, true);
        Purchase again = purchase(7, "f", 1000, 99);
        again.sendStatus = SendStatus.FAILURE;
        // Same version 1 but status FAILURE: the stored amount stays 10, not 99.
        dao.insertOrUpdate(again, 7, true);
        assertEquals(10, dao.queryByServerIdOrAppId(7, "f").amount, 0.001);

        // A higher version is accepted, so the same object now overwrites the amount with 99.
        again.version = 2;
        dao.insertOrUpdate(again, 7, true);
        assertEquals(99, dao.queryByServerIdOrAppId(7, "f").amount, 0.001);
    }

    @Test
    public void pagesNewestFirstByDateThenServerId() throws Exception {
        dao.batchInsertOrUpdate(Arrays.asList(purchase(50, "a", 1000, 1), purchase(40, "b", 1000, 2),
                purchase(60, "c", 900, 3), purchase(70, "d", 1100, 4)));

        // Newest first by date, then server id: (1100,70), (1000,50), (1000,40), (900,60). A limit
        // of 2 takes 70 and 50.
        List<Purchase> first = dao.queryByPage(0, 0, 2);
        assertEquals(2, first.size());
        assertEquals(70, first.get(0).serverId);
        assertEquals(50, first.get(1).serverId);

        // The cursor (1000, 50) is the last row of the first page. Reading continues after it with
        // 40, then 60. A limit of 0 returns nothing.
        List<Purchase> next = dao.queryByPage(1000, 50, 10);
        assertEquals(2, next.size());
        assertEquals(40, next.get(0).serverId);
        assertEquals(60, next.get(1).serverId);
        assertEquals(0, dao.queryByPage(0, 0, 0).size());
    }

    @Test
    public void batchDeleteRemovesOnlyTheGivenServerIds() throws Exception {
        dao.batchInsertOrUpdate(Arrays.asList(purchase(1, "a", 1, 1), purchase(2, "b", 2, 1), purchase(3, "c", 3, 1)));
        dao.batchDelete(Arrays.asList(1L, 3L));
        assertEquals(1, dao.countPurchases());
        // Only server id 2 survives; a limit of -1 still returns it.
        assertEquals(2, dao.queryByPage(0, 0, -1).get(0).serverId);
    }
}
