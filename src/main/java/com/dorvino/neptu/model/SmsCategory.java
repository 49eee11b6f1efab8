/*
 * Reads every SMS from the device's content provider into a list of SmsModel, ordered newest
 * first, and leaves out drafts. Each message can get a contact name from an address book the
 * caller supplies. The inherited per-scan-id flags decide which messages are selected or checked.
 * Checked messages are written as JSON into a Charger.FileEntry and also saved to a history file
 * on disk. Messages can be written back through single inserts or one batched insert.
 * setAddressBook must come before scan if names are wanted. scan must come before shrink or
 * backupToFileEntry, because both read pimCheckedInfo by each model's scan id.
 */
package com.dorvino.neptu.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.Base64;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.R;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.util.FileUtils;
import com.dorvino.neptu.util.JsonUtils;

import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SmsCategory extends PimCategory {
    private static final String TAG = "SmsCategory";
    public static final String DISPLAY_NAME = "com.dorvino.neptu.sms.txt";
    /**
     * Contacts grouped by address. scan reads this map once, then empties it and drops the
     * reference.
     */
    private Map<String, Set<ContactModel.Person>> addressBook;

    @Override
    public void reclaim() {
        reset();
        mList.clear();
    }

    @Override
    public CategoryCode getCategory() {
        return CategoryCode.SMS;
    }

    /**
     * The cast is unchecked. After scan, mList holds only SmsModel objects, and callers get the
     * live list rather than a copy.
     */
    public List<SmsModel> getSmses() {
        return (List<SmsModel>) mList;
    }

    public void setAddressBook(Map<String, Set<ContactModel.Person>> addressBook) {
        this.addressBook = addressBook;
    }

    @Override
    public int scan(Context context) {
        AppLogger.info(TAG, "scanSms");
        // SmsModel.nextId is static, so this resets the count for the whole process at the start
        // of every scan. Each draft below steps it back by one.
        SmsModel.nextId = 0;
        int result = 0;
        Cursor cr = context.getContentResolver().query(
                Uri.parse("content://sms"), null, null, null,
                "date desc"); // 按照日期倒序排序

        // A LinkedHashSet keeps the newest-first order of the query and drops any model equal to
        // one already added.
        Set<SmsModel> resultSet = new LinkedHashSet<SmsModel>();

        if (cr.moveToFirst()) {
            int idIndex = cr.getColumnIndex("_id");
            int threadIdIndex = cr.getColumnIndex("thread_id");
            int subjectIndex = cr.getColumnIndex("subject");
            int bodyIndex = cr.getColumnIndex("body");
            int addressIndex = cr.getColumnIndex("address");
            int typeIndex = cr.getColumnIndex("type");
            int dateIndex = cr.getColumnIndex("date");
            int readIndex = cr.getColumnIndex("read");
            int personIndex = cr.getColumnIndex("person");
            int protocolIndex = cr.getColumnIndex("protocol");
            int statusIndex = cr.getColumnIndex("status");
            // scanId moves forward only for kept messages, so their indexes have no gaps. For rows
            // inbox, draft, sent: the inbox message gets 0, the draft is given 1 but dropped, and
            // the sent message gets 1.
            int scanId = 0;
            do {
                SmsModel smsModel = new SmsModel();
                smsModel.setId(cr.getInt(idIndex));
                smsModel.setThreadId(cr.getInt(threadIdIndex));
                smsModel.setSubject(cr.getString(subjectIndex));
                smsModel.setBody(cr.getString(bodyIndex));
                smsModel.setAddress(cr.getString(addressIndex));
                smsModel.setType(cr.getInt(typeIndex));
                smsModel.setDate(cr.getLong(dateIndex));
                smsModel.setRead(cr.getInt(readIndex));
                smsModel.setProtocol(cr.getInt(protocolIndex));
                smsModel.setStatus(cr.getInt(statusIndex));
                smsModel.setIndex(scanId);

                // 类型3为草稿
                if (smsModel.getType() == 3) {
                    --SmsModel.nextId;
                } else {
                    ++scanId;
                    if (this.addressBook != null) {
                        smsModel.setPerson(getDisplayNameFromAddressBook(smsModel.getAddress(), this.addressBook));
                    }
                    // Each message's size is the length in bytes of its own JSON form.
                    smsModel.size = JsonUtils.toJsonBytes(smsModel).length;
                    resultSet.add(smsModel);
                }
            } while (cr.moveToNext());
        }
        // This empties the map the caller passed to setAddressBook. A later scan fills in no names
        // unless setAddressBook is called again.
        if (this.addressBook != null) {
            this.addressBook.clear();
            this.addressBook = null;
        }
        cr.close();
        mList.clear();
        ((List<PimModel>) mList).addAll(resultSet);
        // Every scanned message starts as selected. pimSelectedInfo must have at least as many
        // slots as there are messages.
        Arrays.fill(pimSelectedInfo, 0, mList.size(), (byte) 1);
        // The category size is the JSON length of the whole list, and it is also used as the
        // starting selected size.
        this.size = JsonUtils.toJsonBytes(mList).length;
        setSelectedSize(this.size);
        setBeforMergeCount(mList.size());
        countScanning = mList.size();
        result = mList.size();
        return result;
    }

    /*
     * 根据手机号从联系人中获取姓名
     */
    public String getContactNameByAddr(Context context, String address) {
        Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(address));
        Cursor cur = context.getContentResolver().query(
                personUri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null);
        if (cur.moveToFirst()) {
            int index = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            String name = cur.getString(index);
            cur.close();
            return name;
        }
        cur.close();
        return address;
    }

    @Override
    public void shrink() {
        mShrinkList.clear();
        List<SmsModel> smses = new ArrayList<>();
        for (int i = 0; i < mList.size(); i++) {
            if (pimCheckedInfo[mList.get(i).getScanId()] == 1) {
                ((SmsModel) mList.get(i)).setSourcePhoneID(FileLabelHandler.getInstance().getCurrentTagId());
                smses.add((SmsModel) mList.get(i));
            }
        }
        // Equal models collapse into one here, but the newest-first order is lost.
        Set<SmsModel> temp = new HashSet<SmsModel>(smses);
        AppLogger.info(TAG, "result = " + temp.size());
        ((List<PimModel>) mShrinkList).addAll(temp);
        setBackupCount(mShrinkList.size());
        // Both the selected size and the checked size are set to a fixed 2 * 1024 * 1024 =
        // 2,097,152 bytes, whatever the messages hold.
        setSelectedSize(2 * 1024 * 1024);
        setCheckedSize(2 * 1024 * 1024);
    }

    /**
     * Inserts a test inbox message. Returns true when the insert gives null or a URI whose path is
     * "/0". Otherwise it deletes the inserted row and returns false.
     */
    public boolean isSupportDefaultSmsApp(Context context) {
        boolean result = true;
        SmsModel smsModel = new SmsModel();
        smsModel.setAddress("123456789");
        smsModel.setBody("测试");
        smsModel.setSubject("测试");
        smsModel.setDate(new Date().getTime());
        smsModel.setType(Telephony.Sms.MESSAGE_TYPE_INBOX);
        Uri uri = recoverSms(context, smsModel);
        if (uri != null)
            result = uri.getPath().equals("/0") ? true : false;
        if (!result) {
            if (deleterSms(context, uri) == 0) {
                AppLogger.info(TAG, "delete test sms failed");
            }
        }
        return result;
    }

    /**
     * 恢复短信
     */
    public Uri recoverSms(Context context, SmsModel smsModel) {
        ContentValues values = new ContentValues();
        values.put("address", smsModel.getAddress()); // 电话号码
        values.put("type", smsModel.getType()); // 短信类型
        values.put("read", smsModel.getRead()); // 已阅标识
        values.put("subject", smsModel.getSubject());
        values.put("body", smsModel.getBody()); // 短信内容
        values.put("date", smsModel.getDate()); // 短信时间
        values.put("person", smsModel.getPerson());
        Uri uri = context.getContentResolver().insert(
                Uri.parse("content://sms"), values);
        if (uri != null) {
            AppLogger.info(TAG, "uri: " + uri);
        } else {
            AppLogger.info(TAG, "uri is null");
        }
        return uri;
    }

    /**
     * 删除短信
     */
    public static int deleterSms(Context context, Uri uri) {
        return context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Returns how many inserts the batch applied. It returns 0 when every message is already in
     * smsHistories or the input is empty, and -1 when the batch throws.
     */
    public int recoverSms2(Context context, List<SmsModel> smses, Set<SmsModel> smsHistories) {
        AppLogger.info(TAG, "recoverSms2");
        int num = 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (SmsModel smsModel : smses) {
            // When smsHistories is null, no message is skipped.
            if ((smsHistories != null) && smsHistories.contains(smsModel)) {
                AppLogger.info(TAG, "contain this sms, ignore: " + smsModel.toString());
                continue;
            }
            ContentProviderOperation operation = ContentProviderOperation
                    .newInsert(Uri.parse("content://sms"))
                    .withValue("address", smsModel.getAddress())
                    .withValue("type", smsModel.getType())
                    .withValue("read", smsModel.getRead())
                    .withValue("subject", smsModel.getSubject())
                    .withValue("body", smsModel.getBody())
                    .withValue("date", smsModel.getDate())
                    .withValue("person", smsModel.getPerson())
                    .withYieldAllowed(true)
                    .build();
            operations.add(operation);
        }
        if (operations.size() > 0) {
            try {
                ContentProviderResult[] results = context.getContentResolver().applyBatch("sms", operations);
                num = results.length;
            } catch (RemoteException re) {
                re.printStackTrace();
                num = -1;
            } catch (OperationApplicationException oae) {
                oae.printStackTrace();
                num = -1;
            }
        }

        return num;
    }

    @Override
    public int backupToFileEntry(int type, Charger.FileEntry entry) {
        AppLogger.info(TAG, "location = " + type);
        List<SmsModel> smses = new ArrayList<>();
        for (int i = 0; i < mList.size(); i++) {
            if (pimCheckedInfo[mList.get(i).getScanId()] == 1) {
                smses.add((SmsModel) mList.get(i));
            }
        }
        Set<SmsModel> temp = new HashSet<SmsModel>(smses);
        AppLogger.info(TAG, "result = " + temp.size());
        if (type > 0) {
            // If type is 0 or less, or there is no history file, the delta is simply every checked
            // message.
            if (getBackupHistoryFile(0).exists()) {
                SmsSyncManager.getInstance().readSmsToList(-1);
                List<SmsModel> sts = SmsSyncManager.getInstance().getSmses();
                if (sts != null)
                    temp.addAll(sts);
                if (sts != null) {
                    setBackupDeltaCount(temp.size() - sts.size());
                } else {
                    setBackupDeltaCount(temp.size());
                }

            } else {
                setBackupDeltaCount(temp.size());
            }

        } else {
            setBackupDeltaCount(temp.size());
        }
        AppLogger.info(TAG, "backup smses size = " + temp.size());
        backupToFileEntry(new ArrayList<SmsModel>(temp), entry);
        return 3;
    }

    public void backupToFileEntry(List<SmsModel> smses, Charger.FileEntry entry) {
        // All three timestamps are whole seconds since the epoch.
        entry.setCreateTime(System.currentTimeMillis() / 1000);
        entry.setTimeIntervalSince1970(System.currentTimeMillis() / 1000);
        entry.setModifiedTime(System.currentTimeMillis() / 1000);
        SmsJsonWrapper smsWrapper = new SmsJsonWrapper(smses);
        // The raw data is the wrapper object as JSON. The size, however, is the length of the bare
        // list's JSON, so the two can differ.
        entry.setRawData(JsonUtils.toJsonString(smsWrapper).getBytes());
        entry.setSize(JsonUtils.toJsonBytes(smses).length);
        setSelectedSize(entry.getSize());
        setCheckedSize(getSelectedSize());
        entry.setTag(getCategory().getCode());
        entry.setTypeCode(ShareFileCode.FileCodeText.getCode());
        entry.setLabel(getLabel(smses));
        // Rewrites the history file from these messages, then removes the cached DISPLAY_NAME
        // copy.
        saveSmsToFile(smses);
        FileUtils.deleteFile(new File(CacheConfig.CacheDirs.getCacheDir(), DISPLAY_NAME));
    }

    @Override
    public ContentModel recoverFromFileEntry(Charger.FileEntry entry, boolean asyn) {
        ContentModel result = new ContentModel();
        String dataPath = new File(CacheConfig.CacheDirs.getCacheDir(), DISPLAY_NAME).getAbsolutePath();
        result.setData(dataPath);
        return result;
    }

    @Override
    public void addFileEntry(Charger.FileEntry entry) {
        super.addFileEntry(entry);
        // Runs after the base class and replaces the entry's data with the same cache path that
        // recoverFromFileEntry returns.
        entry.setData(new File(CacheConfig.CacheDirs.getCacheDir(), DISPLAY_NAME).getAbsolutePath());
    }

    /**
     * Builds a new entry under the root with the next id from SyncHandler. Here the size equals
     * the raw data length, and the cache file is not deleted.
     */
    public Charger.FileEntry createFileEntry(List<SmsModel> smses) {
        Charger.FileEntry entry = new Charger.FileEntry();
        entry.setMetaId(SyncHandler.getInstance().getMeta().getId());
        long id = SyncHandler.getInstance().nextId();
        entry.setId(id);
        entry.setParent(CloudItem.ROOT.getId());
        String name = getCategory().toString();
        entry.setName(name);
        entry.setModifiedTime(System.currentTimeMillis() / 1000);
        SmsJsonWrapper smsWrapper = new SmsJsonWrapper(smses);
        entry.setRawData(JsonUtils.toJsonString(smsWrapper).getBytes());
        entry.setSize(entry.getRawData().length);
        entry.setTag(getCategory().getCode());
        entry.setTypeCode(ShareFileCode.FileCodeText.getCode());
        entry.setLabel(getLabel(smses));
        saveSmsToFile(smses);
        return entry;
    }

    /**
     * Measured the same way backupToFileEntry sets the entry size: the JSON length of the bare
     * list.
     */
    public long getSmsesSize(List<SmsModel> smses) {
        return JsonUtils.toJsonBytes(smses).length;
    }

    /**
     * Moves the current history file to a ".bak" file before writing the new one, and deletes the
     * backup once the write succeeds.
     */
    private void saveSmsToFile(List<SmsModel> smses) {
        File sms = getBackupHistoryFile(0);
        File old = new File(sms.getPath() + ".bak");
        if (sms.exists()) {
            sms.renameTo(old);
        }
        try {
            FileUtils.writeFile(sms, JsonUtils.toJsonString(new SmsJsonWrapper(smses)));
            old.delete();
        } catch (Exception e) {
            AppLogger.error(TAG, "save file failed");
            // On failure, it deletes the partly written file and moves the backup back in its
            // place.
            sms.delete();
            old.renameTo(sms);
        }
    }

    private static final String CipherMode = "AES/CFB/NoPadding";

    // AES加密处理,返回Base64字符串
    public static String encrypt(String key, String data) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(CipherMode);
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(
                    new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte[] encryptedData = cipher.doFinal(data.getBytes());
            return Base64.encodeToString(encryptedData, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_sms;
    }

    @Override
    public int getName() {
        return R.string.sms;
    }
}
