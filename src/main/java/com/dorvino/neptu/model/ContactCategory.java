/*
 * Reads the device address book through ContactsContract into ContactModel objects, turns a
 * checked subset into a JSON backup entry, and writes contacts back into the provider on restore.
 * scan fills a map keyed by contact id from the Contacts table, then runs one query per data kind
 * and attaches each row to its contact, before sorting the result into the inherited mList and
 * marking it selected. shrink needs scan to have run first: it copies into mShrinkList only the
 * contacts whose scan id is flagged in pimCheckedInfo. backupToFileEntry then serializes that
 * list, optionally merged with the saved history file, and rewrites the history file at index 0.
 * Restore goes through recoverContacts, which builds one batch of inserts tied to each new raw
 * contact by back references.
 */
package com.dorvino.neptu.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.neptu.R;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.backup.ContactManager;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.util.FileUtils;
import com.dorvino.neptu.util.JsonUtils;
import com.dorvino.neptu.util.UiHelper;

import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static android.content.ContentProviderOperation.newInsert;

/**
 * The contacts category: mList holds the scanned ContactModel objects and mShrinkList holds those
 * chosen for backup, both typed as PimModel lists in the parent and cast to ContactModel lists
 * here.
 */
public class ContactCategory extends PimCategory {

    /**
     * Category-wide selection flag, read and written only through isChecked and setChecked. It is
     * separate from the per-contact flags in pimSelectedInfo and pimCheckedInfo.
     */
    private boolean checked;

    /**
     * Name of a file in the cache directory. recoverFromFileEntry and addFileEntry hand out its
     * absolute path, and backupToFileEntry deletes it once a backup has been written.
     */
    public static final String DISPLAY_NAME = "com.dorvino.neptu.contact.txt";

    private static final String TAG = "ContactCategory";

    /**
     * Clears inherited state through reset() and then empties mList, so a later scan starts from
     * an empty list.
     */
    @Override
    public void reclaim() {
        AppLogger.info(TAG, "call reclaim");
        reset();
        mList.clear();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public CategoryCode getCategory() {
        return CategoryCode.CONTACTS;
    }

    /**
     * Returns mList itself through an unchecked cast, not a copy, so adding to or removing from
     * the returned list changes this category's contents.
     */
    public List<ContactModel> getContacts() {
        return (List<ContactModel>) mList;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_contact;

    }

    @Override
    public int getName() {
        return R.string.contact;
    }

    /**
     * Builds every contact in two stages. First one ContactModel per row of the Contacts table,
     * keyed by _ID. Then one query per data kind (name, phone, email, address, nickname, IM,
     * organization, relation, event, note, website, SIP), each adding its rows to the matching
     * model. The result is sorted into mList, the first getBeforMergeCount entries of
     * pimSelectedInfo are set to 1, and the size fields are set from the JSON length. The return
     * value is the number of contacts placed in mList.
     */
    @Override
    public int scan(Context context) {
        AppLogger.info(TAG, "scan");
        // Zeroes the static counter ContactModel.nextId before any model is built in this scan, so
        // the count starts again on each scan instead of carrying on from an earlier one.
        ContactModel.nextId = 0;
        // Keyed by the Contacts _ID. Every later query looks its rows up here. Because this is a
        // HashMap, map.values() has no provider order; the sort near the end of the method sets
        // the final order.
        Map<Integer, ContactModel> map = new HashMap<Integer, ContactModel>();

        /***************** Contacts **************/
        String[] projection = new String[]{
                ContactsContract.Contacts._ID
                , ContactsContract.Contacts.DISPLAY_NAME
                , ContactsContract.Contacts.STARRED
        };
        // No selection is given, so every row of Contacts is read. Columns 0, 1 and 2 are _ID,
        // DISPLAY_NAME and STARRED, in projection order.
        Cursor contactCur = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                projection, null, null, null);

        // moveToFirst returns false on an empty cursor, so no rows are read. Otherwise the
        // do-while handles the first row before moveToNext advances, and the same pattern is used
        // for every later cursor.
        if (contactCur.moveToFirst()) {
            do {
                Integer _id = contactCur.getInt(0);
                ContactModel model = new ContactModel(_id, contactCur.getString(1));
                model.setStarred(contactCur.getInt(2));
                // A repeated _ID would replace the earlier model under that key, so each id maps
                // to one model.
                map.put(_id, model);

            } while (contactCur.moveToNext());
        }
        // Each cursor is closed before the next query starts, so only one is open at a time.
        contactCur.close();

        /***************** Name **************/
        AppLogger.info(TAG, "===== Name =====");
        // getString indexes below follow the position in this array, not the dataN numbers in the
        // trailing notes. For example, index 4 is MIDDLE_NAME even though its note says data5, and
        // index 5 is PREFIX.
        String[] projection1 = new String[]{
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,   //data1
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,    //data2
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, //data3
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,  //data5
                ContactsContract.CommonDataKinds.StructuredName.PREFIX,      //data4
                ContactsContract.CommonDataKinds.StructuredName.SUFFIX,      //data6
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,    //data7
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,    //data9
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,  //data8
                ContactsContract.CommonDataKinds.StructuredName.FULL_NAME_STYLE,      //data10
                ContactsContract.Data.MIMETYPE
        };
        // Binds the "?" in the MIMETYPE selection, so the Data query returns only structured-name
        // rows and not the other kinds stored in the same table.
        String[] selectionArgs1 = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        Cursor nameCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection1,
                ContactsContract.Data.MIMETYPE + " = ? ",
                selectionArgs1,
                null);
        if (nameCur.moveToFirst()) {
            do {
                Integer _id = nameCur.getInt(0);
                // Rows whose contact id was not read from Contacts are skipped rather than
                // creating a new model. Every later section uses the same guard.
                if (map.containsKey(_id)) {
                    ContactModel model = map.get(_id);
                    ContactModel.Name name = new ContactModel.Name();

                    name.setDisplayName(nameCur.getString(1));
                    // Each of the ten name parts after the display name is normalized: a null
                    // column or the literal text "null" becomes an empty string. A row with
                    // GIVEN_NAME null therefore stores "" as the given name. The display name at
                    // index 1 is stored exactly as read, with no such check.
                    if (nameCur.getString(2) == null || nameCur.getString(2).equals("null")) {  //data2
                        name.setGivenName("");
                    } else {
                        name.setGivenName(nameCur.getString(2));
                    }
                    if (nameCur.getString(3) == null || nameCur.getString(3).equals("null")) {
                        name.setFamilyName("");
                    } else {
                        name.setFamilyName(nameCur.getString(3));
                    }

                    if (nameCur.getString(4) == null || nameCur.getString(4).equals("null")) {
                        name.setMiddleName("");
                    } else {
                        name.setMiddleName(nameCur.getString(4));
                    }

                    if (nameCur.getString(5) == null || nameCur.getString(5).equals("null")) {
                        name.setPrefix("");
                    } else {
                        name.setPrefix(nameCur.getString(5));
                    }

                    if (nameCur.getString(6) == null || nameCur.getString(6).equals("null")) {
                        name.setSuffix("");
                    } else {
                        name.setSuffix(nameCur.getString(6));
                    }

                    if (nameCur.getString(7) == null || nameCur.getString(7).equals("null")) {
                        name.setPhoneticGivenName("");
                    } else {
                        name.setPhoneticGivenName(nameCur.getString(7));
                    }

                    if (nameCur.getString(8) == null || nameCur.getString(8).equals("null")) {
                        name.setPhoneticFamilyName("");
                    } else {
                        name.setPhoneticFamilyName(nameCur.getString(8));
                    }

                    if (nameCur.getString(9) == null || nameCur.getString(9).equals("null")) {
                        name.setPhoneticMiddleName("");
                    } else {
                        name.setPhoneticMiddleName(nameCur.getString(9));
                    }

                    if (nameCur.getString(10) == null || nameCur.getString(10).equals("null")) {
                        name.setFullNameStyle("");
                    } else {
                        name.setFullNameStyle(nameCur.getString(10));
                    }
                    // Runs once per structured-name row, so a contact with several name rows gets
                    // setName called once for each row, in cursor order.
                    model.setName(name);
                }

            } while (nameCur.moveToNext());
        }
        nameCur.close();

        /***************** Phone **************/
        AppLogger.info(TAG, "===== Phone =====");
        // Phone.CONTENT_URI already returns only phone rows, so unlike the Data queries this one
        // needs no MIMETYPE selection.
        String[] projection2 = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.TYPE, //data2
                ContactsContract.CommonDataKinds.Phone.NUMBER, //data1
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER //data4
        };
        Cursor phoneCur = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection2,
                null, null, null);

        if (phoneCur.moveToFirst()) {
            do {
                Integer _id = phoneCur.getInt(0);
                if (map.containsKey(_id)) {
                    ContactModel model = map.get(_id);
                    // Arguments are the type as an int, then the raw number and the normalized
                    // number, matching projection indexes 1, 2 and 3.
                    model.addPhone(phoneCur.getInt(1), phoneCur.getString(2), phoneCur.getString(3));
                }
            } while (phoneCur.moveToNext());
        }
        phoneCur.close();
        // The map's size is fixed once the Contacts loop ends, because the data sections only look
        // up models and never add them. The logged value is the number of contacts read.
        AppLogger.info(TAG, "map count: " + map.size());

        /***************** Email **************/
        AppLogger.info(TAG, "===== Email =====");
        String[] projection3 = new String[]{
                ContactsContract.CommonDataKinds.Email.CONTACT_ID
                , ContactsContract.CommonDataKinds.Email.TYPE  //data2
                , ContactsContract.CommonDataKinds.Email.DISPLAY_NAME //data4
                , ContactsContract.CommonDataKinds.Email.ADDRESS //data1
        };
        // Email.CONTENT_URI is limited to email rows, so no MIMETYPE filter is needed here either.
        Cursor emailCur = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection3,
                null, null, null);
        if (emailCur.moveToFirst()) {
            do {
                Integer _id = emailCur.getInt(0);
                if (map.containsKey(_id)) {
                    ContactModel model = map.get(_id);
                    // Index 2 is DISPLAY_NAME and index 3 is ADDRESS, so addEmail receives type,
                    // display name and address in that order.
                    model.addEmail(emailCur.getInt(1), emailCur.getString(2), emailCur.getString(3));
                }
            } while (emailCur.moveToNext());
        }
        emailCur.close();

        /***************** Address **************/
        AppLogger.info(TAG, "===== Address =====");
        // Postal rows come from Data.CONTENT_URI filtered by MIMETYPE. Each row becomes its own
        // Address object appended to the contact.
        String[] projection4 = new String[]{
                ContactsContract.Data.CONTACT_ID
                , ContactsContract.CommonDataKinds.StructuredPostal.TYPE   //data2
                , ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS  //data1
                , ContactsContract.CommonDataKinds.StructuredPostal.STREET   //data4
                , ContactsContract.CommonDataKinds.StructuredPostal.REGION  //data8
                , ContactsContract.CommonDataKinds.StructuredPostal.CITY                           //data7
                , ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY                     //data10
                , ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE                    //data9
                , ContactsContract.CommonDataKinds.StructuredPostal.POBOX                       //data5
                , ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD        //data6
                , ContactsContract.Data.MIMETYPE
        };
        String[] selectionArgs2 = {ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
        Cursor addCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection4,
                ContactsContract.Data.MIMETYPE + " = ? ",
                selectionArgs2,
                null);
        if (addCur.moveToFirst()) {
            do {
                Integer _id = addCur.getInt(0);
                if (map.containsKey(_id)) {
                    ContactModel model = map.get(_id);
                    ContactModel.Address add = new ContactModel.Address();
                    // Only the type is read as an int. The other nine fields use getString and are
                    // stored as read, including null, without the empty-string rule of the name
                    // section.
                    add.setType(addCur.getInt(1));
                    add.setFormattedAddress(addCur.getString(2));
                    add.setStreet(addCur.getString(3));
                    add.setRegion(addCur.getString(4));
                    add.setCity(addCur.getString(5));
                    add.setCountry(addCur.getString(6));
                    add.setPostcode(addCur.getString(7));
                    add.setPobox(addCur.getString(8));
                    add.setNeighborhood(addCur.getString(9));
                    model.addAddress(add);
                }

            } while (addCur.moveToNext());
        }
        addCur.close();


        /***************** Nickname **************/
        AppLogger.info(TAG, "===== Nickname =====");
        String[] projection5 = new String[]{
                ContactsContract.CommonDataKinds.Nickname.CONTACT_ID
                , ContactsContract.CommonDataKinds.Nickname.TYPE   //  data2
                , ContactsContract.CommonDataKinds.Nickname.NAME //data1
                , ContactsContract.CommonDataKinds.Nickname.MIMETYPE
        };
        String[] selectionArgs3 = {ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};
        // Nickname rows from Data filtered by the nickname MIME type; each row adds one nickname
        // of the read type to its contact.
        Cursor nickNameCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection5,
                ContactsContract.Data.MIMETYPE + " = ? ",
                selectionArgs3,
                null);
        if (nickNameCur.moveToFirst()) {
            do {
                Integer _id = nickNameCur.getInt(0);
                if (map.containsKey(_id)) {
                    ContactModel model = map.get(_id);
                    model.addNickname(nickNameCur.getInt(1), nickNameCur.getString(2));
                }
            } while (nickNameCur.moveToNext());
        }
        nickNameCur.close();


        /***************** IM **************/
        AppLogger.info(TAG, "===== IM =====");
        String[] projection6 = new String[]{
                ContactsContract.Data.CONTACT_ID
                , ContactsContract.CommonDataKinds.Im.TYPE		//data2
                , ContactsContract.CommonDataKinds.Im.PROTOCOL	//data5
                , ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL	//data6
                , ContactsContract.CommonDataKinds.Im.DATA				//data1
                , ContactsContract.Data.MIMETYPE
        };
        String[] selectionArgs4 = {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
        Cursor imCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection6,
                ContactsContract.Data.MIMETYPE + " = ? ",
                selectionArgs4,
                null);
        if (imCur.moveToFirst()) {
            do {
                Integer _id = imCur.getInt(0);
                if (map.containsKey(_id)) {
                    ContactModel model = map.get(_id);
                    // PROTOCOL is read as a string with getString, together with the custom
                    // protocol and the handle, and passed in projection order after the int type.
                    model.addIm(imCur.getInt(1), imCur.getString(2), imCur.getString(3), imCur.getString(4));
                }
            } while (imCur.moveToNext());
        }
        imCur.close();

        /***************** Organization **************/
        AppLogger.info(TAG, "===== Organization =====");
        String[] projection7 = new String[]{
                ContactsContract.CommonDataKinds.Organization.CONTACT_ID
                , ContactsContract.CommonDataKinds.Organization.TYPE		//data2
                , ContactsContract.CommonDataKinds.Organization.COMPANY		//data1
                , ContactsContract.CommonDataKinds.Organization.TITLE		//data4
                , ContactsContract.CommonDataKinds.Organization.DEPARTMENT	  //data5
                , ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION		//data6
                , ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION	//data9
                , ContactsContract.CommonDataKinds.Organization.SYMBOL		//data7
                , ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME	//data8
                , ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME_STYLE	  //data10
                , ContactsContract.Data.MIMETYPE
        };
        String[] selectionArgs5 = {ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        // Each organization row becomes a new Organization object. The type is read as an int and
        // the eight text fields are stored as read.
        Cursor organizationCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection7,
                ContactsContract.Data.MIMETYPE + " = ? ",
                selectionArgs5,
                null);
        if (organizationCur.moveToFirst()) {
            do {
                Integer _id = organizationCur.getInt(0);
                if (map.containsKey(_id)) {
                    ContactModel model = map.get(_id);
                    ContactModel.Organization org = new ContactModel.Organization();
                    org.setType(organizationCur.getInt(1));
                    org.setCompany(organizationCur.getString(2));
                    org.setTitle(organizationCur.getString(3));
                    org.setDepartment(organizationCur.getString(4));
                    org.setJobDescription(organizationCur.getString(5));
                    org.setOfficeLocation(organizationCur.getString(6));
                    org.setSymbol(organizationCur.getString(7));
                    org.setPhoneticName(organizationCur.getString(8));
                    org.setPhoneticNameStyle(organizationCur.getString(9));
                    model.addOrganization(org);
                }

            } while (organizationCur.moveToNext());
        }
        organizationCur.close();

        /***************** Relation **************/
        AppLogger.info(TAG, "===== Relation =====");
        String[] projection8 = new String[]{
                ContactsContract.CommonDataKinds.Relation.CONTACT_ID
                , ContactsContract.CommonDataKinds.Relation.TYPE	//data2
                , ContactsContract.CommonDataKinds.Relation.NAME	//data1
                , ContactsContract.Data.MIMETYPE
        };
        String[] selectionArgs6 = {ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE};
        Cursor relationCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection8,
                ContactsContract.Data.MIMETYPE + " = ? ",
                selectionArgs6,
                null);
        if (relationCur.moveToFirst()) {
            do {
                Integer _id = relationCur.getInt(0);
                if (map.containsKey(_id)) {
                    ContactModel model = map.get(_id);
                    // Each relation row adds its type and the related name to the contact.
                    model.addRelation(relationCur.getInt(1), relationCur.getString(2));
                }
            } while (relationCur.moveToNext());
        }
        relationCur.close();

        /***************** Event **************/
        AppLogger.info(TAG, "===== Event =====");
        String[] projection9 = new String[]{
                ContactsContract.Data.CONTACT_ID
                , ContactsContract.CommonDataKinds.Event.TYPE		//data2
                , ContactsContract.CommonDataKinds.Event.START_DATE		//data1
                , ContactsContract.Data.MIMETYPE
        };
        String[] selectionArgs7 = {ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
        Cursor eventCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection9,
                ContactsContract.Data.MIMETYPE + " = ? ",
                selectionArgs7,
                null);
        if (eventCur.moveToFirst()) {
            do {
                Integer _id = eventCur.getInt(0);
                if (map.containsKey(_id)) {
                    ContactModel model = map.get(_id);
                    // The start date is kept as the text the provider stores and is not parsed.
                    // Each event row is also logged with its type and date.
                    model.addEvent(eventCur.getInt(1), eventCur.getString(2));
                    AppLogger.info(TAG, "type = " + eventCur.getInt(1) + " date = " + eventCur.getString(2));
                }
            } while (eventCur.moveToNext());
        }
        eventCur.close();

        /***************** Note **************/
        AppLogger.info(TAG, "===== Note =====");
        String[] projection10 = new String[]{
                ContactsContract.Data.CONTACT_ID
                , ContactsContract.CommonDataKinds.Note.NOTE		//data1
                , ContactsContract.Data.MIMETYPE
        };
        String[] selectionArgs8 = {ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
        Cursor noteCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection10,
                ContactsContract.Data.MIMETYPE + " = ? ",
                selectionArgs8,
                null);
        if (noteCur.moveToFirst()) {
            do {
                Integer _id = noteCur.getInt(0);
                if (map.containsKey(_id)) {
                    ContactModel model = map.get(_id);
                    // Runs once per note row, so a contact with several note rows gets setNote
                    // called for each of them in cursor order.
                    model.setNote(noteCur.getString(1));
                }
            } while (noteCur.moveToNext());
        }
        noteCur.close();

        /***************** Website **************/
        AppLogger.info(TAG, "===== Website =====");
        String[] projection11 = new String[]{
                ContactsContract.CommonDataKinds.Website.CONTACT_ID
                , ContactsContract.CommonDataKinds.Website.TYPE
                , ContactsContract.CommonDataKinds.Website.URL
                , ContactsContract.Data.MIMETYPE
        };
        String[] selectionArgs9 = {ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};
        Cursor webSiteCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection11,
                ContactsContract.Data.MIMETYPE + " = ? ",
                selectionArgs9,
                null);
        if (webSiteCur.moveToFirst()) {
            do {
                Integer _id = webSiteCur.getInt(0);
                if (map.containsKey(_id)) {
                    ContactModel model = map.get(_id);
                    // Each website row adds its type and URL to the contact.
                    model.addWebsite(webSiteCur.getInt(1), webSiteCur.getString(2));
                }

            } while (webSiteCur.moveToNext());
        }
        webSiteCur.close();

        /***************** SipAddress **************/
        AppLogger.info(TAG, "===== SipAddress =====");
        String[] projection12 = new String[]{
                ContactsContract.CommonDataKinds.SipAddress.CONTACT_ID
                , ContactsContract.CommonDataKinds.SipAddress.TYPE
                , ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS
                , ContactsContract.Data.MIMETYPE
        };
        String[] selectionArgs10 = {ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE};
        Cursor sipAddressCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection12,
                ContactsContract.Data.MIMETYPE + " = ? ",
                selectionArgs10,
                null);
        if (sipAddressCur.moveToFirst()) {
            do {
                Integer _id = sipAddressCur.getInt(0);
                if (map.containsKey(_id)) {
                    ContactModel model = map.get(_id);
                    // Each SIP row adds its type and SIP address to the contact.
                    model.addSipAddress(sipAddressCur.getInt(1), sipAddressCur.getString(2));
                }

            } while (sipAddressCur.moveToNext());
        }
        sipAddressCur.close();
        AppLogger.info(TAG, "------ finish scan -----");
        // mList is cleared only after every query has finished, so until this point it still holds
        // the previous scan's contacts.
        mList.clear();
        // Records the number of contacts read from Contacts. The line after the sort uses this
        // count as the range of pimSelectedInfo to mark.
        setBeforMergeCount(map.values().size());
        List<ContactModel> c = new ArrayList<ContactModel>();
        c.addAll(map.values());
        // merge with a null first list returns the given list itself, so no merging happens here.
        // sort then returns a new list grouped and ordered by key.
        List<ContactModel> r  = sort(merge(null, c));
        ((List<PimModel>) mList).addAll(r);
        // r's elements were already copied into mList, so clearing r empties only that temporary
        // list and leaves mList intact.
        r.clear();
        // The category size is the byte length of the whole mList serialized as JSON, and it also
        // becomes the selected size two lines below.
        size = JsonUtils.toJsonBytes(mList).length;
        // Marks entries 0 to getBeforMergeCount()-1 as selected. pimSelectedInfo must be at least
        // that long, otherwise Arrays.fill throws ArrayIndexOutOfBoundsException.
        Arrays.fill(pimSelectedInfo, 0, getBeforMergeCount(), (byte) 1);
        setSelectedSize(size);
        AppLogger.info(TAG, "beforMergecount = " + getBeforMergeCount() + "  count = " + mList.size());
        countScanning = mList.size();
        return mList.size();
    }

    /**
     * Rebuilds mShrinkList from mList, keeping only contacts whose scan id is flagged 1 in
     * pimCheckedInfo. Each kept contact is stamped with the current tag id from FileLabelHandler.
     * The stamp lands on the same objects mList holds, so they carry it too. The backup count
     * becomes the number kept.
     */
    @Override
    public void shrink() {
        mShrinkList.clear();
        List<ContactModel> result = new ArrayList<ContactModel>();
        for(int i = 0; i <mList.size(); i++){
            // The scan id indexes the per-contact check flags. A contact with scan id 5 is kept
            // only when pimCheckedInfo[5] is 1. Any other value, including 0, leaves it out.
            if(pimCheckedInfo[mList.get(i).getScanId()] == 1) {
                ((ContactModel) mList.get(i)).setSourcePhoneID(FileLabelHandler.getInstance().getCurrentTagId());
                result.add((ContactModel) mList.get(i));
            }
        }
        AppLogger.info(TAG, "result size = " + result.size());
        ((List<PimModel>) mShrinkList).addAll(result);
        setBackupCount(mShrinkList.size());
        // Both sizes are set to the fixed 2*1024*1024 = 2,097,152 bytes whatever the number of
        // contacts. backupToFileEntry later replaces them with the real JSON size.
        setSelectedSize(2*1024*1024);
        setCheckedSize(2*1024*1024);
    }



    /**
     * Orders contacts by bucketing. There is one list per entry of ContactModel.KEYS, and each
     * contact goes into the list for its getKey(). Each list is sorted by ContactModel's natural
     * order, and the lists are joined in KEYS order. The first contact of each non-empty list is
     * flagged as an index head. getKey must return a member of KEYS, otherwise sort.get returns
     * null and the add throws. Example: with KEYS [A, B] and contacts keyed B1, A1, B2, the result
     * is A1, then the sorted B1 and B2, with A1 and the first B flagged.
     */
    public static List<ContactModel> sort(List<ContactModel> contacts) {
        AppLogger.info(TAG, "sort");
        Map<String, List<ContactModel>> sort = new HashMap<String, List<ContactModel>>(
                ContactModel.KEYS.length);

        for (String key : ContactModel.KEYS)
            sort.put(key, new ArrayList<ContactModel>());

        AppLogger.info(TAG, "build pinyin");
        for (ContactModel contact : contacts) {
            // Clears any index flag left from an earlier sort, so that after this pass only the
            // head of each bucket is flagged.
            contact.setIndex(false);
            sort.get(contact.getKey()).add(contact);
        }

        AppLogger.info(TAG, "sort list");
        // Buckets are sorted in place. HashMap iteration order does not matter here, because the
        // result is assembled by walking KEYS.
        for (List<ContactModel> similarContacts : sort.values()) {
            if (similarContacts.size() > 0) {
                Collections.sort(similarContacts);
            }
        }

        AppLogger.info(TAG, "marshal result");
        List<ContactModel> result = new ArrayList<ContactModel>();
        for (String key : ContactModel.KEYS) {
            List<ContactModel> similarContacts = sort.get(key);
            if (similarContacts.size() > 0) {
                similarContacts.get(0).setIndex(true);
                result.addAll(similarContacts);
            }
        }
        return result;
    }

    /**
     * Keeps each old contact that merges with none of the new ones, then appends every new
     * contact. For each old contact, count tallies the new contacts for which ContactModel.merge
     * returned false. The old contact survives only when that tally equals the new list's size.
     * Example: old [X, Y], new [Z], with X.merge(Z) true and Y.merge(Z) false, gives [Y, Z]. With
     * an empty new list every old contact is kept. A null old list returns the new list object
     * itself.
     */
    private static List<ContactModel> merge(List<ContactModel> oldContacts, List<ContactModel> newContacts) {
        AppLogger.info(TAG, "merge");
        List<ContactModel> result = new ArrayList<ContactModel>();
        if (oldContacts == null) return newContacts;
        for (int i = 0; i < oldContacts.size(); i++) {
            int count = 0;
            for (int j = 0; j < newContacts.size(); j++) {
                if (!oldContacts.get(i).merge(newContacts.get(j))) count++;
            }
            if(count == newContacts.size()) result.add(oldContacts.get(i));
        }

        result.addAll(newContacts);
        return result;
    }

    /**
     * Groups phone numbers by their last six digits after UiHelper.normalizePhoneNumber. Numbers
     * of six digits or fewer are used whole. Each key maps to a set of Person entries holding the
     * number as stored and the contact's display name. Example: if a number normalizes to
     * 15551234567, its key is 234567, and any other number ending in those six digits lands in the
     * same set.
     */
    public Map<String, Set<ContactModel.Person>> getAddressBook() {
        Map<String, Set<ContactModel.Person>> addressBook = new HashMap<String, Set<ContactModel.Person>>();
        for (int i = 0; i < mList.size(); i++) {
            ContactModel model = (ContactModel) mList.get(i);

            if (model.getPhones() != null) {
                for (ContactModel.Phone phone : model.getPhones()) {
                    String number = UiHelper.normalizePhoneNumber(phone.getNumber());
                    // Keeps the last six characters. A normalized value of 7 or more characters is
                    // cut to its tail, and a shorter one stays unchanged as its own key.
                    if (number.length() > 6) {
                        number = number.substring(number.length() - 6, number.length());
                    }
                    if (addressBook.containsKey(number)) {
                        Set<ContactModel.Person> list = addressBook.get(number);
                        ContactModel.Person person = new ContactModel.Person();
                        person.setPhoneNumber(phone.getNumber());
                        person.setDisplayName(model.getDisplayName());
                        // The set is a HashSet, so whether two Person entries with the same number
                        // and name are stored once depends on Person's equals and hashCode.
                        list.add(person);
                    } else {
                        Set<ContactModel.Person> value = new HashSet<ContactModel.Person>();
                        ContactModel.Person person = new ContactModel.Person();
                        person.setPhoneNumber(phone.getNumber());
                        person.setDisplayName(model.getDisplayName());
                        value.add(person);
                        addressBook.put(number, value);
                    }
                }
            }
        }
        return addressBook;
    }

    /**
     * Maps each phone number, exactly as stored, to its type. When the same number appears on
     * several contacts or phones, the one visited last in mList order decides the type.
     */
    public Map<String, Integer> getNumberTypeBook() {
        Map<String, Integer> numberTypeBook = new HashMap<String, Integer>();
        for (int i = 0; i < mList.size(); i++) {
            ContactModel model = (ContactModel) mList.get(i);
            if (model.getPhones() != null) {
                for (ContactModel.Phone phone : model.getPhones()) {
                    numberTypeBook.put(phone.getNumber(), phone.getType());
                }
            }
        }
        AppLogger.info(TAG, "getAddressBook,count is " + numberTypeBook.size());
        return numberTypeBook;
    }


    /**
     * Restores one contact with separate insert calls rather than a batch. It first inserts an
     * empty raw contact and reads its id from the returned URI. It then inserts a structured-name
     * row holding only the display name, then one row per phone. No other data kinds are written
     * by this overload.
     */
    public void recoverContacts(Context context, ContactModel contact) {
        AppLogger.info(TAG, "recoverContacts: " + contact.getName());
        ContentValues values = new ContentValues();
        Uri rawContactUri = context.getContentResolver()
                .insert(ContactsContract.RawContacts.CONTENT_URI, values);
        // parseId takes the numeric last segment of the URI returned by insert. That raw contact
        // id links every following data row to the new contact.
        long rawContactId = ContentUris.parseId(rawContactUri);
        // The same ContentValues object is reused for every insert, so it is cleared before each
        // new row to drop the previous row's keys.
        values.clear();

        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getDisplayName());
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

        //add phone
        if (contact.getPhones() != null) {
            Iterator<ContactModel.Phone> phoneIter = contact.getPhones().iterator();
            while (phoneIter.hasNext()) {
                ContactModel.Phone phone = phoneIter.next();
                values.clear();
                values.put(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, phone.getType());
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getNumber());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }
    }

    /**
     * Restores many contacts in one applyBatch call. Contacts found in existingContacts, which is
     * matched through ContactModel's equals and hashCode, are skipped. Each remaining contact adds
     * one raw-contact insert followed by one data insert per name, phone, email, address,
     * nickname, IM, organization, relation, event, non-empty note, website and SIP entry. The
     * return value counts operations, not contacts. Two contacts each with a name and one phone
     * give 3 operations each, so 6. It is 0 when nothing was queued or the batch threw.
     */
    public int recoverContacts(Context context, List<ContactModel> contacts, Set<ContactModel> existingContacts) {
        AppLogger.info(TAG, "recoverContacts: " + contacts.size());
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Build a contact operation for each contact.
        for (ContactModel contact : contacts) {
            if (existingContacts != null && existingContacts.contains(contact)) {
                AppLogger.info(TAG, "contain this contact, ignore: " + contact.toString());
                continue;
            } else {
                AppLogger.info(TAG, "recover contact: " + contact.toString());
            }

            // The index this contact's raw-contact insert will have in ops. It is read before that
            // insert is added, so it points at the insert itself. Every data row below passes it
            // to withValueBackReference, which fills RAW_CONTACT_ID with that insert's new id when
            // the batch runs.
            final int rawContactInsertIndex = ops.size();
            // ACCOUNT_TYPE and ACCOUNT_NAME are both null, so the raw contact is not tied to any
            // account. STARRED is copied from the scanned value, and withYieldAllowed(true) marks
            // each operation as a point where the provider may yield during the batch.
            ops.add(newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .withValue(ContactsContract.RawContacts.STARRED, contact.getStarred())
                    .withYieldAllowed(true).build());

            // The name row is added only when a Name object exists. All ten parts are written as
            // the scan stored them, where missing parts became empty strings.
            if (contact.getName() != null) {
                ops.add(newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getName().getDisplayName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getName().getGivenName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getName().getFamilyName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.getName().getMiddleName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, contact.getName().getPrefix())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, contact.getName().getSuffix())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contact.getName().getPhoneticGivenName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, contact.getName().getPhoneticFamilyName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, contact.getName().getPhoneticMiddleName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.FULL_NAME_STYLE, contact.getName().getFullNameStyle())
                        .withYieldAllowed(true).build());
            }

            if (contact.getPhones() != null) {
                for (ContactModel.Phone phone : contact.getPhones()) {
                    ops.add(newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.getType())
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getNumber())
                            .withValue(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, phone.getNormalizedNumber())
                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "")
                            .withYieldAllowed(true).build());
                }
            }
            if (contact.getEmails() != null) {
                for (ContactModel.Email email : contact.getEmails()) {
                    ops.add(newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, email.getType())
                            .withValue(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, email.getDisplayName())
                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.getAddress())
                            .withYieldAllowed(true).build());
                }
            }

            if (contact.getAddresses() != null) {
                for (ContactModel.Address address : contact.getAddresses()) {
                    ops.add(newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, address.getType())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address.getFormattedAddress())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getStreet())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.getRegion())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.getCity())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.getPostcode())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, address.getPobox())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, address.getNeighborhood())
                            .withYieldAllowed(true).build());
                }
            }
            if (contact.getNicknames() != null) {
                for (ContactModel.Nickname nickname : contact.getNicknames()) {
                    ops.add(newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, nickname.getType())
                            .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickname.getName())
                            .withYieldAllowed(true).build());
                }
            }

            if (contact.getIms() != null) {
                AppLogger.info(TAG, "======= ims ======");
                for (ContactModel.Im im : contact.getIms()) {
                    AppLogger.info(TAG, "======= ims ======" + im.toString());
                    ops.add(newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Im.TYPE, im.getType())
                            .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, im.getProtocol())
                            .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, im.getCustomProtocol())
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA, im.getData())
                            .withYieldAllowed(true).build());
                }
            }

            if (contact.getOrganizations() != null) {
                for (ContactModel.Organization organization : contact.getOrganizations()) {
                    ops.add(newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, organization.getType())
                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, organization.getCompany())
                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, organization.getTitle())
                            .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, organization.getDepartment())
                            .withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, organization.getJobDescription())
                            .withValue(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, organization.getOfficeLocation())
                            .withValue(ContactsContract.CommonDataKinds.Organization.SYMBOL, organization.getSymbol())
                            .withValue(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, organization.getPhoneticName())
                            .withValue(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME_STYLE, organization.getPhoneticNameStyle())
                            .withYieldAllowed(true).build());
                }
            }

            if (contact.getRelations() != null) {
                for (ContactModel.Relation relation : contact.getRelations()) {
                    ops.add(newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, relation.getType())
                            .withValue(ContactsContract.CommonDataKinds.Relation.NAME, relation.getName())
                            .withYieldAllowed(true).build());
                }
            }

            if (contact.getEvents() != null) {
                for (ContactModel.Event event : contact.getEvents()) {
                    ops.add(newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Event.TYPE, event.getType())
                            .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, event.getStartDate())
                            .withYieldAllowed(true).build());
                }
            }

            // A null or empty note adds no row, unlike the list sections, which add one row per
            // element whenever the list is non-null.
            if (contact.getNote() != null && !contact.getNote().isEmpty()) {
                ops.add(newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Note.NOTE, contact.getNote())
                        .withYieldAllowed(true).build());
            }

            if (contact.getWebsites() != null) {
                for (ContactModel.Website website : contact.getWebsites()) {
                    ops.add(newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Website.TYPE, website.getType())
                            .withValue(ContactsContract.CommonDataKinds.Website.URL, website.getUrl())
                            .withYieldAllowed(true).build());
                }
            }

            if (contact.getSipAddresses() != null) {
                for (ContactModel.SipAddress sipAddress : contact.getSipAddresses()) {
                    ops.add(newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, sipAddress.getType())
                            .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, sipAddress.getSipAddress())
                            .withYieldAllowed(true).build());
                }
            }
        }
        int count = 0;
        // applyBatch runs only when at least one operation was queued. If every contact was
        // skipped, the result is logged and 0 is returned.
        if (ops.size() > 0) {
            try {
                ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                // Each provider result is logged only when CacheConfig.isEnabled() is true. The
                // count below is added either way.
                if (CacheConfig.isEnabled()) {
                    for (ContentProviderResult result : results) {
                        AppLogger.info(TAG, result.toString());
                    }
                }
                count += results.length;
            } catch (RemoteException e) {
                AppLogger.errorWithCause(TAG, "recoverContacts2: " + e.getMessage(), e);
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                AppLogger.errorWithCause(TAG, "recoverContacts2: " + e.getMessage(), e);
                e.printStackTrace();
            }
        } else {
            AppLogger.error(TAG, "ops size is 0");
        }
        return count;
    }

    /**
     * Backs up the contacts chosen by shrink. If generateType is above 0 and history file 0
     * exists, ContactManager loads the history, and the current contacts are merged against it.
     * The delta count is the merged size minus the history size. Example: 10 current contacts, 40
     * in history, and 3 current ones merging into history entries gives 7 + 40 = 47 and a delta of
     * 7. In every other case the delta is the number of current contacts. The method always
     * returns 3.
     */
    @Override
    public int backupToFileEntry(int generateType, FileEntry e) {
        List<ContactModel> backupContacts = new ArrayList<ContactModel>();
        AppLogger.info(TAG, "backupToFileEntry mShrinkList size = " + mShrinkList.size());
        // The contacts are copied into a new list, so merging below builds a fresh list and leaves
        // mShrinkList itself unchanged.
        backupContacts.addAll((List<ContactModel>) mShrinkList);
        if (generateType > 0) {
            File file = getBackupHistoryFile(0);
            if (file.exists()) {
                // filterContacts(-1) runs before getContactsByGroup, so the BACKUP group is read
                // after that call has run.
                ContactManager.getInstance().filterContacts(-1);
                List<ContactModel> backups = ContactManager.getInstance().getContactsByGroup(EntryGroup.BACKUP);
                AppLogger.info(TAG, "history size = " + backups.size());
                if (backups != null) {
                    // The current contacts are passed as the first list and the history as the
                    // second. A current contact that merges with any history entry is dropped, and
                    // every history entry is kept.
                    backupContacts = merge(backupContacts, backups);

                }
                setBackupDeltaCount(backupContacts.size() - backups.size());
            } else {
                setBackupDeltaCount(backupContacts.size());
            }
        } else {
            setBackupDeltaCount(backupContacts.size());
        }
        backupToFileEntry(backupContacts, e);
        return 3;
    }

    /**
     * Fills the entry from the list and saves the list as the history file. The three time fields
     * are seconds since the epoch, each read from the clock separately. Raw data is the JSON of a
     * ContactJsonWrapper around the list, while size is the byte length of the bare list's JSON,
     * so the two measures need not match. The selected and checked sizes are set to that same
     * size. The cache file named DISPLAY_NAME is deleted last.
     */
    public void backupToFileEntry(List<ContactModel> list, FileEntry entry) {
        entry.setCreateTime(System.currentTimeMillis() / 1000);
        entry.setTimeIntervalSince1970(System.currentTimeMillis() / 1000);
        entry.setModifiedTime(System.currentTimeMillis() / 1000);
        entry.setRawData(JsonUtils.toJsonString(new ContactJsonWrapper(list)).getBytes());
        entry.setSize(JsonUtils.toJsonBytes(list).length);
        setSelectedSize(entry.getSize());
        setCheckedSize(getSelectedSize());
        entry.setTag(getCategory().getCode());
        entry.setTypeCode(ShareFileCode.FileCodeText.getCode());
        entry.setLabel(getLabel(list));
        saveContactsToFile(list);
        FileUtils.deleteFile(new File(CacheConfig.CacheDirs.getCacheDir(), DISPLAY_NAME));
    }


    /**
     * Ignores the entry and isFull and reads no data. It only returns a ContentModel whose data is
     * the absolute path of the DISPLAY_NAME file in the cache directory.
     */
    @Override
    public ContentModel recoverFromFileEntry(FileEntry entry, boolean isFull) {
        ContentModel model = new ContentModel();
        File contactFile = new File(CacheConfig.CacheDirs.getCacheDir(), DISPLAY_NAME);
        model.setData(contactFile.getAbsolutePath());
        return model;
    }


    /**
     * After the parent stores the entry, the category size is taken from the entry. The entry's
     * data is pointed at the DISPLAY_NAME cache file path, the same path recoverFromFileEntry
     * returns.
     */
    @Override
    public void addFileEntry(FileEntry entry) {

        super.addFileEntry(entry);
        setSize(entry.getSize());
        entry.setData(new File(CacheConfig.CacheDirs.getCacheDir(), DISPLAY_NAME).getAbsolutePath());
    }

    /**
     * Builds a new entry under the cloud root. The meta id and a fresh id come from SyncHandler,
     * and the name is the category's toString. Here size is the raw data's own byte length, unlike
     * backupToFileEntry, which measures the bare list. The contacts are also written to history
     * file 0 through saveContactsToFile.
     */
    public FileEntry createFileEntry(List<ContactModel> contacts) {
        FileEntry fileEntry = new FileEntry();
        fileEntry.setMetaId(SyncHandler.getInstance().getMeta().getId());
        fileEntry.setId(SyncHandler.getInstance().nextId());
        fileEntry.setParent(CloudItem.ROOT.getId());
        fileEntry.setName(getCategory().toString());
        fileEntry.setModifiedTime(System.currentTimeMillis() / 1000);
        // The full contact list is turned into JSON twice: once for this log line and again,
        // wrapped, for the raw data below.
        AppLogger.info(TAG, "write contacts: " + JsonUtils.toJsonString(contacts));
        fileEntry.setRawData(JsonUtils.toJsonString(new ContactJsonWrapper(contacts)).getBytes());
        fileEntry.setSize(fileEntry.getRawData().length);
        fileEntry.setTag(getCategory().getCode());
        fileEntry.setTypeCode(ShareFileCode.FileCodeText.getCode());
        fileEntry.setLabel(getLabel(contacts));
        saveContactsToFile(contacts);
        return fileEntry;
    }

    /**
     * Same measure scan uses for the category size: the byte length of the bare list serialized as
     * JSON.
     */
    public long getContactsSize(List<ContactModel> contacts) {
        return JsonUtils.toJsonBytes(contacts).length;
    }

    /**
     * Replaces the history file at index 0. The old file is kept aside while writing, so if the
     * write fails it is put back, and the failure is only logged.
     */
    private void saveContactsToFile(List<ContactModel> contacts) {
        File file = getBackupHistoryFile(0);
        // Backup path: the history file's path with ".bak" appended. It holds the previous
        // contents while the new write is in progress.
        File old = new File(file.getPath() + ".bak");
        if (file.exists()) {
            // When no history file exists yet, nothing is renamed. In that case the delete on
            // success and the rename on failure find no ".bak" file to act on.
            file.renameTo(old);
        }
        try {
            FileUtils.writeFile(file, JsonUtils.toJsonString(new ContactJsonWrapper(contacts)));
            // Reached only when writeFile returned without throwing. The saved previous copy is
            // then no longer needed.
            old.delete();
        } catch (Exception e) {
            AppLogger.error(TAG, "save file failed");
            // Removes whatever part of the new file was written before the failure, so the rename
            // on the next line can move the previous copy back under the original name.
            file.delete();
            old.renameTo(file);
        }
    }
}
