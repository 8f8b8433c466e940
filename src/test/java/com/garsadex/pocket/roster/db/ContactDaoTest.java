/*
 * Robolectric tests of the local roster store on SQLite. They cover ContactDao saving and lookup,
 * GroupMemberDao membership with its in-service filter, parent-to-child department lookup,
 * ContactSearchImpl keyword search, and ContactService's delete and local-presence check.
 * contact() builds every person with the same department text and an optional mobile number, and
 * join() writes one organ membership row.
 */
package com.garsadex.pocket.roster.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.ContactRelatedType;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.pojo.PhoneType;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.pojo.SearchDefinition;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.roster.service.ContactService;

import com.garsadex.pocket.db.DaoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The local contact store: contacts, department membership and the search index, on
 * Robolectric's SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDaoTest {

    /** The database stays open across tests in one run, so each test starts from empty tables. */
    @Before
    public void emptyTables() throws Exception {
        DaoProvider.getDao(SearchDefinition.class).deleteBuilder().delete();
        DaoProvider.getDao(ContactGroup.class).deleteBuilder().delete();
        DaoProvider.getDao(Group.class).deleteBuilder().delete();
        DaoProvider.getDao(Contact.class).deleteBuilder().delete();
    }

    /**
     * A null phone leaves contactBlob unset. Every contact built here gets the department text
     * 销售部, which the column2 search below relies on.
     */
    private static Contact contact(long serverId, String name, String spell, String acronym, String phone) {
        Contact c = new Contact();
        c.serverId = serverId;
        c.name = name;
        c.spell = spell;
        c.nameAcronym = acronym;
        c.pidType = PidType.PERSONAL;
        c.workStatus = WorkStatus.INIT;
        c.department = "销售部";
        if (phone != null) {
            c.contactBlob = new Contact.ContactBlob();
            c.contactBlob.phoneTypeList = new ArrayList<PhoneType>();
            c.contactBlob.phoneTypeList.add(new PhoneType("MOBILE", phone));
        }
        return c;
    }

    /**
     * Writes only the membership row. No Group row exists in the membership test, so the member
     * queries do not need the department to be stored.
     */
    private static void join(Contact c, long groupServerId) throws Exception {
        ContactGroup cg = new ContactGroup();
        cg.contactServerId = c.serverId;
        cg.relatedSId = groupServerId;
        cg.type = ContactRelatedType.Related_Organ;
        new GroupMemberDao().insertContactGroup(cg);
    }

    @Test
    public void savedContactIsFoundByServerIdAndSavingAgainOverwritesIt() throws Exception {
        ContactDao dao = new ContactDao();
        dao.saveContact(contact(10002, "李娜", "lina", "LN", "13800000002"));

        Contact changed = contact(10002, "李娜", "lina", "LN", "13900000009");
        changed.post = "销售经理";
        // Saving the same serverId again replaces the stored fields, the phone inside the blob
        // included, as the asserts below show.
        dao.saveContact(changed);

        Contact found = dao.queryByServerId(10002);
        assertNotNull(found);
        assertEquals("销售经理", found.post);
        assertEquals("13900000009", found.getContactBlob().phoneTypeList.get(0).value);
        // Ids that are not stored are ignored: two ids are asked for and one contact comes back.
        assertEquals(1, dao.queryByIds(new HashSet<Long>(Arrays.asList(10002L, 99L))).size());
        assertNull(dao.queryByServerId(99));
    }

    @Test
    public void adminIsTheContactWithTheAdminPidType() throws Exception {
        ContactDao dao = new ContactDao();
        dao.saveContact(contact(10002, "李娜", "lina", "LN", null));
        // With no ADMIN contact stored, getAdminContact answers null.
        assertNull(dao.getAdminContact());

        Contact admin = contact(10001, "王建国", "wangjianguo", "WJG", null);
        admin.pidType = PidType.ADMIN;
        dao.saveContact(admin);
        assertEquals(10001, dao.getAdminContact().serverId);
    }

    @Test
    public void departmentMembersLeaveOutThoseWhoLeft() throws Exception {
        ContactDao dao = new ContactDao();
        // saveContact returns the contact, and join() uses its serverId.
        Contact lina = dao.saveContact(contact(10002, "李娜", "lina", "LN", null));
        Contact left = contact(10004, "赵强", "zhaoqiang", "ZQ", null);
        left.workStatus = WorkStatus.LEAVE;
        dao.saveContact(left);
        Contact other = dao.saveContact(contact(10003, "张伟", "zhangwei", "ZW", null));
        join(lina, 2);
        join(left, 2);
        // listAllMembers(2) below still counts 2 (10002 and 10004), which proves the repeated join
        // added no row.
        join(lina, 2); // the same membership twice stays one row
        join(other, 3);

        GroupMemberDao members = new GroupMemberDao();
        // getMembers leaves out the LEAVE contact and returns 10002 only. listAllMembers keeps the
        // leaver, so it returns 2.
        List<Contact> inService = members.getMembers(2);
        assertEquals(1, inService.size());
        assertEquals(10002, inService.get(0).serverId);
        assertEquals(2, members.listAllMembers(2).size());
        assertTrue(members.isRelated(10002, 2));
        assertFalse(members.isRelated(10003, 2));
    }

    @Test
    public void childDepartmentsAreFoundByParent() throws Exception {
        Group sales = new Group();
        sales.serverId = 2;
        sales.pid = 1;
        sales.name = "销售部";
        sales.type = GroupType.ORGAN;
        Group rd = new Group();
        rd.serverId = 3;
        rd.pid = 1;
        rd.name = "研发部";
        rd.type = GroupType.ORGAN;
        GroupManager.dao.saveGroup(sales);
        GroupManager.dao.saveGroup(rd);
        sales.name = "销售一部";
        // Saving group 2 under a new name updates it in place, so department 1 still has two
        // children.
        GroupManager.dao.saveGroup(sales);

        assertEquals(2, new GroupManager().getChildGroups(1L).size());
        assertEquals("销售一部", GroupManager.dao.getGroup(2).name);
        assertTrue(GroupManager.dao.getChildGroups(2L).isEmpty());
    }

    @Test
    public void searchMatchesEveryKeywordInNameSpellAndPhone() throws Exception {
        ContactDao dao = new ContactDao();
        dao.saveContact(contact(10002, "李娜", "lina", "LN", "13800000002"));
        dao.saveContact(contact(10003, "张伟", "zhangwei", "ZW", "13800000003"));
        ContactSearch search = new ContactSearchImpl();

        // "LiNa" matches the stored spell "lina", so spell matching ignores case. Each result
        // carries its contact.
        List<SearchDefinition> bySpell = search.search("column1", 0, 10, null, "LiNa");
        assertEquals(1, bySpell.size());
        assertEquals(10002, bySpell.get(0).contact.serverId);
        assertEquals("李娜", bySpell.get(0).contact.name);

        // "138000000" is contained in both stored phones, so both match.
        assertEquals(2, search.search("column1", 0, 10, null, "138000000").size());
        // Keywords are combined: "zhang" with "0003" matches contact 10003. "zhang" with "0002"
        // matches nobody, because 0002 is the other contact's number.
        assertEquals(1, search.search("column1", 0, 10, null, "zhang", "0003").size());
        assertEquals(0, search.search("column1", 0, 10, null, "zhang", "0002").size());
        // The id set narrows the two phone matches to one.
        assertEquals(1, search.search("column1", 0, 10, new HashSet<Long>(Arrays.asList(10002L)), "138").size());
        // column2 holds the department text, which both contacts share.
        assertEquals(2, search.search("column2", 0, 10, null, "销售").size());
    }

    @Test
    public void deletedContactLeavesStoreAndSearch() throws Exception {
        ContactDao dao = new ContactDao();
        dao.saveContact(contact(10002, "李娜", "lina", "LN", null));
        // Deleting through ContactService must remove the contact from both the store and the
        // search index.
        ContactService.deleteByServerId(10002);

        assertNull(ContactService.getContact(10002));
        assertTrue(new ContactSearchImpl().search("column1", 0, 10, null, "lina").isEmpty());
    }

    @Test
    public void localCheckTellsWhetherEveryContactIsStored() throws Exception {
        new ContactDao().saveContact(contact(10002, "李娜", "lina", "LN", null));
        // checkLocalContacts gives 1 only when every id is stored and 0 when any is missing.
        // getContacts returns just the stored ones.
        assertEquals(1, ContactService.checkLocalContacts(new HashSet<Long>(Arrays.asList(10002L))));
        assertEquals(0, ContactService.checkLocalContacts(new HashSet<Long>(Arrays.asList(10002L, 10003L))));
        assertEquals(1, ContactService.getContacts(new HashSet<Long>(Arrays.asList(10002L, 10003L))).size());
    }
}
