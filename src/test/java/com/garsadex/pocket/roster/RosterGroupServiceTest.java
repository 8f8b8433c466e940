/*
 * Seeds a small department tree and one membership, then asks checkParentDepartment whether person
 * 10002 falls under any of the listed departments. The answer is the matching department id in
 * far_gid, or null when none matches.
 */
package com.garsadex.pocket.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.ContactRelatedType;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Whether a person falls under chosen departments, directly or through a sub-department.
 */
@RunWith(RobolectricTestRunner.class)
public class RosterGroupServiceTest {

    @Before
    public void seed() throws Exception {
        // Both tables are emptied so that only the tree and the membership below exist.
        DaoProvider.getDao(ContactGroup.class).deleteBuilder().delete();
        DaoProvider.getDao(Group.class).deleteBuilder().delete();
        // Tree: 1 is the root with parent 0, 2 and 3 sit under 1, and 4 sits under 2.
        GroupManager.dao.saveGroup(dept(1, 0));
        GroupManager.dao.saveGroup(dept(2, 1));
        GroupManager.dao.saveGroup(dept(4, 2));
        GroupManager.dao.saveGroup(dept(3, 1));
        // Person 10002 is a direct member of department 4 only.
        ContactGroup cg = new ContactGroup();
        cg.contactServerId = 10002;
        cg.relatedSId = 4;
        cg.type = ContactRelatedType.Related_Organ;
        new GroupMemberDao().insertContactGroup(cg);
    }

    private static Group dept(long id, long parent) {
        Group g = new Group();
        g.serverId = id;
        g.pid = parent;
        g.type = GroupType.ORGAN;
        return g;
    }

    @Test
    public void ancestorDepartmentContainsPerson() {
        RosterGroupService service = new RosterGroupService();
        // For the list [3, 2], 3 is not above 4, but 2 is the parent of 4, so far_gid is 2. With
        // [3] alone nothing matches. Person 10009 has no membership, so even the root 1 gives
        // null.
        assertEquals(Long.valueOf(2), service.checkParentDepartment(Arrays.asList(3L, 2L), 10002).far_gid);
        assertNull(service.checkParentDepartment(Arrays.asList(3L), 10002).far_gid);
        assertNull(service.checkParentDepartment(Arrays.asList(1L), 10009).far_gid);
    }
}
