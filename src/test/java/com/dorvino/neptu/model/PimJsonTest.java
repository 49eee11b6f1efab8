/*
 * Round-trips contacts, SMS threads and call logs through the JSON of their wrapper classes,
 * without an Android runtime. storeAndReadBack serializes a wrapper with JsonUtils, writes the
 * text to a temporary file, reads it back into the wrapper type, and requires the result to
 * serialize to identical text. A field dropped or renamed on either side therefore fails the test.
 * Each test then checks equals() and asserts single fields one by one, so a lost value is reported
 * by name.
 */
package com.dorvino.neptu.model;

import static org.junit.Assert.assertEquals;

import com.dorvino.neptu.util.JsonUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Contacts, SMS and call logs go to the device as the JSON of their wrappers and come back from
 * the history file the same way (backupToFileEntry / loadBackupContacts and the like).
 */
public class PimJsonTest {
    /**
     * JUnit creates a new directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Stores the wrapper as the device gets it, reads it back, and checks nothing was lost. */
    private <T> T storeAndReadBack(Object wrapper, Class<T> type) throws Exception {
        String stored = JsonUtils.toJsonString(wrapper);
        File file = folder.newFile();
        Files.write(file.toPath(), stored.getBytes());
        T back = JsonUtils.readJsonFile(file, type);
        // Comparing JSON text rather than objects also catches fields that equals() leaves out.
        assertEquals(stored, JsonUtils.toJsonString(back));
        return back;
    }

    @Test
    public void contactKeepsEveryKindOfRow() throws Exception {
        // Scan id 7 and a Chinese name also exercise non-ASCII text through the file write and
        // read.
        ContactModel contact = new ContactModel(7, "张三");
        ContactModel.Name name = new ContactModel.Name();
        name.setGivenName("三");
        name.setFamilyName("张");
        name.setPhoneticFamilyName("Zhang");
        contact.setName(name);
        contact.setStarred(1);
        contact.setNote("note");
        contact.setSourcePhoneID(3);
        contact.addPhone(2, "13800000000", "+8613800000000");
        contact.addEmail(1, "work", "z@example.com");
        ContactModel.Address address = new ContactModel.Address();
        address.setCity("Beijing");
        address.setPostcode("100000");
        contact.addAddress(address);
        ContactModel.Organization organization = new ContactModel.Organization();
        organization.setCompany("Dorvino");
        organization.setOfficeLocation("3F");
        contact.addOrganization(organization);
        contact.addNickname(1, "Zs");
        contact.addIm(3, "4", null, "12345");
        contact.addRelation(1, "Li");
        contact.addEvent(3, "1990-01-01");
        contact.addWebsite(1, "http://z.example");
        contact.addSipAddress(1, "sip:z@example.com");

        ContactModel back = storeAndReadBack(new ContactJsonWrapper(Arrays.asList(contact)), ContactJsonWrapper.class)
                .getContacts().get(0);

        // After overall equality, the nested values below are asserted individually from the first
        // element of each list.
        assertEquals(contact, back);
        assertEquals(contact.getScanId(), back.getScanId());
        assertEquals(3, back.getSourcePhoneID());
        assertEquals("Zhang", back.getName().getPhoneticFamilyName());
        assertEquals("+8613800000000", back.getPhones().get(0).getNormalizedNumber());
        assertEquals("100000", back.getAddresses().get(0).getPostcode());
        assertEquals("3F", back.getOrganizations().get(0).getOfficeLocation());
        assertEquals("12345", back.getIms().get(0).getData());
        assertEquals("sip:z@example.com", back.getSipAddresses().get(0).getSipAddress());
        assertEquals("note", back.getNote());
    }

    @Test
    public void smsThreadKeepsItsMessagesOrderAndSize() throws Exception {
        SmsThreadModel thread = new SmsThreadModel();
        for (int i = 0; i < 3; i++) {
            SmsModel sms = new SmsModel();
            sms.setThreadId(9);
            sms.setAddress("10086");
            sms.setBody("message " + i);
            // Message 1 gets type 2, and messages 0 and 2 get type 1.
            sms.setType(i == 1 ? 2 : 1);
            // Dates are 0, 1000 and 2000 ms, rising with the index.
            sms.setDate(1000L * i);
            sms.setRead(1);
            sms.setIndex(i);
            sms.setPerson("Operator");
            // Each message's size is its own JSON length, set before addSms. The thread rebuilt
            // from the read-back messages must report the same getSize.
            sms.size = JsonUtils.toJsonBytes(sms).length;
            thread.addSms(sms);
        }
        // After sorting, the message with index 2 and date 2000 comes first, as the assertion on
        // back.get(0) expects. Index and date rise together here, so either could be the sort key.
        thread.sortSms();

        List<SmsModel> back = storeAndReadBack(new SmsJsonWrapper(thread.getSmses()), SmsJsonWrapper.class).getSmses();

        SmsThreadModel restored = new SmsThreadModel();
        // The rebuilt thread is not sorted again, so equal lists also show that the order survived
        // the file.
        for (SmsModel sms : back) restored.addSms(sms);
        assertEquals(thread.getSmses(), restored.getSmses());
        assertEquals(thread.getSize(), restored.getSize());
        assertEquals(2, back.get(0).getIndex());
        assertEquals("Operator", back.get(0).getPerson());
    }

    @Test
    public void callLogKeepsItsRecord() throws Exception {
        CallLogModel call = new CallLogModel();
        call.setCachedName("Ann");
        call.setCachedNumberType(2);
        call.setPhoneNumber("5550001");
        call.setDate(123456789L);
        call.setDuration(61);
        call.setIsRead(1);
        call.setType(3);
        call.setSourcePhoneID(5);

        CallLogModel back = storeAndReadBack(new CallLogJsonWrapper(Arrays.asList(call)), CallLogJsonWrapper.class)
                .getCallLogs().get(0);

        // Equality first, then the cached fields are read back individually.
        assertEquals(call, back);
        assertEquals("Ann", back.getCachedName());
        assertEquals(2, back.getCachedNumberType());
        assertEquals(1, back.getIsRead());
    }
}
