/*
 * Lists cloud documents for restore and keeps a running selection in the document category:
 * selected count, selected size and whether anything is picked. The adapter is built from the
 * static type and an optional search keyword taken from the intent. Select all and single-item
 * changes both update the category tallies and refresh the size text. Confirming with the OK
 * button or the settings row copies the selected tallies into the checked ones and finishes. The
 * title back button or the back key clears the selection instead, and a finished backup reloads
 * the adapter's cloud items.
 */
package com.dorvino.neptu.ui.vault;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.httpInterface;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.FileModel;
import com.dorvino.neptu.model.WpsDocCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.DocumentRestoreAdapter;

import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.List;

public class ActivityDocRestore extends ActivityBase implements DataChangeListener {
    /**
     * Static and shared by every instance; only the first title button label depends on it.
     */
    public static boolean all_check = false;
    /**
     * Static; it is passed to the adapter to choose what is listed, and any value other than 0
     * marks the page as sensitive.
     */
    public static int type = 0;

    ListView listView;
    DocumentRestoreAdapter adapter;
    Button okButton;
    LinearLayout settingLayout;
    TextView selectedText;
    httpInterface transfer;
    private WpsDocCategory docCategory;
    /**
     * Search term from the intent's "keyword" extra; it is null when absent.
     */
    private String keyword = null;

    protected final CloudHandler fileManager;

    public ActivityDocRestore() {
        super();
        fileManager = CloudHandler.getInstance();
    }

    @Override
    protected void onDestroy() {
        // Stops any transfer still held and drops the reference before the base teardown.
        if (transfer != null) {
            transfer.stop();
            transfer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            keyword = bundle.getString("keyword");
        }
        docCategory = (WpsDocCategory) SyncHandler.getInstance().getCategory(CategoryCode.DOCUMENT);
        setContentView(R.layout.backup_audio_menu);
        findViewById(R.id.backup_audio_menu_layout).setBackgroundResource(R.mipmap.vault_bg);
        ((Button) findViewById(R.id.button_ok)).setTextColor(getResources().getColor(R.color.vault_home_text_color));
        ((TextView) findViewById(R.id.text_selected)).setTextColor(getResources().getColor(R.color.vault_home_text_color));
        // initViews must run before setupList, which attaches the adapter to listView.
        initViews();
        initTitleViews();
        setButtonTitleRightClick(all_check ? R.string.cancel_select_all : R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });

        // With a keyword the list is already filtered, so the search layout is hidden.
        if (keyword != null) {
            hideSearchLayout();
        }
        setTitle(getString(R.string.document));
        setButtonTitleLeftClick( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back clears only the selected tallies, not the checked ones, so a
                // cancelled visit keeps the last confirmed choice.
                docCategory.setSelectedCount(0);
                docCategory.setSelectedSize(0L);
                docCategory.setAllFilesSelected(false);
                docCategory.setSelected(false);
                finish();
            }
        });
        setupList();
        if (type != 0) setSensitivePage();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the size text each time the screen returns to the front.
        updateSelectedText();
    }

    private void setupList() {
        refreshAdapter();
    }

    /**
     * The first call creates and attaches the adapter; later calls only redraw it.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new DocumentRestoreAdapter(type, activity, keyword);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataChanged() {
        adapter.notifyDataSetChanged();
    }

    final void toggleSelectAll() {
        // If the label shows select all, every adapter row gets picked, otherwise none.
        boolean b = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
        buttonTitleRight.setText(getString(b ? R.string.cancel_select_all : R.string.select_all));
        // The adapter's row count is used as the new total.
        onCloudItemCheckedStatusChanged(b ? adapter.getCount() : 0, null);
    }

    public void onCloudItemCheckedStatusChanged(int cnt, CloudItem item) {
        if (item == null) {// mean select all button is checked
            // Select all marks every adapter item and sums their sizes, and clearing sets the size
            // to 0; the count is then set to cnt.
            setAllSelected(cnt != 0);
            adapter.notifyDataSetChanged();
            docCategory.setSelectedCount(cnt);
        } else {
            final long itemSize = item.getSize();
            // cnt is +1 or -1, so the item's size is added or removed: a 2048-byte file moves the
            // total by 2048 either way.
            docCategory.setSelectedSize(docCategory.getSelectedSize() + cnt * itemSize);
            docCategory.setSelectedCount(docCategory.getSelectedCount() + cnt);
            // The label switches to cancel once the picked count reaches the category count, so
            // the next tap clears all.
            if (docCategory.getSelectedCount() == docCategory.getCount()) {
                buttonTitleRight.setText(R.string.cancel_select_all);
            } else {
                buttonTitleRight.setText(R.string.select_all);
            }
        }
        docCategory.setSelected(docCategory.getSelectedCount() > 0);
        updateSelectedText();
    }

    /**
     * Walks every adapter row and sets its selection; the stored size is the sum of all rows when
     * selecting and 0 when clearing.
     */
    private void setAllSelected(boolean selected) {
        long allSize = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            CloudItem im = (CloudItem) adapter.getItem(i);
            im.setSelected(selected);
            if (selected) allSize += im.getSize();
        }
        docCategory.setSelectedSize(allSize);
    }
    private void updateSelectedText() {
        selectedText  = (TextView) findViewById(R.id.text_selected);
        String size_div = StorageUtils.formatGigabytes(docCategory.getSelectedSize());
        // The size is shown wrapped in parentheses, as in "(" + formatted size + ")".
        selectedText.setText("(" + size_div + ")");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the selection like the title back button; in both branches the key still
        // goes to the base class.
        if(keyCode == KeyEvent.KEYCODE_BACK ) {
            docCategory.setSelectedCount(0);
            docCategory.setSelectedSize(0L);
            docCategory.setAllFilesSelected(false);
            docCategory.setSelected(false);
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLogger.info("ActivityDocRestore", "music select count  = " + docCategory.getSelectedCount());
            // Confirming copies the selected count, flag and size into the checked ones, which are
            // what remain after this screen closes.
            docCategory.setCheckedCount(docCategory.getSelectedCount());
            AppLogger.info("ActivityDocRestore", "music checked count  = " + docCategory.getCheckedCount());
            docCategory.setChecked(docCategory.isSelected());
            docCategory.setCheckedSize(docCategory.getSelectedSize());
            activity.finish();
        }
    };

    final void initViews () {
        okButton = (Button)findViewById(R.id.button_ok);
        okButton.setOnClickListener(okClickListener);
        settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
        // The label becomes confirm, and the settings row shares the same listener.
        okButton.setText(getString(R.string.confirm));
        settingLayout.setOnClickListener(okClickListener);
        selectedText = (TextView) findViewById(R.id.text_selected);
        listView = (ListView) findViewById(R.id.list_main);
        listView.setOnItemClickListener(new DocItemClickListener());
        listView.setDividerHeight(0);
    }

    /**
     * FileModel counterpart of onCloudItemCheckedStatusChanged: cnt is +1 or -1 for one file, or
     * the new total with a null file for select all.
     */
    public void onCheckedStatusChanged(int cnt, FileModel mediaInfo) {
        int currentCnt = docCategory.getSelectedCount();
        AppLogger.info("ActivityDocRestore", "before cnt:" + currentCnt+",cnt:"+cnt);
        if (mediaInfo == null) {// mean select all button is checked
            // c is true only when cnt equals the category count, while the whole-category size is
            // stored for any non-zero cnt.
            boolean c = cnt == docCategory.getCount();
            docCategory.setSelectedCount(cnt);
            docCategory.setSelectedSize(cnt == 0 ? 0 : docCategory.getSize());
            docCategory.setAllFilesSelected(c);
            adapter.selectAllItems(c);
            adapter.notifyDataSetChanged();
        } else {
            // update the status of a single file
            currentCnt += cnt;
            long selectedSize = docCategory.getSelectedSize();
            // Adds the file's size for a tick and subtracts it for an untick.
            if (cnt > 0) {
                docCategory.setSelectedSize(selectedSize + mediaInfo.getSize());
            } else {
                docCategory.setSelectedSize(selectedSize - mediaInfo.getSize());
            }
            docCategory.setSelectedCount(currentCnt);
            AppLogger.debug("ActivityDocRestore", "current cnt:" + currentCnt);
        }
        docCategory.setSelected(docCategory.getSelectedCount() > 0);
        AppLogger.info("ActivityDocRestore", "select cnt:" + docCategory.getSelectedCount());
        // selectedText may not be bound yet, so the text is set only once the view exists.
        if (selectedText != null) {
            String size_div = StorageUtils.formatGigabytes(docCategory.getSelectedSize());
            selectedText.setText("(" + size_div + ")");
        }
    }

    @Override
    protected void onFilesBackedUp(List<Charger.FileEntry> fileEntries) {
        // After files are backed up, the adapter rereads its cloud items for the current type.
        reloadAdapter();
    }

    private void reloadAdapter() {
        if (adapter == null) {
            // Created without a keyword, so if a reload has to build the adapter, the list has no
            // search filter.
            adapter = new DocumentRestoreAdapter(type, activity, null);
            listView.setAdapter(adapter);
        } else {
            adapter.refreshCloudItems(type);
        }
    }

    class DocItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    }
}
