/*
 * Shows the contacts of the contacts sync category as a list grouped by each contact's key, lets
 * the user tick single contacts or all of them, and shows the total size picked. onCreate builds
 * the views, registers for data changes and resets the selection, which starts a background load.
 * loadContacts builds header rows, contact rows and a map from list position to contact, then
 * hands them to the UI thread, where updateUi refreshes the adapter. Ticks go through
 * onCheckedStatusChanged, which keeps the category's selected count and size in step with the
 * manager's per-contact selection.
 */
package com.dorvino.neptu.ui.vault;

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
import com.dorvino.neptu.backup.ContactManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.UrlItem;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.ContactModel;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.SyncCategory;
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

public class ActivityContactRestore extends ActivityBase implements DataChangeListener {
    /**
     * Static, so its value is shared by every instance and outlives the activity; it picks the
     * first title button label in onCreate and the adapter's all-checked state in updateUi.
     */
    public static boolean all_check = false;

    ContactBackupMenuAdapter adapter;
    Button okButton;
    LinearLayout settingLayout;
    TextView selectedText;
    ListView contactListView;
    ArrayList<UrlItem> items = new ArrayList<UrlItem>();
    /**
     * displayItems is the list object the adapter was built with, so refreshes copy rows into it
     * instead of replacing it; items holds the rows from the latest load.
     */
    ArrayList<UrlItem> displayItems = new ArrayList<UrlItem>();

    private ContactManager dataManager;
    private SyncCategory category;
    private List<ContactModel> contacts;
    // maps list positions (group headers included) to indices in contacts
    private static Map<Integer, Integer> positionToContactIndex = new HashMap<Integer, Integer>();
    /**
     * True from the moment a load thread starts until updateUi finishes on the UI thread;
     * onDataChanged checks it so only one load runs at a time.
     */
    private boolean loading = false;

    /**
     * Both singletons are fetched at construction, so they are ready before onCreate uses them.
     */
    public ActivityContactRestore() {
        super();
        dataManager = ContactManager.getInstance();
        category  = SyncHandler.getInstance().getCategory(CategoryCode.CONTACTS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_contact);
        findViewById(R.id.backup_contact_layout).setBackgroundResource(R.mipmap.vault_bg);
        ((Button) findViewById(R.id.button_ok)).setTextColor(getResources().getColor(R.color.vault_home_text_color));
        ((TextView) findViewById(R.id.text_selected)).setTextColor(getResources().getColor(R.color.vault_home_text_color));
        // initViews must come first: it creates the adapter and selectedText that later steps and
        // the load callback use, and it shows the loading dialog that updateUi dismisses.
        initViews();
        initTitleViews();
        setButtonTitleRightClick(all_check ? R.string.cancel_select_all : R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });

        setTitle(getString(R.string.contact));
        setButtonTitleLeftClick( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataManager.removeDataChangeListener(ActivityContactRestore.this);
                finish();
            }
        });
        // The listener is removed on the title left button, the back key, the OK button and the
        // settings row, so the manager stops calling back into a finished activity.
        dataManager.addDataChangeListener(this);
        setSensitivePage();
        // Runs last because it starts the first load, which needs the adapter and views set up
        // above.
        resetSelection();
    }

    /**
     * Clears both the selected and the checked tallies of the category and unselects every contact
     * in the manager, so each opening starts with nothing picked, and then starts loading the
     * list.
     */
    private void resetSelection() {
        category.setSelectedCount(0);
        category.setSelectedSize(0L);
        category.setCheckedCount(0);
        category.setCheckedSize(0L);
        category.setChecked(false);
        category.setSelected(false);
        dataManager.selectAll(false);
        updateSelectAllButton();
        startLoading();
    }

    private void startLoading() {
        loading = true;
        new Thread(loadRunnable).start();
    }

    @Override
    public void onDataChanged() {
        // A load already in progress reads the current data, so a change during it starts no
        // second thread.
        if (!loading) {
            AppLogger.info("ActivityContactRestore", "onDataChanged");
            loading = true;
            new Thread(loadRunnable).start();
        }
    }

    /**
     * Runs on a worker thread and builds everything into local collections, assigning the fields
     * only from the posted runnable, so the adapter's data never changes off the UI thread.
     */
    private void loadContacts() {
        int offset = 0;
        final List<ContactModel> contacts = dataManager.getContactsByGroup(category.getGroup());
        final ArrayList<UrlItem> items = new ArrayList<UrlItem>();
        final Map<Integer, Integer> positionToContactIndex = new HashMap<Integer, Integer>();
        AppLogger.info("ActivityContactRestore", "size: " + contacts.size() + " | " + category.getGroup());
        items.clear();
        positionToContactIndex.clear();
        for (int i = 0; i < contacts.size(); i++) {
            // Contacts arrive grouped by key; a header row goes before the first contact and
            // wherever the key changes, and offset counts the headers so far, so contact i sits at
            // list position i + offset. With keys A, A, B: header A at 0, contact 0 at 1, contact
            // 1 at 2, header B at 3, contact 2 at 4, giving the map 1→0, 2→1, 4→2.
            if (i == 0 || !contacts.get(i).getKey().equals(contacts.get(i - 1).getKey())) {
                UrlItem header = new UrlItem();
                header.url = contacts.get(i).getKey();
                items.add(header);
                ++offset;
            }
            if (!positionToContactIndex.containsValue(i)) positionToContactIndex.put(i + offset, i);
            UrlItem h = new UrlItem();
            h.name = contacts.get(i).getDisplayName();
            h.iconRes = R.mipmap.contact;
            // A null url marks a contact row; header rows carry the key in url instead.
            h.url = null;
            // Every row starts ticked when the category is checked and unticked otherwise.
            h.visible = category.isChecked();
            items.add(h);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityContactRestore.this.contacts = contacts;
                ActivityContactRestore.this.items = items;
                ActivityContactRestore.positionToContactIndex = positionToContactIndex;
                updateUi();
            }
        });
    }

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadContacts();
        }
    };

    /**
     * cnt is +1 or -1 for a single contact, or the new total (category count or 0) when item is
     * null for select all.
     */
    public void onCheckedStatusChanged(int cnt, ContactModel item) {
        int currentCnt = category.getSelectedCount();
        AppLogger.info("ActivityContactRestore", "before cnt:" + currentCnt+",cnt:"+cnt);
        if (item == null) {// mean select all button is checked
            AppLogger.info("ActivityContactRestore", "mCategory count = " + category.getCount());
            // selectedAll is true only when cnt equals the category count, so 0 clears the
            // adapter's all-checked state.
            boolean selectedAll = cnt == category.getCount();
            category.setSelectedCount(cnt);
            category.setSelectedSize(cnt == 0 ? 0 : category.getSize());
            adapter.setAllChecked(selectedAll);
            adapter.notifyDataSetChanged();
        } else {
            // update the status of a single contact
            currentCnt += cnt;
            long selectedSize = category.getSelectedSize();
            // A contact's size is the byte length of its JSON form, added for a tick (cnt 1) and
            // subtracted for an untick (cnt -1). A contact of 120 bytes moves the total by exactly
            // 120 either way, so toggling it twice restores the earlier total.
            final long itemSize = JsonUtils.toJsonBytes(item).length; // size of the serialized contact
            AppLogger.debug("ActivityContactRestore", "item size = " + itemSize);
            category.setSelectedSize(selectedSize + cnt * itemSize);
            category.setSelectedCount(currentCnt);
            // Mirrors the tick in the manager so its per-contact selection matches the category
            // tally.
            dataManager.toggleSelectionByScanId(item.getScanId());
            updateSelectAllButton();
            AppLogger.info("ActivityContactRestore", "current cnt:" + currentCnt);
        }
        // The category counts as selected while at least one contact is picked.
        category.setSelected(category.getSelectedCount() > 0);
        AppLogger.info("ActivityContactRestore", "select cnt:" + category.getSelectedCount() + " select size = " + category.getSelectedSize());
        String size_div = StorageUtils.formatGigabytes(category.getSelectedSize());
        selectedText.setText(size_div);
    }

    /**
     * Drops the listener, sets the button status to whether every contact is picked, then
     * reattaches the listener.
     */
    private void updateSelectAllButton() {
        setButtonTitleRightClick(R.string.select_all, null);
        setButtonTitleRightStatus(category.getCount() == category.getSelectedCount());
        setButtonTitleRightClick(R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });
    }

    /**
     * Copies the loaded rows into the adapter's own list, restores the check state and size text,
     * and clears loading only at the end, so a data change that arrives during a load is picked up
     * on the next change after this one.
     */
    private void updateUi() {
        displayItems.clear();
        displayItems.addAll(items);
        adapter.setAllChecked(all_check);
        setButtonTitleRightStatus(category.isChecked());
        String size_div = StorageUtils.formatGigabytes(category.getSelectedSize());
        selectedText.setText(size_div);
        adapter.notifyDataSetChanged();
        DialogHelper.dismissLoading();
        loading = false;
    }

    final void toggleSelectAll() {
        // The direction comes from the button's current label: if it shows select all, everything
        // gets selected, otherwise everything is cleared.
        boolean b = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
        buttonTitleRight.setText(getString(b ? R.string.cancel_select_all : R.string.select_all));
        // Tallies are updated first with the category count or 0, then the manager and adapter are
        // set to match.
        onCheckedStatusChanged(b ? category.getCount() : 0, null);
        dataManager.selectAll(b);
        adapter.setAllChecked(b);
        category.setSelected(b);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back removes the listener and finishes, and still passes the key on to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dataManager.removeDataChangeListener(this);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * OK and the settings row remove the data change listener and finish the activity; the selection stays in the category and
     * the manager.
     */
    View.OnClickListener backClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dataManager.removeDataChangeListener(ActivityContactRestore.this);
            activity.finish();
        }
    };

    final void initViews () {
        contactListView = (ListView) findViewById(R.id.list_main);
        contactListView.setDividerHeight(0);
        contactListView.setOnItemClickListener(new ContactItemClickListener());
        contactListView.setOnScrollListener(scrollListener);
        okButton = (Button)findViewById(R.id.button_ok);
        okButton.setOnClickListener(backClickListener2);
        settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
        settingLayout.setOnClickListener( backClickListener2);
        selectedText = (TextView) findViewById(R.id.text_selected);
        displayItems.clear();
        // The adapter is created once and keeps a reference to displayItems, which updateUi fills
        // later.
        if (adapter == null){
            adapter = new ContactBackupMenuAdapter(0, this, displayItems);
        }
        contactListView.setAdapter(adapter);
        // Stays up until the first load reaches updateUi.
        DialogHelper.showLoadingMessage(this, getString(R.string.default_hud_tips));
    }

    class ContactItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows have no entry in the map, so clicks on them do nothing.
            Integer contactIndex = positionToContactIndex.get(position);
            if (contactIndex == null) return;
            ContactModel contact = contacts.get(contactIndex);
            AppLogger.info("ActivityContactRestore", "contact scan id = " + contact.getScanId() + " name is " + contact.getDisplayName());
            UrlItem info = adapter.items.get(position);
            AppLogger.info("ActivityContactRestore", "info name is " + info.name);
            // Flips the row's tick and reports +1 or -1, which updates the tallies and the manager
            // before the list redraws.
            info.visible = !info.visible;
            final int cnt = info.visible ? 1 : -1;
            onCheckedStatusChanged(cnt, contact);
            adapter.notifyDataSetChanged();
        }
    }

    int lastVisiblePosition = 0;
    int visibleCount;
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            visibleCount = visibleItemCount;
            // Index of the last row on screen: with first row 10 and 8 rows visible it is 17.
            lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            int count = adapter.getCount();
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (lastVisiblePosition == count) {
                }
            }
        }
    };
}
