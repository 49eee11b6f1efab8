/*
 * Shared base for PIM categories such as contacts, SMS and call logs. It tracks which items are
 * selected in byte arrays indexed by each model's scan id, and it recomputes the selected size as
 * the JSON byte length of the selected models in mList. addFileEntry drops stored entries whose
 * ids do not rise, replaces the first entry when a newer one arrives, and collects every displaced
 * entry in deleteEntry for the caller to handle and clear. Item counts travel in an entry's label
 * as four big-endian bytes, written by getLabel and read back by recoverCount. Phone numbers are
 * matched to contact names through an address book keyed by the last six characters.
 */
package com.dorvino.neptu.model;

import android.os.Environment;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.backup.CallLogHandler;
import com.dorvino.neptu.backup.ContactManager;
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.util.JsonUtils;
import com.dorvino.neptu.util.UiHelper;

import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PimCategory extends SyncCategory {
    private int beforMergeCount;
    /**
     * One byte per scan id, where 1 means selected. Scan ids must lie in 0 to MAX_PIM_ITEM_NUM -
     * 1, or the array access throws.
     */
    public byte[] pimSelectedInfo = new byte[MAX_PIM_ITEM_NUM];
    public byte[] pimCheckedInfo = new byte[MAX_PIM_ITEM_NUM];
    protected final List<? extends PimModel> mList = new ArrayList<PimModel>();
    protected final List<? extends PimModel> mShrinkList = new ArrayList<PimModel>();
    /**
     * Public downloads directory, created when the class loads.
     */
    protected static final File HOST = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    static {
        HOST.mkdirs();
    }

    private static final String TAG = "PimCategory";
    /**
     * Holds the entries displaced by addFileEntry, each with request code -1, until
     * deleteEntryClear runs. The getter returns this list itself.
     */
    private List<Charger.FileEntry> deleteEntry = new ArrayList<Charger.FileEntry>();

    public static final long pimDefaultSize = 2 * 1024 * 1024;
    public static final int MAX_PIM_ITEM_NUM = 100000;

    public List<Charger.FileEntry> getDeleteEntry() {
        return deleteEntry;
    }

    public void deleteEntryClear() {
        deleteEntry.clear();
    }

    public void setBeforMergeCount(int beforMergeCount) {
        this.beforMergeCount = beforMergeCount;
    }

    public int getBeforMergeCount()
    {
        return beforMergeCount;
    }

    private int backupDeltaCount;

    public void setBackupDeltaCount(int backupDeltaCount) {
        this.backupDeltaCount = backupDeltaCount;
    }

    public int getBackupDeltaCount() {
        return backupDeltaCount;
    }

    @Override
    public void addFileEntry(Charger.FileEntry fileEntry)
    {
        AppLogger.info(TAG, "start Pim addFileEntry");
        // For example, stored ids [5, 3, 7] and a new id 9: 5 sets the maximum, 3 is dropped, 7
        // raises the maximum, and since 9 > 7 the entry at index 0 is displaced and 9 is added. A
        // new id at or below the maximum is not added at all.
        if(getFileEntries().size() > 0)
        {
            AppLogger.info(TAG, "file entry count = " + getFileEntries().size());
            long id = 0;
            // entries whose id does not exceed the running maximum are dropped
            for(Charger.FileEntry oldEntry:getFileEntries())
            {
                AppLogger.info(TAG, "entry id = " + oldEntry.getId() + ",max id = " + id);
                if(oldEntry.getId() > id)
                {
                    id = oldEntry.getId();
                }
                else
                {
                    SyncHandler.getInstance().removeEntry(oldEntry);
                    oldEntry.setRequestCode(-1);
                    deleteEntry.add(oldEntry);
                }
            }
            AppLogger.info(TAG, "file entry count = " + getFileEntries().size() + ",id = " + getFileEntries().get(0).getId() + ",new entry id = " + fileEntry.getId());
            if(fileEntry.getId() > id)
            {
                getFileEntries().get(0).setRequestCode(-1);
                deleteEntry.add(getFileEntries().get(0));
                SyncHandler.getInstance().removeEntry(getFileEntries().get(0));
                super.addFileEntry(fileEntry);
            }
            AppLogger.info(TAG, "end Pim addFileEntry");
        }
        else
            super.addFileEntry(fileEntry);
    }

    /**
     * Decodes the first four label bytes as a big-endian int. For example, [0, 0, 1, 44] gives 256
     * + 44 = 300. A null label gives 0, and a label shorter than four bytes throws.
     */
    public int recoverCount(Charger.FileEntry fileEntry)
    {
        int count = 0;

        if(fileEntry.getLabel() != null)
        {
            byte[] ib  = fileEntry.getLabel();
            AppLogger.error(TAG, Arrays.toString(ib));

            count = ((ib[0] & 0xff) << 24) | ((ib[1] & 0xff) << 16) |
                    ((ib[2] & 0xff) << 8) |  ((ib[3] & 0xff));

        }

        return count;
    }

    public void recoverCount(Charger.FileEntry fileEntry, int[] count)
    {
        // For a known PIM type, the count is forced to 0 when that type has no backup-group models
        // locally. Unknown tags also give 0. If the label is null, count[0] is left as the caller
        // passed it.
        if(fileEntry.getTag() == CategoryCode.CONTACTS.getCode())
        {
            List<ContactModel> entries =
                    ContactManager.getInstance().getContactsByGroup(EntryGroup.BACKUP);
            if(entries.size() == 0)
            {
                count[0] = 0;
                return;
            }
        }
        else if(fileEntry.getTag() == CategoryCode.SMS.getCode())
        {
            List<SmsModel> entries =
                    SmsSyncManager.getInstance().getSmsesByGroup(EntryGroup.BACKUP);
            if(entries.size() == 0)
            {
                count[0] = 0;
                return;
            }
        }
        else if(fileEntry.getTag() == CategoryCode.CALL_LOG.getCode())
        {
            List<CallLogModel> entries =
                    CallLogHandler.getInstance().getLogsInGroup(EntryGroup.BACKUP);
            if(entries.size() == 0)
            {
                count[0] = 0;
                return;
            }
        }
        else
        {
            count[0] = 0;
            return;
        }

        if(fileEntry.getLabel() != null)
        {
            byte[] ib  = fileEntry.getLabel();
            AppLogger.error(TAG, Arrays.toString(ib));

            count[0] = ((ib[0] & 0xff) << 24) | ((ib[1] & 0xff) << 16) |
                    ((ib[2] & 0xff) << 8) |  ((ib[3] & 0xff));

        }
    }

    /**
     * Encodes the list size the way recoverCount decodes it.
     */
    protected byte[] getLabel(List<? extends PimModel> list) {

        // list size as 4 big-endian bytes
        byte[] byteTemp = new byte[4];
        int len = list.size();
        AppLogger.info(TAG, "list size is " + len);
        for (int i = 0; i < byteTemp.length; ++i) {
            // Shift binds after subtraction and "&" after the shift, so byte i is (len >> (24 -
            // 8i)) & 0xff. For example, 300 gives [0, 0, 1, 44].
            byte b = (byte) (len >> 32 - (i + 1) * 8 & 0xff);
            byteTemp[i] = b;
        }
        AppLogger.info(TAG, "Get Label : " + Arrays.toString(byteTemp));
        return byteTemp;
    }

    /**
     * Count 0 gives "last_backup_<category>.json"; any other count n gives
     * "last_backup_<category>_n.json".
     */
    public File getBackupHistoryFile(int count) {
        if(count == 0)
            return new File(CacheConfig.CacheDirs.getCacheDir(),"last_backup_" + getCategory() + ".json");
        else
            return new File(CacheConfig.CacheDirs.getCacheDir(),"last_backup_" + getCategory() +  "_" + count+ ".json");
    }

    public void toggleSelectForSingleContact(PimModel contactModel){
        AppLogger.info(TAG, "toggleSelectForSingleContact:ScanId = " + contactModel.getScanId());
        boolean selected = pimSelectedInfo[contactModel.getScanId()] == 1;
        if(selected)
            AppLogger.info(TAG, "toggleSelectForSingleContact: true");
        else
            AppLogger.info(TAG, "toggleSelectForSingleContact: false");
        // Flips the byte between 0 and 1, then recomputes the selected size from mList.
        pimSelectedInfo[contactModel.getScanId()] = (byte) (selected ? 0 : 1);
        this.updateSelectedPimItemsSize();
    }

    public byte getSelectByteForSingleContact(PimModel pimModel) {
        return pimSelectedInfo[pimModel.getScanId()];
    }

    public void setSelectAllPimItems(boolean isSelected) {
        if(isSelected)
            AppLogger.info(TAG, "True,count = "+getBeforMergeCount());
        else
            AppLogger.info(TAG, "False,count = "+getBeforMergeCount());
        // Only the first beforMergeCount slots of both arrays are set, so this count must not
        // exceed MAX_PIM_ITEM_NUM. The selected size is not recomputed here.
        if(getBeforMergeCount()!= 0) {
            Arrays.fill(pimSelectedInfo, 0, getBeforMergeCount(), (byte) (isSelected ? 1 : 0));
            Arrays.fill(pimCheckedInfo, 0, getBeforMergeCount(), (byte) (isSelected ? 1 : 0));
        }
    }

    public void setSelectAllForThread(SmsThreadModel smsThreadModel, CallLogThreadModel callLogIconModel, boolean isSelected) {
        // The call-log thread is used only when the SMS thread is null, so at least one of the two
        // must be non-null. The selected size is not recomputed.
        if(smsThreadModel == null)
        {
            for (CallLogModel obj: callLogIconModel.getCallLogs()) {
                pimSelectedInfo[obj.getScanId()] = (byte) (isSelected ? 1 : 0);
            }
        }
        else
        {
            for (SmsModel obj: smsThreadModel.getSmses()) {
                pimSelectedInfo[obj.getScanId()] = (byte) (isSelected ? 1 : 0);
            }
        }
    }

    public long updateSelectedPimItemsSize(){
        List<PimModel> selectedModels = new ArrayList<>();
        for(int i = 0; i < mList.size(); i++){
            PimModel contactModel = mList.get(i);
            if(pimSelectedInfo[contactModel.getScanId()] == 1){
                selectedModels.add(contactModel);
            }
        }

        // The size is the byte length of the JSON for the selected models.
        long newSize = JsonUtils.toJsonBytes(selectedModels).length;
        this.setSelectedSize(newSize);
        return newSize;
    }

    public String getDisplayNameFromAddressBook(String number, Map<String, Set<ContactModel.Person>> addressBook) {
        String normalized = UiHelper.normalizePhoneNumber(number);
        // the address book is keyed by the last six digits
        String key = normalized.length() > 6 ? normalized.substring(normalized.length() - 6, normalized.length()) : normalized;
        Set<ContactModel.Person> personSet = addressBook.get(key);
        if (personSet == null) {
            return number;
        }

        for (ContactModel.Person contact : personSet) {
            // A candidate matches on the raw number, on the normalized number, or on equal
            // simplified forms. With no match, the input number itself is returned.
            if(number.equals(contact.getPhoneNumber())
                    || UiHelper.normalizePhoneNumber(number).equals(contact.getPhoneNumber())) {
                return contact.getDisplayName();
            } else if(getSimpleNumber(number).equals(getSimpleNumber(contact.getPhoneNumber()))) {
                return contact.getDisplayName();
            }
        }

        return number;
    }

    /**
     * A normalized number shorter than four characters, or not starting with a digit, is returned
     * whole, as no prefix is stripped from it.
     */
    private String getSimpleNumber(String number) {
        String simpleNumber;
        simpleNumber = UiHelper.normalizePhoneNumber(number);
        AppLogger.info(TAG, "number is " + number + " simpleNumber is " + simpleNumber);
        if (simpleNumber.length() < 4 || !Character.isDigit(simpleNumber.charAt(0))) {
            return simpleNumber;
        }
        String firstCharger = simpleNumber.substring(0, 1);
        String firstTowChargers = simpleNumber.substring(0, 2);
        // strip a leading prefix whose length depends on the first digits
        if(Integer.valueOf(firstCharger) == 2) {
            simpleNumber = simpleNumber.substring(2);
        } else if(Integer.valueOf(firstCharger) >= 3 && Integer.valueOf(firstCharger) <= 9) {
            simpleNumber = simpleNumber.substring(3);
        } else if(firstTowChargers.equals("00") || firstTowChargers.equals("10")) {
            simpleNumber = simpleNumber.substring(2);
        } else if(firstTowChargers.equals("01") || firstTowChargers.equals("02")) {
            simpleNumber = simpleNumber.substring(3);
        } else if(firstTowChargers.equals("03")
                || firstTowChargers.equals("04")
                || firstTowChargers.equals("05")
                || firstTowChargers.equals("06")
                || firstTowChargers.equals("07")
                || firstTowChargers.equals("08")
                || firstTowChargers.equals("09")) {
            simpleNumber = simpleNumber.substring(4);
        }
        AppLogger.info(TAG, "simple number is " + simpleNumber);
        return simpleNumber;
    }
}
