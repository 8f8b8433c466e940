/*
 * Tests CustomerService against the local database and the server rule, reading every callback
 * through Await, which blocks until the given number of results arrive and returns the last one.
 * setUp logs in, sets login_pid to ME, and clears the stored customers and permissions so each
 * test starts empty. Customers come either through createCustomer, where the server and the
 * duplicate check take part, or through stored, which writes rows straight into the DAO with a
 * chosen owner, times and labels. Calls that answer first locally and then from the net use
 * Await(2), and the tests read results at index 0 for local and index 1 for net.
 */
package com.garsadex.pocket.customer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.constants.CustomerSortType;
import com.garsadex.pocket.customer.dao.CustomerDaoImpl;
import com.garsadex.pocket.customer.net.CustomerListResponse;
import com.garsadex.pocket.customer.net.SimilarCustomerResponse;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.vo.CustomerDetailVo;
import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.garsadex.pocket.customer.vo.CustomerSaveResult;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType;
import com.garsadex.pocket.legwork.service.LegWorkPermissionService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Customers in the local store: creating with the duplicate check, the "mine" list with label
 * filter, sorting and paging, and the customers other people own that a permission lets me see.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {

    /**
     * Written as login_pid in setUp; owner ids, isPrincipal and isBoss in the assertions are
     * compared against it.
     */
    private static final long ME = 100;

    /** New customers are stored once the server has taken them. */
    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void setUp() throws Exception {
        // The login runs first and login_pid is set afterwards, so ME is the value in place when
        // the tests run.
        JobTestSupport.logInOverNet("admin@garsadex.example", "Admin@123");
        MoaApplication.getInstance().getPreferences().saveLong("login_pid", ME);
        DaoProvider.getDao(Customer.class).deleteBuilder().delete();
        DaoProvider.getDao(LegWorkPermission.class).deleteBuilder().delete();
    }

    /**
     * Builds a customer with one named contact; a null mobile gives that contact a null mobiles
     * list, not an empty one.
     */
    private static Customer customer(String name, String mobile) {
        Customer c = new Customer();
        c.name = name;
        c.contacts = new ArrayList<Customer.CusContact>();
        Customer.CusContact cc = new Customer.CusContact();
        cc.name = "联系人";
        cc.mobiles = mobile == null ? null : Arrays.asList(mobile);
        c.contacts.add(cc);
        return c;
    }

    /**
     * Waits for one result and returns it whether it is an error or not, so callers check isError
     * or cast data themselves.
     */
    private static ResultCallback.CallbackResult<?> create(Customer c, boolean force) throws Exception {
        Await await = new Await();
        CustomerService.createCustomer(c, force, await);
        return await.await();
    }

    /**
     * Builds one parent label with its children, e.g. labels(7, 71) gives parent 7 named "分类7"
     * with the single child 71 named "标签71".
     */
    private static CustomerLabelDoc labels(long parent, long... children) {
        CustomerLabelDoc doc = new CustomerLabelDoc();
        CustomerLabelDoc.CustomerLabelRecord record = new CustomerLabelDoc.CustomerLabelRecord();
        record.customerLabel = new CustomerLabelDoc.CustomerLabel(parent, "分类" + parent);
        for (long child : children) {
            CustomerLabelDoc.CustomerLabelRecord r = new CustomerLabelDoc.CustomerLabelRecord();
            r.customerLabel = new CustomerLabelDoc.CustomerLabel(child, "标签" + child);
            record.childCustomerLabels.add(r);
        }
        doc.labelRecords.add(record);
        return doc;
    }

    /** Stores a customer owned by someone as it would arrive in the store. */
    private static Customer stored(long serverId, String name, long principal, long createTime, long followTime,
                                   CustomerLabelDoc labels) throws Exception {
        // Writes straight through the DAO, so neither the server nor the duplicate check takes
        // part.
        Customer c = customer(name, null);
        c.serverId = serverId;
        c.principalId = principal;
        c.createTime = createTime;
        c.followTime = followTime;
        c.labelDoc = labels;
        // An empty followIds list is set explicitly rather than left unset.
        c.followIds = new ArrayList<Long>();
        CustomerDaoImpl.dao.insertOrUpdate(c);
        return c;
    }

    @Test
    public void newCustomerIsMineAndSameNameConflicts() throws Exception {
        ResultCallback.CallbackResult<?> first = create(customer("星河贸易", "13800000001"), false);
        assertFalse(first.isError);
        CustomerSaveResult saved = (CustomerSaveResult) first.data;
        assertNull(saved.conflict);
        Customer stored = CustomerService.getCustomer(saved.sid);
        assertEquals("星河贸易", stored.name);
        assertEquals(ME, stored.principalId);
        assertEquals("13800000001", stored.contacts.get(0).mobiles.get(0));

        // Same name with other case and spaces: a conflict, nothing new stored.
        CustomerSaveResult again = (CustomerSaveResult) create(customer(" 星河贸易 ", null), false).data;
        // A name with surrounding spaces is still expected to match the first customer by name.
        assertNotNull(again.conflict);
        assertEquals(SimilarCustomerResponse.MatchType.NAME, again.conflict.items.get(0).matchType);
        // The conflict points back at the first customer through its server id, which is the sid
        // the first save returned.
        assertEquals(saved.sid, again.conflict.items.get(0).customerLine.serverId);
        // The refused create left the table with only the first row.
        assertEquals(1, CustomerDaoImpl.dao.queryAll().size());

        // "Create anyway" stores it and answers with its list row.
        CustomerLineVo line = (CustomerLineVo) create(customer("星河贸易", null), true).data;
        // With force set, the duplicate is stored and gets a larger server id than the first one.
        assertTrue(line.serverId > saved.sid);
        assertTrue(line.isPrincipal);
        assertEquals(2, CustomerDaoImpl.dao.queryAll().size());
    }

    @Test
    public void sameMobileConflictsAndEmptyNameIsRefused() throws Exception {
        create(customer("甲公司", "13900000002"), false);
        // The leading space in the mobile is expected to be ignored when matching, and the keyword
        // below comes back trimmed.
        CustomerSaveResult res = (CustomerSaveResult) create(customer("乙公司", " 13900000002"), false).data;
        assertEquals(SimilarCustomerResponse.MatchType.MOBILE, res.conflict.items.get(0).matchType);
        assertEquals("13900000002", res.conflict.items.get(0).keyword);

        // A name of only spaces is an error, and neither it nor the conflicting customer adds a
        // row, so one row remains.
        assertTrue(create(customer("  ", null), false).isError);
        assertEquals(1, CustomerDaoImpl.dao.queryAll().size());
    }

    @Test
    public void filterKeepsMineWithChosenLabelsSortedAndPaged() throws Exception {
        // By create time, newest first, the rows sort B 3000, C 2000, A 1000, giving ids 2, 3, 1;
        // D belongs to owner 200 and is left out of "mine".
        stored(1, "A", ME, 1000, 0, labels(7, 71));
        stored(2, "B", ME, 3000, 500, labels(7, 72));
        stored(3, "C", ME, 2000, 900, labels(7, 71, 72));
        stored(4, "D", 200, 4000, 0, labels(7, 71));   // someone else's

        Await all = new Await();
        CustomerService.filterCustomers(0, null, 10, new CustomerLabelDoc(), CustomerSortType.CREATE_TIME, null, all);
        CustomerListResponse rsp = (CustomerListResponse) all.await().data;
        assertEquals(3, rsp.totalCount);
        // totalCount 3 confirms that D, owned by 200, is not counted.
        assertEquals(Arrays.asList(2L, 3L, 1L), ids(rsp));

        Await label = new Await();
        // Label 71 keeps A and C (D is not mine); by last follow time C 900 comes before A 0,
        // giving 3, 1.
        CustomerService.filterCustomers(0, null, 10, labels(7, 71), CustomerSortType.LAST_FOLLOW_TIME, null, label);
        assertEquals(Arrays.asList(3L, 1L), ids((CustomerListResponse) label.await().data));

        Await page = new Await();
        // Of the order 2, 3, 1, a first argument of 2 with size 1 is expected to return 3, the
        // second entry.
        CustomerService.filterCustomers(2, null, 1, new CustomerLabelDoc(), CustomerSortType.CREATE_TIME, null, page);
        assertEquals(Arrays.asList(3L), ids((CustomerListResponse) page.await().data));
    }

    @Test
    public void listSendsLocalThenNetPages() throws Exception {
        stored(1, "A", ME, 1000, 0, null);
        stored(2, "B", ME, 2000, 0, null);
        // Two results are expected: the local one, then the net one.
        Await await = new Await(2);
        CustomerService.loadCustomers(0, 0, 1, (DataCallback) await, false);
        await.await();
        assertEquals(DataCallback.ResultSource.LOCALE, ((DataCallback.DataResult<?>) await.results.get(0)).source);
        assertEquals(DataCallback.ResultSource.NET, ((DataCallback.DataResult<?>) await.results.get(1)).source);
        CustomerListResponse rsp = (CustomerListResponse) await.results.get(1).data;
        assertEquals(2, rsp.totalCount);
        // The net page holds only customer 2, the newer of the two, while totalCount still reports
        // both.
        assertEquals(Arrays.asList(2L), ids(rsp));
    }

    @Test
    public void viewableCustomersFollowThePermission() throws Exception {
        stored(1, "mine", ME, 1000, 0, null);
        stored(2, "of 200", 200, 2000, 0, null);
        stored(3, "of 300", 300, 3000, 0, null);

        // Without a permission, the net result lists no one; the test's own customer is not among
        // the viewable ones.
        Await none = new Await(2);
        CustomerService.loadViewableCustomers(0, 10, none, false);
        none.await();
        assertEquals(0, ((java.util.List<?>) none.results.get(1).data).size());

        LegWorkPermission p = new LegWorkPermission();
        p.contactId = ME;
        p.type = PermissionType.PERMISSION_CUSTOMER.name();
        // The permission gives ME sight of owner 200 only, so customer 2 becomes viewable and
        // customer 3 does not.
        p.memberIds = Arrays.asList(200L);
        LegWorkPermissionService.INSTANCE.savePermission(p);

        Await some = new Await(2);
        CustomerService.loadViewableCustomers(0, 10, some, false);
        some.await();
        assertEquals(Arrays.asList(2L), ids((java.util.List<CustomerLineVo>) some.results.get(1).data));

        Await info = new Await();
        CustomerService.requestPermissionInfo(info, PermissionType.PERMISSION_CUSTOMER);
        // With one member granted, the reported permission level is expected to be 1.
        assertEquals(1, ((CustomerService.PermissionInfo) info.await().data).level);

        Await may = new Await();
        CustomerService.checkPermission(2, may);
        assertEquals(Boolean.TRUE, may.await().data);
        Await mayNot = new Await();
        CustomerService.checkPermission(3, mayNot);
        // Customer 3 belongs to owner 300, who is outside the permission, so the check answers
        // false.
        assertEquals(Boolean.FALSE, mayNot.await().data);
    }

    @Test
    public void nearbyCountsLocatedCustomersWithinRadius() throws Exception {
        Customer center = stored(1, "中心", ME, 1000, 0, null);
        center.latitude = 30.0;
        center.longitude = 120.0;
        // Saved again so the coordinates set after stored reach the database.
        CustomerDaoImpl.dao.insertOrUpdate(center);
        Customer near = stored(2, "近", 200, 1000, 0, null);
        // 0.01 degree of latitude is about 1.11 km, inside the 5000 radius used below; 0.1 degree
        // is about 11.1 km, outside it.
        near.latitude = 30.01;   // about 1.1 km north
        near.longitude = 120.0;
        CustomerDaoImpl.dao.insertOrUpdate(near);
        Customer far = stored(3, "远", 200, 1000, 0, null);
        far.latitude = 30.1;     // about 11 km north
        far.longitude = 120.0;
        CustomerDaoImpl.dao.insertOrUpdate(far);
        // A customer without coordinates must not be counted.
        stored(4, "无位置", 200, 1000, 0, null);

        Await count = new Await();
        CustomerService.queryNearCount(5000, 1, count);
        // Only one customer is expected within the radius; the far one and the unlocated one are
        // not counted.
        assertEquals(1, count.await().data);
    }

    private static java.util.List<Long> ids(CustomerListResponse rsp) {
        return ids(rsp.customers);
    }

    /**
     * Keeps the list order, so the assertions also check sorting.
     */
    private static java.util.List<Long> ids(java.util.List<CustomerLineVo> customers) {
        java.util.List<Long> ids = new ArrayList<Long>();
        for (CustomerLineVo vo : customers) {
            ids.add(vo.serverId);
        }
        return ids;
    }

    @Test
    public void detailIsLocalThenNetAndMarksDeletedCustomers() throws Exception {
        Customer c = stored(9, "明远科技", ME, 1000, 0, null);
        // Marked deleted and saved again so the detail must report it rather than hide it.
        c.isDelete = com.garsadex.pocket.common.pojo.IsDelete.YES;
        CustomerDaoImpl.dao.insertOrUpdate(c);

        Await detail = new Await(2);
        CustomerService.getCustomerDetail(9, detail, false);
        detail.await();
        // The second result is the net answer, read after both have arrived.
        CustomerDetailVo vo = (CustomerDetailVo) detail.results.get(1).data;
        assertEquals("明远科技", vo.name);
        // isBoss is true because the stored owner is ME.
        assertTrue(vo.isBoss);
        assertTrue(vo.deleted);

        Await missing = new Await(2);
        // No customer with this id was stored, so the last result is expected to be an error.
        CustomerService.getCustomerDetail(404, missing, false);
        assertTrue(missing.await().isError);
    }
}
