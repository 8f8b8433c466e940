/*
 * Plain JUnit tests of ContactNetService.toContact, which maps a server PB_RstPerson to a local
 * Contact. Numeric codes become enums, phones and emails go into contactBlob, the deleted flag
 * becomes IsDelete, and unset fields take defaults.
 */
package com.garsadex.pocket.roster.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.protobuf.PB_PidType;
import com.garsadex.pocket.protobuf.PB_RstPerson;
import com.garsadex.pocket.protobuf.PB_RstPhone;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.pojo.Sex;
import com.garsadex.pocket.roster.pojo.WorkStatus;

import org.junit.Test;

import java.util.Arrays;

/**
 * How a person from the server becomes a local contact.
 */
public class ContactNetServiceTest {

    @Test
    public void serverPersonBecomesContact() {
        PB_RstPerson p = new PB_RstPerson();
        p.pid = 10001L;
        p.name = "王建国";
        p.pid_type = PB_PidType.PID_ADMIN;
        // As these asserts show, work_status 1 maps to LEAVE and sex 2 maps to FEMALE.
        p.work_status = 1;
        p.sex = 2;
        PB_RstPhone phone = new PB_RstPhone();
        phone.value = "13800000001";
        p.phones = Arrays.asList(phone);
        p.emails = Arrays.asList("admin@garsadex.example");
        p.deleted = true;

        Contact c = ContactNetService.toContact(p);
        assertEquals(10001, c.serverId);
        assertEquals(PidType.ADMIN, c.pidType);
        assertEquals(WorkStatus.LEAVE, c.workStatus);
        assertEquals(Sex.FEMALE, c.sex);
        assertEquals(IsDelete.YES, c.isDelete);
        // A phone sent without a type is stored as MOBILE.
        assertEquals("MOBILE", c.contactBlob.phoneTypeList.get(0).type.name);
        assertEquals("admin@garsadex.example", c.contactBlob.emailTypeList.get(0).value);
    }

    @Test
    public void missingFieldsTakeDefaults() {
        PB_RstPerson p = new PB_RstPerson();
        // With only pid set, pidType is PERSONAL, workStatus is INIT, sex stays null and isDelete
        // is NO. The phone list is empty rather than null.
        p.pid = 10002L;

        Contact c = ContactNetService.toContact(p);
        assertEquals(PidType.PERSONAL, c.pidType);
        assertEquals(WorkStatus.INIT, c.workStatus);
        assertNull(c.sex);
        assertEquals(IsDelete.NO, c.isDelete);
        assertEquals(0, c.contactBlob.phoneTypeList.size());
    }

    @Test
    public void workStatusTellsActivatedFromNotActivated() {
        PB_RstPerson p = new PB_RstPerson();
        p.pid = 10003L;
        // Code 2 gives NORMAL and code 0 gives INIT.
        p.work_status = 2;
        assertEquals(WorkStatus.NORMAL, ContactNetService.toContact(p).workStatus);
        p.work_status = 0;
        assertEquals(WorkStatus.INIT, ContactNetService.toContact(p).workStatus);
    }
}
