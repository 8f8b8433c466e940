/*
 * Exercises the customer settings service against the test server: label categories and their
 * children, the field switches with custom properties, and SMS mass texting with its purchased
 * balance. setUp logs in as the admin, stores ME as the login pid, and empties the customer_config
 * preferences and the customer table, so each test starts from nothing it did not make itself. The
 * service reports through callbacks; an Await collects each result, and the run helper wraps a
 * loader call, so every assertion reads the result of the call just before it.
 */
package com.garsadex.pocket.customer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.dao.CustomerDaoImpl;
import com.garsadex.pocket.customer.net.DomainSmsPrerequisiteRsp;
import com.garsadex.pocket.customer.net.SmsSendResult;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.pojo.CustomerAttr;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.pojo.CustomerProperty;
import com.garsadex.pocket.customer.vo.CustomerAttrVo;
import com.garsadex.pocket.db.DaoProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.CustomerHandlers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Company customer settings: label categories, field switches, and SMS mass texting with its
 * paid balance (unpaid unless a test pays a store order).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerSettingsTest {

    /**
     * Saved as the login pid in setUp and set as principal of every customer the customer helper
     * inserts.
     */
    private static final long ME = 10001;

    /**
     * Gives each test its own server; server.get() reaches it for registering handlers, store
     * purchases and SMS rules.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void setUp() throws Exception {
        // Logs in over the network first; the pid is written afterwards, so ME is what stays under
        // login_pid whatever the login stored.
        JobTestSupport.logInOverNet("admin@garsadex.example", "Admin@123");
        MoaApplication.getInstance().getPreferences().saveLong("login_pid", ME);
        // Clears the customer_config preferences so nothing a previous test stored there is read
        // back.
        MoaApplication.getInstance().getSharedPreferences("customer_config", Context.MODE_PRIVATE).edit().clear().commit();
        // Deletes every Customer row, so the mass texting test sends to exactly the two customers
        // it inserts.
        DaoProvider.getDao(Customer.class).deleteBuilder().delete();
    }

    /**
     * Builds an unsaved category: the parent and each child get id -1, the children keep the given
     * order, and repeated child names are kept as given.
     */
    private static CustomerLabelDoc.CustomerLabelRecord category(String name, String... children) {
        CustomerLabelDoc.CustomerLabelRecord r = new CustomerLabelDoc.CustomerLabelRecord();
        r.customerLabel = new CustomerLabelDoc.CustomerLabel(-1, name);
        for (String c : children) {
            CustomerLabelDoc.CustomerLabelRecord child = new CustomerLabelDoc.CustomerLabelRecord();
            child.customerLabel = new CustomerLabelDoc.CustomerLabel(-1, c);
            r.childCustomerLabels.add(child);
        }
        return r;
    }

    /**
     * Hands the call a LoadCallback that forwards its result to an Await and returns what await()
     * yields, so a loader can be used in one expression such as run(LABELS).data.
     */
    private static ResultCallback.CallbackResult<?> run(LoadCallbackCall call) throws Exception {
        final Await await = new Await();
        call.run(new LoadCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                await.onResult(result);
            }
        });
        return await.await();
    }

    /**
     * Lets the one run helper serve both loadLabels and loadCustomerAttrs.
     */
    private interface LoadCallbackCall {
        void run(LoadCallback callback);
    }

    /**
     * Reused after each save and rename to read back what the server now holds.
     */
    private static final LoadCallbackCall LABELS = new LoadCallbackCall() {
        @Override
        public void run(LoadCallback callback) {
            CustomerService.loadLabels(callback);
        }
    };

    @Test
    public void labelCategoriesGetIdsAndRefuseDuplicateNames() throws Exception {
        Await first = new Await();
        CustomerService.saveLabelRecord(category("行业", "制造", "零售"), first);
        CustomerLabelDoc.CustomerLabelRecord saved = (CustomerLabelDoc.CustomerLabelRecord) first.await().data;
        // The saved record comes back with ids over 0 for the parent and for its children; the
        // second child is checked here.
        assertTrue(saved.customerLabel.id > 0);
        assertTrue(saved.childCustomerLabels.get(1).customerLabel.id > 0);

        Await same = new Await();
        // A second category under an existing name is refused even with different children.
        CustomerService.saveLabelRecord(category("行业", "金融"), same);
        assertTrue(same.await().isError);
        Await dupChild = new Await();
        // Two children with the same name inside one category are refused as well.
        CustomerService.saveLabelRecord(category("规模", "大", "大"), dupChild);
        assertTrue(dupChild.await().isError);

        // Only the first category is stored, so neither refused save left anything behind.
        CustomerLabelDoc doc = (CustomerLabelDoc) run(LABELS).data;
        assertEquals(1, doc.labelRecords.size());

        // Renaming keeps the ids; deleting twice fails the second time.
        saved.customerLabel.name = "所属行业";
        Await modify = new Await();
        // The same saved record, with its ids, is sent back with the new name.
        CustomerService.modifyLabel(saved, modify);
        assertFalse(modify.await().isError);
        assertEquals("所属行业", ((CustomerLabelDoc) run(LABELS).data).labelRecords.get(0).customerLabel.name);
        Await del = new Await();
        CustomerService.deleteLabel(saved.customerLabel.id, del);
        assertFalse(del.await().isError);
        Await again = new Await();
        // The id was already deleted, so this second delete reports an error.
        CustomerService.deleteLabel(saved.customerLabel.id, again);
        assertTrue(again.await().isError);
    }

    @Test
    public void aCategoryTheServerSendsWithoutLabelsLoads() throws Exception {
        // Replaces the label reply with one category whose childCustomerLabels is null.
        server.get().register(com.garsadex.pocket.common.codes.ActionCodes.CUSTOMER_LABELS_GET, true, new server.Handler() {
            public byte[] handle(server.Session s, byte[] body) {
                return "{\"result\":0,\"labels\":{\"labelRecords\":[{\"customerLabel\":{\"id\":3,\"name\":\"行业\"},\"childCustomerLabels\":null}]}}"
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8);
            }
        });
        // A null child list from the server loads as an empty list.
        assertTrue(((CustomerLabelDoc) run(LABELS).data).labelRecords.get(0).childCustomerLabels.isEmpty());
    }

    @Test
    public void fieldSwitchesAndPropertiesAreKept() throws Exception {
        CustomerAttrVo vo = (CustomerAttrVo) run(new LoadCallbackCall() {
            @Override
            public void run(LoadCallback callback) {
                CustomerService.loadCustomerAttrs(callback);
            }
        }).data;
        // Customer name and contact name can not be switched off.
        assertEquals("名称", vo.attrs.get(0).name);
        // Index 0 is the customer name; disable 1 there and at index 4 marks the fields that
        // cannot be switched off.
        assertEquals(1, vo.attrs.get(0).disable);
        assertEquals(1, vo.attrs.get(4).disable);
        CustomerAttr address = vo.attrs.get(1);
        assertEquals("地址", address.name);
        // Switched off only in the loaded object; it reaches the server through the saves below.
        address.onOff = 0;

        // One copy of the list serves both the refused and the accepted save.
        List<CustomerAttr> attrs = new ArrayList<CustomerAttr>(vo.attrs);
        CustomerProperty p = new CustomerProperty();
        p.name = "来源";
        p.ownerType = 0;
        CustomerProperty dup = new CustomerProperty();
        dup.name = "来源";
        dup.ownerType = 0;
        Await refused = new Await();
        // Two properties with the same name and ownerType 0 refuse the whole save.
        CustomerService.saveCustomerAttrs(attrs, Arrays.asList(p, dup), refused);
        assertTrue(refused.await().isError);

        Await saved = new Await();
        CustomerService.saveCustomerAttrs(attrs, Arrays.asList(p), saved);
        CustomerAttrVo after = (CustomerAttrVo) saved.await().data;
        // The address switch set to 0 is kept, and the new property comes back with an id over 0.
        assertEquals(0, after.attrs.get(1).onOff);
        assertEquals("来源", after.customerProperties.get(0).name);
        assertTrue(after.customerProperties.get(0).id > 0);
    }

    /**
     * Inserts a customer with one contact holding one mobile, so each call adds one receiver.
     */
    private static Customer customer(long sid, String mobile) throws Exception {
        Customer c = new Customer();
        c.serverId = sid;
        c.name = "客户" + sid;
        c.principalId = ME;
        c.contacts = new ArrayList<Customer.CusContact>();
        Customer.CusContact cc = new Customer.CusContact();
        cc.mobiles = Arrays.asList(mobile);
        c.contacts.add(cc);
        CustomerDaoImpl.dao.insertOrUpdate(c);
        return c;
    }

    /**
     * Sends the content with an empty CustomerLabelDoc and returns the SmsSendResult the callback
     * delivered.
     */
    private static SmsSendResult send(String content) throws Exception {
        Await await = new Await();
        CustomerService.sendMassTexting(content, new CustomerLabelDoc(), 1, null, await, false);
        return (SmsSendResult) await.await().data;
    }

    @Test
    public void massTextingIsUnpaidUntilBoughtAndCountsSmsWithTheSign() throws Exception {
        Await check = new Await();
        CustomerService2.checkSmsPrerequisite(check, true);
        // Status 2 before anything is bought; after the purchase below the status is 1.
        assertEquals(2, ((DomainSmsPrerequisiteRsp) check.await().data).status);

        customer(1, "13800000001");
        customer(2, "13800000002");
        // Two receivers and nothing bought: the send is refused as insufficient.
        assertTrue(send("您好").isSmsInsufficient());

        // 100 messages bought in the store (the test's own call pays); the account's rules: a 6-character sign, 10 per SMS.
        JobTestSupport.buyInStore(server.get(), "11", 100);
        // The account's sign, the characters per message, and the forbidden word.
        CustomerHandlers.of(server.get()).setSmsRules("【星河贸易】", 10, "发票");
        Await ok = new Await();
        CustomerService2.checkSmsPrerequisite(ok, true);
        assertEquals(1, ((DomainSmsPrerequisiteRsp) ok.await().data).status);

        // Content that contains the forbidden word is flagged instead of sent.
        assertTrue(send("可开发票").hasForbiddenWords());
        // 5 characters plus the 6 of the sign need 2 messages each, 4 for two receivers.
        SmsSendResult result = send("新品已上架");
        assertTrue(result.isSuccess());
        assertEquals(4, result.needCount);
        Await left = new Await();
        CustomerService2.getRemainingSmsCount(left, true);
        // The 4 messages of the send are taken from the 100 bought: 100 − 4 = 96.
        assertEquals(96L, left.await().data);
    }
}
