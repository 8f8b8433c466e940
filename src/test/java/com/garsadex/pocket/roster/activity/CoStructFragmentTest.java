/*
 * Seeds the local store with three departments and one person, then drives the address-book
 * fragment inside a bare FragmentActivity. The top level lists only the root department. Opening
 * it lists a back row, its two child departments and its one member. Clicking the member starts a
 * person page keyed by the contact's server id, and the back row returns to the single root row.
 */
package com.garsadex.pocket.roster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.SearchDefinition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The address book tab: browsing departments from the local store and opening a person.
 */
@RunWith(RobolectricTestRunner.class)
public class CoStructFragmentTest {

    @Before
    public void seedStore() throws Exception {
        // Empties every table the structure uses before saving, so the counts asserted below see
        // only the rows seeded here.
        DaoProvider.getDao(SearchDefinition.class).deleteBuilder().delete();
        DaoProvider.getDao(ContactGroup.class).deleteBuilder().delete();
        DaoProvider.getDao(Group.class).deleteBuilder().delete();
        DaoProvider.getDao(Contact.class).deleteBuilder().delete();
        ContactNetService.OrganResult organ = new ContactNetService.OrganResult();
        // The assertions rely on the second argument acting as the parent id: 0 makes group 1 the
        // only root, and groups 2 and 3 appear under it.
        organ.groups.add(StructureServiceTest.dept(1, 0, "总经办"));
        organ.groups.add(StructureServiceTest.dept(2, 1, "销售部"));
        organ.groups.add(StructureServiceTest.dept(3, 1, "研发部"));
        Contact boss = new Contact();
        boss.serverId = 10001;
        boss.name = "王建国";
        organ.contacts.add(boss);
        // Paired with the one contact, this puts that person in department 1, which is why he
        // shows up only after the root department is opened.
        organ.deptIds.add(1L);
        StructureService.save(organ);
    }

    /**
     * Builds a fresh row view (null convertView) for the position and reads its
     * android.R.id.text1, so the row layout must contain that id.
     */
    private static String line(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void browseIntoDepartmentAndOpenPerson() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment's views at once, and idleMain then runs the main-thread
        // work queued while it loads from the store.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CoStructFragment()).commitNow();
        com.garsadex.pocket.JobTestSupport.idleMain();

        ListView list = (ListView) activity.findViewById(R.id.co_struct_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("总经办", line(list, 0));

        // On the top level, position 0 is the root department itself; clicking it replaces the
        // list's contents and sets the title.
        list.performItemClick(null, 0, 0);
        assertEquals("总经办", ((TextView) activity.findViewById(R.id.co_struct_title)).getText().toString());
        // back row, two departments, one person
        assertEquals(4, list.getAdapter().getCount());
        // Rows inside a department: 0 is back, 1 and 2 are child departments, and the member
        // follows at 3.
        assertEquals("销售部", line(list, 1));
        assertEquals("王建国", line(list, 3));

        // Clicking the member row starts an activity whose contactId extra is the contact's
        // serverId, 10001, not a local row id.
        list.performItemClick(null, 3, 3);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(10001L, started.getLongExtra("contactId", 0));

        // Row 0 is now the back row, so the list returns to the one root department.
        list.performItemClick(null, 0, 0);
        assertEquals(1, list.getAdapter().getCount());
    }
}
