/*
 * Lets the user choose which phone contacts go into the backup, working on the contacts category
 * that CategoryManager holds. The list is filled once the background scan has finished, either at
 * once or when the scan listener fires. A worker thread then builds a flat list of key header rows
 * and contact rows, and the UI thread hands that list to the adapter. Each tap toggles one contact
 * in the category and moves the running selected count and size by one contact; the right title
 * button selects or clears them all. Confirm copies the category's selected flag into its checked
 * flag and returns RESULT_OK.
 */
package com.dorvino.neptu.ui.backup;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.filemodel.UrlItem;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.ContactCategory;
import com.dorvino.neptu.model.ContactModel;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.ContactBackupMenuAdapter;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.JsonUtils;

import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityBackupContactAdd extends ActivityBase {

    ListView listView;
    ContactBackupMenuAdapter adapter;
    Button okButton;
    LinearLayout settingLayout;
    TextView selectedText;
    /**
     * Rows built off the UI thread by loadContacts: a header row carries the key in url, and a
     * contact row has a null url and its name.
     */
    ArrayList<UrlItem> listItems = new ArrayList<>();
    /**
     * The list the adapter was constructed with; onContactsLoaded appends listItems to it, so the
     * adapter sees the new rows after notifyDataSetChanged.
     */
    ArrayList<UrlItem> adapterItems = new ArrayList<>();

    int visibleItemCount;
    /**
     * Index of the last row on screen, kept by the scroll listener: first visible 10 with 8
     * visible gives 17.
     */
    int lastVisiblePosition = 0;

    // Maps list positions (including section headers) to contact indices
    private static Map<Integer, Integer> contactIndexMap = new HashMap<>();
    private List<ContactModel> contacts;


    public ActivityBackupContactAdd() {
        // The inherited syncCategory is set here, before onCreate, so onCreate and every callback
        // after it can read the contacts category.
        syncCategory = CategoryManager.getInstance().getCategory(CategoryCode.CONTACTS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_contact);

        initViews();
        initTitleViews();
        AppLogger.info("ActivityBackupContact", "set button click listener");
        setButtonTitleRightClick(R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityBackupContactAdd.this.toggleSelectAll();
            }
        });

        setTitle(getString(R.string.contact_on_phone));

        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityBackupContactAdd.this.activity.finish();
            }
        });


        // If the scan already ended, the list is built straight away; otherwise a loading dialog
        // shows and this activity waits as the scan listener, which later calls onScanCompleted.
        if (backgroundScanService.isScanFinished()) {
            onScanCompleted();
        } else {
            DialogHelper.showLoading(activity);
            backgroundScanService.setScanListener(this);
        }
    }

    @Override
    public void onScanCompleted() {
        // 重置选中状态
        syncCategory.setSelectedCount(0);
        syncCategory.setSelectedSize(0);

        syncCategory.setCheckedCount(0);
        syncCategory.setCheckedSize(0);

        syncCategory.setChecked(false);
        syncCategory.setSelected(true);

        ((PimCategory) syncCategory).setSelectAllPimItems(false);

        // Reading the contacts and building the rows runs on a new thread so the UI thread is not
        // blocked; results come back through runOnUiThread.
        new Thread(loadContactsTask).start();

        // Runs before the contacts finish loading, so it compares the counts that were just set to
        // zero.
        updateSelectAllButton();
    }

    Runnable loadContactsTask = new Runnable() {
        @Override
        public void run() {
            loadContacts();
        }
    };


    private void loadContacts() {
        ContactCategory mCategory = (ContactCategory) CategoryManager.getInstance().getCategory(CategoryCode.CONTACTS);
        mCategory.setSelected(false);
        mCategory.setChecked(false);
        contacts = mCategory.getContacts();


        AppLogger.info("ActivityBackupContact", "size: " + contacts.size() + " | " + syncCategory.getGroup());

        listItems.clear();
        contactIndexMap.clear();

        int startCharCount = 0;
        for (int i = 0; i < contacts.size(); i++) {
            // A header row is added whenever a contact's key differs from the one before it, so
            // the contacts must arrive grouped by key; a key that appears in two separate runs
            // gets two headers.
            if (i == 0 || !contacts.get(i).getKey().equals(contacts.get(i - 1).getKey())) {
                UrlItem urlItem = new UrlItem();
                urlItem.url = contacts.get(i).getKey();
                listItems.add(urlItem);
                // Counts the headers added so far, which means contact i sits at list position i +
                // startCharCount.
                startCharCount++;
            }

            if (!contactIndexMap.containsValue(i)) {
                // Worked example: keys A, A, B give the rows [A, c0, c1, B, c2] and the map 1→0,
                // 2→1, 4→2; header positions 0 and 3 get no entry.
                contactIndexMap.put(i + startCharCount, i);
            }

            UrlItem subUrlItem = new UrlItem();
            subUrlItem.iconRes = R.mipmap.contact;
            subUrlItem.name = contacts.get(i).getDisplayName();
            subUrlItem.url = null;

            // A contact row's visible flag is its checked mark, and it starts from the category's
            // checked flag.
            subUrlItem.visible = syncCategory.isChecked();

            listItems.add(subUrlItem);
        }


        // The adapter and the views may be touched only on the UI thread, so the loaded rows are
        // handed over there.
        ActivityBackupContactAdd.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onContactsLoaded();
            }
        });

    }

    private void onContactsLoaded() {
        adapterItems.addAll(listItems);

        // The adapter's all-checked state and the title button both follow the category's checked
        // flag.
        adapter.setAllChecked(syncCategory.isChecked());
        setButtonTitleRightStatus(syncCategory.isChecked());
        adapter.notifyDataSetChanged();

        if (selectedText != null) {
            String selectedSize = StorageUtils.formatGigabytes(syncCategory.getSelectedSize());
            selectedText.setText("(" + selectedSize + ")");
        }

        // Closes the loading message that initViews opened.
        DialogHelper.dismissLoading();
    }

    View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppLogger.info("ActivityBackupContact", "getBeforMergeCount = " + ((PimCategory) syncCategory).getBeforMergeCount());

            // Confirm makes the choice stick: checked takes the current selected flag, which is
            // true only while at least one contact is selected.
            syncCategory.setChecked(syncCategory.isSelected());

            setResult(RESULT_OK);
            ActivityBackupContactAdd.this.finish();

        }
    };

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // lastVisiblePosition equals adapter.getCount()-1 when the final row is on screen.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if(lastVisiblePosition == adapter.getCount()-1){
                }
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            ActivityBackupContactAdd.this.visibleItemCount = visibleItemCount;
            lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;

        }
    };




    /**
     * With a null model, cnt is an absolute count: 0 or the category total from select-all. With a
     * model, cnt is a delta of +1 or -1 for one tapped contact.
     */
    public void onCheckedStatusChanged(int cnt, ContactModel mUrlModel) {
        boolean is_select_all;

        int currentCnt = syncCategory.getSelectedCount();
        AppLogger.info("ActivityBackupContact", "before cnt:" + currentCnt + ",cnt:" + cnt);

        if (mUrlModel == null) {
            AppLogger.info("ActivityBackupContact", "mCategory count = " + syncCategory.getCount());
            // Select-all is on only when the new count equals the category count; the selected
            // size then becomes 0 or the whole category size.
            is_select_all = cnt == syncCategory.getCount();
            syncCategory.setSelectedCount(cnt);
            syncCategory.setSelectedSize(cnt == 0 ? 0 : syncCategory.getSize());

            ((PimCategory) syncCategory).setSelectAllPimItems(is_select_all);
            adapter.setAllChecked(is_select_all);
            adapter.notifyDataSetChanged();
        } else {
            currentCnt += cnt;
            long size = syncCategory.getSelectedSize();
            // A contact's size counts as the byte length of its JSON form. Example: a 120-byte
            // contact deselected with cnt -1 lowers the selected size by 120.
            long temp_size = JsonUtils.toJsonBytes(mUrlModel).length;
            syncCategory.setSelectedSize(size + cnt * temp_size);
            syncCategory.setSelectedCount(currentCnt);

            updateSelectAllButton();

            AppLogger.info("ActivityBackupContact", "current cnt:" + currentCnt);

        }
        // The category counts as selected whenever at least one contact is selected, in either
        // mode.
        syncCategory.setSelected(syncCategory.getSelectedCount() > 0);
        AppLogger.info("ActivityBackupContact", "select cnt:" + syncCategory.getSelectedCount() + " select size = " + syncCategory.getSelectedSize());


        if (selectedText != null) {
            String selectedSize = StorageUtils.formatGigabytes(syncCategory.getSelectedSize());
            selectedText.setText("(" + selectedSize + ")");
        }
    }

    private void updateSelectAllButton() {
        // The click listener is taken off while the status is set and put back afterwards.
        setButtonTitleRightClick(R.string.select_all, null);
        // The button shows as all-selected only when the selected count equals the category count.
        if (syncCategory.getCount() == syncCategory.getSelectedCount()) {
            setButtonTitleRightStatus(true);
        } else {
            setButtonTitleRightStatus(false);
        }
        setButtonTitleRightClick(R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityBackupContactAdd.this.toggleSelectAll();
            }
        });
    }

    final void toggleSelectAll() {
        // The button's label holds the state. If it reads select_all, every contact gets selected
        // and the label turns to cancel_select_all; otherwise the count drops to 0 and the label
        // returns.
        boolean isCurrentAll = ActivityBackupContactAdd.this.buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
        ActivityBackupContactAdd.this.buttonTitleRight.setText(getString(isCurrentAll ? R.string.cancel_select_all : R.string.select_all));
        ActivityBackupContactAdd.this.onCheckedStatusChanged(isCurrentAll ? syncCategory.getCount() : 0, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyDown(keyCode, event);
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    final void initViews() {

        listView = (ListView) findViewById(R.id.list_main);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new ContactItemClickListener());
        listView.setOnScrollListener(scrollListener);

        okButton = (Button) findViewById(R.id.button_ok);
        okButton.setOnClickListener(confirmClickListener);
        settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
        settingLayout.setOnClickListener(confirmClickListener);
        selectedText = (TextView) findViewById(R.id.text_selected);

        // The list is emptied before the adapter is built on it; the adapter is only made once per
        // instance.
        adapterItems.clear();
        if (adapter == null) {
            adapter = new ContactBackupMenuAdapter(0, this, adapterItems);
        }

        listView.setAdapter(adapter);
        DialogHelper.showLoadingMessage(this, getString(R.string.default_hud_tips));
    }

    class ContactItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Maps the tapped row to its contact through contactIndexMap; header rows have no
            // entry there.
            ContactModel contactModel = contacts.get(contactIndexMap.get(position));
            AppLogger.info("ActivityBackupContact", "contact scan id = " + contactModel.getScanId() + " name is " + contactModel.getDisplayName());
            UrlItem urlItem = adapter.items.get(position);
            AppLogger.info("ActivityBackupContact", "info name is " + urlItem.name);
            // Flips the row's checked mark, and the new mark decides whether the delta sent below
            // is +1 or -1.
            urlItem.visible = !urlItem.visible;


            ((PimCategory) syncCategory).toggleSelectForSingleContact(contactModel);
            ActivityBackupContactAdd.this.onCheckedStatusChanged(urlItem.visible ? 1 : -1, contactModel);

            adapter.notifyDataSetChanged();
        }
    }
}
