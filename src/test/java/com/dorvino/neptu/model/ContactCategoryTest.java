/*
 * Exercises ContactCategory against the contacts provider that PhoneContent installs into the
 * application. addToPhone writes a raw contact with its name and phone rows, contact() builds the
 * same shape in memory as a scan would, and describe() flattens contacts to "name number ..."
 * strings for compact comparisons. The tests cover sort order, a backup-then-restore round trip
 * through a FileEntry's JSON, and how restore and backup treat contacts already on the phone or
 * already in the backup history. category comes from the SyncHandler singleton, so its scanned
 * contacts, selection and loaded history carry from step to step within a test.
 */
package com.dorvino.neptu.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.backup.ContactManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.host.PhoneContent;
import com.dorvino.neptu.util.JsonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** How ContactCategory orders contacts and keeps one copy of each on restore and on backup. */
@RunWith(RobolectricTestRunner.class)
public class ContactCategoryTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final ContactCategory category = (ContactCategory) SyncHandler.getInstance().getCategory(CategoryCode.CONTACTS);

    @Before
    public void phone() {
        // Runs before each test, so every test begins from a freshly installed PhoneContent
        // provider.
        PhoneContent.install(app);
    }

    private long addToPhone(String name, String... numbers) {
        // Inserting into RawContacts returns the new row's URI. parseId takes its trailing id,
        // which ties the data rows below to that contact.
        long raw = ContentUris.parseId(PhoneContent.insert(app, ContactsContract.RawContacts.CONTENT_URI));
        PhoneContent.insert(app, ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", name);
        for (String number : numbers) addNumber(raw, number);
        return raw;
    }

    private void addNumber(long raw, String number) {
        // data2 is set to 2, the same type value contact() passes to addPhone, so scanned contacts
        // and built ones compare alike.
        PhoneContent.insert(app, ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", number, "data2", 2);
    }

    /** A contact as the scan builds it. */
    private static ContactModel contact(String name, String... numbers) {
        // Only scan id 0 and a structured display name are set, plus any numbers.
        ContactModel contact = new ContactModel(0, name);
        ContactModel.Name structured = new ContactModel.Name();
        structured.setDisplayName(name);
        contact.setName(structured);
        for (String number : numbers) contact.addPhone(2, number, null);
        return contact;
    }

    private static List<String> describe(List<ContactModel> contacts) {
        List<String> result = new ArrayList<>();
        for (ContactModel contact : contacts) {
            String text = contact.getDisplayName();
            // A contact with no numbers, such as Dan in the backup test, can have null phones and
            // is then described by its name alone.
            if (contact.getPhones() != null) {
                for (ContactModel.Phone phone : contact.getPhones()) text += " " + phone.getNumber();
            }
            result.add(text);
        }
        return result;
    }

    @Test
    public void sortGroupsByInitialLetterThenByPinyin() {
        List<ContactModel> contacts = new ArrayList<>();
        for (String name : new String[]{"Zoe", "张三", "alice", "123", "李四", "Bob"}) contacts.add(contact(name));

        // Digits come first, then Latin names regardless of case, then names grouped by initial
        // letter. 李四 (li) precedes 张三 (zhang), and zhang precedes Zoe within Z because h sorts
        // before o.
        assertEquals(Arrays.asList("123", "alice", "Bob", "李四", "张三", "Zoe"), describe(ContactCategory.sort(contacts)));
    }

    @Test
    public void aRestoredContactKeepsItsCompanysPhoneticName() {
        // The Organization row carries the company in data1 and, in data8, the phonetic name that
        // the cursor below reads back as PHONETIC_NAME.
        long ann = addToPhone("Ann", "5550001");
        PhoneContent.insert(app, ContactsContract.Data.CONTENT_URI, "raw_contact_id", ann, "mimetype", Organization.CONTENT_ITEM_TYPE,
                "data1", "Acme", "data8", "Akume");
        category.scan(app);
        Charger.FileEntry entry = new Charger.FileEntry();
        category.backupToFileEntry(category.getContacts(), entry);
        // The provider is installed again between backup and restore, so the Organization row the
        // cursor finds is expected to come from recoverContacts.
        PhoneContent.install(app);
        // The backup JSON is parsed back through ContactJsonWrapper. The empty set marks no
        // contact as already on the phone, so every one is written.
        category.recoverContacts(app, JsonUtils.fromJson(new String(entry.getRawData()), ContactJsonWrapper.class).getContacts(),
                new HashSet<ContactModel>());
        try (Cursor cursor = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "mimetype = ?",
                new String[]{Organization.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Akume", cursor.getString(cursor.getColumnIndex(Organization.PHONETIC_NAME)));
        }
    }

    @Test
    public void restoreSkipsWhatThePhoneHasAndBackupMergesIntoTheHistory() {
        long ann = addToPhone("Ann", "5550001");
        category.scan(app);
        // what the restore job does: the backed-up contacts the phone already has are not written again
        category.recoverContacts(app, Arrays.asList(contact("Ann", "5550001"), contact("Bob", "5550002")),
                new HashSet<>(category.getContacts()));
        // After rescanning, Ann appears once and Bob has been added, because the set passed in
        // held Ann as already present.
        category.scan(app);
        assertEquals(Arrays.asList("Ann 5550001", "Bob 5550002"), describe(category.getContacts()));

        // the history holds Ann and Cy; Ann got a second number on the phone since
        category.backupToFileEntry(Arrays.asList(contact("Ann", "5550001"), contact("Cy", "5550003")), new Charger.FileEntry());
        // Reads back the history that the previous backupToFileEntry call stored, so the next
        // backup can merge into it.
        ContactManager.getInstance().loadBackupContacts();
        addToPhone("Dan");
        addNumber(ann, "5550009");
        category.scan(app);
        category.setSelectAllPimItems(true);
        category.shrink();
        Charger.FileEntry entry = new Charger.FileEntry();
        // The backup output lists the new contacts first, then the history with Ann's entry
        // extended by her new number, as the expected list shows.
        category.backupToFileEntry(1, entry);

        List<ContactModel> stored = JsonUtils.fromJson(new String(entry.getRawData()), ContactJsonWrapper.class).getContacts();
        // a selected contact that is in the history adds its new numbers there and is dropped
        assertEquals(Arrays.asList("Bob 5550002", "Dan", "Ann 5550001 5550009", "Cy 5550003"), describe(stored));
        // Two contacts, Bob and Dan, were selected and not in the history. Ann is merged rather
        // than counted, so the delta is 2.
        assertEquals(2, category.getBackupDeltaCount());
    }
}
