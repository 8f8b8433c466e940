/*
 * Plain JUnit tests of ChooseSession, the chooser's selection state, with no Android runtime.
 * Contacts are told apart by serverId: every check builds a fresh Contact object with the same id
 * and expects it to match the one already selected. The tests cover order, duplicate skipping,
 * toggling, and the trim to one contact when switching to single choice.
 */
package com.garsadex.pocket.roster.activity.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.roster.activity.chooser.option.ChoiceMode;
import com.garsadex.pocket.roster.pojo.Contact;

import org.junit.Test;

import java.util.Arrays;

/**
 * The chooser's selection: no duplicates, toggling, and single choice keeping one person.
 */
public class ChooseSessionTest {

    private static Contact contact(long serverId) {
        Contact c = new Contact();
        c.serverId = serverId;
        return c;
    }

    @Test
    public void multiChoiceKeepsOrderAndSkipsDuplicates() {
        ChooseSession session = new ChooseSession();
        // Worked case: the ids 1, 2, 1 keep 1 and 2 once each, adding 3 gives 1, 2, 3, and
        // toggling 2 removes it, which leaves 1 then 3 in order.
        session.setSelectedContacts(Arrays.asList(contact(1), contact(2), contact(1)));
        session.addContact(contact(3));
        session.toggle(contact(2));

        assertEquals(2, session.getSelectedContacts().size());
        assertEquals(1, session.getSelectedContacts().get(0).serverId);
        assertEquals(3, session.getSelectedContacts().get(1).serverId);
        assertFalse(session.contains(contact(2)));
    }

    @Test
    public void singleChoiceHoldsOnePerson() {
        ChooseSession session = new ChooseSession();
        session.setSelectedContacts(Arrays.asList(contact(1), contact(2)));
        // Switching to SINGLE_CHOICE with two contacts selected trims the selection to one. After
        // that, toggling a new contact replaces the selection, and toggling the same contact again
        // empties it.
        session.setChoiceMode(ChoiceMode.SINGLE_CHOICE);
        assertEquals(1, session.getSelectedContacts().size());

        session.toggle(contact(5));
        assertEquals(1, session.getSelectedContacts().size());
        assertTrue(session.contains(contact(5)));

        session.toggle(contact(5));
        assertTrue(session.getSelectedContacts().isEmpty());
    }
}
