/*
 * Counts backed-up items that match a search, per category, and hands the counts to registered
 * listeners. The keyword and phone tag id searches first load contact, SMS and call log lists on
 * the caller's thread into shared fields, then start a worker thread that fills a count array and
 * calls the matching listener from that thread. The smart label search totals photo, music, video
 * and document items for each tag id synchronously. Count slots run 0 contacts, 1 SMS, 2 call
 * logs, 3 photos, 4 music, 5 video, 6 documents, 7 shared files.
 */
package com.dorvino.neptu.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dorvino.neptu.backup.CallLogHandler;
import com.dorvino.neptu.backup.ContactManager;
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.ResourceIds;
import com.dorvino.neptu.model.CallLogModel;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.ContactModel;
import com.dorvino.neptu.model.MusicCategory;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.model.ShareFileCategory;
import com.dorvino.neptu.model.SmsModel;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.model.VideoCategory;
import com.dorvino.neptu.model.WpsDocCategory;

import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class VaultSearchService extends Service {

    private static String TAG = "VaultSearchService";
    private ContactManager mContactHandler = ContactManager.getInstance();
    private SmsSyncManager mSmsHandler = SmsSyncManager.getInstance();
    private CallLogHandler mCallLogHandler = CallLogHandler.getInstance();

    /**
     * Filled by the searches on the caller's thread and read later by the worker threads; each
     * search replaces them, and a worker reads whichever lists the fields hold when it gets to
     * them.
     */
    private List<SmsModel> mSms = new ArrayList<SmsModel>();
    private List<ContactModel> mContacts = new ArrayList<ContactModel>();
    private List<CallLogModel> mCallLogs = new ArrayList<CallLogModel>();

    /**
     * The workers write slots 0 to 7, so the icon table must have at least eight entries or those
     * writes throw. keywordItems also serves as the lock that keeps keyword workers apart.
     */
    private int [] keywordItems = new int[ResourceIds.categoryIcons.length];
    private int [] phoneTagIdItems = new int[ResourceIds.categoryIcons.length];

    /**
     * One listener per search kind; a new setter call replaces the old one, and while a listener
     * is null its results are dropped.
     */
    private KeyWordItemsReady listener;
    private PhoneTagIdItemsReady pListener;
    private SmartLabelItemsReady sListener;

    @Override
    public IBinder onBind(Intent intent) {
        // A client in the same process casts the returned IBinder to VaultSearchServiceBinder and
        // calls getService to reach this instance directly.
        return new VaultSearchServiceBinder();
    }

    public class VaultSearchServiceBinder extends Binder {
        public VaultSearchService getService() {
            return VaultSearchService.this;
        }
    }

    private void clearCategoryKeywordCounts() {
        for (int ix = 0; ix < keywordItems.length; ix++) {
            keywordItems[ix] = 0;
        }
    }

    private void clearCategoryPhoneTagIdCounts() {
        for (int ix = 0; ix < phoneTagIdItems.length; ix++) {
            phoneTagIdItems[ix] = 0;
        }
    }

    /**
     * Returns as soon as the lists are loaded; the counts arrive later on the keyword listener,
     * from a worker thread.
     */
    public void getCategoryItemsForKeyword(final String keyword) {
        SyncCategory contacts =
                SyncHandler.getInstance().getCategory(CategoryCode.CONTACTS);
        mContacts = mContactHandler.getContactsByGroup(contacts.getGroup());
        SyncCategory sms =
                SyncHandler.getInstance().getCategory(CategoryCode.SMS);
        mSms = mSmsHandler.getSmsesByGroup(sms.getGroup());

        SyncCategory logs =
                SyncHandler.getInstance().getCategory(CategoryCode.CALL_LOG);
        mCallLogs = mCallLogHandler.getLogsInGroup(logs.getGroup());

        populatePimKeyworkItems(keyword);
    }

    public void getCategoryItemsForPhoneTagId(final int smartLabelTagId) {
        SyncCategory contacts =
                SyncHandler.getInstance().getCategory(CategoryCode.CONTACTS);
        // Each handler gets the tag id before its group list is fetched, and the worker only takes
        // the sizes of these lists, so this order decides what slots 0 to 2 report.
        mContactHandler.filterContacts(smartLabelTagId);
        mContacts = mContactHandler.getContactsByGroup(contacts.getGroup());

        SyncCategory sms =
                SyncHandler.getInstance().getCategory(CategoryCode.SMS);
        mSmsHandler.readSmsToList(smartLabelTagId);
        mSms = mSmsHandler.getSmsesByGroup(sms.getGroup());

        SyncCategory logs =
                SyncHandler.getInstance().getCategory(CategoryCode.CALL_LOG);
        mCallLogHandler.loadCallLogs(smartLabelTagId);
        mCallLogs = mCallLogHandler.getLogsInGroup(logs.getGroup());

        populatePhoneTagIdItems(smartLabelTagId);
    }
    
    /**
     * Runs entirely on the caller's thread, and the listener is called before it returns. Slot ix
     * belongs to smartLabelTagIds.get(ix); an empty list still delivers a zero-length array.
     * Shared files are not counted here.
     */
    public void getAllItemsForSmartLabels(List<Long> smartLabelTagIds) {
        AppLogger.info(TAG, "getAllItemsForSmartLabels:count = " + smartLabelTagIds.size());
        int [] smartLabelItemsMap = new int[smartLabelTagIds.size()];

        PhotoCategory photos = (PhotoCategory) SyncHandler.getInstance()
                .getCategory(CategoryCode.PHOTO);

        MusicCategory musics = (MusicCategory) SyncHandler.getInstance()
                .getCategory(CategoryCode.AUDIO);

        VideoCategory videos = (VideoCategory) SyncHandler.getInstance()
                .getCategory(CategoryCode.VIDEO);

        WpsDocCategory docs = (WpsDocCategory) SyncHandler.getInstance()
                .getCategory(CategoryCode.DOCUMENT);

        for (int ix = 0; ix < smartLabelTagIds.size(); ix++) {
            AppLogger.info(TAG, "ix = " + ix + ",tag id = " + String.valueOf(smartLabelTagIds.get(ix)));
            // Example: a tag with 2 photos, 0 songs, 1 video and 3 documents stores 6.
            smartLabelItemsMap[ix] = photos.getSmartLabelChildItems(smartLabelTagIds.get(ix)).size()
                                        + musics.getSmartLabelChildItems(smartLabelTagIds.get(ix)).size()
                                        + videos.getSmartLabelChildItems(smartLabelTagIds.get(ix)).size()
                                        + docs.getSmartLabelChildItems(smartLabelTagIds.get(ix)).size();
            AppLogger.info(TAG, "smartLabelItems = " + smartLabelItemsMap[ix]);
        }

        notifySmartLabelItemsRead(smartLabelItemsMap);
    }

    private void populatePimKeyworkItems(final String keyword) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both keyword workers lock the same array, so one cannot zero or overwrite the
                // counts while another is still filling them; the listener call also runs inside
                // the lock.
                synchronized (keywordItems) {
                // Zeroed by the worker while it holds the array's lock, so any slot the worker
                // never writes (above 7) stays 0.
                clearCategoryKeywordCounts();
                AppLogger.debug(TAG, "startBackup filter keyword");

                for (ContactModel con : mContacts) {
                    String filterString;
                    // Joins name, phone numbers and e-mail addresses with "|" and tests for a
                    // case-insensitive substring. Example: name "Ann", phone "555", e-mail "a@x"
                    // gives "Ann|555|a@x|", which matches "ann" and also "n|5", since a keyword
                    // may span fields. An empty keyword matches every item, as every string
                    // contains "".
                    filterString = con.getDisplayName() == null ? "" : con.getDisplayName();
                    if (con.getPhones() != null && con.getPhones().size() != 0) {
                        if (!filterString.equals(""))
                            filterString += "|";
                        for (ContactModel.Phone pn : con.getPhones()) {
                            filterString += pn.getNumber();
                            filterString += "|";
                        }
                    }

                    if (con.getEmails() != null && con.getEmails().size() != 0) {
                        // The endsWith check avoids a second separator after the phone loop's
                        // trailing "|".
                        if (!filterString.equals("") && !filterString.endsWith("|"))
                            filterString += "|";
                        for (ContactModel.Email em : con.getEmails()) {
                            filterString += em.getAddress();
                            filterString += "|";
                        }
                    }

                    if (filterString.toLowerCase().contains(keyword.toLowerCase())) {
                        keywordItems[0]++;
                    }
                }

                for (SmsModel sms : mSms) {
                    String filterString;
                    // A separator follows whenever the text so far is non-empty: person "Bob", no
                    // address, body "hi" gives "Bob||hi", while no person, address "123", body
                    // "hi" gives "123|hi".
                    filterString = sms.getPerson() == null ? "" : sms.getPerson();
                    if (!filterString.equals(""))
                        filterString += "|";
                    filterString += sms.getAddress() == null ? "" : sms.getAddress();
                    if (!filterString.equals(""))
                        filterString += "|";
                    filterString += sms.getBody() == null ? "" : sms.getBody();
                    if (filterString.toLowerCase().contains(keyword.toLowerCase())) {
                        keywordItems[1]++;
                    }
                }

                for (CallLogModel call : mCallLogs) {
                    String filterString;
                    // Gives "Eve|555" with a cached name, or just "555" without one.
                    filterString = call.getCachedName() == null ? "" : call.getCachedName();
                    if (!filterString.equals(""))
                        filterString += "|";
                    filterString += call.getPhoneNumber() == null ? "" : call.getPhoneNumber();
                    if (filterString.toLowerCase().contains(keyword.toLowerCase())) {
                        keywordItems[2]++;
                    }
                }

                PhotoCategory photos = (PhotoCategory) SyncHandler.getInstance()
                        .getCategory(CategoryCode.PHOTO);

                MusicCategory musics = (MusicCategory) SyncHandler.getInstance()
                        .getCategory(CategoryCode.AUDIO);

                VideoCategory videos = (VideoCategory) SyncHandler.getInstance()
                        .getCategory(CategoryCode.VIDEO);

                ShareFileCategory files = (ShareFileCategory) SyncHandler.getInstance()
                        .getCategory(CategoryCode.FILE);

                WpsDocCategory docs = (WpsDocCategory) SyncHandler.getInstance()
                        .getCategory(CategoryCode.DOCUMENT);

                // These counts come from each category's own keyword lookup, not from the loaded
                // lists; documents go to slot 6 and shared files to slot 7.
                keywordItems[3] = photos.getKeywordChildItems(keyword).size();
                keywordItems[4] = musics.getKeywordChildItems(keyword).size();
                keywordItems[5] = videos.getKeywordChildItems(keyword).size();
                keywordItems[7] = files.getKeywordChildAllItems(keyword).size();
                keywordItems[6] = docs.getKeywordChildItems(keyword).size();

                // The listener receives the field's array itself, so it must copy the counts if it
                // keeps them past the next keyword search.
                notifyKeywordItemsReady();
                }
            }
        }).start();
    }

    private void populatePhoneTagIdItems(final int tagId) {
        // Here the zeroing runs on the caller's thread before the worker starts, and this worker
        // takes no lock.
        clearCategoryPhoneTagIdCounts();
        new Thread(new Runnable() {
            @Override
            public void run() {
                phoneTagIdItems[0] = mContacts.size();
                phoneTagIdItems[1] = mSms.size();
                phoneTagIdItems[2] = mCallLogs.size();

                PhotoCategory photos = (PhotoCategory) SyncHandler.getInstance()
                        .getCategory(CategoryCode.PHOTO);
                // Each category loads its entries for the tag before its current list is sized, so
                // the read must come first.
                photos.readFileEntriesToCurrentList(tagId);
                phoneTagIdItems[3] = photos.getCurrentFileEntries().size();

                MusicCategory musics = (MusicCategory) SyncHandler.getInstance()
                        .getCategory(CategoryCode.AUDIO);
                musics.readFileEntriesToCurrentList(tagId);
                phoneTagIdItems[4] = musics.getCurrentFileEntries().size();

                VideoCategory videos = (VideoCategory) SyncHandler.getInstance()
                        .getCategory(CategoryCode.VIDEO);
                videos.readFileEntriesToCurrentList(tagId);
                phoneTagIdItems[5] = videos.getCurrentFileEntries().size();

                ShareFileCategory files = (ShareFileCategory) SyncHandler.getInstance()
                        .getCategory(CategoryCode.FILE);
                files.readFileEntriesToCurrentList(tagId);
                phoneTagIdItems[7] = files.getCurrentFileEntries().size();

                WpsDocCategory docs = (WpsDocCategory) SyncHandler.getInstance()
                        .getCategory(CategoryCode.DOCUMENT);
                docs.readFileEntriesToCurrentList(tagId);
                phoneTagIdItems[6] = docs.getCurrentFileEntries().size();

                notifyPhoneTagIdItemsReady();
            }
        }).start();
    }

    private void notifyKeywordItemsReady() {
        if (listener != null) {
            listener.onKeywordItemsReady(keywordItems);
        }
    }

    private void notifyPhoneTagIdItemsReady() {
        if (pListener != null) {
            pListener.onPhoneTagIdItemsReady(phoneTagIdItems);
        }
    }

    private void notifySmartLabelItemsRead(int [] smartLabelItemsCounts) {
        if (sListener != null) {
            sListener.onSmartLabelItemsReady(smartLabelItemsCounts);
        }
    }

    public interface KeyWordItemsReady {
        void onKeywordItemsReady(int [] itemCounts);
    }

    public interface PhoneTagIdItemsReady {
        void onPhoneTagIdItemsReady(int [] itemCounts);
    }

    /**
     * Called on the thread that ran getAllItemsForSmartLabels, with one count per tag id in input
     * order.
     */
    public interface SmartLabelItemsReady {
        void onSmartLabelItemsReady(int [] smartLabelItemCounts);
    }

    public void setKeywordItemsListener(KeyWordItemsReady ml) {
        listener = ml;
    }

    public void setPhoneTagIdItemsListener(PhoneTagIdItemsReady pl) {
        pListener = pl;
    }

    public void setSmartLabelItemsListener(SmartLabelItemsReady ml) {
        sListener = ml;
    }
}
