/*
 * Checks the module-manager privilege queries against rows written straight into the local t_acl
 * table. The current user is fixed as contact 100, both in the saved login_pid preference and as
 * the app's current contact. Each test starts from an emptied table and a stored card for contact
 * 200, so a lookup of a module's holder can resolve to a named contact. Results that come back
 * through a callback are read with an Await.
 */
package com.garsadex.pocket.acl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.net.AclResponse;
import com.garsadex.pocket.acl.pojo.ACL;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.vo.ContactGroupInfo;
import com.garsadex.pocket.customer.service.Await;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.service.ContactService;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Module-manager privileges read from the local t_acl table: who holds one, and the company
 * admin, who holds them all.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivilegeCheckerTest {

    /**
     * Used both as login_pid and as the current contact's serverId, so only rows granted to this
     * id count as the current user's.
     */
    private static final long ME = 100;

    @Before
    public void setUp() throws Exception {
        MoaApplication.getInstance().getPreferences().saveLong("login_pid", ME);
        MoaApplication.getInstance().setCurrentContact(contact(ME, "我", PidType.PERSONAL));
        // Empties t_acl so that each test sees only the rows it grants itself.
        DaoProvider.getDao(ACL.class).deleteBuilder().delete();
        // Stores contact 200, so a holder id from an ACL row can be turned into a contact with a
        // name, as the manager assertion below expects.
        ContactService.updateContact(contact(200, "王经理", PidType.PERSONAL));
    }

    private static Contact contact(long id, String name, PidType type) {
        Contact c = new Contact();
        c.serverId = id;
        c.name = name;
        c.pidType = type;
        return c;
    }

    /**
     * Writes one ACL row through the DAO with no server call; granting the same pair twice would
     * create a second row.
     */
    private static void grant(long contactId, long moduleId) throws Exception {
        Dao<ACL, Integer> dao = DaoProvider.getDao(ACL.class);
        dao.create(new ACL(contactId, moduleId));
    }

    @Test
    public void privilegeFollowsTheAclRowsOfTheCurrentUser() throws Exception {
        // A personal user with no rows holds nothing, and a row for 200 on the store module does
        // not give contact 100 that module: privilege follows the holder id.
        assertFalse(PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_CRM));
        grant(ME, PrivilegeType.PRVLG_MNG_CRM.moduleId);
        grant(200, PrivilegeType.PRVLG_MNG_STORE.moduleId);
        assertTrue(PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_CRM));
        assertFalse(PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_STORE));
    }

    @Test
    public void companyAdminHoldsEveryPrivilege() {
        // Only pidType changes to ADMIN and no row exists, yet the expense privilege is held.
        MoaApplication.getInstance().setCurrentContact(contact(ME, "我", PidType.ADMIN));
        assertTrue(PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_EXPENSE));
    }

    @Test
    public void managerAndMembersOfAModule() throws Exception {
        // With no row for the module there is no manager; after the grant the manager is the
        // stored contact 200.
        assertNull(PrivilegeChecker.getPrivilegeManager(PrivilegeType.PRVLG_MNG_EXPENSE));
        grant(200, PrivilegeType.PRVLG_MNG_EXPENSE.moduleId);
        assertEquals("王经理", PrivilegeChecker.getPrivilegeManager(PrivilegeType.PRVLG_MNG_EXPENSE).name);

        grant(200, PrivilegeType.PRVLG_MNG_STORE.moduleId);
        Await members = new Await();
        // The members arrive through the callback as a ContactGroupInfo; exactly one contact is
        // expected, since only 200 holds the store module.
        PrivilegeChecker.loadPrivilegeMembers(PrivilegeType.PRVLG_MNG_STORE, members);
        ContactGroupInfo info = (ContactGroupInfo) members.await().data;
        assertEquals(1, info.contacts.size());
        assertEquals(200, info.contacts.get(0).serverId);

        // Module 27 (SMS senders) answered as one item of that type.
        grant(300, 27);
        grant(301, 27);
        Await acl = new Await();
        // Two holders of module 27 come back in one item, as 300 then 301, which is both the order
        // the rows were created and ascending id order.
        new AclChecker().queryAcl(27, acl);
        AclResponse rsp = (AclResponse) acl.await().data;
        assertEquals(27, rsp.items.get(0).aclType);
        assertEquals(Arrays.asList(300L, 301L), rsp.items.get(0).memberIds);
    }
}
