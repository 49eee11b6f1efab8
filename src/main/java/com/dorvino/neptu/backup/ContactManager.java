/*
 * Keeps the contacts read from the contacts category's backup history file at index 0, filters
 * them by phone tag for display, and drives selection, deletion and restore as one shared
 * singleton. loadBackupContacts fills allContacts, and filterContacts copies a subset into
 * displayedContacts; selection, grouping, delete and restore all read that subset, so filtering
 * must follow loading. Deleting rewrites the backup: the remaining contacts are uploaded as a new
 * file entry, and the upload callbacks on this object reload the backup, delete outdated entries
 * and notify the DataChangeListeners. Restoring runs on a worker thread in batches of 20, can be
 * cancelled from the loading dialog, and then rescans the contacts category.
 */
package com.dorvino.neptu.backup;

import android.app.Activity;
import android.os.Bundle;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup2.DeleteFileTask;
import com.dorvino.neptu.backup2.ScanTask;
import com.dorvino.neptu.backup2.Stoppable;
import com.dorvino.neptu.backup2.UploadTask;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.ContactCategory;
import com.dorvino.neptu.model.ContactJsonWrapper;
import com.dorvino.neptu.model.ContactModel;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.EntryGroup;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.JsonUtils;
import com.dorvino.neptu.util.UiHelper;

import common.util.sortlist.AppLogger;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理与联系人有关的UI操作
 * 包括各个列表的显示、联系人的删除/恢复
 */
public class ContactManager implements UploadTask.UploadListener {

    /**
     * Created eagerly, so contactCategory is resolved when the class loads, and SyncHandler must
     * already supply the CONTACTS category by then.
     */
    private static final ContactManager instance=new ContactManager();
    private ContactManager(){}
    public static ContactManager getInstance(){
        return instance;
    }

    /**
     * Holds the result of the last filterContacts call. Selection, grouping, delete and restore
     * read this list, not allContacts.
     */
    private final List<ContactModel> displayedContacts = new ArrayList<>();

    /**
     * Holds every contact parsed from the backup file. Each loadBackupContacts call clears and
     * refills it.
     */
    private final List<ContactModel> allContacts = new ArrayList<>();
    private final ContactCategory contactCategory= (ContactCategory) SyncHandler.getInstance().getCategory(CategoryCode.CONTACTS);

    private ContactPrepareListener prepareListener;

    /**
     * Set while an upload started by removeContactsAndUpload runs; onCompleted and onFailed reset
     * it to null.
     */
    private UploadTask uploadTask;
    private DeleteFileTask deleteTask;
    /**
     * Kept only so onFailed has an activity for its warning toast.
     */
    private Activity uploadActivity;

    /**
     * False only while loadBackupContacts runs. It starts true, so a listener set before any load
     * is called back at once.
     */
    private boolean ready = true;

    /**
     * Volatile because the dialog's cancel action writes it and the restore worker thread reads it
     * between batches.
     */
    private volatile boolean restoreCancelled=false;

    // 数据变化监听器
    private List<DataChangeListener> dataChangeListeners=new ArrayList<DataChangeListener>();

    /**
     * If no load is running, the listener is called straight away; otherwise loadBackupContacts
     * calls it when the contacts are read.
     */
    public void setPrepareListener(ContactPrepareListener listener) {
        prepareListener = listener;
        if (ready) {
            prepareListener.contactsPrepareComplete();
        }
    }

    public void clearPrepareListener(){
        prepareListener=null;
    }

    // 清空缓存
    public void clearContacts() {
        allContacts.clear();
        displayedContacts.clear();
    }

    /**
     * The listener is called only when the file exists, parses and holds a non-null contact list.
     * A missing or unreadable file leaves allContacts empty with no callback. displayedContacts is
     * untouched, so filterContacts must run again to show the new data.
     */
    public void loadBackupContacts() {
        ready = false;
        allContacts.clear();
        File file = contactCategory.getBackupHistoryFile(0);
        if (file.exists()) {
            AppLogger.info("ContactHandler", "file exists");
            ContactJsonWrapper wrapper = JsonUtils.readJsonFile(file, ContactJsonWrapper.class);
            if (wrapper != null) {
                List<ContactModel> list = wrapper.getContacts();
                if (list != null) {
                    allContacts.addAll(list);
                    if (prepareListener != null) {
                        prepareListener.contactsPrepareComplete();
                    }
                }
            }
        }
        ready = true;
    }

    /**
     * 按照tag过滤联系人
     *
     * @param tagId 联系人所在手机的tag，-1表示所有联系人
     */
    public void filterContacts(int tagId) {
        AppLogger.info("ContactHandler", "readContactsToList");
        displayedContacts.clear();
        // Example: -1 copies every contact, 0 keeps contacts whose source phone ID is not among
        // the known phone tag IDs, and any other value such as 3 keeps contacts whose source phone
        // ID equals 3.
        if (tagId == -1) {
            displayedContacts.addAll(allContacts);
        } else {
            List<Long> myTagIds = FileLabelHandler.getInstance().getPhoneTagIds();
            for (ContactModel model : allContacts) {
                AppLogger.info("ContactHandler", "id = "+model.getSourcePhoneID()+",tagId = "+tagId);
                if (tagId != 0) {
                    if (model.getSourcePhoneID() == tagId) {
                        displayedContacts.add(model);
                    }
                } else {
                    // 包括不在已有tag中的联系人
                    if (!myTagIds.contains(model.getSourcePhoneID())){
                        displayedContacts.add(model);
                    }
                }
            }
        }

        // The category count follows the filtered list, not the total in the backup.
        contactCategory.setCount(displayedContacts.size());

    }

    /**
     * 删除文件
     */
    private void deleteFiles(List<Charger.FileEntry> entries) {
        AppLogger.info("ContactHandler", "deleteFiles: " + entries.size());
        // The field stays set until onDeleteCompleted clears it. The per-file, progress and cancel
        // callbacks do nothing.
        deleteTask = new DeleteFileTask(entries, new DeleteFileTask.DeleteCallback() {

            @Override
            public void onFileDeleted(Charger.FileEntry entry) {

            }

            @Override
            public void onDeleteCompleted(List<Charger.FileEntry> entries) {
                AppLogger.info("ContactHandler", "delete complete");
                deleteTask = null;
            }

            @Override
            public void onDeleteProgress(int progress) {

            }

            @Override
            public void onDeleteCancelled(List<Charger.FileEntry> entries) {

            }
        });
        deleteTask.start();
    }

    /**
     * @param contacts 被删除的联系人
     */
    private void removeContactsAndUpload(final Activity activity, List<ContactModel> contacts) {
        // An empty selection returns before any list or file is touched.
        if (contacts.size() == 0) {
            return;
        }
        // Resets displayedContacts to all contacts, so the rest is the whole backup minus the
        // deleted ones, whatever tag filter was active. Example: 50 in the backup, 10 shown for
        // one tag, 2 selected, so 48 are uploaded. This also sets the category count back to 50.
        filterContacts(-1);
        displayedContacts.removeAll(contacts);
        // Nothing remains, so the file on the phone and the local history file are deleted instead
        // of uploading an empty list.
        if (displayedContacts.size() == 0) {
            // 本地列表中的历史数据已全部删除，直接删除手机中的文件即可
            MyApplication myApplication = (MyApplication) MyApplication.getMyContext();

            ChargerOperationService service = myApplication.getChargerService();
            // Deletes the first file entry of the contacts category through the charger service;
            // the response callback only logs.
            service.deleteFile(SyncHandler.getInstance().getCategory(CategoryCode.CONTACTS).getFileEntries().get(0), new ChargerOperationCallback(ChargerAction.DELETE_FILE, new ChargerOperationCallback.CallbackDeleteFile() {

                @Override
                public void onChargerDeleteFile(Bundle response) {
                    AppLogger.info("ContactHandler", "delete all contacts");

                }
            }));

            // Drops the same entry from the category at once, without waiting for the delete
            // response.
            SyncHandler.getInstance().getCategory(CategoryCode.CONTACTS).removeFileEntry(SyncHandler.getInstance().getCategory(CategoryCode.CONTACTS).getFileEntries().get(0));

            // delete backup file for the category
            File historyFile = ((PimCategory) SyncHandler.getInstance().getCategory(CategoryCode.CONTACTS)).getBackupHistoryFile(0);
            if (historyFile.exists()) {
                historyFile.delete();
            }

            // With the history file gone, this leaves allContacts empty and calls no prepare
            // listener.
            loadBackupContacts();

            // Dismissing the dialog and notifying listeners are posted to the activity's UI
            // thread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    DialogHelper.dismissLoading();
                    notifyDataChanged();
                }
            });
        } else {
            // 将剩余的联系人上传到手机
            Charger.FileEntry fileEntry = contactCategory.createFileEntry(displayedContacts);
            AppLogger.info("ContactHandler", "uploadContacts size: " + contacts.size() + " id = " + fileEntry.getId());
            uploadTask = new UploadTask(Arrays.asList(fileEntry));
            uploadTask.setListener(ContactManager.this);
            uploadActivity = activity;
            uploadTask.start();
        }
    }

    /**
     * Registers the first uploaded entry, so results must not be empty. It then reloads the
     * contacts from the history file and asks the category for the entries now outdated. Those are
     * deleted only after the new entry is added. Last, it dismisses the dialog and notifies the
     * listeners.
     */
    @Override
    public void onCompleted(List<Charger.FileEntry> results) {
        AppLogger.info("ContactHandler", "onUploadCompleted");
        uploadTask = null;
        uploadActivity = null;
        AppLogger.info("ContactHandler", "get result size = " + results.size());
        SyncHandler.getInstance().addEntry(results.get(0));
        loadBackupContacts();
        // 有更新的文件，更新后接着删除旧文件
        List<Charger.FileEntry> deleteList = ((PimCategory) SyncHandler.getInstance().getCategory(CategoryCode.CONTACTS)).getDeleteEntry();
        AppLogger.info("ContactHandler", "delete file count = " + deleteList.size());

        if (deleteList.size() != 0) {
            deleteFiles(deleteList);
        }

        DialogHelper.dismissLoading();
        notifyDataChanged();
    }

    @Override
    public void onEntryCompleted(Charger.FileEntry entry) {
        AppLogger.info("ContactHandler", "onUploadProgress: " + entry.toString());
    }

    /**
     * Clears the upload state and shows the error if an activity was kept. displayedContacts keeps
     * the removals made before the upload.
     */
    @Override
    public void onFailed(String errorMsg) {
        AppLogger.info("ContactHandler", "onUploadFailed: " + errorMsg);
        uploadTask = null;
        DialogHelper.dismissLoading();
        if (uploadActivity != null) {
            UiHelper.showWarningToast(uploadActivity, errorMsg);
        }
        uploadActivity = null;
    }

    @Override
    public void onProgress(double progress) {
        AppLogger.info("ContactHandler", "onUploadProgress: " + progress);
    }

    /**
     * 恢复联系人
     */
    public void restoreContacts(final Activity activity, final Stoppable stoppable) {
        // Reset on every call, so a cancel from an earlier restore does not stop this one.
        restoreCancelled=false;
        // The selection is taken from displayedContacts before the worker thread starts.
        final List<ContactModel> selected = getSelectedContacts();
        if (selected.size() > 0) {
            // Cancel only sets the flag. The batch loop checks it before each batch, so a running
            // batch still finishes.
            DialogHelper.showLoadingCancel(activity, activity.getString(R.string.restoring) + ":0.0%",new DialogHelper.ConfirmListener() {
                @Override
                public void onConfirm() {
                    restoreCancelled=true;
                }
            });
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final int restoredCount;
                    // Up to 20 contacts are restored in one call, with no progress updates and no
                    // check of the cancel flag.
                    if (selected.size() > 20) {
                        // 如果恢复的数量>20，分批恢复并更新UI
                        int count = 0;
                        // Example with 45 selected: batches 0–19, 20–39 and 40–44 give progress
                        // 44.4%, 88.9% and 100.0%. Cancelling during the first batch stops after
                        // 20, and the final toast warns of the cancel.
                        for (int i = 0; i < selected.size() && !restoreCancelled; i += 20) {
                            // The end index is capped at the list size, so the last batch may be
                            // shorter than 20.
                            List<ContactModel> subList = selected.subList(i, i + 20 < selected.size() ? i + 20 : selected.size());
                            count += subList.size();
                            contactCategory.recoverContacts(activity, subList, null);
                            float percent = count * 100.0f / selected.size();
                            DecimalFormat df = new DecimalFormat("0.0");
                            final String msg = activity.getString(R.string.restoring) + ":" + df.format(percent) + "%";
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    DialogHelper.updateLoadingMessage(msg);
                                }
                            });
                        }
                        // Holds the number restored before the loop ended, so it is below the
                        // selection size only when cancelled.
                        restoredCount = count;
                    } else {
                        contactCategory.recoverContacts(activity, selected, null);
                        restoredCount = selected.size();
                    }

                    // The rescan flag is set so the scan task reads the contacts again after the
                    // restore. On completion the whole category is selected with its new count and
                    // size.
                    CategoryManager.getInstance().getCategory(CategoryCode.CONTACTS).setNeedRescan(true);
                    ScanTask scanTask = new ScanTask(activity, new ScanTask.ScanListener() {

                        @Override
                        public void onScanProgress(SyncCategory category) {
                        }

                        @Override
                        public void onScanCompleted() {
                            SyncCategory category = CategoryManager.getInstance().getCategory(CategoryCode.CONTACTS);
                            category.setSelected(true);
                            category.setSelectedCount(category.getCount());
                            category.setSelectedSize(category.getSize());
                        }

                        @Override
                        public void onScanCancelled() {

                        }
                    });
                    scanTask.execute(CategoryManager.getInstance().getCategory(CategoryCode.CONTACTS));

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            DialogHelper.dismissLoading();

                            // A count below the selection size means the restore was cancelled
                            // part way.
                            if(restoredCount < selected.size()){
                                UiHelper.showWarningToast(activity,activity.getString(R.string.add_cancel));
                            } else {
                                UiHelper.showInfoToast(activity,activity.getString(R.string.restore_success_tips));
                            }

                            // Called on the UI thread once the restore ends, whether it finished
                            // or was cancelled.
                            stoppable.stop();
                        }
                    });
                }
            }).start();
        } else {
            // With nothing selected, no dialog or thread is started.
            UiHelper.showWarningToast(activity, activity.getString(R.string.tips_select_recover_data, activity.getString(R.string.restore)));
        }
    }

    /**
     * Deletes the contacts selected in the displayed list by rewriting the backup through
     * removeContactsAndUpload.
     */
    public void deleteContacts(final Activity activity) {
        AppLogger.info("ContactHandler", "deleteContacts");
        List<ContactModel> selectedList = getSelectedContacts();

        AppLogger.info("ContactHandler", "delete count is " + selectedList.size());

        // delete History,then upload
        removeContactsAndUpload(activity, selectedList);

    }

    /**
     * Returns a new list of the selected displayed contacts, in display order. It is empty when
     * none are selected.
     */
    public List<ContactModel> getSelectedContacts() {
        List<ContactModel> saveFilteredPhone = new ArrayList<ContactModel>();
        for (ContactModel model : displayedContacts) {
            if (model.isSelected()) {
                saveFilteredPhone.add(model);
            }
        }

        return saveFilteredPhone;
    }

    /**
     * 按照首字母排序
     */
    public static List<ContactModel> sortContacts(List<ContactModel> contacts) {
        AppLogger.info("ContactHandler", "sort");
        // 分组
        Map<String, List<ContactModel>> groups = new HashMap<String, List<ContactModel>>(ContactModel.KEYS.length);
        for (String key : ContactModel.KEYS) {
            groups.put(key, new ArrayList<ContactModel>());
        }

        // 转换拼音
        AppLogger.info("ContactHandler", "build pinyin");
        for (ContactModel model : contacts) {
            // Clears any index flag left from an earlier sort before the first of each group is
            // flagged again.
            model.setIndex(false);
            groups.get(model.getKey()).add(model);
        }

        // 排序
        AppLogger.info("ContactHandler", "sort list");
        for (List<ContactModel> group : groups.values()) {
            if (group.size() > 0) {
                // Uses ContactModel's natural ordering inside each bucket.
                Collections.sort(group);
            }
        }

        // 将索引关键字同步到结果中
        AppLogger.info("ContactHandler", "marshal result");
        List<ContactModel> result = new ArrayList<ContactModel>();
        // Walks KEYS in array order, not map order, so the result follows KEYS. Example: contacts
        // only under two keys give those two sorted groups in KEYS order, each with its first
        // contact flagged as the index.
        for (String key : ContactModel.KEYS) {
            List<ContactModel> group = groups.get(key);
            if (group.size() > 0) {
                group.get(0).setIndex(true);
                result.addAll(group);
            }
        }
        return result;
    }

    /**
     * Keeps displayed contacts whose group matches the group's code by EntryGroup.isEqual, then
     * returns them sorted and indexed by sortContacts.
     */
    public List<ContactModel> getContactsByGroup(EntryGroup group) {
        List<ContactModel> contacts = new ArrayList<ContactModel>();
        int code = group.getCode();
        AppLogger.info("ContactHandler", "code is " + code + " list size is " + displayedContacts.size());
        for (ContactModel model : displayedContacts) {
            if (EntryGroup.isEqual(code, model.getGroup())) {
                contacts.add(model);
            }
        }
        return sortContacts(contacts);
    }

    /**
     * Flips the selection of every displayed contact with that scan ID, so duplicates are all
     * toggled.
     */
    public void toggleSelectionByScanId(int scanId) {
        for (ContactModel model : displayedContacts) {
            if (model.getScanId() == scanId) {
                model.setSelected(!model.isSelected());
            }
        }
    }

    /**
     * Affects only the displayed contacts; those filtered out keep their selection.
     */
    public void selectAll(boolean select) {
        for (ContactModel model : displayedContacts) {
            model.setSelected(select);
        }
    }

    /**
     * 注册数据变化监听器
     */
    public synchronized void addDataChangeListener(DataChangeListener listener){
        // The contains check stops a listener from being registered twice; the lock guards the
        // shared list.
        if(!dataChangeListeners.contains(listener)){
            AppLogger.debug("ContactHandler","add listener");
            dataChangeListeners.add(listener);
        }
    }

     //移除监听器
    public synchronized void removeDataChangeListener(DataChangeListener listener){
        if(null!=listener) {
            dataChangeListeners.remove(listener);
        }
    }

    /**
     * Listeners run on the calling thread while this object's lock is held.
     */
    private synchronized void notifyDataChanged(){
        AppLogger.debug("ContactHandler","notify data changed");

        for(DataChangeListener oneListener:dataChangeListeners){
            if(null!=oneListener){
                oneListener.onDataChanged();
            }
        }
    }


    /**
     * Called by setPrepareListener when no load is running, or by loadBackupContacts after a
     * successful read.
     */
    public interface ContactPrepareListener {
        void contactsPrepareComplete();
    }
}
