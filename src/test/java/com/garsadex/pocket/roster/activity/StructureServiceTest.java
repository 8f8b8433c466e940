/*
 * Tests StructureService.save, which stores a synced org structure: departments as ORGAN groups,
 * the people, and each person's department. Saving a second time must replace memberships and must
 * not duplicate departments. The tests also check that snapshotOf builds one department's view of
 * its child departments and direct members. Each test starts from emptied tables, and organ builds
 * the fixture, whose contacts and deptIds lists are paired by index.
 */
package com.garsadex.pocket.roster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.pojo.SearchDefinition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Saving a synced org structure: departments, people, and who belongs where.
 */
@RunWith(RobolectricTestRunner.class)
public class StructureServiceTest {

    @Before
    public void emptyTables() throws Exception {
        // Emptied before each test, so counts such as getMembers(2).size() only see rows this test
        // saved.
        DaoProvider.getDao(SearchDefinition.class).deleteBuilder().delete();
        DaoProvider.getDao(ContactGroup.class).deleteBuilder().delete();
        DaoProvider.getDao(Group.class).deleteBuilder().delete();
        DaoProvider.getDao(Contact.class).deleteBuilder().delete();
    }

    /**
     * Builds a three-department tree: 1 is the root (parent 0), and 2 and 3 sit under 1. It also
     * adds two people; the i-th entry of deptIds is the department of the i-th contact. linaDept
     * sets the second person's department, so saving again with another value moves that person.
     */
    private static ContactNetService.OrganResult organ(long linaDept) {
        ContactNetService.OrganResult organ = new ContactNetService.OrganResult();
        organ.groups.add(dept(1, 0, "总经办"));
        organ.groups.add(dept(2, 1, "销售部"));
        organ.groups.add(dept(3, 1, "研发部"));
        organ.contacts.add(person(10001, "王建国"));
        organ.deptIds.add(1L);
        organ.contacts.add(person(10002, "李娜"));
        organ.deptIds.add(linaDept);
        return organ;
    }

    /**
     * serverId is the id that another group's pid points at, so dept(2, 1, ...) makes department 2
     * a child of department 1.
     */
    static Group dept(long id, long parent, String name) {
        Group g = new Group();
        g.serverId = id;
        g.pid = parent;
        g.name = name;
        g.type = GroupType.ORGAN;
        return g;
    }

    private static Contact person(long pid, String name) {
        Contact c = new Contact();
        c.serverId = pid;
        c.name = name;
        return c;
    }

    @Test
    public void resyncMovesPeopleBetweenDepartments() throws Exception {
        // Contact 10002 starts in department 2.
        StructureService.save(organ(2));
        assertEquals(1, new GroupMemberDao().getMembers(2).size());

        // After the second save, department 2 must have no members and contact 10002 must be in 3.
        // Department 1 still has exactly two children, so saving the same tree twice does not add
        // groups.
        StructureService.save(organ(3));
        GroupMemberDao members = new GroupMemberDao();
        assertTrue(members.getMembers(2).isEmpty());
        assertEquals("李娜", members.getMembers(3).get(0).name);
        assertEquals(2, GroupManager.dao.getChildGroups(1L).size());
    }

    @Test
    public void snapshotListsChildDepartmentsAndMembers() throws Exception {
        StructureService.save(organ(2));

        // The snapshot of department 1 holds two items (child departments 2 and 3) and only its
        // direct member 10001; contact 10002 belongs to department 2 and is not listed.
        RosterSnapshot top = StructureService.snapshotOf(1);
        assertEquals("总经办", top.group.name);
        assertEquals(2, top.items.size());
        assertEquals(1, top.contacts.size());
        assertEquals(10001, top.contacts.get(0).contact.serverId);
    }
}
