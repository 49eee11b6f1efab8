/*
 * Drives the vault home screen, which shows storage usage on a ring and a backup count and
 * modified-time label for each sync category, all read from the charger service. onResume shows a
 * loading dialog, reloads the phone label entries and asks the charger for its properties on a
 * worker thread. The property callback posts message 1 (sizes) and then calls readFileCounts,
 * whose file-list callback counts entries per category and posts message 2. The main-thread
 * handler builds or refreshes the list and starts a chain of listeners for contacts, then SMS,
 * then call logs; the call-log step dismisses the loading dialog. When the charger is not
 * connected, message 3 dismisses the dialog and nothing else is loaded.
 */
package com.dorvino.neptu.ui.vault;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CallLogHandler;
import com.dorvino.neptu.backup.ContactManager;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.TransferStats;
import com.dorvino.neptu.model.EntryGroup;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.CategoryListAdapter;
import com.dorvino.neptu.ui.backup.ActivityBackupAudioMenu;
import com.dorvino.neptu.ui.backup.ActivityBackupContact;
import com.dorvino.neptu.ui.backup.ActivityBackupDoc;
import com.dorvino.neptu.ui.backup.ActivityBackupSMS;
import com.dorvino.neptu.ui.backup.ActivityImageGrid;
import com.dorvino.neptu.ui.widget.RoundProgressBar;
import com.dorvino.neptu.util.DialogHelper;

import common.util.CommonUtils;
import common.util.NeptuPrefs;
import common.util.PopupManager;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The three prepare-listener interfaces are registered one at a time, each completion handing off
 * to the next, so rows 0, 1 and 2 are filled in the order contacts, SMS, call logs.
 */
public class ActivityVaultHome extends ActivityBase implements CallLogHandler.PrepareListener,ContactManager.ContactPrepareListener,SmsSyncManager.SmsPrepareListener{


    /**
     * View references filled by initViews right after setContentView; none of them may be touched
     * before onCreate has run.
     */
    RoundProgressBar progressBar;
    TextView totalSizeText;
    TextView usedSizeText;
    TextView residueSizeText;
    ListView categoryList;

    /**
     * Stays null until the first message 2 is handled. The prepare callbacks dereference it, which
     * holds only because the contact listener is registered after the adapter is created.
     */
    protected CategoryListAdapter categoryAdapter = null;

    /**
     * moreLayout is assigned by initMoreLayout or lazily by showMoreLayout, whichever runs first;
     * maskLayout is assigned only by initMoreLayout.
     */
    private LinearLayout moreLayout;
    private LinearLayout maskLayout;
    private FileLabelHandler vaultStore = FileLabelHandler.getInstance();
    RelativeLayout titleLayout;

    /**
     * Replaced with a fresh list on every onResume. In each entry, bytesTotal carries the phone
     * tag id and status carries the phone name, as phoneItemClickListener reads them.
     */
    private List<TransferStats> phoneEntries = new ArrayList<TransferStats>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initViews, since every findViewById there depends on the
        // inflated layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vault_home);
        initViews();
        initTitleViews();
        setTitle(getString(R.string.vault));
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setButtonTitleRightImageClick(R.drawable.button_more, moreMenuClickListener);

        hideCheckBox();
    }

    /**
     * Runs on a worker thread after the storage sizes have been posted. The file-list result is
     * not read directly; the counts come from each category's stored entries via getBackupCounts.
     * The result always reaches the handler as message 2, or as message 3 when not connected.
     */
    private void readFileCounts(){
        if (chargerOperationService.isConnected()) {

            ChargerOperationCallback.CallbackReadFileList callback = new ChargerOperationCallback.CallbackReadFileList() {
                @Override
                public void onChargerReadFileList(Charger.FileEntry[] entrys) {
                    AppLogger.info("ActivityVaultHome", "on charger read file list");
                    // Counting runs on its own thread so the charger callback returns without
                    // waiting for every category to be read.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<Integer> item_nums=getBackupCounts(SyncHandler.categories);
                            Message m=Message.obtain();
                            m.what=2;
                            Bundle data=new Bundle();
                            // Bundle.putIntegerArrayList takes an ArrayList, so the List from
                            // getBackupCounts is copied into one.
                            data.putIntegerArrayList("item_nums",new ArrayList<Integer>(item_nums));
                            m.setData(data);
                            // The handler is built during construction on the main thread, so
                            // handleMessage and every view update it makes run on the main looper.
                            handler.sendMessage(m);
                        }
                    }).start();


                }
            };
            chargerOperationService.readFileList(new Charger.FileEntry(chargerRequestCode),
                    new ChargerOperationCallback(ChargerAction.READ_FILE_LIST, callback));
        } else {
            Message m=Message.obtain();
            m.what=3;
            handler.sendMessage(m);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The dialog opened here is closed either by message 3 or by callLogsPrepareComplete at
        // the end of the listener chain, never by the size or count messages.
        DialogHelper.showLoading(this);
        phoneEntries = vaultStore.getPhoneLabelItems();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The connection check and the property request happen off the main thread, and
                // the charger callback again starts its own thread for the follow-up work.
                if (chargerOperationService.isConnected()) {
                    ChargerOperationCallback.CallbackReadProperty callback = new ChargerOperationCallback.CallbackReadProperty() {
                        @Override
                        public void onChargerReadProperty(final Bundle result) {
                            AppLogger.info("ActivityVaultHome", "on read property " + Thread.currentThread().getName());
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Missing keys read as 0. A total of 0 reaches
                                    // updateSpaceUsage, where the double division yields NaN
                                    // instead of throwing.
                                    long totalSize = result.getLong("RESULT_TOTAL_SIZE", 0);
                                    long freeSize = result.getLong("RESULT_FREE_SIZE", 0);
                                    NeptuPrefs preferences=new NeptuPrefs(ActivityVaultHome.this);
                                    // The free size is persisted under CLOUD_FREE_SIZE before the
                                    // message is posted, so the stored value is updated even if
                                    // the screen is gone by then.
                                    preferences.putLong("CLOUD_FREE_SIZE", freeSize);
                                    Message m=Message.obtain();
                                    m.what=1;
                                    Bundle data=new Bundle();
                                    data.putLong("total_size",totalSize);
                                    data.putLong("free_size",freeSize);
                                    m.setData(data);
                                    handler.sendMessage(m);
                                    // Called after message 1 is queued and from the same thread,
                                    // so the handler sees the sizes before the counts of the same
                                    // pass.
                                    readFileCounts();

                                }
                            }).start();
                        }
                    };

                    chargerOperationService.readProperty(new Charger.FileEntry(chargerRequestCode),
                            new ChargerOperationCallback(ChargerAction.READ_PROPERTY, callback));
                } else {
                    Message m=Message.obtain();
                    m.what=3;
                    handler.sendMessage(m);
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Drops queued size and count messages so no view or listener work runs after destruction.
        handler.removeCallbacksAndMessages(null);
        // All three listeners are cleared because, depending on how far the chain got, any one of
        // them may still be registered.
        ContactManager.getInstance().clearPrepareListener();
        SmsSyncManager.getInstance().clearPrepareListener();
        CallLogHandler.getInstance().clearPrepareListener();
        super.onDestroy();
    }

    /**
     * Relies on item_nums matching SyncHandler.categories in size and order, which getCount
     * guarantees by adding exactly one count per category in list order. It writes into the shared
     * category objects themselves.
     */
    private void applyItemCounts(List<Integer> item_nums){
        for(int i=0;i<SyncHandler.categories.size();i++){
            SyncCategory si=SyncHandler.categories.get(i);
            si.setCount(item_nums.get(i));
        }
    }

    final void initViews() {
        titleLayout = (RelativeLayout)findViewById(R.id.layout_title);
        progressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        totalSizeText = (TextView) findViewById(R.id.text_total);
        usedSizeText = (TextView) findViewById(R.id.text_used);
        residueSizeText = (TextView) findViewById(R.id.text_residue);
        categoryList = (ListView) findViewById(R.id.list_main);
        // Divider height 0 removes the ListView's default divider between category rows.
        categoryList.setDividerHeight(0);
        categoryList.setOnItemClickListener(new CategoryItemClickListener());
    }

    /**
     * Used space is total minus free, and the percent is done in double. Example: total 64 GB and
     * free 16 GB give used 48 GB and percent 48*100/64 = 75.0. The three strings come from
     * StorageUtils.formatGigabytes.
     */
    private void updateSpaceUsage(long totalSize, long freeSize) {
        String total = StorageUtils.formatGigabytes(totalSize);
        long usedSize = totalSize - freeSize;
        String used = StorageUtils.formatGigabytes(usedSize);
        String free = StorageUtils.formatGigabytes(freeSize);
        double percent = usedSize * 100.0 / (double)totalSize;
        AppLogger.debug("ActivityVaultHome","percent = " + percent);
        progressBar.setProgress(percent);
        totalSizeText.setText(total);
        // Ellipsizing is turned off on each label so the formatted size is not cut short.
        totalSizeText.setEllipsize(null);

        usedSizeText.setText(used);
        usedSizeText.setEllipsize(null);

        residueSizeText.setText(free);
        residueSizeText.setEllipsize(null);
    }

    /**
     * Translates the visible row position through the adapter's position map into a fixed category
     * index, 0 to 7. Static fields on the target activity are set before openPage, so the target
     * reads them when it starts. Indices outside 0 to 7 do nothing.
     */
    class CategoryItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // p is the category index, which the prepare callbacks also use to address rows 0, 1
            // and 2 in SyncHandler.categories.
            int p = categoryAdapter.getPositionMap().get(position);
            AppLogger.info("ActivityVaultHome", "position = " + position + "  p = " + p);
            switch (p) {
                case 0:
                    ActivityBackupContact.type = 1;
                    openPage(ActivityBackupContact.class);
                    break;
                case 1:
                    ActivityBackupSMS.type = 1;
                    ActivityBackupSMS.enter_status = 0;
                    openPage(ActivityBackupSMS.class);
                    break;
                case 2:
                    ActivityVaultCallRecord.type = 1;
                    ActivityVaultCallRecord.enter_status = 0;
                    openPage(ActivityVaultCallRecord.class);
                    break;
                case 3:
                    ActivityVaultTimeLinePhoto.type = 1;
                    ActivityVaultTimeLinePhoto.listIndex = -2;
                    ActivityVaultTimeLinePhoto.TITLE = getString(R.string.photo);
                    openPage(ActivityVaultTimeLinePhoto.class);
                    break;
                case 4:
                    ActivityBackupAudioMenu.type = 1;
                    openPage(ActivityBackupAudioMenu.class);
                    break;
                case 5:
                    ActivityImageGrid.type = 1;
                    ActivityImageGrid.listIndex = -1;
                    ActivityImageGrid.TITLE = getString(R.string.video);
                    openPage(ActivityImageGrid.class);
                    break;
                case 6:
                    ActivityBackupDoc.type = 1;
                    openPage(ActivityBackupDoc.class);
                    break;
                case 7:
                    ActivityVaultFileList.type =1;
                    openPage(ActivityVaultFileList.class);
                    break;
            }
        }
    }
    /**
     * Each popup menu entry first dismisses the vault popup and only then opens its page, so the
     * popup is not left over the new screen.
     */
    View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupManager.dismissVaultPopup();
            openPage(ActivityVaultRestore.class);
        }
    };

    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupManager.dismissVaultPopup();
            openPage(ActivityVaultAdd.class);
        }
    };

    View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupManager.dismissVaultPopup();
            openPage(ActivitySearchAll.class);
        }
    };
    View.OnClickListener smartLabelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupManager.dismissVaultPopup();
            openPage(ActivityVaultSmartLabel.class);
        }
    };

    /**
     * Passed into the vault popup as one of its item listeners. It shows the phone list anchored
     * to the title bar, using whatever phoneEntries holds at the moment of the click.
     */
    View.OnClickListener  morePopupListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PopupManager.showPhonesPopup(activity, ActivityVaultHome.this, titleLayout, phoneItemClickListener,
                    phoneEntries);
        }
    };

    View.OnClickListener  moreMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // moreLayout is assigned in initMoreLayout, which runs once a count
            // message has been handled. Until then showMoreLayout looks it up itself.
            showMoreLayout();
            // The popup receives moreLayout after showMoreLayout has made it visible and given it
            // full-screen parameters.
            PopupManager.showVaultPopup(activity, titleLayout,
                    morePopupListener, restoreClickListener, addClickListener,
                    searchClickListener,smartLabelClickListener, moreLayout);
        }
    };

    /**
     * position indexes phoneEntries directly. The tag id is bytesTotal cast to int, and it reaches
     * ActivityVaultViewByPhone through static fields that must be set before openPage.
     */
    AdapterView.OnItemClickListener phoneItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PopupManager.dismissAllPopups();
            AppLogger.info("ActivityVaultHome", "click phone:position is " + position + ",phone tagid = " + phoneEntries.get(position).bytesTotal + ",phone name is " + phoneEntries.get(position).status);
            ActivityVaultViewByPhone.phoneTagId = (int)phoneEntries.get(position).bytesTotal;
            ActivityVaultViewByPhone.phoneName = phoneEntries.get(position).status;
            openPage(ActivityVaultViewByPhone.class);
        }
    };



    // 1: storage sizes read, 2: per-category item counts read, 3: charger not connected
    private Handler handler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 redraws the storage ring. Message 2 labels each category with its last
            // modified time, binds the counts and starts the contact listener. Message 3 only
            // closes the loading dialog.
            switch (msg.what)
            {
                case 1:
                    long total=msg.getData().getLong("total_size");
                    long free=msg.getData().getLong("free_size");
                    updateSpaceUsage(total, free);

                    break;
                case 2:
                    List<Integer> item_nums=msg.getData().getIntegerArrayList("item_nums");
                    for(int i=0;i<SyncHandler.categories.size();i++){
                        SyncCategory sc=SyncHandler.categories.get(i);
                        // A category with no backed-up items is labelled unknown without reading
                        // its modify time.
                        if(item_nums.get(i)!=0) {
                            int time = SyncHandler.getInstance().getMeta().getCurrentCategoryModifyTime(sc.getCategory().getCode());
                            // A stored modify time of 0 is treated as no time and also shows
                            // unknown.
                            if (time != 0) {
                                sc.date = getString(R.string.modified_time) + ":" + CommonUtils.formatRelativeTime(activity, time);
                            } else {
                                sc.date = getString(R.string.modified_time) + ":" + getString(R.string.unknown);
                            }
                        }else{
                            sc.date = getString(R.string.modified_time) + ":" + getString(R.string.unknown);
                        }
                    }
                    // The adapter is created only once per activity instance; later resumes reuse
                    // it and just swap the counts.
                    if (categoryAdapter == null) {
                        categoryAdapter = new CategoryListAdapter(ActivityVaultHome.this, SyncHandler.categories);
                        categoryAdapter.setCounts(item_nums);
                        applyItemCounts(item_nums);
                        categoryList.setAdapter(categoryAdapter);
                    } else {
                        categoryAdapter.setCounts(item_nums);
                        applyItemCounts(item_nums);
                        categoryAdapter.notifyDataSetChanged();
                    }
                    // Runs on every message 2, so the mask listener is reattached and the tip
                    // visibility is checked again on each refresh.
                    initMoreLayout();
                    // Starts the contacts, SMS, call logs chain; each completion unregisters its
                    // own listener and registers the next.
                    ContactManager.getInstance().setPrepareListener(ActivityVaultHome.this);
                    break;
                case 3:
                    DialogHelper.dismissLoading();
                    break;
            }
            return false;
        }
    });
    /**
     * Row 0 is recounted from the backup group of contacts, not from the file entries, because
     * getCount leaves PIM categories at 0. The label follows the same rule as message 2: non-zero
     * count and non-zero time give a relative time, else unknown.
     */
    @Override
    public void contactsPrepareComplete() {
        ContactManager.getInstance().filterContacts(-1);
        int count = ContactManager.getInstance().getContactsByGroup(EntryGroup.BACKUP).size();
        final SyncCategory sc = SyncHandler.categories.get(0);

        if(count != 0) {
            int time = SyncHandler.getInstance().getMeta().getCurrentCategoryModifyTime(sc.getCategory().getCode());
            if (time != 0) {
                sc.date = getString(R.string.modified_time) + ":" + CommonUtils.formatRelativeTime(activity, time);
            } else {
                sc.date = getString(R.string.modified_time) + ":" + getString(R.string.unknown);
            }
        }else{
            sc.date = getString(R.string.modified_time) + ":" + getString(R.string.unknown);
        }

        categoryAdapter.updateCount(0, count);
        // Unregistering before registering the SMS listener keeps this method to one run per
        // chain.
        ContactManager.getInstance().clearPrepareListener();
        SmsSyncManager.getInstance().setPrepareListener(this);

    }

    /**
     * Unlike the contact and call-log steps, the count here is the full size of the list read by
     * readSmsToList(-1), with no group filter.
     */
    @Override
    public void smsesPrepareComplete() {
        SmsSyncManager.getInstance().readSmsToList(-1);
        int count = SmsSyncManager.getInstance().getSmses().size();
        final SyncCategory sc = SyncHandler.categories.get(1);

        if(count != 0) {
            int time = SyncHandler.getInstance().getMeta().getCurrentCategoryModifyTime(sc.getCategory().getCode());
            if (time != 0) {
                sc.date = getString(R.string.modified_time) + ":" + CommonUtils.formatRelativeTime(activity, time);
            } else {
                sc.date = getString(R.string.modified_time) + ":" + getString(R.string.unknown);
            }
        }else{
            sc.date = getString(R.string.modified_time) + ":" + getString(R.string.unknown);
        }

        categoryAdapter.updateCount(1, count);
        SmsSyncManager.getInstance().clearPrepareListener();
        CallLogHandler.getInstance().setPrepareListener(this);

    }

    /**
     * Last link of the chain: it clears its own listener, refreshes the whole list so rows 0 to 2
     * show their new counts and labels, and closes the loading dialog.
     */
    @Override
    public void callLogsPrepareComplete() {
        CallLogHandler.getInstance().loadCallLogs(-1);
        int count = CallLogHandler.getInstance().getLogsInGroup(EntryGroup.BACKUP).size();
        final SyncCategory sc = SyncHandler.categories.get(2);

        if(count != 0) {

            int time = SyncHandler.getInstance().getMeta().getCurrentCategoryModifyTime(sc.getCategory().getCode());
            if (time != 0) {
                sc.date = getString(R.string.modified_time) + ":" + CommonUtils.formatRelativeTime(activity, time);
            } else {
                sc.date = getString(R.string.modified_time) + ":" + getString(R.string.unknown);
            }
        }else{
            sc.date = getString(R.string.modified_time) + ":" + getString(R.string.unknown);
        }

        categoryAdapter.updateCount(2, count);
        CallLogHandler.getInstance().clearPrepareListener();
        categoryAdapter.notifyDataSetChanged();
        DialogHelper.dismissLoading();
    }

    /**
     * Returns one count per category in list order. PIM categories always contribute 0 here and
     * are filled later by the prepare listeners. Only group and the categories list affect the
     * result. Example: entries in groups BACKUP, BACKUP and one other, with group set to BACKUP,
     * give 2.
     */
    public List<Integer> getCount(List<SyncCategory> categories, int category_type, int group) {
        List<Integer> item_nums = new ArrayList<Integer>();
        AppLogger.info("ActivityVaultHome", "item count = " + categories.size());

        for (final SyncCategory sc : categories) {
            int item_num = 0;
            if (!sc.isPimCategory()) {
                // The category's current entry list is refilled first, so the loop counts what was
                // just read rather than an earlier list.
                sc.readFileEntriesToCurrentList(-1);

                for (Charger.FileEntry fe : sc.getCurrentFileEntries()) {
                    // When group is the TRASH code, any entry whose group EntryGroup.isTrash
                    // accepts is also counted, not only an exact match.
                    if ((fe.getGroup() == group || (group == EntryGroup.TRASH.getCode() && EntryGroup.isTrash(fe.getGroup())))) {
                        item_num += 1;
                    }
                }
            }
            item_nums.add(item_num);
        }

        return item_nums;
    }

    protected List<Integer> getBackupCounts(List<SyncCategory> categories) {

        // Backup counts are getCount restricted to the BACKUP group code.
        List<Integer> item_nums = getCount(categories, 1, EntryGroup.BACKUP.getCode());
        return item_nums;
    }



    /**
     * Clicking the mask hides it and stores vault_show=false in the Tips_Setting preferences (mode
     * 0, private), so showTipsIfEnabled keeps it hidden on every later pass.
     */
    private void initMoreLayout() {

        moreLayout =(LinearLayout)findViewById(R.id.linearLayout_more);
        maskLayout =(LinearLayout)findViewById(R.id.linearLayout_mask);
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.linearLayout_mask){

                    maskLayout.setVisibility(View.GONE);
                    SharedPreferences settings = activity.getSharedPreferences("Tips_Setting", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("vault_show", false);
                    editor.apply();
                }
            }
        });
        showTipsIfEnabled();
    }

    /**
     * vault_show defaults to true, so the tip mask shows until the user taps it once. The width is
     * computed only for the log.
     */
    private void showTipsIfEnabled() {
        SharedPreferences settings = activity.getSharedPreferences("Tips_Setting", 0);
        boolean showTips = settings.getBoolean("vault_show", true);
        if (showTips) {
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = -dm.widthPixels;
            int height = -dm.heightPixels;
            AppLogger.info("ActivityVaultHome", "width = " + width + " height = " + height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The top margin is minus the screen height; on a 1920 px tall screen the mask is
            // shifted up by 1920 px, with a further left shift of 3 px.
            params.setMargins(-3, height , 0, 0);
            maskLayout.setLayoutParams(params);
            maskLayout.setVisibility(View.VISIBLE);
        } else {
            maskLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Gives moreLayout the same full-screen, negative-top-margin parameters as the tip mask and
     * makes it visible. It looks the view up itself when initMoreLayout has not run yet, so the
     * menu also works before any count message has been handled.
     */
    private void showMoreLayout() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = -dm.widthPixels;
        int height = -dm.heightPixels;
        AppLogger.info("ActivityVaultHome", "width = " + width + " height = " + height);
        android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(-3, height , 0, 0);
        if (moreLayout == null) {
            moreLayout = (LinearLayout)findViewById(R.id.linearLayout_more);
        }
        moreLayout.setLayoutParams(params);
        moreLayout.setVisibility(View.VISIBLE);

    }




}
